/*
 * Per-client state for the async server: the channel, a read buffer and a PacketCombiner that
 * assembles received bytes into packets. Each finished packet goes to the server's finishPacket
 * with its header and this connection, and outgoing buffers go through the server's write queue
 * instead of the channel.
 */
package de.quarovo.sockets.server.async;

import de.quarovo.datastructures.tuples.Tuple;
import de.quarovo.sockets.packet.PacketCombiner;
import de.quarovo.sockets.packet.UnfinishedPacket;

import java.nio.ByteBuffer;
import java.nio.channels.AsynchronousSocketChannel;

public class AsyncClientConnection {

	private AsyncNIOServer asyncServer;
	private AsynchronousSocketChannel asyncSocketChannel;
	private PacketCombiner packetCombiner;
	private ByteBuffer buffer;
	
	public AsyncClientConnection(AsyncNIOServer server, AsynchronousSocketChannel channel) {
    this.asyncServer = server;
    this.asyncSocketChannel = channel;
    // Packets the combiner finishes through this callback take the same route as those returned by
    // put.
    this.packetCombiner = new PacketCombiner() {
		public void finishPacket(UnfinishedPacket unfinished) {
			asyncServer.finishPacket(Tuple.of(unfinished.getHeader(), unfinished, AsyncClientConnection.this));
		}
	};
    // 1024 * 2000 = 2,048,000 bytes, the most one read can deliver.
    this.buffer = ByteBuffer.allocate(1024 * 2000);
	}
	
	public void onAsyncByteReceive(byte... bs) {
		// The combiner cuts the chunk into packets; each goes on with its header and this connection.
		for (UnfinishedPacket unfinished : packetCombiner.put(bs))
			asyncServer.finishPacket(Tuple.of(unfinished.getHeader(), unfinished, AsyncClientConnection.this));
  }

	public void write(ByteBuffer buffer) {
		// Only queued; the server's writer thread performs the channel write.
		asyncServer.write(buffer, this);
	}
	
	public ByteBuffer getBuffer() {
		return buffer;
	}
	
	public AsyncNIOServer getAsyncServer() {
		return asyncServer;
	}
	
	// expects the buffer to be flipped for reading
	public void consumeReadBytes() {
		// Copies the bytes out so the buffer can be cleared and reused for the next read.
		byte[] bytes = new byte[buffer.remaining()];
		buffer.get(bytes);
		buffer.clear();
		onAsyncByteReceive(bytes);
	}
	
	public AsynchronousSocketChannel getAsyncSocketChannel() {
		return asyncSocketChannel;
	}
}
