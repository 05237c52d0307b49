/*
 * A Consumer that is also Serializable, so matching lambdas can be serialized.
 */
package de.quarovo.function;

import java.io.Serializable;
import java.util.function.Consumer;

public interface SerializableConsumer<T> extends Consumer<T>, Serializable{

}
