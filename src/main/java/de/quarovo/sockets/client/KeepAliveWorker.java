/*
 * Probes the connection by sending one reusable packet, type 1, that awaits a reply, and waiting
 * up to 5000 ms for it. If no reply comes and nothing was read in the last 2000 ms, it disconnects
 * the client; a reply leads to a 5000 ms pause before the next probe.
 */
package de.quarovo.sockets.client;

import de.quarovo.sockets.packet.Packet;

import java.io.IOException;

public class KeepAliveWorker implements Runnable {

	private final ChatClient client;
	/**
	 * The same instance is resent every round; send gives it a fresh timestamp and resetResponse
	 * clears the old reply.
	 */
	private final Packet keepAlivePacket = new Packet((short) 1);

	public KeepAliveWorker(ChatClient client) {
		this.client = client;
		keepAlivePacket.isClientTarget(false);
		keepAlivePacket.setAwaitResponse(true);
	}

	@Override
	public void run() {
		Thread.currentThread().setName("ClientKeepAliveWorker");
		while (!client.isConnected())
			;
		try {
			// Initial delay so the first probe goes out 5000 ms after start.
			Thread.sleep(5000);
		} catch (InterruptedException e1) {
			System.err.println(Thread.currentThread().getName() + "Stopping: " + e1);
			return;
		}
		while (client.isConnected()) {
			try {
				client.send(keepAlivePacket);
				if (!keepAlivePacket.awaitResponse(5000).isPresent()) {
					// Example: no reply within 5000 ms but a chunk read 1500 ms ago counts as
					// alive, and the next probe is sent at once without sleeping.
					if (client.getLastRead() < (System.currentTimeMillis() - 2000)) {
						System.out.println(Thread.currentThread().getName() + " - Timed Out! Stopping...");
						client.disconnect();
						return;
					}
				}else {
					Thread.sleep(5000);
				}
				// Clears the previous reply so the next awaitResponse does not return it.
				keepAlivePacket.resetResponse();
			} catch (IOException | InterruptedException e) {
				System.out.println(Thread.currentThread().getName() + " - Timed Out! Stopping...");
				return;
			}
		}
	}
}
