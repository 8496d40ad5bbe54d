package com.jalnorix.standin;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Runs a real MQTT broker (Debian's mosquitto) for a test: anonymous, no persistence, listening on
 * one address, port 1883 only. close() stops it.
 */
public class MosquittoBroker implements AutoCloseable {
	private final Process process;
	private final File config;

	public MosquittoBroker(String host) throws Exception {
		config = File.createTempFile("mosquitto", ".conf");
		Files.write(config.toPath(), ("listener 1883 " + host + "\nallow_anonymous true\npersistence false\n")
				.getBytes(StandardCharsets.US_ASCII));
		config.setReadable(true, false);
		String exe = new File("/usr/sbin/mosquitto").exists() ? "/usr/sbin/mosquitto" : "mosquitto";
		process = new ProcessBuilder(exe, "-c", config.getPath()).redirectErrorStream(true)
				.redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		long deadline = System.currentTimeMillis() + 10000;
		while (true) {
			try (Socket s = new Socket()) {
				s.connect(new InetSocketAddress(host, 1883), 500);
				return;
			} catch (Exception e) {
				if (!process.isAlive() || System.currentTimeMillis() > deadline) {
					close();
					throw new IllegalStateException("mosquitto did not start on " + host + ":1883", e);
				}
				Thread.sleep(50);
			}
		}
	}

	@Override
	public void close() throws Exception {
		process.destroy();
		process.waitFor();
		config.delete();
	}
}
