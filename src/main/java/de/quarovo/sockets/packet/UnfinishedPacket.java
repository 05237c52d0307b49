package de.quarovo.sockets.packet;

/**
 * A received frame whose body is not decoded yet.
 */
public class UnfinishedPacket {

	private final short header;
	private final byte[] bytes;

	public UnfinishedPacket(short header, byte[] bytes) {
		this.header = header;
		this.bytes = bytes;
	}

	public short getHeader() {
		return header;
	}

	/**
	 * The array itself, not a copy, so changes to it show in this packet.
	 */
	public byte[] getBytes() {
		return bytes;
	}
}
