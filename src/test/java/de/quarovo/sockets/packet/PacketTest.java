/*
 * Checks Packet's wire format and reply waiting. Frames encoded by toBytes and cut by
 * PacketCombiner must decode to the same fields however the bytes are split or joined. The
 * client's read loop must pass on only the bytes it actually read. awaitResponse must return an
 * early reply, or empty after its timeout.
 */
package de.quarovo.sockets.packet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.quarovo.sockets.client.ChatClientReadCompletionHandler;
import de.quarovo.sockets.io.IInputStreamReadHandler;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;

class PacketTest {

	/**
	 * Decodes a cut frame the way a receiver does: the header comes from the frame and the other
	 * fields from the body.
	 */
	private static Packet decode(UnfinishedPacket unfinished) {
		Packet packet = new Packet(unfinished.getHeader());
		packet.reconstruct(unfinished.getBytes());
		return packet;
	}

	@Test
	void framesSurviveCombinerSplitsAndJoins() {
		Packet packet = new Packet((short) 0x1234);
		packet.setLong(-987654321L);
		packet.isClientTarget(false);
		// 200 characters push the body past 127 bytes, so its VarInt length takes two bytes.
		packet.setSerializable("x".repeat(200));
		byte[] frame = packet.toBytes().array();
		PacketCombiner combiner = new PacketCombiner();

		// split inside the two-byte body length, then the rest
		assertTrue(combiner.put(Arrays.copyOf(frame, 3)).isEmpty());
		// The first put kept its 3 bytes, the header and the first length byte, whose high bit
		// says more follows; this put completes the frame.
		List<UnfinishedPacket> whole = combiner.put(Arrays.copyOfRange(frame, 3, frame.length));
		assertEquals(1, whole.size());
		Packet decoded = decode(whole.get(0));
		assertEquals((short) 0x1234, decoded.getHeader());
		assertEquals(-987654321L, decoded.getTimeStamp());
		assertFalse(decoded.isClientTarget());
		assertEquals("x".repeat(200), decoded.getSerializable());

		// A packet with no payload has a 9-byte body, the shortest possible.
		byte[] second = new Packet((short) 7).toBytes().array();
		byte[] both = Arrays.copyOf(frame, frame.length + second.length);
		System.arraycopy(second, 0, both, frame.length, second.length);
		// Two frames in one chunk come back as two packets, in order.
		List<UnfinishedPacket> two = combiner.put(both);
		assertEquals(2, two.size());
		assertEquals((short) 0x1234, two.get(0).getHeader());
		Packet empty = decode(two.get(1));
		assertEquals(7, empty.getHeader());
		assertTrue(empty.isClientTarget());
		// reconstruct leaves the payload null when the body holds only the timestamp and the flag.
		assertEquals(null, empty.getSerializable());
	}

	@Test
	void aReadThatGivesFewerBytesThanAvailablePassesOnNoZeros() {
		Packet packet = new Packet((short) 10);
		packet.setSerializable("hello");
		InputStream network = new ByteArrayInputStream(packet.toBytes().array()) {
			@Override
			public synchronized int read(byte[] b, int off, int len) {
				// like a socket, one read gives only part of what available() counts
				return super.read(b, off, Math.min(len, 4));
			}
		};
		ArrayBlockingQueue<UnfinishedPacket> queue = new ArrayBlockingQueue<>(100);
		// the client's read loop, until the end of the stream
		new IInputStreamReadHandler(new ChatClientReadCompletionHandler().setQueue(queue), network, 16 * 1024).run();
		// A single packet means the short reads were joined into one frame, and no unread zero
		// bytes were passed on as extra data.
		assertEquals(1, queue.size());
		assertEquals("hello", decode(queue.poll()).getSerializable());
	}

	@Test
	void awaitResponseGivesAnEarlyReplyAndEmptyAfterTimeout() throws InterruptedException {
		Packet request = new Packet((short) 2);
		Packet reply = new Packet((short) 2);
		// The reply is handed in before any wait, and awaitResponse(1) must still return it.
		request.awake(reply);
		assertSame(reply, request.awaitResponse(1).get());

		// Cleared, so the next wait has no reply and must run out its full 100 ms.
		request.resetResponse();
		long start = System.currentTimeMillis();
		assertFalse(request.awaitResponse(100).isPresent());
		// The loop recomputes the time left from the deadline, so it cannot return before 100 ms.
		assertTrue(System.currentTimeMillis() - start >= 100);
	}
}
