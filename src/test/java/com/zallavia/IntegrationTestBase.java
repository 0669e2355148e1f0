package com.zallavia;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

import com.zallavia.stubs.mongo.MongoServerLauncher;

/** Starts the application as the README does, on the MongoDB stand-in on a free port. */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
public abstract class IntegrationTestBase {

	protected static final int MONGO_PORT = freePort();
	protected static final Path DATA_DIR = tempDir();

	static {
		MongoServerLauncher.start("127.0.0.1", MONGO_PORT);
	}

	@DynamicPropertySource
	static void settings(DynamicPropertyRegistry registry) {
		registry.add("spring.data.mongodb.port", () -> MONGO_PORT);
		registry.add("zallavia.data.dir", DATA_DIR::toString);
	}

	private static int freePort() {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static Path tempDir() {
		try {
			return Files.createTempDirectory("zallavia-test");
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
