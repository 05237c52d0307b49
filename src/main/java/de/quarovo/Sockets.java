package de.quarovo;

import de.quarovo.sockets.ServerFactory;
import de.quarovo.sockets.server.ClientConnection;
import de.quarovo.sockets.server.IServer;

import java.io.IOException;

/**
 * Starts the server; its storage is saved when the program ends.
 */
public class Sockets {

	public static void main(String[] args) throws IOException {
		if (args.length < 2) {
			System.out.println("Usage: Sockets <address> <port>");
			return;
		}
		// A port that is not a number makes parseInt throw before any server is built.
		IServer server = ServerFactory.newServer().setAddress(args[0]).setPort(Integer.parseInt(args[1]))
				.setClientFactory(ClientConnection::new).build();
		// Registered before the server starts, so any normal JVM shutdown after this point saves
		// the storage.
		Runtime.getRuntime().addShutdownHook(new Thread(() -> server.getStorageManager().saveAll()));
		server.start();
	}

	/**
	 * Called when one of the server's threads ends.
	 */
	public static void stop(int status) {
		// System.exit runs the shutdown hook, so the storage is saved on this path too.
		System.exit(status);
	}
}
