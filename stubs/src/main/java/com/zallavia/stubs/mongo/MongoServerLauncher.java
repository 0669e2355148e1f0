package com.zallavia.stubs.mongo;

import java.io.InputStream;
import java.util.Properties;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

/**
 * STAND-IN for the MongoDB server, which cannot be had on these machines: starts the served
 * in-memory server (de.bwaldvogel:mongo-java-server) that speaks MongoDB's wire protocol.
 * Data lives only as long as the process. Host and port come from the arguments, else from
 * spring.data.mongodb.host/port in application.properties.
 */
public final class MongoServerLauncher {

	private MongoServerLauncher() {
	}

	public static MongoServer start(String host, int port) {
		MongoServer server = new MongoServer(new MemoryBackend());
		server.bind(host, port);
		return server;
	}

	public static void main(String[] args) throws Exception {
		Properties settings = new Properties();
		try (InputStream in = MongoServerLauncher.class.getResourceAsStream("/application.properties")) {
			if (in != null) {
				settings.load(in);
			}
		}
		String host = args.length > 0 ? args[0] : settings.getProperty("spring.data.mongodb.host", "127.0.0.1");
		int port = Integer.parseInt(args.length > 1 ? args[1] : settings.getProperty("spring.data.mongodb.port", "27017"));
		MongoServer server = start(host, port);
		System.out.println("MongoDB stand-in listening on " + host + ":" + port);
		Runtime.getRuntime().addShutdownHook(new Thread(server::shutdownNow));
		Thread.currentThread().join();
	}
}
