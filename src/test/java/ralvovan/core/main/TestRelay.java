/*
 * Starts the RelayStandIn relay as a separate java process on a loopback port chosen so that its
 * upgrade port is also free. It waits until the port accepts connections, and close stops the
 * process and deletes its temp log. The log text goes into the error when the process dies or does
 * not answer within 60 seconds.
 */
package ralvovan.core.main;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The relay stand-in (stubs/RelayStandIn.java) run as a separate process for tests, on a free port
 * whose upgrade server port 10100 + (port % 100) + 2000 is free too.
 */
public class TestRelay implements Closeable {
	public final int port;
	private final Process process;
	private final File log;

	private TestRelay(int port, Process process, File log) {
		this.port = port;
		this.process = process;
		this.log = log;
	}

	/** Starts `java stubs/RelayStandIn.java port [upgradeDir]` and waits until its port answers. */
	public static TestRelay start(Path upgradeDir) throws Exception {
		int port = freePorts();
		List<String> cmd = new ArrayList<>();
		cmd.add(Paths.get(System.getProperty("java.home"), "bin", "java").toString());
		cmd.add(Paths.get("stubs", "RelayStandIn.java").toAbsolutePath().toString());
		cmd.add("" + port);
		if (upgradeDir != null) cmd.add(upgradeDir.toAbsolutePath().toString());
		File log = File.createTempFile("relay", ".log");
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(log).start();
		TestRelay relay = new TestRelay(port, p, log);
		// Retries the connect every 200 ms until it succeeds, the process exits or 60 seconds
		// pass. The log is read before close deletes it.
		long end = System.currentTimeMillis() + 60000;
		while (true) {
			try (Socket s = new Socket()) {
				s.connect(new InetSocketAddress("127.0.0.1", port), 1000);
				return relay;
			} catch (IOException e) {
				if (!p.isAlive() || System.currentTimeMillis() > end) {
					String text = relay.log();
					relay.close();
					throw new IOException("relay stand-in not started: " + text);
				}
				Thread.sleep(200);
			}
		}
	}

	private static int freePorts() throws IOException {
		InetAddress loopback = InetAddress.getByName("127.0.0.1");
		for (int i = 0; i < 50; i++) {
			try (ServerSocket s = new ServerSocket(0, 50, loopback)) {
				int port = s.getLocalPort();
				// The upgrade port comes from the relay port: for 51234 it is 10100 + 34 + 2000 =
				// 12134.
				try (ServerSocket u = new ServerSocket(10100 + (port % 100) + 2000, 50, loopback)) {
					return port;
				} catch (IOException e) {
					// upgrade port taken, try another
				}
			}
		}
		// Reached only after 50 tries that each found the upgrade port in use.
		throw new IOException("no free relay port");
	}

	/** The stand-in's console output so far. */
	public String log() throws IOException {
		return new String(Files.readAllBytes(log.toPath()), Charset.defaultCharset());
	}

	public void close() {
		try {
			// destroy asks the process to end; if it is still running after 10 seconds it is
			// killed.
			process.destroy();
			if (!process.waitFor(10, TimeUnit.SECONDS)) process.destroyForcibly().waitFor(10, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			process.destroyForcibly();
		}
		log.delete();
	}
}
