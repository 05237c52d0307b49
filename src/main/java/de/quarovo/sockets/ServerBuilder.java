/*
 * Collects server settings through chained setters; unset values stay at port 7000, address
 * localhost and 2 packet workers, and the client factory stays null.
 */
package de.quarovo.sockets;

import de.quarovo.sockets.server.ClientConnectionFactory;
import de.quarovo.sockets.server.IServer;

import java.io.IOException;

public class ServerBuilder {

	private int port = 7000;
	private String address = "localhost";
	private int worker = 2;
	private ClientConnectionFactory factory;

	public ServerBuilder setPort(int port) {
		this.port = port;
		return this;
	}

	public ServerBuilder setAddress(String address) {
		this.address = address;
		return this;
	}

	public ServerBuilder setWorker(int worker) {
		this.worker = worker;
		return this;
	}

	public ServerBuilder setClientFactory(ClientConnectionFactory fact) {
		this.factory = fact;
		return this;
	}

	/**
	 * Only constructs the server, which starts its packet workers; start() must still be called to
	 * bind and accept clients.
	 */
	public IServer build() throws IOException {
		return new IServer(address, port, factory, worker);
	}
}
