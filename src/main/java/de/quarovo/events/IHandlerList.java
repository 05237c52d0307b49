/*
 * Collects the executors registered for one event class, in registration order, so that callEvent
 * can run them in turn.
 */
package de.quarovo.events;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The handlers registered for one event class.
 */
public class IHandlerList {

	/**
	 * A copy-on-write list lets a handler be registered while callEvent is iterating, without
	 * failing the iteration.
	 */
	private final List<EventExecutor> executors = new CopyOnWriteArrayList<>();

	public void register(EventExecutor executor) {
		executors.add(executor);
	}

	public List<EventExecutor> getExecutors() {
		return executors;
	}

}
