/*
 * Creates the empty slots the Disruptor preallocates for every ring-buffer position.
 */
package de.quarovo.sockets.client.lmax;

import com.lmax.disruptor.EventFactory;

public class PacketCombinedEventFactory implements EventFactory<PacketCombinedEvent> {

	@Override
	public PacketCombinedEvent newInstance() {
		return new PacketCombinedEvent();
	}

}
