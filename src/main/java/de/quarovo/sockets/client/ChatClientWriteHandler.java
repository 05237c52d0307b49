/*
 * Runs the buffered write loop for ChatClient once the socket reports connected. It prints the
 * cause when the loop ends; an interrupt while waiting is printed and ignored.
 */
package de.quarovo.sockets.client;

import de.quarovo.sockets.io.IOutputStreamWriteHandler;

public class ChatClientWriteHandler extends IOutputStreamWriteHandler {

	private final ChatClient chatClient;

	public ChatClientWriteHandler(ChatClient chatClient, int size) {
		super(size);
		this.chatClient = chatClient;
	}

	@Override
	public void run() {
		Thread.currentThread().setName("ChatClientWriteHandler");
		while (!chatClient.isConnected())
			try {
				Thread.sleep(1);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		super.run();
	}

	@Override
	public void failed(Throwable th) {
		System.err.println("Stopped: " + th);
	}
}
