package de.quarovo.events;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class EventManager {

	/**
	 * Registers every public method of the listener marked with IEventHandler that takes one
	 * IEvent subclass, in the handler list of that class.
	 */
	public static void registerEvents(IListener listener, Object owner) {
		for (Method method : listener.getClass().getMethods()) {
			if (!method.isAnnotationPresent(IEventHandler.class) || method.getParameterCount() != 1
					|| !IEvent.class.isAssignableFrom(method.getParameterTypes()[0]))
				continue;
			// Without this, public methods of non-public listeners, such as anonymous classes,
			// cannot be invoked reflectively.
			method.setAccessible(true);
			IHandlerList handlers;
			try {
				// A static method called with a null target; the event class must declare a public
				// static getHandlerList.
				handlers = (IHandlerList) method.getParameterTypes()[0].getMethod("getHandlerList").invoke(null);
			} catch (ReflectiveOperationException e) {
				throw new IllegalArgumentException(method + " takes an event without getHandlerList()", e);
			}
			handlers.register(event -> {
				try {
					method.invoke(listener, event);
				} catch (InvocationTargetException e) {
					// Unwraps the reflection wrapper, so callEvent prints the handler's own
					// exception.
					throw new EventException(e.getCause());
				} catch (IllegalAccessException e) {
					throw new EventException(e);
				}
			});
		}
	}

	/**
	 * A handler that throws is reported and the others still run.
	 */
	public static void callEvent(IEvent event) {
		// Handlers run in registration order on the calling thread.
		for (EventExecutor executor : event.getHandlers().getExecutors()) {
			try {
				executor.execute(event);
			} catch (EventException e) {
				System.err.println("Could not pass " + event + ":");
				e.getCause().printStackTrace();
			}
		}
	}

}
