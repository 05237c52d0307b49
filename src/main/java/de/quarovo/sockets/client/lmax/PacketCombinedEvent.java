/*
 * Reusable ring-buffer slot holding one packet's bytes and header; clear drops only the byte
 * array.
 */
package de.quarovo.sockets.client.lmax;

public class PacketCombinedEvent {

	private byte[] bytes;
	private short header;

	void set(byte[] bytes, short header) {
		this.bytes = bytes;
		this.header = header;
	}

	short getHeader() {
		return header;
	}

	void clear() {
		bytes = null;
	}

	byte[] getBytes() {
		return bytes;
	}
}
