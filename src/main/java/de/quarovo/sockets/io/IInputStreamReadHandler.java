/*
 * Reads chunks from a wrapped stream in a loop and hands each to the completion handler. Any
 * throwable, whether end of stream, an IO error or one thrown by the handler itself, is passed
 * once to failed and ends the loop.
 */
package de.quarovo.sockets.io;

import java.io.IOException;
import java.io.InputStream;

public class IInputStreamReadHandler implements Runnable {

	private IInputStream in;
	private final IInputStreamReadCompletionHandler handler;
	private final int maxReadSize;

	/**
	 * Uses a default read limit of 8192.
	 */
	public IInputStreamReadHandler(IInputStreamReadCompletionHandler handler) {
		this(handler, 8192);
	}

	public IInputStreamReadHandler(IInputStreamReadCompletionHandler handler, int maxReadSize) {
		// Starts without a stream, so setInputStream must be called before run.
		this(handler, null, maxReadSize);
	}

	public IInputStreamReadHandler(IInputStreamReadCompletionHandler handler, InputStream in) {
		this(handler, in, 8192);
	}

	public IInputStreamReadHandler(IInputStreamReadCompletionHandler handler, InputStream in, int maxReadSize) {
		this.in = new IInputStream(in, maxReadSize);
		this.handler = handler;
		this.maxReadSize = maxReadSize;
	}

	public void setInputStream(InputStream in) {
		// Replaces the wrapper but keeps the limit; it must happen before run starts reading.
		this.in = new IInputStream(in, maxReadSize);
	}

	public void close() throws IOException {
		in.close();
	}

	public IInputStream getIInputStream() {
		return in;
	}

	@Override
	public void run() {
		while (true) {
			try {
				// Each chunk holds at least one byte, because the read blocks for the first byte.
				handler.onCompletion(in.read());
			} catch (Throwable th) {
				handler.failed(th);
				return;
			}
		}
	}
}
