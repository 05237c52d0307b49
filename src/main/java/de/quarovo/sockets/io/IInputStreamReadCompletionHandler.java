/*
 * Callbacks for a read loop: each chunk read, or the throwable that ended it.
 */
package de.quarovo.sockets.io;

public abstract class IInputStreamReadCompletionHandler {

	public abstract void onCompletion(byte[] bytes);

	public abstract void failed(Throwable th);

}
