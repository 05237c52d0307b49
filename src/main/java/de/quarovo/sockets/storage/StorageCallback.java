/*
 * Callback interface whose single method receives a StorageResult.
 */
package de.quarovo.sockets.storage;

public interface StorageCallback {
	
	public void call(StorageResult result);

}
