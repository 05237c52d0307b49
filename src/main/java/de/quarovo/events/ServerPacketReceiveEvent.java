/*
 * Event for a Packet the server received, paired with the SelectionKey of the client channel it
 * came from, so handlers can reach that client; all instances share one static handler list.
 */
package de.quarovo.events;

import de.quarovo.sockets.packet.Packet;

import java.nio.channels.SelectionKey;

public final class ServerPacketReceiveEvent extends IEvent {

	private static final IHandlerList handlers = new IHandlerList();

	private final Packet packet;
	private final SelectionKey key;

	public static IHandlerList getHandlerList() {
		return handlers;
	}

	@Override
	public IHandlerList getHandlers() {
		return handlers;
	}

	public ServerPacketReceiveEvent(Packet packet, SelectionKey key) {
		this.packet = packet;
		this.key = key;
	}

	public SelectionKey getKey() {
		return key;
	}

	public Packet getPacket() {
		return packet;
	}

}
