/*
 * Non-blocking TCP server. One selector loop, run on the executor, accepts clients and reads their
 * bytes, handing each chunk with the client's SelectionKey to a single-producer Disruptor consumed
 * by ServerByteReceiveEventHandler. The constructor binds and starts the Disruptor, start launches
 * the loop, and stop tears everything down.
 */
package de.quarovo.sockets.server;

import com.lmax.disruptor.WaitStrategy;
import com.lmax.disruptor.dsl.Disruptor;
import com.lmax.disruptor.dsl.ProducerType;
import com.lmax.disruptor.util.DaemonThreadFactory;

import de.quarovo.sockets.server.lmax.combiner.ServerByteReceiveEvent;
import de.quarovo.sockets.server.lmax.combiner.ServerByteReceiveEventFactory;
import de.quarovo.sockets.server.lmax.combiner.ServerByteReceiveEventHandler;
import de.quarovo.sockets.server.lmax.combiner.ServerByteReceiveEventProducer;
import de.quarovo.sockets.storage.StorageManager;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class NIOServer {

	public static final short PING_HEADER = 2;
	public static final short KEEP_ALIVE_HEADER = 1;
	private final ServerSocketChannel server;
	/**
	 * This read buffer is shared but touched only by the selector thread; each read takes at most
	 * 1024 bytes.
	 */
	private ByteBuffer buffer = ByteBuffer.allocate(1024);
	private Selector selector = Selector.open();
	private ExecutorService executor = Executors.newCachedThreadPool();

	private final Disruptor<ServerByteReceiveEvent> disruptor;
	private final ServerByteReceiveEventHandler eventDis;
	private ServerByteReceiveEventProducer producer;
	/**
	 * Static, so every NIOServer in the process shares one storage manager.
	 */
	private static final StorageManager sm = new StorageManager();

	public NIOServer(String host, int port, WaitStrategy wait) throws IOException {
		server = ServerSocketChannel.open();
		server.configureBlocking(false);
		try {
			// The literal localhost binds to the loopback address; any other host is resolved by
			// name.
			if (host.equals("localhost")) {
				server.socket().bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
			} else {
				server.socket().bind(new InetSocketAddress(host, port));
			}
		} catch (IOException e) {
			server.close();
			selector.close();
			throw e;
		}
		server.register(selector, SelectionKey.OP_ACCEPT);
		ServerByteReceiveEventFactory factory = new ServerByteReceiveEventFactory(selector);
		disruptor = new Disruptor<>(factory, 128 * 1024, DaemonThreadFactory.INSTANCE, ProducerType.SINGLE, wait);
		eventDis = new ServerByteReceiveEventHandler(sm, executor);
		disruptor.handleEventsWith(eventDis);
		disruptor.start();
		producer = new ServerByteReceiveEventProducer(disruptor.getRingBuffer());
	}

	public void stop() throws IOException {
		executor.shutdown();
		// Closing the selector wakes the blocked select and ends the loop; disruptor.shutdown then
		// waits for queued chunks before the handler stops and storage is saved.
		selector.close();
		server.socket().close();
		server.close();
		disruptor.shutdown();
		eventDis.stop();
		sm.saveAll();
	}

	public void start() {
		System.out.println("Starting ServerSocketChannel...");
		executor.submit(new Runnable() {

			SocketChannel client;
			SelectionKey key;

			@Override
			public void run() {
				try {
					Thread.currentThread().setName("ILibrary - ServerSocketChannel");
					while (!Thread.interrupted() && selector.isOpen() && server.isOpen()) {
						selector.select();
						Iterator<SelectionKey> iter = selector.selectedKeys().iterator();
						while (iter.hasNext()) {
							key = iter.next();
							// Selected keys stay in the set until removed, so removal keeps a key
							// from being handled twice.
							iter.remove();
							if (key.isValid() && key.isReadable()) {
								client = (SocketChannel) key.channel();
								buffer.clear();
								try {
									int read = client.read(buffer);
									if (read != -1) {
										// Reads repeat until none are pending; for example, 2500
										// waiting bytes yield chunks of 1024, 1024 and 452 before
										// read returns 0.
										while (read > 0) {
											buffer.flip();
											while (buffer.hasRemaining()) {
												// A fresh array per chunk lets the buffer be reused
												// while the Disruptor still holds earlier data.
												byte[] bytes = new byte[buffer.remaining()];
												buffer.get(bytes);
												onBytesReceive(bytes, key);
											}
											buffer.clear();
											read = client.read(buffer);
										}
									} else {
										System.out.println("ChatClient Disconnected: "
												+ ((SocketChannel) key.channel()).socket().getRemoteSocketAddress());
										key.cancel();
										key.channel().close();
									}
								} catch (IOException e) {
									// one client's failed read drops that client, not the whole server
									System.out.println("ChatClient Disconnected: " + e);
									key.cancel();
									key.channel().close();
								}
							}
							// isValid is checked again because the read branch may have just
							// cancelled this key.
							if (key.isValid() && key.isAcceptable()) {
								client = ((ServerSocketChannel) key.channel()).accept();
								client.configureBlocking(false);
								client.register(selector, SelectionKey.OP_READ);
								System.out.println(
										"Server Accepted ChatClient: " + client.socket().getRemoteSocketAddress());
							}
						}
					}
				} catch (Exception e) {
					System.err.println("Stopping ServerSocketChannel: " + e);
				}
			}
		});
	}

	public static void write(ByteBuffer bb, SocketChannel sc) throws IOException {
		// Locking the channel keeps concurrent writers from interleaving buffers; the loop repeats
		// because a non-blocking write may send only part of the buffer.
		synchronized (sc) {
			while (bb.hasRemaining())
				sc.write(bb);
		}
	}

	public void onBytesReceive(byte[] bytes, SelectionKey key) {
		producer.onData(bytes, key);
	}
}
