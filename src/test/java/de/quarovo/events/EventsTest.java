/*
 * Checks the event system in two ways. A listener registered through EventManager must see a
 * server-target packet sent over a real connection. A handler that throws must not stop later
 * handlers of the same event.
 */
package de.quarovo.events;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.quarovo.sockets.Servers;
import de.quarovo.sockets.client.ChatClient;
import de.quarovo.sockets.packet.Packet;

import org.junit.jupiter.api.Test;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

class EventsTest {

	/**
	 * A minimal event: registerEvents finds its list through the static getHandlerList and
	 * callEvent through getHandlers, so both must return the same list.
	 */
	public static final class Ping extends IEvent {

		private static final IHandlerList handlers = new IHandlerList();

		public static IHandlerList getHandlerList() {
			return handlers;
		}

		@Override
		public IHandlerList getHandlers() {
			return handlers;
		}
	}

	@Test
	void serverTargetPacketReachesRegisteredListener() throws Exception {
		int port = Servers.freePort();
		Servers.start(port);
		CompletableFuture<ServerPacketReceiveEvent> received = new CompletableFuture<>();
		EventManager.registerEvents(new IListener() {
			@IEventHandler
			public void on(ServerPacketReceiveEvent event) {
				// Filters on header 50, so any other packets this listener sees are ignored.
				if (event.getPacket().getHeader() == 50)
					received.complete(event);
			}
		}, this);
		ChatClient client = Servers.connect(port);
		Packet packet = new Packet((short) 50);
		// Marked as not for clients, so the server side receives it as the event this test waits
		// for.
		packet.isClientTarget(false);
		packet.setSerializable("to the server");
		client.send(packet);

		ServerPacketReceiveEvent event = received.get(5, TimeUnit.SECONDS);
		assertEquals("to the server", event.getPacket().getSerializable());
		client.disconnect();
	}

	@Test
	void aThrowingHandlerDoesNotStopTheNext() {
		EventManager.registerEvents(new IListener() {
			@IEventHandler
			public void on(Ping ping) {
				throw new IllegalStateException("first handler fails");
			}
		}, this);
		// An array, so the anonymous listener can increment a count that the test then reads.
		int[] calls = new int[1];
		EventManager.registerEvents(new IListener() {
			@IEventHandler
			public void on(Ping ping) {
				calls[0]++;
			}
		}, this);
		EventManager.callEvent(new Ping());
		// callEvent prints the first handler's exception, and the second handler still runs
		// exactly once.
		assertEquals(1, calls[0]);
	}
}
