package de.quarovo.sockets;

import de.quarovo.sockets.client.ChatClient;
import de.quarovo.sockets.server.ClientConnection;
import de.quarovo.sockets.server.IServer;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.function.BooleanSupplier;

/**
 * Starts servers as Sockets builds them, on free localhost ports, and connects clients to them.
 */
public final class Servers {

	private Servers() {
	}

	/**
	 * The socket closes before returning, so the port is free but not reserved.
	 */
	public static int freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	public static IServer start(int port) throws IOException {
		IServer server = ServerFactory.newServer().setAddress("localhost").setPort(port)
				.setClientFactory(ClientConnection::new).build();
		server.start();
		return server;
	}

	public static ChatClient connect(int port) throws Exception {
		ChatClient client = new ChatClient("localhost", port, 2);
		client.start();
		return client;
	}

	/**
	 * Polls the condition for up to five seconds.
	 */
	public static boolean await(BooleanSupplier condition) throws InterruptedException {
		// 500 polls of 10 ms make about five seconds; the final check catches a condition that
		// became true during the last sleep.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++)
			Thread.sleep(10);
		return condition.getAsBoolean();
	}
}
