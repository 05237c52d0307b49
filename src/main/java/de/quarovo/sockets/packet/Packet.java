/*
 * Holds one message: a fixed header, a timestamp, a client-target flag and an optional
 * serializable payload, plus the fields a sender uses to wait for a reply. toBytes encodes the
 * packet into one frame, and reconstruct fills the fields back in from the body that a
 * PacketCombiner cut out, so the two methods must stay in step. A sender waits in awaitResponse
 * while another thread hands the reply in through awake. Both methods synchronize on the packet,
 * and resetResponse clears the reply so the same packet can wait again.
 */
package de.quarovo.sockets.packet;

import de.quarovo.sockets.io.IOUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.util.Optional;

/**
 * Frame: header (2 bytes, big-endian) | body length (VarInt) | body. Body: timestamp (8 bytes),
 * client-target flag (1 byte), then the payload in Java serialization (nothing when there is none).
 */
public class Packet {

	private final short header;
	private volatile long timeStamp;
	/**
	 * Defaults to true, so a packet that never calls isClientTarget(false) is encoded as bound for
	 * clients.
	 */
	private boolean clientTarget = true;
	private Serializable serializable;
	private PacketCallback packetCallback;
	private boolean awaitResponse;
	private Packet response;

	public Packet(short header) {
		this.header = header;
	}

	public short getHeader() {
		return header;
	}

	public void addTimeStamp() {
		timeStamp = System.nanoTime();
	}

	public long getTimeStamp() {
		return timeStamp;
	}

	public void setLong(long timeStamp) {
		this.timeStamp = timeStamp;
	}

	public void isClientTarget(boolean clientTarget) {
		this.clientTarget = clientTarget;
	}

	public boolean isClientTarget() {
		return clientTarget;
	}

	public void setSerializable(Serializable serializable) {
		this.serializable = serializable;
	}

	public Serializable getSerializable() {
		return serializable;
	}

	public void setPacketCallback(PacketCallback packetCallback) {
		this.packetCallback = packetCallback;
	}

	public PacketCallback getPacketCallback() {
		return packetCallback;
	}

	public boolean hasPacketCallback() {
		return packetCallback != null;
	}

	public void setAwaitResponse(boolean awaitResponse) {
		this.awaitResponse = awaitResponse;
	}

	public boolean isAwaitingRespose() {
		return awaitResponse;
	}

	public synchronized void awake(Packet reply) {
		response = reply;
		notifyAll();
	}

	/**
	 * Gives the reply, also one that arrived before the wait began, or empty after the timeout.
	 */
	public synchronized Optional<Packet> awaitResponse(long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		// Loops because wait can return early or spuriously; left is recomputed from the fixed
		// deadline, so waiting with millis 100 totals about 100 ms. A millis of zero or less skips
		// waiting entirely, which matters because wait(0) would block without limit.
		for (long left = millis; response == null && left > 0; left = end - System.currentTimeMillis())
			wait(left);
		return Optional.ofNullable(response);
	}

	public synchronized void resetResponse() {
		response = null;
	}

	public ByteBuffer toBytes() {
		try {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			DataOutputStream data = new DataOutputStream(body);
			data.writeLong(timeStamp);
			data.writeBoolean(clientTarget);
			if (serializable != null) {
				ObjectOutputStream out = new ObjectOutputStream(body);
				out.writeObject(serializable);
				out.flush();
			}
			// Sized for the body plus a few bytes of header and length prefix; the stream grows
			// anyway if that is too little.
			ByteArrayOutputStream frame = new ByteArrayOutputStream(body.size() + 7);
			// Writes the header high byte first; write keeps only the low 8 bits of each int, so
			// header 0x1234 becomes 0x12 and then 0x34.
			frame.write(header >> 8);
			frame.write(header);
			// The length counts only the body (timestamp, flag and payload), not the header or the
			// length prefix itself.
			IOUtils.writeVarInt(body.size(), frame);
			body.writeTo(frame);
			return ByteBuffer.wrap(frame.toByteArray());
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public void reconstruct(byte[] body) {
		ByteBuffer buffer = ByteBuffer.wrap(body);
		timeStamp = buffer.getLong();
		clientTarget = buffer.get() != 0;
		// A body of exactly 9 bytes carries no payload, and serializable is left as it was.
		if (!buffer.hasRemaining())
			return;
		// Starts the object stream just after the 9 fixed bytes, so it reads only the payload.
		try (ObjectInputStream in = new ObjectInputStream(
				new ByteArrayInputStream(body, buffer.position(), buffer.remaining()))) {
			serializable = (Serializable) in.readObject();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}
}
