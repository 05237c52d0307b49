/*
 * Static factories build a Duplet from two arguments or a Triplet from three, chosen by overload.
 */
package de.quarovo.datastructures.tuples;

public interface Tuple {

	static <A, B> Duplet<A, B> of(A first, B second) {
		return new Duplet<>(first, second);
	}

	static <A, B, C> Triplet<A, B, C> of(A first, B second, C third) {
		return new Triplet<>(first, second, third);
	}

}
