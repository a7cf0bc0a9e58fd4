/*
 * Exercises SocketManager end to end by running each device as its own java process through
 * TestDevice, with TestRelay running the relay. The tests cover the typed commands, the config
 * page, the proxy port, upgrades and relay-issued ids. Other tests call SocketManager's static
 * helpers in this JVM; these swap Statics.conf, Statics.logger or CAPublicKeys entries and restore
 * them in finally, because that state is shared.
 */
package ralvovan.core.main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import lib.io.IOHandler;
import lib.serv.Logger;
import lib.util.DataSet;

import ralvovan.core.constant.CAPublicKeys;
import ralvovan.core.constant.Statics;

/** SocketManager's typed commands and its service, each device a separate java process; its static helpers in this JVM. */
public class SocketManagerTest {

	/**
	 * Returns the status code and, for codes below 400, the body as UTF-8. Error codes give an
	 * empty body, since reading an HttpURLConnection's input stream throws for them.
	 */
	static String[] get(String url) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setConnectTimeout(20000);
		c.setReadTimeout(20000);
		int code = c.getResponseCode();
		String body = code < 400 ? new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8) : "";
		c.disconnect();
		return new String[] {"" + code, body};
	}

	/**
	 * Parses the device's conf file again from disk, so values written by the separate process are
	 * seen.
	 */
	static DataSet settings(TestDevice d, String file) throws IOException {
		DataSet s = new DataSet();
		s.parse(d.base.resolve("conf").resolve(file).toString(), "UTF-8", true);
		return s;
	}

	/**
	 * Checks the console log every half second, so 30 seconds means up to 60 checks.
	 */
	static boolean waitFor(TestDevice d, String text, int seconds) throws Exception {
		for (int i = 0; i < seconds * 2; i++) {
			if (d.console().contains(text)) return true;
			Thread.sleep(500);
		}
		return false;
	}

	@Test
	void startWithoutRelayServesConfigPageProxiesAndLocalCommands() throws Exception {
		int relayPort = TestDevice.freePort();
		try (TestDevice d = TestDevice.create(relayPort)) {
			// Before the service starts, stop reports it not running, while name and device_number
			// still work; a 21-character name is refused.
			d.set("socket.conf", "SERVER_CONF", "ID", "100000001$123456");
			assertTrue(d.run("stop").contains("not running"));
			assertTrue(d.run("name:Office 1").contains("OK: Office 1"));
			assertTrue(d.run("name:" + "x".repeat(21)).contains("NG: Invalid name"));
			assertTrue(d.run("device_number").contains("This device number: 100000001 (Office 1) Version:1.4.1_18"));
			assertTrue(d.run("logs:1999-01-01").contains("NG: File not found"));

			// start returns only after the check command reports startup successful, so the proxy
			// and config ports read below are listening.
			d.start();
			int proxyPort = settings(d, "proxy.conf").getInteger("PROXY_01", "LISTEN_PORT");
			try (Socket client = new Socket("127.0.0.1", proxyPort)) {
				assertTrue(client.isConnected());
			}

			// device_config prints a welcome URL with a nonce. The page shows the id, name and
			// version, and one extra character on the nonce gets 403.
			String url = d.run("device_config").trim();
			assertTrue(url.startsWith("http://127.0.0.1:" + settings(d, "socket.conf").getInteger("HTTP_CONF", "PORT") + "/config/welcome?nonce="), url);
			String[] page = get(url);
			assertEquals("200", page[0]);
			assertTrue(page[1].contains("100000001") && page[1].contains("Office 1") && page[1].contains("1.4.1_18"), page[1]);
			assertEquals("403", get(url + "0")[0]);

			// Nothing listens at relayPort yet, so the console must show NOT CONNECT before the
			// relay socket opens.
			assertTrue(waitFor(d, "NOT CONNECT", 30), d.console());
			// the relay controller keeps retrying: a relay appearing later gets the control connection
			try (ServerSocket relay = new ServerSocket(relayPort, 50, InetAddress.getByName("127.0.0.1"))) {
				// accept waits up to two minutes for the controller's next retry.
				relay.setSoTimeout(120000);
				try (Socket ctrl = relay.accept()) {
					assertTrue(ctrl.isConnected());
				}
			}

			String logs = d.run("logs");
			assertTrue(logs.startsWith("OK: ") && logs.contains("startup successful"), logs);
			// Log output is plain text, with no HTML line breaks or spans and no blank lines.
			assertFalse(logs.contains("<br>") || logs.contains("<span"), logs);
			assertTrue(logs.trim().lines().noneMatch(String::isBlank), logs);  // one line an entry

			assertTrue(d.run("stop").contains("shutdown successful"));
			// Succeeds only if the service process exits within 60 seconds after stop.
			assertTrue(d.process().waitFor(60, TimeUnit.SECONDS));
		}
	}

	@Test
	void upgradeMovesDownloadedJarIntoPlace() throws Exception {
		try (TestDevice d = TestDevice.create(TestDevice.freePort())) {
			// A file under docs/lib takes the place of a downloaded upgrade.
			Path jar = d.base.resolve("docs/lib/extra.jar");
			Files.createDirectories(jar.getParent());
			Files.write(jar, new byte[] {1, 2, 3});
			Path flag = d.base.resolve("conf/upgrade");

			// upgrade_check writes conf/upgrade while docs holds a file. upgrade_execute then
			// moves extra.jar from docs/lib to lib, and a second check with docs empty removes the
			// flag.
			d.run("upgrade_check");
			assertTrue(Files.exists(flag) && Files.exists(jar));
			d.run("upgrade_execute");
			assertTrue(Files.exists(d.base.resolve("lib/extra.jar")) && !Files.exists(jar));
			d.run("upgrade_check");
			assertFalse(Files.exists(flag));
		}
	}

	@Test
	void relayIssuesIdAndSettingWhichASendingDeviceStores() throws Exception {
		// Both devices use the same relay process. Only send is started, because recv's commands
		// each run as a one-off process.
		try (TestRelay relay = TestRelay.start(null);
			TestDevice recv = TestDevice.create(relay.port);
			TestDevice send = TestDevice.create(relay.port)) {
			// newid gets an id from the relay and stores it with the name in SERVER_CONF. The id
			// contains a $, and a second newid answers NG.
			assertTrue(recv.run("newid", "Receiver").contains("OK"));
			String id = settings(recv, "socket.conf").getString("SERVER_CONF", "ID");
			assertTrue(id.contains("$"), id);
			assertEquals("Receiver", settings(recv, "socket.conf").getString("SERVER_CONF", "NAME"));
			assertTrue(recv.run("newid").contains("NG"));

			// add_recv prints a relay URL for this receiver. Fetching it returns setting text
			// whose RECV_ID is the stored id.
			String url = recv.run("add_recv").trim();
			assertTrue(url.startsWith("http://127.0.0.1:" + relay.port + "/recv/"), url);
			String[] setting = get(url);
			assertTrue(setting[1].contains("RECV_ID=" + id), setting[1]);

			send.start();
			// The sender stores the fetched setting under RELAY_CONF_ plus the id, and
			// get_remote_config_info reads it back.
			assertTrue(send.run("update_remote_config_info", id, setting[1]).contains("\nOK"));
			String info = send.run("get_remote_config_info", id);
			assertTrue(info.contains("HOST=127.0.0.1") && info.contains("PORT=" + relay.port), info);
			assertEquals("127.0.0.1", settings(send, "socket.conf").getString("RELAY_CONF_" + id, "HOST"));

			// A wrong value in conf/nonce_config makes both remote-config commands get 403.
			// Writing the saved bytes back makes them work again.
			Path nonce = send.base.resolve("conf/nonce_config");
			byte[] right = Files.readAllBytes(nonce);
			Files.write(nonce, "0".getBytes());
			assertTrue(send.run("get_remote_config_info", id).contains("403"));
			assertTrue(send.run("update_remote_config_info", id, "").contains("403"));
			Files.write(nonce, right);

			// An empty setting clears the entry, so get no longer lists any KEY=value lines.
			assertTrue(send.run("update_remote_config_info", id, "").contains("\nOK"));
			assertTrue(send.run("get_remote_config_info", id).lines().noneMatch(l -> l.matches("[A-Z_0-9]+=.*")));

			// relay 01 gone: no id, no setting URL, no stack trace
			relay.close();
			// With the relay process stopped, newid prints only NG and add_recv only a dash.
			assertEquals("NG", send.run("newid").trim());
			assertEquals("-", recv.run("add_recv").trim());
		}
	}

	/**
	 * Creates a two-day self-signed EC certificate in a PKCS12 store with the JDK keytool, then
	 * loads it back. The tool's output is drained so the process cannot block on a full pipe.
	 */
	static X509Certificate selfSigned(Path dir, String cn) throws Exception {
		String ks = dir.resolve(cn + ".p12").toString();
		Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair", "-keyalg", "EC",
			"-alias", "c", "-dname", "CN=" + cn, "-validity", "2", "-keystore", ks, "-storetype", "PKCS12", "-storepass", "secret1")
			.redirectErrorStream(true).start();
		p.getInputStream().transferTo(OutputStream.nullOutputStream());
		assertTrue(p.waitFor(60, TimeUnit.SECONDS) && p.exitValue() == 0);
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(ks)) {
			store.load(in, "secret1".toCharArray());
		}
		return (X509Certificate) store.getCertificate("c");
	}

	/** Relay TLS: a certificate that only a later trusted key verifies leaves the earlier keys trusted. */
	@Test
	void serverCertificateCheckKeepsEveryTrustedKey(@TempDir Path dir) throws Exception {
		// Both certificates are trusted side by side. Checking b, which only the later key
		// verifies, must not drop a, so the check of a after it still passes.
		X509Certificate a = selfSigned(dir, "a.relay-host.example"), b = selfSigned(dir, "b.relay-host.example");
		DataSet conf = Statics.conf;
		Statics.conf = new DataSet();
		// The new keys are appended at the end under the LIST lock, so finally can remove exactly
		// the last two.
		synchronized (CAPublicKeys.LIST) {
			CAPublicKeys.LIST.add(a.getPublicKey());
			CAPublicKeys.CAs.add(a);
			CAPublicKeys.LIST.add(b.getPublicKey());
			CAPublicKeys.CAs.add(b);
		}
		try {
			SocketManager.checkServerTrusted(new X509Certificate[] {b});
			SocketManager.checkServerTrusted(new X509Certificate[] {a});
		} finally {
			synchronized (CAPublicKeys.LIST) {
				// Removes the two appended entries from each list, leaving the shared trust lists
				// as they were.
				CAPublicKeys.LIST.subList(CAPublicKeys.LIST.size() - 2, CAPublicKeys.LIST.size()).clear();
				CAPublicKeys.CAs.subList(CAPublicKeys.CAs.size() - 2, CAPublicKeys.CAs.size()).clear();
			}
			Statics.conf = conf;
		}
	}

	/** callbackRecvId POSTs its data with a Content-Length, so an HTTP/1.1 server reads it as the body. */
	@Test
	void callbackRecvIdPostsItsData(@TempDir Path dir) throws Exception {
		Logger logger = Statics.logger;
		Statics.logger = new Logger(dir.toString(), "t_");
		// A one-element array lets the server thread hand the body it read back to the test.
		String[] body = new String[1];
		try (ServerSocket server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))) {
			Thread fake = new Thread(() -> {
				try (Socket s = server.accept()) {
					InputStream in = s.getInputStream();
					int length = 0;
					// Reads header lines until the empty one and matches Content-Length
					// case-insensitively; substring(15) skips the 15 characters of
					// content-length:.
					for (String line; (line = IOHandler.readLine(in)) != null && line.length() > 0; ) {
						if (line.toLowerCase().startsWith("content-length:")) length = Integer.parseInt(line.substring(15).trim());
					}
					// Reads exactly length bytes; if no Content-Length arrives, length stays 0 and
					// the body compares empty.
					body[0] = new String(in.readNBytes(length), StandardCharsets.ISO_8859_1);
					s.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 0\r\n\r\n".getBytes());
				} catch (IOException e) {
					// closed
				}
			});
			fake.start();
			// Expects true after the fake server answers 200. join lets body[0] be set before it
			// is compared.
			assertTrue(SocketManager.callbackRecvId("1$2", "127.0.0.1", server.getLocalPort(), false, "/recv", "{\"id\":\"1$2\"}"));
			fake.join(10000);
			assertEquals("{\"id\":\"1$2\"}", body[0]);
		} finally {
			Statics.logger.shutdown();
			Statics.logger = logger;
		}
	}
}
