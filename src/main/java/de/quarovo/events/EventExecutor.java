/*
 * Callback that runs one event, reporting failure as an EventException.
 */
package de.quarovo.events;

public interface EventExecutor {

	void execute(IEvent event) throws EventException;

}
