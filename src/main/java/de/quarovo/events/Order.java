/*
 * Defines an enum whose only constant is DEFAULT.
 */
package de.quarovo.events;

public enum Order {

	DEFAULT

}
