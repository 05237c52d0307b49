/*
 * Runs the program in its own JVM with this test's class path and a temporary working folder. It
 * checks that a value stored by a client is on disk once the process has ended. The test waits for
 * the bind message, sends one storage request and waits for its reply. Then it ends the process
 * and reads the file the shutdown hook should have saved.
 */
package de.quarovo;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.quarovo.sockets.Servers;
import de.quarovo.sockets.client.ChatClient;
import de.quarovo.sockets.storage.StorageAction;
import de.quarovo.sockets.storage.StoragePacket;
import de.quarovo.sockets.storage.StorageResult;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

class SocketsTest {

	@Test
	void programKeepsStoredValuesWhenItEnds(@TempDir Path folder) throws Exception {
		int port = Servers.freePort();
		Process program = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path"), Sockets.class.getName(), "localhost",
				String.valueOf(port)).directory(folder.toFile()).redirectErrorStream(true).start();
		try {
			BufferedReader output = new BufferedReader(new InputStreamReader(program.getInputStream()));
			String line;
			// Reads lines until the bind message for this port appears; stderr is merged in, and a
			// null line means the process ended first.
			while ((line = output.readLine()) != null && !line.endsWith("bound to localhost - " + port))
				;
			assertTrue(line != null, "the program did not bind");

			ChatClient client = new ChatClient("localhost", port, 2);
			client.start();
			StoragePacket set = new StoragePacket(StorageAction.SET_STRING, "players.yml", "alice", "in the lobby");
			client.send(set.getPacket());
			// SET_STRING replies with a null value; get throws if no reply arrives within five
			// seconds.
			assertNull(((StorageResult) set.getPacket().awaitResponse(5000).get().getSerializable()).getValue());
			client.disconnect();
		} finally {
			// A normal termination request lets the program's shutdown hook run saveAll, and the
			// file check below depends on it.
			program.destroy();
			program.waitFor();
		}
		// The path is relative to the folder set by directory(), which is the program's working
		// folder.
		assertTrue(Files.readString(folder.resolve("storage/players.yml")).contains("in the lobby"));
	}
}
