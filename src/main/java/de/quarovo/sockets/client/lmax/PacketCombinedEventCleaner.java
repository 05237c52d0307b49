/*
 * Final ring-buffer stage that drops each slot's byte array after the packet handler has run.
 */
package de.quarovo.sockets.client.lmax;

import com.lmax.disruptor.EventHandler;

public class PacketCombinedEventCleaner implements EventHandler<PacketCombinedEvent> {

	@Override
	public void onEvent(PacketCombinedEvent event, long sequence, boolean endOfBatch) throws Exception {
		event.clear();
	}

}
