/*
 * Publishes completed packets into the ring buffer using the Disruptor's claim, fill and publish
 * steps.
 */
package de.quarovo.sockets.client.lmax;

import com.lmax.disruptor.RingBuffer;

public class PacketCombinedEventProducer {
	private final RingBuffer<PacketCombinedEvent> ringBuffer;

	public PacketCombinedEventProducer(RingBuffer<PacketCombinedEvent> ringBuffer) {
		this.ringBuffer = ringBuffer;
	}

	public void onData(byte[] bytes, short header) {
		long sequence = ringBuffer.next();
		try {
			PacketCombinedEvent event = ringBuffer.get(sequence);
			event.set(bytes, header);
		} finally {
			// Publishing in finally keeps a claimed sequence from stalling the consumers if set
			// throws.
			ringBuffer.publish(sequence);
		}
	}
}
