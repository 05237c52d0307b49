package de.quarovo.datastructures.tuples;

/**
 * First and second are volatile: one thread sets them while others read them.
 */
public class Triplet<A, B, C> implements Tuple {

	private volatile A first;
	private volatile B second;
	/**
	 * Final, so other threads see it once constructed without needing volatile.
	 */
	private final C third;

	public Triplet(A first, B second, C third) {
		this.first = first;
		this.second = second;
		this.third = third;
	}

	public A getFirst() {
		return first;
	}

	public B getSecond() {
		return second;
	}

	public C getThird() {
		return third;
	}

	public void setFirst(A first) {
		this.first = first;
	}

	public void setSecond(B second) {
		this.second = second;
	}

}
