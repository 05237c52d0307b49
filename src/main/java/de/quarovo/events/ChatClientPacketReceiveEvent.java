/*
 * Event carrying one reconstructed Packet received by the chat client; every instance shares one
 * static handler list, returned by both getHandlerList and getHandlers.
 */
package de.quarovo.events;

import de.quarovo.sockets.packet.Packet;

public final class ChatClientPacketReceiveEvent extends IEvent {

	private static final IHandlerList handlers = new IHandlerList();

	private final Packet packet;

	public static IHandlerList getHandlerList() {
		return handlers;
	}

	@Override
	public IHandlerList getHandlers() {
		return handlers;
	}

	public ChatClientPacketReceiveEvent(Packet packet) {
		this.packet = packet;
	}

	public Packet getPacket() {
		return packet;
	}

}
