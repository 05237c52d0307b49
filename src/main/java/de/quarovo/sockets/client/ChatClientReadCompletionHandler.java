/*
 * Takes each raw chunk read from the socket and records the time it arrived. It feeds the chunk to
 * a combiner, then puts every complete packet the combiner returns onto the shared worker queue.
 */
package de.quarovo.sockets.client;

import de.quarovo.sockets.io.IInputStreamReadCompletionHandler;
import de.quarovo.sockets.packet.PacketCombiner;
import de.quarovo.sockets.packet.UnfinishedPacket;

import java.util.concurrent.ArrayBlockingQueue;

public class ChatClientReadCompletionHandler extends IInputStreamReadCompletionHandler {

	private final PacketCombiner combiner = new PacketCombiner();
	/**
	 * Null until setQueue is called, which must happen before reading starts.
	 */
	private ArrayBlockingQueue<UnfinishedPacket> queue;
	/**
	 * Volatile because the keep-alive thread reads it while the read thread writes it.
	 */
	private volatile long lastRead = System.currentTimeMillis();

	public ChatClientReadCompletionHandler() {

	}
	
	public ChatClientReadCompletionHandler setQueue(ArrayBlockingQueue<UnfinishedPacket> queue) {
		this.queue = queue;
		return this;
	}

	@Override
	public void onCompletion(byte[] bytes) {
		lastRead = System.currentTimeMillis();
		for (UnfinishedPacket packet : combiner.put(bytes))
			try {
				// Blocks while the queue is full, which also pauses the read loop that called
				// this.
				queue.put(packet);
			} catch (InterruptedException e) {
				e.printStackTrace();
				// keeps the interrupt for the read loop and hands on no more packets
				Thread.currentThread().interrupt();
				return;
			}
	}

	@Override
	public void failed(Throwable th) {
		System.err.println("Stopped: " + th);
	}

	public long getLastRead() {
		return lastRead;
	}

}
