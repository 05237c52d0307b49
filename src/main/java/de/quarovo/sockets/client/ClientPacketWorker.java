/*
 * Takes combined packets from the shared queue, rebuilds each from its header and bytes, and fires
 * it as an event. Several workers run in parallel on one queue, so packets taken by different
 * workers can be handled in any order.
 */
package de.quarovo.sockets.client;

import de.quarovo.events.ChatClientPacketReceiveEvent;
import de.quarovo.events.EventManager;
import de.quarovo.sockets.packet.Packet;
import de.quarovo.sockets.packet.UnfinishedPacket;

import java.util.concurrent.ArrayBlockingQueue;

public class ClientPacketWorker implements Runnable {

	private final ArrayBlockingQueue<UnfinishedPacket> queue;
	private int id;

	public ClientPacketWorker(ArrayBlockingQueue<UnfinishedPacket> queue, int id) {
		this.queue = queue;
		this.id = id;
	}

	@Override
	public void run() {
		Thread.currentThread().setName("ClientPacketWorker - " + id);
		while (true) {
			try {
				// Blocks until an item arrives; the interrupt from disconnect's shutdownNow ends
				// the worker here.
				UnfinishedPacket unfinishedPacket = queue.take();
				Packet p = new Packet(unfinishedPacket.getHeader());
				p.reconstruct(unfinishedPacket.getBytes());
				// Handlers run on this worker thread; EventManager reports what one throws, so it
				// does not end the worker.
				EventManager.callEvent(new ChatClientPacketReceiveEvent(p));
			} catch (InterruptedException e) {
				System.out.println(Thread.currentThread().getName() + " - Stopping: " + e);
				return;
			}
		}
	}
}
