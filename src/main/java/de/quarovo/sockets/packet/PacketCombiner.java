package de.quarovo.sockets.packet;

import de.quarovo.sockets.io.IOUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Cuts received chunks into frames: header (2 bytes, big-endian) | body length (VarInt) | body.
 * Bytes of a frame that is not complete yet are kept until the rest arrives.
 */
public class PacketCombiner {

	/**
	 * Holds the unparsed tail between calls, so each byte stream needs its own combiner.
	 */
	private final ByteArrayOutputStream pending = new ByteArrayOutputStream();

	public List<UnfinishedPacket> put(byte[] chunk) {
		pending.write(chunk, 0, chunk.length);
		byte[] bytes = pending.toByteArray();
		List<UnfinishedPacket> packets = new ArrayList<>();
		int start = 0;
		while (true) {
			// The VarInt starts after the two header bytes; a set high bit means another byte
			// follows, so length 200 is C8 01.
			int lengthEnd = start + 2;
			while (lengthEnd < bytes.length && (bytes[lengthEnd] & 0x80) != 0)
				lengthEnd++;
			// Covers both a cut-off length and fewer than three bytes left; the frame is kept
			// whole for the next chunk.
			if (lengthEnd >= bytes.length)
				break;
			// The length bytes run from start + 2 through lengthEnd inclusive.
			int length = IOUtils.readVarInt(new ByteArrayInputStream(bytes, start + 2, lengthEnd - start - 1));
			int bodyStart = lengthEnd + 1;
			// An incomplete body stops here with start still at the frame's first byte, so the
			// whole frame is kept.
			if (bytes.length - bodyStart < length)
				break;
			// Masking stops negative bytes from sign-extending into the header.
			short header = (short) (((bytes[start] & 0xFF) << 8) | (bytes[start + 1] & 0xFF));
			packets.add(new UnfinishedPacket(header, Arrays.copyOfRange(bytes, bodyStart, bodyStart + length)));
			start = bodyStart + length;
		}
		// Only bytes after the last complete frame stay pending.
		pending.reset();
		pending.write(bytes, start, bytes.length - start);
		return packets;
	}
}
