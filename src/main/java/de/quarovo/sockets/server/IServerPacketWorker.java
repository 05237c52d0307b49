/*
 * Each instance is one long-running consumer of the server's packet queue: it rebuilds a Packet
 * from the queued header and bytes, answers keep-alive and ping headers directly, relays
 * client-targeted packets to every other client, answers storage actions with their result, and
 * fires an event for anything else. A failure while handling one packet is printed and the loop
 * moves on; only an interrupt while waiting ends it, stopping the program with code 2.
 */
package de.quarovo.sockets.server;

import de.quarovo.Sockets;
import de.quarovo.datastructures.tuples.Duplet;
import de.quarovo.events.EventManager;
import de.quarovo.events.ServerPacketReceiveEvent;
import de.quarovo.sockets.packet.Packet;
import de.quarovo.sockets.packet.UnfinishedPacket;
import de.quarovo.sockets.storage.StorageAction;
import de.quarovo.sockets.storage.StorageResult;

import java.io.Serializable;

public class IServerPacketWorker implements Runnable {

	private final IServer server;

	public IServerPacketWorker(IServer server) {
		this.server = server;
	}

	public Duplet<UnfinishedPacket, ClientConnection> next() throws InterruptedException {
		return server.takeUnfishinedPacket();
	}

	/**
	 * The cast is unchecked, so callers must request only the server's actual type.
	 */
	@SuppressWarnings("unchecked")
	public <T extends IServer> T getServer() {
		return (T) server;
	}
	
	@Override
	public void run() {
		Thread.currentThread().setName(getClass().getSimpleName());
		while (true) {
			Duplet<UnfinishedPacket, ClientConnection> pair = null;
			try {
				pair = next();
			} catch (InterruptedException e) {
				server.error("Stopping " + getClass().getSimpleName() + ": " + e);
				Sockets.stop(2);
				return;
			}

			UnfinishedPacket unfinishedPacket = pair.getFirst();
			ClientConnection sender = pair.getSecond();
			Packet reconstructed = new Packet(unfinishedPacket.getHeader());

			try {
				reconstructed.reconstruct(unfinishedPacket.getBytes());

				switch (unfinishedPacket.getHeader()) {
				// keep-alive
				case 1: {
					// The received packet is reused as the reply, keeping its header while its
					// serializable is replaced.
					reconstructed.setSerializable("You are alive!");
					server.write(reconstructed, sender);
					break;
				}
				// ping request, echoed back to the sender
				case 2: {
					server.write(reconstructed, sender);
					break;
				}
				// ping response
				case 3: {
					// Elapsed time is System.nanoTime() minus the packet's timestamp; a timestamp
					// taken 500000 ns earlier logs 500000 ns.
					server.info(sender.getKey() + " pinged in " + (System.nanoTime() - reconstructed.getTimeStamp())
							+ " ns!");
					break;
				}
				default: {
					if (reconstructed.isClientTarget()) {
						server.writeAllExcept(reconstructed, sender);
					} else {
						if (StorageAction.isStorageAction(reconstructed.getHeader())) {
							Serializable storage = server.getStorageManager().process(reconstructed,
									sender.getKey());
							StorageResult result = new StorageResult(storage);
							// The response carries the request's header and timestamp along with
							// the storage result.
							Packet response = new Packet(reconstructed.getHeader());
							response.setSerializable(result);
							response.setLong(reconstructed.getTimeStamp());
							server.write(response, sender);
						} else {
							EventManager.callEvent(new ServerPacketReceiveEvent(reconstructed, sender.getKey()));
						}
					}
				}
				}
			} catch (Exception ex) {
				System.err.println("Could not process packet!:");
				ex.printStackTrace();
			}
		}
	}
}
