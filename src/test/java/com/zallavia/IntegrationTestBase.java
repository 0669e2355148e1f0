/*
 * Brings up the storage the application needs before Spring starts it. Static field initializers
 * and the static block run once, in source order: a free port for MongoDB, a temporary data
 * folder, Azurite started and awaited, then the MongoDB server launched. The DynamicPropertySource
 * method then points the application at that port, folder and endpoint, so every subclass runs
 * against the same servers and data folder.
 */
package com.zallavia;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

import com.zallavia.stubs.mongo.MongoServerLauncher;

/**
 * Starts the application as the README does, on the MongoDB stand-in and on Azurite (the served
 * Azure storage emulator, `azurite-blob` on the PATH), each on a free port.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
public abstract class IntegrationTestBase {

	protected static final int MONGO_PORT = freePort();
	protected static final Path DATA_DIR = tempDir();
	protected static final String BLOB_ENDPOINT = "http://127.0.0.1:" + startAzurite() + "/devstoreaccount1";

	static {
		MongoServerLauncher.start("127.0.0.1", MONGO_PORT);
	}

	/**
	 * Spring calls these suppliers while building the context, after the static setup above, so
	 * they read the chosen port, folder and endpoint.
	 */
	@DynamicPropertySource
	static void settings(DynamicPropertyRegistry registry) {
		registry.add("spring.data.mongodb.port", () -> MONGO_PORT);
		registry.add("zallavia.data.dir", DATA_DIR::toString);
		registry.add("azure.storage.endpoint", () -> BLOB_ENDPOINT);
	}

	private static int freePort() {
		// Port 0 makes the system pick any free port; closing the socket releases it for a server
		// to bind.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static int startAzurite() {
		int port = freePort();
		try {
			Process azurite = new ProcessBuilder("azurite-blob", "--silent", "--skipApiVersionCheck", "--disableTelemetry", "--location",
					Files.createTempDirectory("azurite").toString(), "--blobHost", "127.0.0.1", "--blobPort",
					String.valueOf(port)).inheritIO().start();
			// Stops the Azurite process when the JVM exits.
			Runtime.getRuntime().addShutdownHook(new Thread(azurite::destroy));
			// Up to 300 connect attempts 100 ms apart, about 30 seconds, until Azurite accepts;
			// only then is its port returned.
			for (int i = 0; i < 300; i++) {
				try (Socket socket = new Socket("127.0.0.1", port)) {
					return port;
				} catch (IOException notYet) {
					Thread.sleep(100);
				}
			}
		} catch (IOException | InterruptedException e) {
			throw new IllegalStateException("azurite-blob could not be started", e);
		}
		// Reached only when all 300 attempts failed to connect.
		throw new IllegalStateException("azurite-blob did not open port " + port);
	}

	private static Path tempDir() {
		try {
			// A new folder for each JVM run; nothing here deletes it afterwards.
			return Files.createTempDirectory("zallavia-test");
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
