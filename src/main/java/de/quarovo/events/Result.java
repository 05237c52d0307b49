/*
 * Three-way outcome: getResult gives false, null for DEFAULT, or true.
 */
package de.quarovo.events;

public enum Result {

	DENY(false), DEFAULT(null), ALLOW(true);
	private Boolean result;

	private Result(Boolean result) {
		this.result = result;
	}

	public Boolean getResult() {
		return result;
	}

}
