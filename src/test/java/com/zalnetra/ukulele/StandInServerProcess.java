/*
 * Runs the Java source stubs/server/StandInServer.java in a child JVM with a port and a release
 * file path, waits until it reports the port it listens on, and destroys the process on close.
 */
package com.zalnetra.ukulele;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Runs stubs/server/StandInServer.java on its own, as the README starts it. */
public final class StandInServerProcess implements AutoCloseable {
	public final Path release;
	public final int port;
	private final Process process;

	/** Port 0 takes a free one. */
	public StandInServerProcess(Path release, int port) throws Exception {
		this.release = release;
		Path log = Files.createTempFile("standin", ".log");
		// Uses the running JDK's java launcher, and merges stdout and stderr into a temp log that
		// is polled below.
		process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/server/StandInServer.java",
				String.valueOf(port), release.toString()).redirectErrorStream(true).redirectOutput(log.toFile()).start();
		Pattern listening = Pattern.compile("listening on http://127.0.0.1:(\\d+)");
		// Reads the log up to 600 times, 100 ms apart, so about a minute. The port is parsed from
		// the log, so asking for port 0 still yields the real one.
		for (int i = 0; i < 600; i++) {
			Matcher m = listening.matcher(Files.readString(log));
			if (m.find()) {
				this.port = Integer.parseInt(m.group(1));
				return;
			}
			Thread.sleep(100);
		}
		process.destroy();
		throw new IllegalStateException("stand-in server did not start: " + Files.readString(log));
	}

	@Override
	public void close() {
		process.destroy();
	}
}
