/*
 * Connects a TCP socket, then starts a reader, a writer, a keep-alive task and a chosen number of
 * packet workers on one cached thread pool. The workers share a queue of combined packets.
 * Outgoing packets are timestamped and, if they carry a callback or await a reply, are recorded
 * under that timestamp before their bytes reach the write handler. Decoded incoming packets come
 * back as events to onPacket, which serves and removes the matching entries and then tells
 * listeners. onConnect must be set before start to fire, and disconnect tears the pieces down.
 */
package de.quarovo.sockets.client;

import de.quarovo.events.ChatClientPacketReceiveEvent;
import de.quarovo.events.EventManager;
import de.quarovo.events.IEventHandler;
import de.quarovo.events.IListener;
import de.quarovo.sockets.packet.Packet;
import de.quarovo.sockets.packet.PacketCallback;
import de.quarovo.sockets.packet.UnfinishedPacket;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

/**
 * Socket client that feeds received chunks through a combiner into a bounded queue, decodes them
 * on worker threads and delivers packets as ChatClientPacketReceiveEvents to this same instance.
 */
public class ChatClient implements IListener {

	private ExecutorService clientThreadPool = Executors.newCachedThreadPool();

	private final String address;
	private final int port;
	/**
	 * Count of packet workers started by start; the constructor turns any value of zero or less
	 * into 1.
	 */
	private final int worker;

	private Socket socket;

	private final ChatClientWriteHandler writeHandler = new ChatClientWriteHandler(this, 16 * 1024);
	private final ChatClientReadHandler readHandler = new ChatClientReadHandler(this,
			new ChatClientReadCompletionHandler(), 16 * 1024);

	/**
	 * Both maps are keyed by the packet timestamp and are only touched while holding futureSync.
	 */
	private final Map<Long, PacketCallback> packetCallbacks = new HashMap<>();
	private final Map<Long, Packet> awaitResponses = new HashMap<>();

	private Set<ClientPacketListener> packetListeners = new CopyOnWriteArraySet<>();

	private final Object futureSync = new Object();

	/**
	 * Run on the thread that calls start or disconnect; null means nothing is called.
	 */
	Consumer<ChatClient> onConnect;
	Consumer<ChatClient> onDisconnect;

	public ChatClient(String address, int port, int worker) {
		if (worker <= 0)
			worker = 1;
		this.address = address;
		this.port = port;
		this.worker = worker;
	}

	public void start() throws UnknownHostException, IOException, InterruptedException {
		// Registers this instance for its own events, so packets the workers fire land in
		// onPacket.
		EventManager.registerEvents(this, this);
		// Only the exact string "localhost" maps to the loopback address; any other text is
		// resolved as a host name.
		if (address.equals("localhost"))
			socket = new Socket(InetAddress.getLoopbackAddress(), port);
		else
			socket = new Socket(address, port);
		socket.setTcpNoDelay(true);
		// A Socket built from host and port connects in its constructor, so this loop normally
		// ends at once.
		while (!isConnected()) {
			Thread.sleep(1);
		}
		// Bounded at 1000 entries; when full, the reader's put blocks and socket reading stalls
		// until workers take items.
		ArrayBlockingQueue<UnfinishedPacket> unfinishedPacketsQueue = new ArrayBlockingQueue<>(1000);
		readHandler.setInputStream(new BufferedInputStream(socket.getInputStream(), 16 * 1024));
		readHandler.setQueue(unfinishedPacketsQueue);
		writeHandler.setOutputStream(new BufferedOutputStream(socket.getOutputStream(), 16 * 1024));
		// Streams and queue are set above before any task is submitted, so no handler starts
		// without them.
		clientThreadPool.submit(readHandler);
		clientThreadPool.submit(writeHandler);
		clientThreadPool.submit(new KeepAliveWorker(this));
		for (int i = 0; i < worker; i++) {
			clientThreadPool.submit(new ClientPacketWorker(unfinishedPacketsQueue, i + 1));
		}
		// Runs only after every task has been submitted.
		if (onConnect != null)
			onConnect.accept(this);
	}

	public void onConnect(Consumer<ChatClient> consumer) {
		onConnect = consumer;
	}

	public void onDisconnect(Consumer<ChatClient> consumer) {
		onDisconnect = consumer;
	}

	public void addListener(ClientPacketListener... listeners) {
		packetListeners.addAll(Arrays.asList(listeners));
	}

	@IEventHandler
	public void onPacket(ChatClientPacketReceiveEvent event) {
		// Workers call this concurrently and send registers entries, so both sides share this lock
		// over the two HashMaps.
		synchronized (futureSync) {
			Packet packet = event.getPacket();
			// remove makes each callback or waiter fire at most once; a packet matching no
			// timestamp only reaches the listeners.
			Optional.ofNullable(packetCallbacks.remove(packet.getTimeStamp()))
					.ifPresent(sc -> sc.call(packet.getSerializable()));
			Optional.ofNullable(awaitResponses.remove(packet.getTimeStamp()))
					.ifPresent(await -> {
						await.awake(packet);
					});
		}
		// Listeners run outside the lock, so a slow listener does not block send.
		packetListeners.forEach(cpl -> cpl.onPacket(this, event.getPacket()));
	}

	public final void send(Packet packet) throws IOException, InterruptedException {
		// The timestamp is set first because it is the map key that onPacket later matches
		// against.
		packet.addTimeStamp();
		synchronized (futureSync) {
			if (packet.hasPacketCallback())
				packetCallbacks.put(packet.getTimeStamp(), packet.getPacketCallback());
			if (packet.isAwaitingRespose())
				awaitResponses.put(packet.getTimeStamp(), packet);
		}
		// Entries are registered before the bytes are queued, so a fast reply always finds its
		// entry.
		writeHandler.write(packet.toBytes().array());
	}

	/**
	 * Raw bytes skip timestamping and registration, so no reply can be matched to them.
	 */
	public void write(byte[] buf) throws IOException, InterruptedException {
		writeHandler.write(buf);
	}

	public final boolean isConnected() {
		return socket.isConnected();
	}

	/**
	 * Closing the socket first makes the blocking read fail, and shutdownNow then interrupts the
	 * workers before the stream wrappers are closed.
	 */
	public final void disconnect() throws IOException {
		socket.close();
		clientThreadPool.shutdownNow();
		if (onDisconnect != null)
			onDisconnect.accept(this);
		readHandler.close();
		writeHandler.close();
	}

	/**
	 * Milliseconds of the last received chunk; KeepAliveWorker uses it to judge a timeout.
	 */
	public long getLastRead() {
		return readHandler.lastRead();
	}
}
