/*
 * Runs a non-blocking TCP server on two selectors: an acceptor loop accepts sockets and hands them
 * to a reader loop, which registers them for reading and drives each ClientConnection's read.
 * Packets passed to onPacket wait in a bounded queue for IServerPacketWorker threads, and outgoing
 * packets go through the shared IServerPacketWriter. The connection map is shared by these
 * threads. Packet workers start at construction, but start() must run before the loops exist.
 */
package de.quarovo.sockets.server;

import de.quarovo.Sockets;
import de.quarovo.datastructures.tuples.Duplet;
import de.quarovo.datastructures.tuples.Tuple;
import de.quarovo.sockets.packet.Packet;
import de.quarovo.sockets.packet.UnfinishedPacket;
import de.quarovo.sockets.storage.StorageManager;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.StandardSocketOptions;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

public class IServer {

	private final String address;
	private final int port;
	/**
	 * Keyed by each client's read-selector key, so a selector event maps straight back to its
	 * connection.
	 */
	private final Map<SelectionKey, ClientConnection> connections = new ConcurrentHashMap<>();
	private final ArrayBlockingQueue<Duplet<UnfinishedPacket, ClientConnection>> unfinishedPackets = new ArrayBlockingQueue<>(
			10000);
	/**
	 * Connections whose last read returned false; filled by read() and retried by
	 * checkNotFinished().
	 */
	private final Set<ClientConnection> toRead = new HashSet<>();
	private final ClientConnectionFactory clientFactory;
	private ServerSocketChannel server;
	private Selector acceptSelector;
	private Selector readSelector;
	private final IServerPacketWriter iServerPacketWriter = new IServerPacketWriter(this);
	/**
	 * Channels accepted but not yet registered for reading; guarded by its own monitor and drained
	 * by the reader loop.
	 */
	private final LinkedList<SocketChannel> acceptForReading = new LinkedList<>();
	/**
	 * Sized to the processor count; runs the write tasks that IServerPacketWriter submits through
	 * submitCallable.
	 */
	private final ExecutorService workerPool = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());
	/**
	 * Runs the long-lived loops (packet workers, writer, reader, acceptor), one thread each.
	 */
	private final ExecutorService mainWorkerPool = Executors.newCachedThreadPool();
	private final StorageManager sm;

	public IServer(String address, int port, ClientConnectionFactory clientFactory, int packetWorker) {
		this.address = address;
		this.port = port;
		this.clientFactory = clientFactory;
		this.sm = new StorageManager();
		for (int i = 0; i < packetWorker; ++i)
			mainWorkerPool.submit(new IServerPacketWorker(this));
	}

	/**
	 * Any exception is logged and the loop continues; it ends only when the selector or server
	 * channel closes, and then stops the program with code 1.
	 */
	private void acceptorThread() {
		mainWorkerPool.submit(new Runnable() {
			@Override
			public void run() {
				Thread.currentThread().setName("IServer");
				info("bound to " + address + " - " + port);
				while (acceptSelector.isOpen() && server.isOpen()) {
					try {
						acceptSelector.select();
						Iterator<SelectionKey> keyIterator = acceptSelector.selectedKeys().iterator();
						while (keyIterator.hasNext()) {
							SelectionKey key = keyIterator.next();
							keyIterator.remove();
							if (!validate(key))
								continue;
							if (key.isAcceptable())
								accept(key);
						}
					} catch (Exception e) {
						error("Could not accept: " + e);
					}
				}
				error("Stopping");
				Sockets.stop(1);
			}
		});
	}

	/**
	 * A read failing with IOException or InterruptedException disconnects only that client; any
	 * other exception breaks the loop, which then stops the program with code 1.
	 */
	private void readerThread() {
		mainWorkerPool.submit(new Runnable() {
			@Override
			public void run() {
				Thread.currentThread().setName("IServer");
				while (readSelector.isOpen() && acceptSelector.isOpen() && server.isOpen()) {
					try {
						checkNotFinished();
						// Registering from the acceptor thread could block while this thread sits
						// in select, so channels are handed over and registered here after
						// wakeup() ends the select.
						synchronized (acceptForReading) {
							while (!acceptForReading.isEmpty()) {
								finishAccept(acceptForReading.remove());
							}
						}

						Iterator<SelectionKey> keyIterator = readSelector.selectedKeys().iterator();
						while (keyIterator.hasNext()) {
							SelectionKey key = keyIterator.next();
							keyIterator.remove();
							if (!validate(key))
								continue;
							try {
								if (key.isReadable())
									read(getClientConnection(key));
							} catch (InterruptedException | IOException e) {
								error("Could not read from " + key);
								disconnect(getClientConnection(key));
								continue;
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						break;
					}
				}
				error("Stopping");
				Sockets.stop(1);
			}
		});
	}

	/**
	 * Accept keys always pass. An invalid key, or one whose connection reports not connected,
	 * causes a disconnect and returns false so the caller skips it.
	 */
	public boolean validate(SelectionKey key) {
		if (key.isAcceptable())
			return true;

		if (!key.isValid()) {
			disconnect(getClientConnection(key));
			key.cancel();
			return false;
		}

		if (getClientConnection(key) != null && !getClientConnection(key).isConnected()) {
			disconnect(getClientConnection(key));
			return false;
		}
		return true;
	}

	/**
	 * The loopback address is used only when the address is exactly "localhost". The writer and
	 * both loops are submitted last because they use the server channel and selectors as soon as
	 * they run.
	 */
	public void start() throws IOException {
		server = ServerSocketChannel.open();
		server.configureBlocking(false);
		if ("localhost".equals(address))
			server.socket().bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));

		else
			server.socket().bind(new InetSocketAddress(address, port));

		acceptSelector = Selector.open();
		readSelector = Selector.open();
		server.register(acceptSelector, SelectionKey.OP_ACCEPT);
		mainWorkerPool.submit(iServerPacketWriter);
		readerThread();
		acceptorThread();
	}

	/**
	 * Closing the selectors and server channel makes the reader and acceptor loop conditions
	 * false.
	 */
	public void stop() throws IOException {
		mainWorkerPool.shutdownNow();
		workerPool.shutdownNow();
		acceptSelector.close();
		readSelector.close();
		for (ClientConnection conn : getClientConnections())
			conn.close();
		server.close();
	}

	<T> Future<T> submitCallable(Callable<T> callable) {
		return workerPool.submit(callable);
	}

	/**
	 * Pending connections are copied and the set cleared before retrying, because read() can add a
	 * connection back. With pending work it uses selectNow() so the pass returns at once;
	 * otherwise it blocks in select() until data arrives or accept() calls wakeup().
	 */
	private void checkNotFinished() throws IOException, InterruptedException {
		if (!toRead.isEmpty()) {
			ClientConnection[] toDo = toRead.toArray(new ClientConnection[toRead.size()]);
			toRead.clear();
			for (ClientConnection conn : toDo)
				try {
					read(conn);
				} catch (IOException e) {
					error("Could not read from " + conn.getKey());
					disconnect(conn);
				}
			readSelector.selectNow();
		} else
			readSelector.select();
	}

	/**
	 * Serialized on the server object; removes the write queue first so the writer stops serving
	 * the connection, then closes the connection and its channel. IOExceptions are ignored.
	 */
	public synchronized void disconnect(ClientConnection connection) {
		try {
			error(connection.getKey().channel() + " Disconnected!");
			getPacketWriter().remove(connection);
			removeClientConnection(connection.getKey()).close();
			connection.getKey().channel().close();
		} catch (IOException e) {
		}
	}

	/**
	 * A false result queues the connection for another attempt on the next reader pass even
	 * without a new readiness event.
	 */
	public void read(ClientConnection connection) throws IOException, InterruptedException {
		if (!connection.read(this))
			toRead.add(connection);
	}

	/**
	 * Both buffer sizes come to 32767 * 4 = 131068 bytes. If configuration fails the socket is
	 * closed and the error rethrown to the acceptor loop.
	 */
	public void accept(SelectionKey accept) throws IOException {
		SocketChannel client = ((ServerSocketChannel) accept.channel()).accept();
		try {
			client.configureBlocking(false);
			client.setOption(StandardSocketOptions.SO_SNDBUF, Short.toUnsignedInt(Short.MAX_VALUE) * 4);
			client.setOption(StandardSocketOptions.SO_RCVBUF, Short.toUnsignedInt(Short.MAX_VALUE) * 4);
		} catch (IOException e) {
			client.close();
			throw e;
		}
		synchronized (acceptForReading) {
			acceptForReading.add(client);
		}
		readSelector.wakeup();
	}

	/**
	 * Runs on the reader thread; addClientConnection also gives the new connection a write queue.
	 */
	public void finishAccept(SocketChannel channel) throws ClosedChannelException {
		SelectionKey key = channel.register(readSelector, SelectionKey.OP_READ);
		addClientConnection(key, clientFactory.newInstance(key, channel));
		info("Accepted: " + channel + "(total: " + getClientConnections().size() + ")");
	}

	public void write(Packet packet, ClientConnection conn) {
		getPacketWriter().write(conn, packet);
	}

	/**
	 * Iterates a snapshot, so connections added or removed meanwhile do not disturb the broadcast.
	 */
	public void writeAll(Packet packet) {
		for (ClientConnection conn : connections.values().stream().collect(Collectors.toList())) {
			getPacketWriter().write(conn, packet);
		}
	}

	public void writeAllExcept(Packet packet, ClientConnection except) {
		for (ClientConnection conn : connections.values().stream().filter(conn -> !conn.equals(except))
				.collect(Collectors.toList())) {
			getPacketWriter().write(conn, packet);
		}
	}

	public IServerPacketWriter getPacketWriter() {
		return iServerPacketWriter;
	}

	/**
	 * Blocks while the 10000-entry queue is full.
	 */
	public void submitUnfinishedPacket(Duplet<UnfinishedPacket, ClientConnection> pair) throws InterruptedException {
		unfinishedPackets.put(pair);
	}

	public Duplet<UnfinishedPacket, ClientConnection> takeUnfishinedPacket() throws InterruptedException {
		return unfinishedPackets.take();
	}

	/**
	 * Also creates the connection's write queue, which the writer's write() needs before anything
	 * can be sent to it.
	 */
	public void addClientConnection(SelectionKey key, ClientConnection connection) {
		synchronized (connections) {
			connections.put(key, connection);
		}
		this.iServerPacketWriter.add(connection);
	}

	public ClientConnection removeClientConnection(Object key) {
		synchronized (connections) {
			return connections.remove(key);
		}
	}

	public ClientConnection getClientConnection(SelectionKey key) {
		return connections.get(key);
	}

	public Collection<ClientConnection> getClientConnections() {
		return connections.values();
	}

	final void onPacket(UnfinishedPacket unfinishedPacket, ClientConnection sender) throws InterruptedException {
		submitUnfinishedPacket(Tuple.of(unfinishedPacket, sender));
	}

	public StorageManager getStorageManager() {
		return sm;
	}

	public void error(String message) {
		System.err.println(Thread.currentThread().getName() + " - " + message);
	}

	public void info(String message) {
		System.out.println(Thread.currentThread().getName() + " - " + message);
	}
}
