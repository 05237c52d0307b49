/*
 * Static entry points that each return a fresh, plain ServerBuilder.
 */
package de.quarovo.sockets;

public class ServerFactory {
	ServerFactory() {
	}
	
	public static ServerBuilder newServer() {
		return new ServerBuilder();
	}
	
	public static ServerBuilder newAsyncServer() {
		return new ServerBuilder();
	}
}
