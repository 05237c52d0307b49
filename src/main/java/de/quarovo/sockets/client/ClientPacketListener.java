/*
 * Receives every packet a ChatClient decodes, after its callbacks and waiters.
 */
package de.quarovo.sockets.client;

import de.quarovo.sockets.packet.Packet;

public interface ClientPacketListener {

	void onPacket(ChatClient client, Packet packet);
	
}
