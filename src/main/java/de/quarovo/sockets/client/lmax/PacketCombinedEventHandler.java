/*
 * First ring-buffer stage: turns each slot's header and bytes into a Packet and dispatches it
 * synchronously, on the Disruptor's thread, as a ChatClientPacketReceiveEvent.
 */
package de.quarovo.sockets.client.lmax;

import com.lmax.disruptor.EventHandler;

import de.quarovo.events.ChatClientPacketReceiveEvent;
import de.quarovo.events.EventManager;
import de.quarovo.sockets.packet.Packet;

import java.io.IOException;
import java.nio.ByteBuffer;

public class PacketCombinedEventHandler implements EventHandler<PacketCombinedEvent> {

	@Override
	public void onEvent(PacketCombinedEvent event, long sequence, boolean endOfBatch)
			throws ClassNotFoundException, IOException {
		Packet p = new Packet(event.getHeader());
		p.reconstruct(ByteBuffer.wrap(event.getBytes()));
		EventManager.callEvent(new ChatClientPacketReceiveEvent(p));
		// This frees the array as soon as dispatch returns, before the cleaner stage runs.
		event.clear();
	}

}
