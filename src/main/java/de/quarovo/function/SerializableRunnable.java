/*
 * Joins Runnable with Serializable, so a lambda of this type can be serialized.
 */
package de.quarovo.function;

import java.io.Serializable;

public interface SerializableRunnable extends Runnable, Serializable {

}
