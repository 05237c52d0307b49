package de.quarovo.sockets.io;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public class IInputStream {

	private final InputStream in;
	private final int maxReadSize;
	private int i;
	
	public IInputStream(InputStream in, int maxReadSize) {
		this.in = in;
		this.maxReadSize = maxReadSize;
	}

	public void close() throws IOException {
		in.close();
	}
	
	/**
	 * Blocks for one byte first, then takes at most maxReadSize bytes. With 40 bytes available and
	 * a limit of 16384, it returns up to 41 bytes.
	 */
	public final byte[] read() throws IOException {
		i = in.read();
		if (i == -1)
			throw new EOFException();
		byte[] bytes = new byte[in.available() > maxReadSize ? maxReadSize : (in.available() + 1)];

		bytes[0] = (byte) i;
		// read may give fewer bytes than available promised; only those that arrived are returned.
		int read = in.read(bytes, 1, bytes.length - 1);
		return read == bytes.length - 1 ? bytes : Arrays.copyOf(bytes, 1 + Math.max(read, 0));
	}
	
	public int available() throws IOException {
		return in.available();
	}
}
