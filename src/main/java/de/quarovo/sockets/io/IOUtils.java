/*
 * Encodes ints as 7-bit groups, lowest group first, with the high bit set on every byte except the
 * last.
 */
package de.quarovo.sockets.io;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

public class IOUtils {

	public static int readVarInt(ByteArrayInputStream input) {
		return readVarInt(input, 5);
	}

	public static int readVarInt(ByteArrayInputStream input, int maxBytes) {
		int out = 0;
		int bytes = 0;
		byte in;
		do {
			in = (byte) input.read();
			// Example: bytes 0xAC, 0x02 give 0x2C | (2 << 7) = 44 + 256 = 300.
			out |= (in & 0x7F) << (bytes++ * 7);
			// The default of 5 bytes gives 35 bits, enough for any 32-bit value.
			if (bytes > maxBytes)
				throw new RuntimeException("VarInt too big");
		} while ((in & 0x80) == 0x80);
		return out;
	}

	public static void writeVarInt(int value, ByteArrayOutputStream output) {
		do {
			int part = value & 0x7F;
			// An unsigned shift lets negative values end after five bytes; -1 writes four 0xFF
			// bytes and then 0x0F.
			value >>>= 7;
			if (value != 0)
				part |= 0x80;
			output.write(part);
		} while (value != 0);
	}
}
