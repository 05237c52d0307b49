/*
 * Runs real servers on free localhost ports and checks them through ChatClient connections. The
 * tests cover packets relayed between clients, connect and disconnect callbacks, one failing
 * client dropped without harming the others, and pings echoed. They also cover keep-alive probes
 * keeping an idle client connected, and writes reaching only the named clients. Most checks poll
 * with Servers.await, because the server handles clients on its own threads.
 */
package de.quarovo.sockets.server;

import static de.quarovo.sockets.Servers.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.quarovo.sockets.ServerFactory;
import de.quarovo.sockets.Servers;
import de.quarovo.sockets.client.ChatClient;
import de.quarovo.sockets.packet.Packet;

import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

class ServerTest {

	/**
	 * Builds a packet with the given header and a text payload; isClientTarget stays true.
	 */
	private static Packet chat(int header, String text) {
		Packet packet = new Packet((short) header);
		packet.setSerializable(text);
		return packet;
	}

	/** Headers and payloads of the packets that reach the client's listener. */
	private static List<String> listen(ChatClient client) {
		List<String> received = new CopyOnWriteArrayList<>();
		// Records the header and payload as one string, so header 10 with "hello" gives "10
		// hello".
		client.addListener((c, packet) -> received.add(packet.getHeader() + " " + packet.getSerializable()));
		return received;
	}

	@Test
	void connectRelayAndDisconnect() throws Exception {
		int port = Servers.freePort();
		IServer server = Servers.start(port);
		ChatClient sender = new ChatClient("localhost", port, 2);
		boolean[] events = new boolean[2];
		sender.onConnect(c -> events[0] = true);
		sender.start();
		ChatClient leaving = Servers.connect(port);
		leaving.onDisconnect(c -> events[1] = true);
		ChatClient receiver = Servers.connect(port);
		// Checked without polling, so the onConnect callback must have run before start returned.
		assertTrue(events[0]);
		// Three clients are connected, so the server must list three connections.
		assertTrue(await(() -> server.getClientConnections().size() == 3));

		List<String> received = listen(receiver);
		sender.send(chat(10, "hello"));
		// The sender's packet reaches a different client's listener through the server.
		assertTrue(await(() -> received.contains("10 hello")));

		leaving.disconnect();
		// disconnect ran the onDisconnect callback before returning.
		assertTrue(events[1]);
		// The server notices the closed channel and drops to two connections.
		assertTrue(await(() -> server.getClientConnections().size() == 2));
		sender.send(chat(11, "still here"));
		assertTrue(await(() -> received.contains("11 still here")));
		sender.disconnect();
		receiver.disconnect();
	}

	@Test
	void aFailedRetryReadDropsOnlyThatClient() throws Exception {
		int port = Servers.freePort();
		// Only the first accepted connection gets the failing subclass; an array lets the lambda
		// change the flag.
		boolean[] first = { true };
		ClientConnectionFactory factory = (key, channel) -> {
			if (!first[0])
				return new ClientConnection(key, channel);
			first[0] = false;
			return new ClientConnection(key, channel) {
				private boolean retry;

				@Override
				public boolean read(IServer server) throws IOException {
					if (retry)
						throw new IOException("Connection reset");
					// as if the buffer was filled, so the server reads this client again
					retry = true;
					// Returning false tells the server the buffer was filled, so it reads this
					// client again and hits the exception.
					return false;
				}
			};
		};
		IServer server = ServerFactory.newServer().setAddress("localhost").setPort(port).setClientFactory(factory)
				.build();
		server.start();
		try (Socket failing = new Socket(InetAddress.getLoopbackAddress(), port)) {
			// Sends one byte, so the server has something to read on this channel.
			failing.getOutputStream().write(1);
			failing.setSoTimeout(5000);
			// -1 means the server closed this socket after the failed read; the 5 s timeout keeps
			// the test from hanging.
			assertEquals(-1, failing.getInputStream().read());
		}
		ChatClient client = Servers.connect(port);
		Packet ping = new Packet((short) 2);
		ping.setAwaitResponse(true);
		client.send(ping);
		// A later, ordinary client still gets its ping answered, so the server kept running.
		assertTrue(ping.awaitResponse(5000).isPresent());
		// Only the new client remains listed; the failing one was removed.
		assertEquals(1, server.getClientConnections().size());
		client.disconnect();
	}

	@Test
	void pingIsEchoedWithTheRequestTimestamp() throws Exception {
		int port = Servers.freePort();
		Servers.start(port);
		ChatClient client = Servers.connect(port);
		Packet ping = new Packet((short) 2);
		ping.setAwaitResponse(true);
		client.send(ping);
		// The reply's timestamp equals the one the request carried, so the server echoes it rather
		// than restamping it.
		assertEquals(ping.getTimeStamp(), ping.awaitResponse(5000).get().getTimeStamp());
		client.disconnect();
	}

	@Test
	void keepAliveProbesKeepTheClientConnected() throws Exception {
		int port = Servers.freePort();
		IServer server = Servers.start(port);
		long start = System.currentTimeMillis();
		ChatClient client = Servers.connect(port);
		// Sends nothing for 11 s, so any later read time must come from the server's probes.
		Thread.sleep(11_000);
		// the second probe's answer arrives about ten seconds after connecting
		assertTrue(client.getLastRead() > start + 9_000);
		// The idle client was not dropped.
		assertEquals(1, server.getClientConnections().size());
		client.disconnect();
	}

	@Test
	void pushReachesTheNamedClients() throws Exception {
		int port = Servers.freePort();
		IServer server = Servers.start(port);
		ChatClient first = Servers.connect(port);
		assertTrue(await(() -> server.getClientConnections().size() == 1));
		// Taken while it is the only connection, so it must belong to the first client.
		ClientConnection firstConnection = server.getClientConnections().iterator().next();
		ChatClient second = Servers.connect(port);
		assertTrue(await(() -> server.getClientConnections().size() == 2));
		List<String> received = listen(first);

		// The last-read times before the writes, used to tell which clients received each packet.
		long firstRead = first.getLastRead(), secondRead = second.getLastRead();
		server.write(chat(20, "one"), firstConnection);
		assertTrue(await(() -> received.contains("20 one")));
		assertTrue(first.getLastRead() > firstRead);
		// The second client's time is unchanged, so write reached only the named connection.
		assertEquals(secondRead, second.getLastRead());

		server.writeAllExcept(chat(21, "others"), firstConnection);
		assertTrue(await(() -> received.contains("21 others")));
		// writeAllExcept skipped the first connection and reached the second.
		assertTrue(second.getLastRead() > secondRead);

		server.writeAll(chat(22, "all"));
		// every client in this JVM decodes its copy, and the listener sees each
		assertTrue(await(() -> received.stream().filter("22 all"::equals).count() == 2));
		first.disconnect();
		second.disconnect();
	}
}
