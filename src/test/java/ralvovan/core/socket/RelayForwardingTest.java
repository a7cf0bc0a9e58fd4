/*
 * Runs a relay, a receiving device and a sending device on loopback, plus a destination server in
 * this test, and checks that bytes sent to the sending device's proxy reach the destination and
 * its answer comes back intact. setUp builds everything once in a fixed order, the tests share it
 * through static fields, and tearDown closes it. The destination records requests by tag in
 * received, so each client can check both directions.
 */
package ralvovan.core.socket;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import lib.util.DataSet;
import ralvovan.core.main.TestDevice;
import ralvovan.core.main.TestRelay;

/**
 * End to end on loopback: the relay stand-in, a receiving device keeping its control connection,
 * and a sending device whose proxy reaches a destination server in this test through both.
 */
class RelayForwardingTest {
	static TestRelay relay;
	static TestDevice recv, send;
	static ServerSocket dest;
	/**
	 * proxyPort is PROXY_01's listen port as the sending device's config holds it;
	 * unknownProxyPort is a free port given to PROXY_02, whose receiving id gets no RELAY_CONF_
	 * section.
	 */
	static int proxyPort, unknownProxyPort;
	/** what the destination received, by the first 8 bytes the client sent (its tag) */
	static final ConcurrentHashMap<String, byte[]> received = new ConcurrentHashMap<>();

	@BeforeAll
	static void setUp() throws Exception {
		relay = TestRelay.start(null);
		recv = TestDevice.create(relay.port);
		send = TestDevice.create(relay.port);
		// Both devices need an id first, since recv's ID names the relay section and becomes
		// PROXY_01's RECV_ID.
		assertTrue(recv.run("newid").contains("OK"));
		assertTrue(send.run("newid").contains("OK"));
		String recvId = setting(recv, "socket.conf", "SERVER_CONF", "ID");

		dest = new ServerSocket(0, 50, java.net.InetAddress.getByName("127.0.0.1"));
		Thread t = new Thread(RelayForwardingTest::serveDest);
		t.setDaemon(true);
		t.start();

		String section = "RELAY_CONF_" + recvId;
		send.set("socket.conf", section, "HOST", "127.0.0.1");
		send.set("socket.conf", section, "PORT", "" + relay.port);
		send.set("socket.conf", section, "RELAY_NO", "1");
		send.set("socket.conf", section, "VERSION", "1.4.1_18");
		send.set("proxy.conf", "PROXY_01", "RECV_ID", recvId);
		send.set("proxy.conf", "PROXY_01", "PORT", "" + dest.getLocalPort());
		proxyPort = Integer.parseInt(setting(send, "proxy.conf", "PROXY_01", "LISTEN_PORT"));
		unknownProxyPort = TestDevice.freePort();
		send.set("proxy.conf", "PROXY_02", "PROTOCOL", "tcp");
		send.set("proxy.conf", "PROXY_02", "LISTEN_HOST", "127.0.0.1");
		send.set("proxy.conf", "PROXY_02", "LISTEN_PORT", "" + unknownProxyPort);
		send.set("proxy.conf", "PROXY_02", "RECV_ID", "1$1");
		send.set("proxy.conf", "PROXY_02", "HOST", "127.0.0.1");
		send.set("proxy.conf", "PROXY_02", "PORT", "" + dest.getLocalPort());

		// recv starts first, and waiting for CONNECTED ensures its control connection is up before
		// any test sends through it.
		recv.start();
		send.start();
		waitFor(recv, "CONNECTED");
	}

	@AfterAll
	static void tearDown() throws IOException {
		if (send != null) send.close();
		if (recv != null) recv.close();
		if (relay != null) relay.close();
		if (dest != null) dest.close();
	}

	static String setting(TestDevice d, String file, String section, String name) throws IOException {
		DataSet data = new DataSet();
		data.parse(d.base.resolve("conf").resolve(file).toString(), "UTF-8", true);
		return data.getString(section, name);
	}

	static void waitFor(TestDevice d, String text) throws Exception {
		// Polls every 100 ms up to 300 times, about 30 seconds; the final assert prints the
		// console on failure.
		for (int i = 0; i < 300 && !d.console().contains(text); i++) Thread.sleep(100);
		assertTrue(d.console().contains(text), d.console());
	}

