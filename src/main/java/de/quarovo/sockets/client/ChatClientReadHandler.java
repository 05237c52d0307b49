/*
 * Runs the generic read loop for ChatClient once the socket reports connected, and passes queue
 * setup and last-read time through to its completion handler.
 */
package de.quarovo.sockets.client;

import de.quarovo.sockets.io.IInputStreamReadHandler;
import de.quarovo.sockets.packet.UnfinishedPacket;

import java.util.concurrent.ArrayBlockingQueue;

public class ChatClientReadHandler extends IInputStreamReadHandler {

	private final ChatClientReadCompletionHandler handler;
	private final ChatClient chatClient;

	public ChatClientReadHandler(ChatClient chatClient, ChatClientReadCompletionHandler handler, int maxReadSize) {
		super(handler, maxReadSize);
		this.handler = handler;
		this.chatClient = chatClient;
	}

	public void setQueue(ArrayBlockingQueue<UnfinishedPacket> queue) {
		handler.setQueue(queue);
	}

	@Override
	public void run() {
		Thread.currentThread().setName("ChatClientReadHandler");
		// An interrupt during this wait is printed and the wait simply continues.
		while (!chatClient.isConnected())
			try {
				Thread.sleep(1);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		super.run();
	}

	public long lastRead() {
		return handler.getLastRead();
	}
}
