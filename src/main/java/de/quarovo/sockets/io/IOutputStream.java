/*
 * Wraps an OutputStream and passes writes of whole byte arrays, flushes and closes straight
 * through to it, adding no buffering or framing.
 */
package de.quarovo.sockets.io;

import java.io.IOException;
import java.io.OutputStream;

public class IOutputStream {

	private final OutputStream out;

	public IOutputStream(OutputStream out) {
		this.out = out;
	}

	public void write(byte[] bytes) throws IOException {
		out.write(bytes);
	}

	public void flush() throws IOException {
		out.flush();
	}

	public void close() throws IOException {
		out.close();
	}
}
