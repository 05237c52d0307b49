/*
 * Exercises the server's storage in two ways: over the network, and directly through a
 * StorageManager. It covers typed set, get and add actions on one YAML file named per test
 * instance, and list reads converted to an element type. It also covers callbacks in place of
 * waiting, refusal of paths outside the storage folder, keeping a file that could not be loaded,
 * and releasing the lock after a request throws. Tests that create a file delete it at the end.
 */
package de.quarovo.sockets.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.quarovo.sockets.Servers;
import de.quarovo.sockets.client.ChatClient;

import org.junit.jupiter.api.Test;

import java.io.File;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

class StorageTest {

	/**
	 * A random name per test instance, so no test starts from a file left by another run.
	 */
	private final String file = "test-" + UUID.randomUUID() + ".yml";

	/**
	 * Sends one request and returns the value inside its StorageResult reply; get throws if no
	 * reply arrives within five seconds.
	 */
	private static Object ask(ChatClient client, short action, String file, String path, Serializable value)
			throws Exception {
		StoragePacket request = new StoragePacket(action, file, path, value);
		client.send(request.getPacket());
		return ((StorageResult) request.getPacket().awaitResponse(5000).get().getSerializable()).getValue();
	}

	/**
	 * Calls the manager without any network, passing null as its second argument.
	 */
	private static Serializable process(StorageManager manager, short action, String file, String path,
			Serializable value) {
		return manager.process(new StoragePacket(action, file, path, value).getPacket(), null);
	}

	@Test
	void storageRequestsThroughTheServer() throws Exception {
		int port = Servers.freePort();
		Servers.start(port);
		ChatClient client = Servers.connect(port);
		ArrayList<String> object = new ArrayList<>(List.of("a", "b"));

		// EXISTS is false before anything has been set under a fresh name.
		assertEquals(false, ask(client, StorageAction.EXISTS, file, null, null));
		// A set replies with a null value.
		assertNull(ask(client, StorageAction.SET_STRING, file, "user.name", "alice"));
		assertEquals(true, ask(client, StorageAction.EXISTS, file, null, null));
		ask(client, StorageAction.SET_LONG, file, "long", 5L);
		ask(client, StorageAction.SET_INTEGER, file, "int", 7);
		ask(client, StorageAction.SET_DOUBLE, file, "double", 1.5);
		ask(client, StorageAction.SET_OBJECT, file, "object", object);
		assertEquals("alice", ask(client, StorageAction.GET_STRING, file, "user.name", null));
		assertEquals(5L, ask(client, StorageAction.GET_LONG, file, "long", null));
		assertEquals(7, ask(client, StorageAction.GET_INTEGER, file, "int", null));
		assertEquals(1.5, ask(client, StorageAction.GET_DOUBLE, file, "double", null));
		assertEquals(object, ask(client, StorageAction.GET_OBJECT, file, "object", null));

		// The ADD_TO actions add to the stored number: 5 + 3 gives 8, 7 + 2 gives 9, and 1.5 + 1.0
		// gives 2.5.
		ask(client, StorageAction.ADD_TO_LONG, file, "long", 3L);
		ask(client, StorageAction.ADD_TO_INTEGER, file, "int", 2);
		ask(client, StorageAction.ADD_TO_DOUBLE, file, "double", 1.0);
		assertEquals(8L, ask(client, StorageAction.GET_LONG, file, "long", null));
		assertEquals(9, ask(client, StorageAction.GET_INTEGER, file, "int", null));
		assertEquals(2.5, ask(client, StorageAction.GET_DOUBLE, file, "double", null));

		// Integers added to a list are read back as Longs by GET_LONG_ARRAY_LIST, giving 1L and
		// 2L.
		ask(client, StorageAction.ADD_TO_ARRAY_LIST, file, "list", 1);
		ask(client, StorageAction.ADD_TO_ARRAY_LIST, file, "list", 2);
		assertEquals(List.of(1L, 2L), ask(client, StorageAction.GET_LONG_ARRAY_LIST, file, "list", null));

		CompletableFuture<Serializable> callback = new CompletableFuture<>();
		// In callback form, the StorageResult is passed to callback::complete instead of the test
		// waiting on the packet.
		client.send(new StoragePacket(StorageAction.GET_STRING, file, "user.name", null, callback::complete).getPacket());
		assertEquals("alice", ((StorageResult) callback.get(5, TimeUnit.SECONDS)).getValue());

		ask(client, StorageAction.DELETE, file, null, null);
		assertEquals(false, ask(client, StorageAction.EXISTS, file, null, null));
		// A file name that climbs out of the storage folder yields null rather than a value.
		assertNull(ask(client, StorageAction.GET_STRING, "../x", "user.name", null));
		client.disconnect();
	}

