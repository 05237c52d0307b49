/*
 * Binds an asynchronous server socket and runs three fixed threads: one writer loop that drains
 * each connection's queue through channel writes, and two handlers that relay each finished packet
 * to every other connection. Readers feed finishPacket, which puts packets on the bounded toHandle
 * queue that the handlers take from. addAsyncConnection must register a connection, creating its
 * write queue, before anything is written to it, and accept must be called with a handler to begin
 * taking clients. The worker pool runs only tasks passed to submit.
 */
package de.quarovo.sockets.server.async;

import de.quarovo.datastructures.tuples.Triplet;
import de.quarovo.datastructures.tuples.Tuple;
import de.quarovo.sockets.packet.Packet;
import de.quarovo.sockets.packet.UnfinishedPacket;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.AsynchronousServerSocketChannel;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

public class AsyncNIOServer {

	private final AsynchronousServerSocketChannel asyncServerSocket;

	/**
	 * Concurrent set, since handler threads stream it while accept callbacks add to it.
	 */
	private final Set<AsyncClientConnection> asyncConnections = ConcurrentHashMap.newKeySet();
	private final ExecutorService executor;
	private ExecutorService fixThreads;
		
	/**
	 * Per connection: buffer in progress, future of the pending channel write, and the buffers
	 * waiting.
	 */
	private Map<AsyncClientConnection, Triplet<ByteBuffer, Future<Integer>, ArrayBlockingQueue<ByteBuffer>>> toWrite = new ConcurrentHashMap<>();
				
	public AsyncNIOServer(String address, int port, int worker) throws IOException {
		asyncServerSocket = AsynchronousServerSocketChannel.open();
		// Three threads for the three tasks submitted below: one writer and two handlers.
		fixThreads = Executors.newFixedThreadPool(3);
		// "localhost" binds the loopback address.
		if(address.equals("localhost")) {
			asyncServerSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
		} else {
			asyncServerSocket.bind(new InetSocketAddress(address, port));
		}
		executor = Executors.newFixedThreadPool(worker);

		// writer: drains each connection's queue one buffer at a time
		fixThreads.submit(new Runnable() {
			
			@Override
			public void run() {
				// Cycles over all connections without sleeping until the thread is interrupted.
				while(!Thread.interrupted()) {
					for(AsyncClientConnection conn: toWrite.keySet()) {
						try {
							final Triplet<ByteBuffer, Future<Integer>, ArrayBlockingQueue<ByteBuffer>> triplet = toWrite.get(conn);
							
							ByteBuffer cur = triplet.getFirst();
							Future<Integer> future = triplet.getSecond();
													
							if(cur == null) {
								if(triplet.getThird().isEmpty()) {
									continue;
								}
								cur = triplet.getThird().take();
								triplet.setFirst(cur);
								// An asynchronous socket channel allows only one pending write, so
								// a new write starts only after the previous future completes.
								triplet.setSecond(conn.getAsyncSocketChannel().write(cur));
								continue;
							}
							// Waits up to 20 ms; a timeout is caught below and the connection is
							// checked again on the next pass, while a failed write throws
							// ExecutionException.
							future.get(20, TimeUnit.MILLISECONDS);
							if(cur.hasRemaining() && future.isDone()) {
								triplet.setSecond(conn.getAsyncSocketChannel().write(cur));
								continue;
							}
							if(!cur.hasRemaining() && future.isDone()) {
								if(!triplet.getThird().isEmpty()) {
									cur = triplet.getThird().take();
									triplet.setFirst(cur);
									triplet.setSecond(conn.getAsyncSocketChannel().write(cur));
								}
							}
							
						} catch (ExecutionException e) {
							// A failed write drops the connection, so its queue is not retried forever.
							e.printStackTrace();
							toWrite.remove(conn);
							asyncConnections.remove(conn);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
		});
		
		// handlers: forward finished packets to all other connections
		for (int i = 0; i < 2; i++) {
			fixThreads.submit(new Runnable() {

				@Override
				public void run() {				
					
					while (!Thread.interrupted()) {
						try {
							// Blocks until a reader has queued a packet.
							Triplet<Short, Object, AsyncClientConnection> triplet = toHandle.take();
							UnfinishedPacket packet = (UnfinishedPacket) triplet.getSecond();
							// Each recipient gets its own wrapper over the same array, so
							// positions are independent while the bytes are shared.
							packet.doWithPrimitive(data -> {
								// Sends to every connection except the sender through its toWrite
								// queue, so the writer keeps one pending write per channel.
								asyncConnections.stream().parallel()
										.filter(conn -> !conn.equals(triplet.getThird()))
										.forEach(conn -> conn.write(ByteBuffer.wrap(data)));
							});
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			});
		}
	}

	/**
	 * Field initializers run before the constructor body, so this queue exists before the handler
	 * threads start; capacity 1000.
	 */
	private ArrayBlockingQueue<Triplet<Short, Object, AsyncClientConnection>> toHandle = new ArrayBlockingQueue<>(1000);


	void accept(AcceptCompletionHandler handler) {
		// The handler's completed method calls this again for the next client.
		asyncServerSocket.accept(null, handler);
	}

	void addAsyncConnection(AsyncClientConnection asyncConn) {
		asyncConnections.add(asyncConn);
		// Capacity 10000; write uses add, which throws IllegalStateException when the queue is
		// full.
		toWrite.put(asyncConn, Tuple.of(null, null, new ArrayBlockingQueue<>(10000)));
	}

	public void start() {
	}

	public void stop() throws IOException {
	}

	public void submit(Runnable r) {
		executor.submit(r);
	}

	public void write(ByteBuffer buf, AsyncClientConnection conn) {
		// conn must have been registered through addAsyncConnection.
		toWrite.get(conn).getThird().add(buf);
	}

	public void writeAllExcept(Packet packet, AsyncClientConnection except) {
		// toBytes is called once for each recipient.
		asyncConnections.stream().filter(conn -> !conn.equals(except)).forEach(conn -> conn.write(packet.toBytes()));
	}
	
	AtomicLong received = new AtomicLong();
	public void finishPacket(Triplet<Short, Object, AsyncClientConnection> triplet) {
		try {
			// Blocks while 1000 packets wait, holding up the read callback that delivered this
			// one.
			toHandle.put(triplet);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

}
