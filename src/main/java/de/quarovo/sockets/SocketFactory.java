/*
 * Adds nothing, so callers use it only for the inherited static builder methods.
 */
package de.quarovo.sockets;

public class SocketFactory extends ServerFactory {

}
