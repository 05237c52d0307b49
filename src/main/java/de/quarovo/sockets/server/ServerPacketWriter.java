/*
 * Queues serialized packets per client connection and hands them one buffer at a time to the
 * server's worker pool, so each connection has at most one write task in flight. write puts a
 * packet's bytes in the connection's bounded queue and drops a wake-up token; run loops forever
 * over the registered connections, starting a write when the connection is idle, resubmitting when
 * a finished write left bytes, and moving to the next buffer once one is drained. add must
 * register a connection before write or hasSpace is called for it. All access to the shared map is
 * synchronized on toWrite.
 */
package de.quarovo.sockets.server;

import de.quarovo.Sockets;
import de.quarovo.datastructures.tuples.Triplet;
import de.quarovo.datastructures.tuples.Tuple;
import de.quarovo.sockets.packet.Packet;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

public class ServerPacketWriter implements Runnable {
	
	/**
	 * Per connection: the buffer being written, the task writing it, and the buffers waiting; the
	 * first two are null while nothing is being written.
	 */
	private Map<ClientConnection, Triplet<ByteBuffer, Future<Void>, ArrayBlockingQueue<ByteBuffer>>> toWrite = new HashMap<>();
	/**
	 * Tokens here only cut the idle wait in run short after write queues data.
	 */
	private LinkedBlockingQueue<Object> wakeUp = new LinkedBlockingQueue<>();

	private final IServer server;
	
	public ServerPacketWriter(IServer server) {
		this.server = server;
	}
	
	@Override
	public void run() {
		Thread.currentThread().setName("ServerPacketWriter");
		try {
			while(true) {
				boolean didSth = false;
				List<ClientConnection> connections;
				synchronized (toWrite) {
					// Works on a copy of the keys so add and remove can change the map while the
					// loop runs.
					connections = toWrite.keySet().stream().collect(Collectors.toList());
				}
				for(ClientConnection conn : connections) {
					try {
						Triplet<ByteBuffer, Future<Void>, ArrayBlockingQueue<ByteBuffer>> triplet;
						synchronized (toWrite) {
							triplet = toWrite.get(conn);
						}
						// The connection was removed after the copy was taken.
						if(triplet == null)
							continue;
						
						ByteBuffer cur = triplet.getFirst();
						Future<Void> future = triplet.getSecond();
												
						if(cur == null) {
							if(triplet.getThird().isEmpty()) {
								continue;
							}
							cur = triplet.getThird().take();
							triplet.setFirst(cur);
							// The task reads triplet.getFirst() when it runs, which is the buffer
							// set just above.
							triplet.setSecond(server.submitCallable(new Callable<Void>() {
								@Override
								public Void call() throws Exception {
									conn.write(triplet.getFirst(), server);
									return null;
								}
							}));
							didSth = true;
							continue;
						}
						
						// Keeps a single write task per connection, so two writes never interleave
						// on one buffer.
						if(!future.isDone()) {
							continue;
						}
						
						// A partial write leaves the buffer's position advanced, so resubmitting
						// the same buffer sends only the rest.
						if(cur.hasRemaining()) {
							triplet.setSecond(server.submitCallable(new Callable<Void>() {
								@Override
								public Void call() throws Exception {
									conn.write(triplet.getFirst(), server);
									return null;
								}
							}));
							didSth = true;
							continue;
						}
						
						// Cleared first so that, with an empty queue, the connection counts as
						// idle on the next pass.
						triplet.setFirst(null);
						triplet.setSecond(null);
						
						if(!triplet.getThird().isEmpty()) {
							cur = triplet.getThird().take();
							triplet.setFirst(cur);
							triplet.setSecond(server.submitCallable(new Callable<Void>() {
								@Override
								public Void call() throws Exception {
									conn.write(triplet.getFirst(), server);
									return null;
								}
							}));
							didSth = true;
						}
						
					} catch (Exception e) {
						System.err.println("Could not write packet!:");
						e.printStackTrace();
						server.disconnect(conn);
					}
				}
				if(!didSth) {
					try {
						// Short back-off when no connection made progress; it returns at once if
						// write has left a token.
						wakeUp.poll(10, TimeUnit.MICROSECONDS);
					} catch (InterruptedException e) {
						server.error("Stopping: " + e);
						Sockets.stop(3);
						return;
					}
				}
			}
		} catch(Exception e) {
			Sockets.stop(3);
			return;
		}
	}

	public void remove(ClientConnection conn) {
		synchronized (toWrite) {
			toWrite.remove(conn);
		}
	}

	public void add(ClientConnection conn) {
		synchronized (toWrite) {
			// Capacity 1000; write's put blocks while a connection's queue is full.
			toWrite.put(conn, Tuple.of(null, null, new ArrayBlockingQueue<>(1000)));
		}
	}

	public void write(ClientConnection conn, Packet packet) {
		try {
			ArrayBlockingQueue<ByteBuffer> queue = null;
			synchronized (toWrite) {
				queue = toWrite.get(conn).getThird();
			}
			queue.put(packet.toBytes());
			if(wakeUp.isEmpty())
				wakeUp.add(new Object());
		} catch (InterruptedException e) {
			server.disconnect(conn);
		}
	}

	public boolean hasSpace(ClientConnection clientConnection) {
		synchronized (toWrite) {
			// True while more than 100 slots are free: with 899 queued, 101 remain and it returns
			// true; with 900 queued it returns false.
			return toWrite.get(clientConnection).getThird().remainingCapacity() > 100;
		}
	}
	
}
