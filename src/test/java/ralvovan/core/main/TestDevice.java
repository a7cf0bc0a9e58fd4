package ralvovan.core.main;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import lib.util.DataSet;

/**
 * A device for tests: a temp copy of the app/ settings tree with free ports, and SocketManager run
 * as separate java processes on it (SocketManager keeps static state and calls System.exit).
 */
public class TestDevice implements Closeable {
	public final Path base;
	public final String conf;
	private Process process;

	private TestDevice(Path base) {
		this.base = base;
		this.conf = base.resolve("conf").resolve("socket.conf").toString();
	}

	/** Copies app/ (settings and docs, no runtime files), with free local ports and the relay at 127.0.0.1:relayPort. */
	public static TestDevice create(int relayPort) throws IOException {
		Path app = Paths.get("app").toAbsolutePath();
		TestDevice d = new TestDevice(Files.createTempDirectory("device"));
		try (Stream<Path> s = Files.walk(app)) {
			for (Path p : (Iterable<Path>) s::iterator) {
				String rel = app.relativize(p).toString().replace(File.separatorChar, '/');
				if (rel.startsWith("logs") || rel.startsWith(".tmp")) continue;
				if (rel.startsWith("conf/") && !rel.endsWith(".conf")) continue;
				Path to = d.base.resolve(rel);
				if (Files.isDirectory(p)) Files.createDirectories(to);
				else Files.copy(p, to);
			}
		}
		d.set("socket.conf", "SERVER_CONF", "SHUTDOWN_PORT", "" + freePort());
		d.set("socket.conf", "HTTP_CONF", "PORT", "" + freePort());
		d.set("socket.conf", "RELAY_CONF_01", "HOST", "127.0.0.1");
		d.set("socket.conf", "RELAY_CONF_01", "PORT", "" + relayPort);
		d.set("proxy.conf", "PROXY_01", "LISTEN_PORT", "" + freePort());
		return d;
	}

	public static int freePort() throws IOException {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/** Sets one entry of conf/socket.conf or conf/proxy.conf. */
	public void set(String file, String section, String name, String value) throws IOException {
		String path = base.resolve("conf").resolve(file).toString();
		DataSet d = new DataSet();
		d.parse(path, "UTF-8", true);
		d.setString(section, name, value);
		d.write(path, "UTF-8", true);
	}

	private ProcessBuilder java(String command, String... args) {
		List<String> cmd = new ArrayList<>(Arrays.asList(
			Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
			"-cp", System.getProperty("java.class.path"),
			"ralvovan.core.main.SocketManager", command, conf));
		cmd.addAll(Arrays.asList(args));
		return new ProcessBuilder(cmd).directory(base.toFile()).redirectErrorStream(true);
	}

	/** Runs `SocketManager command conf args...` and returns its stdout and stderr. */
	public String run(String command, String... args) throws Exception {
		File out = Files.createTempFile(base, "run", ".out").toFile();
		Process p = java(command, args).redirectOutput(out).start();
		if (!p.waitFor(120, TimeUnit.SECONDS)) {
			p.destroyForcibly().waitFor(10, TimeUnit.SECONDS);
		}
		String text = new String(Files.readAllBytes(out.toPath()), Charset.defaultCharset());
		out.delete();
		return text;
	}

	/** Starts the service (console to base/console.log) and waits until `check` reports it up. */
	public void start() throws Exception {
		process = java("start").redirectOutput(base.resolve("console.log").toFile()).start();
		String check = run("check", "60");
		if (!check.contains("startup successful")) {
			throw new IOException("not started: " + check + "\n" + console());
		}
	}

	public Process process() {
		return process;
	}

	public String console() throws IOException {
		Path p = base.resolve("console.log");
		return Files.exists(p) ? new String(Files.readAllBytes(p), Charset.defaultCharset()) : "";
	}

	public void close() {
		try {
			if (process != null && process.isAlive()) {
				run("stop");
				if (!process.waitFor(30, TimeUnit.SECONDS)) process.destroyForcibly().waitFor(10, TimeUnit.SECONDS);
			}
		} catch (Exception e) {
			if (process != null) process.destroyForcibly();
		}
		try (Stream<Path> s = Files.walk(base)) {
			s.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
		} catch (IOException e) {
			// best effort
		}
	}
}