	@Test
	void existsAndPathCheckCreateNoFile() {
		StorageManager manager = new StorageManager();
		assertEquals(false, process(manager, StorageAction.EXISTS, file, null, null));
		// EXISTS on a missing file must not create it under StorageManager.PATH.
		assertFalse(new File(StorageManager.PATH + file).exists());
		String outside = "../" + file;
		// Both set and get on a name starting with ../ return null.
		assertNull(process(manager, StorageAction.SET_STRING, outside, "key", "value"));
		assertNull(process(manager, StorageAction.GET_STRING, outside, "key", null));
		// No file of that name was created in the working directory either.
		assertFalse(new File(file).exists());
	}

	@Test
	void aFileThatCannotBeLoadedIsNotOverwritten() throws Exception {
		Path stored = Path.of(StorageManager.PATH, file);
		Files.createDirectories(stored.getParent());
		// Text with no key-value structure, so the manager cannot load it.
		Files.writeString(stored, "plain notes, no key and value");
		StorageManager manager = new StorageManager();
		process(manager, StorageAction.SET_STRING, file, "key", "value");
		manager.saveAll();
		// saveAll leaves the unloadable file's text unchanged despite the pending set.
		assertEquals("plain notes, no key and value", Files.readString(stored));
		Files.delete(stored);
	}

	@Test
	void listCodesGiveTheirElementType() {
		StorageManager manager = new StorageManager();
		// A long and a double go into the same list.
		process(manager, StorageAction.ADD_TO_ARRAY_LIST, file, "list", 1L);
		process(manager, StorageAction.ADD_TO_ARRAY_LIST, file, "list", 2.5);
		// Each list code converts the same stored elements: the integer view gives 2 for 2.5, the
		// float view 1.0f for 1, and the string view their text.
		assertEquals(List.of(1, 2), process(manager, StorageAction.GET_INTEGER_ARRAY_LIST, file, "list", null));
		assertEquals(List.of(1.0f, 2.5f), process(manager, StorageAction.GET_FLOAT_ARRAY_LIST, file, "list", null));
		assertEquals(List.of("1", "2.5"), process(manager, StorageAction.GET_STRING_ARRAY_LIST, file, "list", null));
		process(manager, StorageAction.DELETE, file, null, null);
	}

	@Test
	void aRequestThatThrowsReleasesTheLock() throws Exception {
		StorageManager manager = new StorageManager();
		// ADD_TO_LONG with an Integer value fails inside the manager with a ClassCastException.
		assertThrows(ClassCastException.class, () -> process(manager, StorageAction.ADD_TO_LONG, file, "n", 1));
		// Another thread asks next, and it would block if the failed request had kept the file's
		// lock.
		CompletableFuture<Serializable> other = CompletableFuture
				.supplyAsync(() -> process(manager, StorageAction.GET_LONG, file, "n", null));
		// A missing long reads as 0, so the failed add stored nothing.
		assertEquals(0L, other.get(5, TimeUnit.SECONDS));
		process(manager, StorageAction.DELETE, file, null, null);
	}
}
