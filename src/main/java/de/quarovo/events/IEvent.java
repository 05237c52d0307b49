/*
 * Base event: subclasses supply a handler list, and the base adds naming and a cancelled flag.
 */
package de.quarovo.events;

public abstract class IEvent {

	protected boolean cancelled = false;

	public abstract IHandlerList getHandlers();

	protected String getEventName() {
		return getClass().getSimpleName();
	}

	@Override
	public String toString() {
		return getEventName() + " (" + getClass().getName() + ")";
	}

	/**
	 * This is protected, so a subclass that also implements Cancellable must override it as
	 * public.
	 */
	protected void setCancelled(boolean cancelled) {
		this.cancelled = cancelled;
	}

	public boolean isCancelled() {
		return cancelled;
	}

}
