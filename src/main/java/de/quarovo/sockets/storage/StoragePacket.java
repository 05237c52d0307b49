/*
 * Carries one storage request (file name, key path and value) as the payload of a Packet it builds
 * itself, marked to await a response and not aimed at a client. StorageManager reads these three
 * fields when it processes the request.
 */
package de.quarovo.sockets.storage;

import de.quarovo.sockets.packet.Packet;
import de.quarovo.sockets.packet.PacketCallback;

import java.io.Serializable;

public final class StoragePacket implements Serializable {

	private static final long serialVersionUID = -4695127229725263665L;
	private final String file;
	private final String path;
	private final Serializable val;
	/**
	 * transient keeps the wrapping Packet out of serialization, so this field is null after
	 * deserialization.
	 */
	private final transient Packet packet;

	public StoragePacket(short action, String file,  String path, Serializable val) {
		this(action, file, path, val, null);
	}
	
	public StoragePacket(short action, String file, String path, Serializable val, PacketCallback callback) {
		this.file = file;
		this.path = path;
		this.val = val;
		packet = new Packet(action);
		packet.setSerializable(this);
		packet.isClientTarget(false);
		packet.setPacketCallback(callback);
		packet.setAwaitResponse(true);
	}
	
	public Packet getPacket() {
		return packet;
	}
	
	public String getFilePath() {
		return file;
	}

	public String getPath() {
		return path;
	}

	public Serializable getValue() {
		return val;
	}
}
