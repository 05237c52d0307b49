package de.quarovo.sockets.packet;

import java.io.Serializable;

/**
 * Called with the payload of the reply to the packet it was set on.
 */
public interface PacketCallback {

	/**
	 * The argument is the reply's payload object, not the reply packet.
	 */
	void call(Serializable serializable);

}
