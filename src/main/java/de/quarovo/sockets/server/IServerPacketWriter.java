/*
 * Sends queued outgoing buffers for every connection from one loop thread, running each send as a
 * task on the server's worker pool. A connection's entry holds the buffer being sent, the future
 * of its running write and up to 1000 pending buffers. A new write is submitted only when none is
 * running, so each connection has at most one write in flight and its buffers go out in order.
 * write() fills the queues from any thread and signals the loop; add() must run for a connection
 * before any write to it.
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

public class IServerPacketWriter implements Runnable {

	/**
	 * Guarded by its own monitor, since add, remove and write run on threads other than the loop.
	 */
	private Map<ClientConnection, Triplet<ByteBuffer, Future<Void>, ArrayBlockingQueue<ByteBuffer>>> toWrite = new HashMap<>();
	// signals the writer loop that new data has been queued
	private LinkedBlockingQueue<Object> wakeUp = new LinkedBlockingQueue<>();
	private final IServer server;

	public IServerPacketWriter(IServer server) {
		this.server = server;
	}

	@Override
	public void run() {
		Thread.currentThread().setName("IServerPacketWriter");
		try {
			while (true) {
				boolean didSth = false;
				List<ClientConnection> connections;
				synchronized (toWrite) {
					// The key snapshot lets the loop work outside the lock; a connection removed
					// meanwhile yields null below and is skipped.
					connections = toWrite.keySet().stream().collect(Collectors.toList());
				}
				for (ClientConnection conn : connections) {
					try {
						Triplet<ByteBuffer, Future<Void>, ArrayBlockingQueue<ByteBuffer>> triplet;
						synchronized (toWrite) {
							triplet = toWrite.get(conn);
						}
						if (triplet == null)
							continue;

						ByteBuffer cur = triplet.getFirst();
						Future<Void> future = triplet.getSecond();
						// No buffer in progress: start the next queued one, if any, and check it
						// on a later pass.
						if (cur == null) {
							if (triplet.getThird().isEmpty()) {
								continue;
							}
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
							continue;
						}

						if (!future.isDone())
							continue;
						// A write may send only part of the buffer, so another task is submitted
						// for the same buffer until nothing remains.
						if (cur.hasRemaining()) {
							triplet.setSecond(server.submitCallable(new Callable<Void>() {
								@Override
								public Void call() throws Exception {
									conn.write(triplet.getFirst(), server);
									return null;
								}
							}));
							didSth = true;
						} else {
							triplet.setFirst(null);
							triplet.setSecond(null);
							if (!triplet.getThird().isEmpty()) {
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
						}
					} catch (Exception e) {
						System.err.println("Could not write packet!:");
						e.printStackTrace();
						server.disconnect(conn);
					}
				}
				// When nothing started this pass, wait at most 10 µs or until write() posts a
				// token, so idle passes pause briefly and new data ends the pause early.
				if (!didSth)
					try {
						wakeUp.poll(10, TimeUnit.MICROSECONDS);
					} catch (InterruptedException e) {
						server.error("Stopping: " + e);
						Sockets.stop(3);
						return;
					}
			}
		} catch (Exception e) {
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
			toWrite.put(conn, Tuple.of(null, null, new ArrayBlockingQueue<>(1000)));
		}
	}

	/**
	 * Blocks while the connection already holds 1000 queued buffers, and an interrupt then
	 * disconnects it. A token is added only when none is pending, so signals do not pile up.
	 */
	public void write(ClientConnection conn, Packet packet) {
		try {
			ArrayBlockingQueue<ByteBuffer> queue = null;
			synchronized (toWrite) {
				queue = toWrite.get(conn).getThird();
			}
			queue.put(packet.toBytes());
			if (wakeUp.isEmpty())
				wakeUp.add(new Object());
		} catch (InterruptedException e) {
			server.disconnect(conn);
		}
	}

	/**
	 * True while more than 100 of the 1000 slots are free, i.e. fewer than 900 buffers queued.
	 */
	public boolean hasSpace(ClientConnection clientConnection) {
		synchronized (toWrite) {
			return toWrite.get(clientConnection).getThird().remainingCapacity() > 100;
		}
	}
}
