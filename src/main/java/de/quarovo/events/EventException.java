package de.quarovo.events;

/**
 * Carries what an event handler threw.
 */
public class EventException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * getCause gives the handler's own exception, or the access failure when the call itself was
	 * refused.
	 */
	public EventException(Throwable cause) {
		super(cause);
	}

}
