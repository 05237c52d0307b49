/*
 * Holds two values of independent types, set once in the constructor and read back through two
 * getters.
 */
package de.quarovo.datastructures.tuples;

public class Duplet<A, B> implements Tuple {

	private final A first;
	private final B second;

	public Duplet(A first, B second) {
		this.first = first;
		this.second = second;
	}

	public A getFirst() {
		return first;
	}

	public B getSecond() {
		return second;
	}

}
