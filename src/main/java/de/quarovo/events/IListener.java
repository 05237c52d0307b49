package de.quarovo.events;

/**
 * Marker interface for listener classes.
 */
public interface IListener {

}
