/*
 * Wraps one result value, which must itself be serializable for serialization to succeed.
 */
package de.quarovo.sockets.storage;

import java.io.Serializable;

public class StorageResult implements Serializable {

	private static final long serialVersionUID = 6895046774382098452L;
	private final Object val;
	
	public StorageResult(Object val) {
		this.val = val;
	}
	
	public Object getValue() {
		return val;
	}
}
