/*
 * Creates the ClientConnection that the server keeps for each accepted channel and its selection
 * key.
 */
package de.quarovo.sockets.server;

import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;

public interface ClientConnectionFactory {

	ClientConnection newInstance(SelectionKey key, SocketChannel channel);

}
