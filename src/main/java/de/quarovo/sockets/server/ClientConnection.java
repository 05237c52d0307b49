package de.quarovo.sockets.server;

import de.quarovo.sockets.packet.PacketCombiner;
import de.quarovo.sockets.packet.UnfinishedPacket;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.Arrays;

/**
 * One accepted client on the server.
 */
public class ClientConnection {

	private final SelectionKey key;
	private final SocketChannel channel;
	private final PacketCombiner combiner = new PacketCombiner();
	/**
	 * One 16 KiB buffer per client, reused for every read.
	 */
	private final ByteBuffer buffer = ByteBuffer.allocate(16 * 1024);

	public ClientConnection(SelectionKey key, SocketChannel channel) {
		this.key = key;
		this.channel = channel;
	}

	public SelectionKey getKey() {
		return key;
	}

	public boolean isConnected() {
		return channel.isConnected();
	}

	public void close() throws IOException {
		channel.close();
	}

	/**
	 * Returns false when the buffer was filled, so more bytes may be waiting. End of stream
	 * disconnects this client without throwing.
	 */
	public boolean read(IServer server) throws IOException, InterruptedException {
		buffer.clear();
		int read = channel.read(buffer);
		// End of stream: true tells the caller not to read this client again.
		if (read == -1) {
			server.disconnect(this);
			return true;
		}
		// Only the bytes read are copied out, so the buffer can be reused; an empty read yields no
		// packets.
		for (UnfinishedPacket packet : combiner.put(Arrays.copyOf(buffer.array(), read)))
			server.onPacket(packet, this);
		// No space left means the read filled all 16 KiB, so more bytes may be waiting.
		return buffer.hasRemaining();
	}

	/**
	 * One non-blocking write; IServerPacketWriter submits the buffer again while it has bytes left.
	 */
	public void write(ByteBuffer buffer, IServer server) throws IOException {
		// May send only part of the buffer; its position marks how far it got.
		channel.write(buffer);
	}
}
