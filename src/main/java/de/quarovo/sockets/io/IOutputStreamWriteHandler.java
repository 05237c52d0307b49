/*
 * Collects writes from any thread into a fixed-size buffer under a lock. Filled or flushed arrays
 * go onto a queue of at most 100 arrays, and writers block while it is full. The run loop on its
 * own thread drains that queue to the stream and flushes it. When the queue is empty it also
 * pushes out any partial buffer, so small writes are sent without waiting for the buffer to fill.
 */
package de.quarovo.sockets.io;

import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public abstract class IOutputStreamWriteHandler implements Runnable {

	private IOutputStream out;

	/**
	 * Lock guarding buf and count, taken both by writer threads and by the run loop through
	 * flushBuffer.
	 */
	private Object write = new Object();

	private byte[] buf;
	private int count;

	/**
	 * At most 100 queued arrays; put blocks writers once the run loop falls behind.
	 */
	private LinkedBlockingQueue<byte[]> fullBuffers = new LinkedBlockingQueue<>(100);

	public IOutputStreamWriteHandler(int size) {
		buf = new byte[size];
	}

	public void setOutputStream(OutputStream out) {
		this.out = new IOutputStream(out);
	}

	private void flushBuffer() throws IOException, InterruptedException {
		synchronized (write) {
			if (count > 0) {
				// A partial buffer is copied, so buf itself keeps being reused.
				if (count < buf.length) {
					byte[] temp = new byte[count];
					System.arraycopy(buf, 0, temp, 0, count);
					fullBuffers.put(temp);
				} else {
					fullBuffers.put(buf);
					// the queued array is handed over, so later writes need a fresh one
					buf = new byte[buf.length];
				}
				count = 0;
			}
		}
	}

	public void write(int b) throws IOException, InterruptedException {

		synchronized (write) {
			if (count >= buf.length)
				flushBuffer();
			buf[count++] = (byte) b;
		}
	}

	public void write(byte[] b) throws IOException, InterruptedException {
		write(b, 0, b.length);
	}

	public void write(byte[] b, int off, int len) throws IOException, InterruptedException {
		synchronized (write) {
			// Pending bytes are flushed first to keep their order; the data is then split into
			// arrays of buf.length, e.g. 40000 bytes with 16384 give 16384, 16384 and 7232.
			if (len > buf.length) {
				flushBuffer();
				while (len > 0) {
					int s = (len > buf.length) ? buf.length : len;
					byte[] temp = new byte[s];
					System.arraycopy(b, off, temp, 0, s);
					fullBuffers.put(temp);
					len -= s;
					off += s;
				}
			} else {
				// When the data does not fit in the space left, the pending bytes are queued
				// first, so order is kept.
				if (len > buf.length - count)
					flushBuffer();
				System.arraycopy(b, off, buf, count, len);
				count += len;
				// A buffer that is exactly full is queued at once rather than waiting for the run
				// loop.
				if (count >= buf.length)
					flushBuffer();
			}
		}
	}

	public abstract void failed(Throwable th);

	@Override
	public void run() {
		try {
			byte[] buf = null;
			while (true) {
				// Waits only briefly, so the loop below runs often enough to push out partial
				// buffers.
				buf = fullBuffers.poll(10, TimeUnit.MICROSECONDS);
				while (buf != null) {
					out.write(buf);
					buf = fullBuffers.poll();
				}
				out.flush();
				// The partial buffer is queued only when nothing is waiting; the next pass writes
				// it out.
				if(fullBuffers.isEmpty())
					flushBuffer();
			}
		} catch (InterruptedException | IOException e) {
			failed(e);
		}
	}

	public void close() throws IOException {
		out.close();
	}

}
