/*
 * Lets an event be marked cancelled and queried for that state.
 */
package de.quarovo.events;

public interface Cancellable {

	void setCancelled(boolean cancelled);

	boolean isCancelled();

}
