/*
 * Receives packets for a chat client. A reader thread pulls socket bytes into a PacketCombiner,
 * and each completed packet is published to a Disruptor whose handler dispatches it before a
 * cleaner clears the slot. The reader calls stop itself when the stream ends or a read fails.
 */
package de.quarovo.sockets.client;

import com.lmax.disruptor.WaitStrategy;
import com.lmax.disruptor.dsl.Disruptor;
import com.lmax.disruptor.dsl.ProducerType;
import com.lmax.disruptor.util.DaemonThreadFactory;

import de.quarovo.sockets.client.lmax.PacketCombinedEvent;
import de.quarovo.sockets.client.lmax.PacketCombinedEventCleaner;
import de.quarovo.sockets.client.lmax.PacketCombinedEventFactory;
import de.quarovo.sockets.client.lmax.PacketCombinedEventHandler;
import de.quarovo.sockets.client.lmax.PacketCombinedEventProducer;
import de.quarovo.sockets.packet.PacketCombiner;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;
import java.util.NoSuchElementException;

public class ChatClientThread {

	private Socket socket = null;
	private BufferedInputStream streamIn = null;
	private Thread inputReaderThread;
	private final Disruptor<PacketCombinedEvent> disruptor;
	private PacketCombinedEventProducer producer;
	/**
	 * Kept across reads, so a packet split over several chunks is still assembled.
	 */
	private final PacketCombiner combiner = new PacketCombiner();
	ChatClientThread(Socket _socket, WaitStrategy waitStrategy, int cnt) throws IOException {
		socket = _socket;
		streamIn = new BufferedInputStream(socket.getInputStream());
		PacketCombinedEventFactory factory = new PacketCombinedEventFactory();
		// 128 * 1024 = 131072 slots, a power of two as the Disruptor requires; SINGLE fits because
		// only the reader thread publishes.
		disruptor = new Disruptor<>(factory, 128 * 1024, DaemonThreadFactory.INSTANCE, ProducerType.SINGLE, waitStrategy);
		disruptor.handleEventsWith(new PacketCombinedEventHandler()).then(new PacketCombinedEventCleaner());
		disruptor.start();
		producer = new PacketCombinedEventProducer(disruptor.getRingBuffer());
		producerThread();
		inputReaderThread.start();
	}

	private final void producerThread() {
		inputReaderThread = new Thread(new Runnable() {
			@Override
			public void run() {
				while (!Thread.interrupted()) {
					try {
						byte[] bytes = new byte[1];
						// end of stream ends the reader, like any other read error
						if (streamIn.read(bytes) == -1)
							throw new EOFException();
						onBytesReceive(bytes);
						// Example: when 150 bytes arrive, one is read above and two 64-byte chunks
						// follow; the last 21 are read singly on later passes.
						while (streamIn.available() >= 64) {
							bytes = new byte[64];
							streamIn.read(bytes);
							onBytesReceive(bytes);
						}
					} catch (Throwable e) {
						// A NoSuchElementException drops the rest of this batch but keeps reading;
						// anything else, such as the closed socket after stop, ends the thread.
						if (e instanceof NoSuchElementException)
							continue;
						System.out.println("Error while reading input stream! " + e);
						try {
							stop();
						} catch (IOException e1) {
							e1.printStackTrace();
						}
						return;
					}
				}
			}
		}, "ILibrary - ChatClientReader");
	}

	public void onBytesReceive(byte[] bytes) {
		for (byte b : bytes) {
			combiner.add(b);
			if (combiner.isCompleted()) {
				// Bytes and header are taken before clear resets the combiner for the next packet.
				producer.onData(combiner.toBytes(), combiner.getHeader());
				combiner.clear();
			}
		}
	}

	public final void stop() throws IOException {
		socket.close();
		inputReaderThread.interrupt();
		disruptor.shutdown();
	}
}