	/** The destination: reads to the end (the client's half-close), answers each byte + 1, closes. */
	static void serveDest() {
		while (!dest.isClosed()) {
			try {
				Socket s = dest.accept();
				new Thread(() -> {
					try (Socket c = s) {
						c.setSoTimeout(60000);
						// readAllBytes returns only at end of stream, so the client must
						// half-close its output, as exchange does, or this blocks until the 60 s
						// timeout.
						byte[] in = c.getInputStream().readAllBytes();
						// ISO8859_1 gives one char per byte, so this key matches the tag
						// assertForwarded builds from the same first 8 bytes.
						received.put(new String(in, 0, Math.min(8, in.length), "ISO8859_1"), in);
						byte[] out = new byte[in.length];
						// Each byte plus one, wrapping 0xFF to 0x00, so a plain echo of the
						// request would fail the check.
						for (int i = 0; i < in.length; i++) out[i] = (byte) (in[i] + 1);
						c.getOutputStream().write(out);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}).start();
			} catch (IOException e) {
				// accept fails once tearDown closes dest, which ends this loop.
				return;
			}
		}
	}

	/** A client on the sending device's proxy: sends data, half-closes, reads the answer to the end. */
	static byte[] exchange(int port, byte[] data) throws IOException {
		try (Socket s = new Socket("127.0.0.1", port)) {
			s.setSoTimeout(60000);
			s.getOutputStream().write(data);
			// Half-closing lets the destination's readAllBytes end while this socket can still
			// read the answer.
			s.shutdownOutput();
			ByteArrayOutputStream answer = new ByteArrayOutputStream();
			InputStream in = s.getInputStream();
			byte[] b = new byte[8192];
			for (int n; (n = in.read(b)) != -1;) answer.write(b, 0, n);
			return answer.toByteArray();
		}
	}

	static void assertForwarded(byte[] data) throws IOException {
		byte[] answer = exchange(proxyPort, data);
		// received is keyed by this tag, so concurrent exchanges need distinct first 8 bytes.
		String tag = new String(data, 0, Math.min(8, data.length), "ISO8859_1");
		assertArrayEquals(data, received.get(tag), "client -> destination");
		byte[] expected = new byte[data.length];
		for (int i = 0; i < data.length; i++) expected[i] = (byte) (data[i] + 1);
		assertArrayEquals(expected, answer, "destination -> client");
	}

	static byte[] random(long seed, int size) {
		byte[] b = new byte[size];
		new Random(seed).nextBytes(b);
		return b;
	}

	@Test
	void controlConnectionShowsConnectedAndInvalidIdShowsError() throws Exception {
		assertTrue(recv.console().contains("CONNECTED"));
		try (TestDevice stranger = TestDevice.create(relay.port)) {
			// An ID the relay never issued; the device must report an error instead of connecting.
			stranger.set("socket.conf", "SERVER_CONF", "ID", "999999999$123456");
			stranger.start();
			waitFor(stranger, "ERROR:INVALID ID");
		}
	}

	@Test
	void forwardsEmptyShortAndLargeStreamsByteExact() throws Exception {
		// Covers a zero-length stream, a short text line and 1048576 bytes of seeded random data.
		assertForwarded(new byte[0]);
		assertForwarded("GET / short request\r\n".getBytes("ISO8859_1"));
		assertForwarded(random(1, 1024 * 1024));
	}

	@Test
	void forwardsTwoSessionsAtOnce() throws Exception {
		ExecutorService pool = Executors.newFixedThreadPool(2);
		try {
			// Two exchanges of 307200 and 307207 bytes run in parallel through one proxy, each
			// with its own seed.
			Future<?> a = pool.submit(() -> { assertForwarded(random(2, 300 * 1024)); return null; });
			Future<?> b = pool.submit(() -> { assertForwarded(random(3, 300 * 1024 + 7)); return null; });
			a.get(120, TimeUnit.SECONDS);
			b.get(120, TimeUnit.SECONDS);
		} finally {
			pool.shutdownNow();
		}
	}

	@Test
	void proxyWithoutRelaySettingClosesTheClient() throws Exception {
		try (Socket s = new Socket("127.0.0.1", unknownProxyPort)) {
			s.setSoTimeout(30000);
			// -1 means the proxy closed the connection without sending data; if it stayed open,
			// the 30 s timeout would throw and fail the test.
			assertEquals(-1, s.getInputStream().read());
		}
	}
}
