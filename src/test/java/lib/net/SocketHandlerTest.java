/*
 * Tests SocketHandler's TLS sockets against a local TLS server made with createServerSocket from a
 * key store that the JDK keytool generates at run time. The server reads one line per connection
 * and answers it upper-cased, and ping() checks that round trip. The tests cover a requested
 * protocol, certificate and host-name checking, and getCertificates on key and trusted entries.
 */
package lib.net;

import static org.junit.jupiter.api.Assertions.*;

import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.security.KeyStore;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLSocket;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SocketHandlerTest {

	/** A PKCS12 key store (password secret1) with a self-signed key for localhost. */
	static String keyStore(Path dir) throws Exception {
		String ks = dir.resolve("server.p12").toString();
		// Runs keytool from the running JDK; the certificate names only dns:localhost, so
		// host-name checks pass for "localhost" and not for 127.0.0.1.
		Process p = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair", "-keyalg", "EC",
			"-alias", "s", "-dname", "CN=localhost", "-ext", "san=dns:localhost", "-validity", "2", "-keystore", ks, "-storetype", "PKCS12", "-storepass", "secret1")
			.redirectErrorStream(true).start();
		// Draining the output keeps keytool from blocking on a full pipe before waitFor.
		p.getInputStream().transferTo(OutputStream.nullOutputStream());
		// waitFor is true only if keytool exited within 60 s, and the exit code must then be 0.
		assertTrue(p.waitFor(60, TimeUnit.SECONDS) && p.exitValue() == 0);
		return ks;
	}

	/** TLS server on 127.0.0.1 answering each line upper-cased, one line per connection. */
	static ServerSocket server(String ks) throws IOException {
		ServerSocket ss = SocketHandler.createServerSocket("127.0.0.1", 0, true, 5, ks, "secret1");
		Thread t = new Thread(() -> {
			while (!ss.isClosed()) {
				try (Socket s = ss.accept()) {
					// Only one line is read per connection; the socket is then closed by
					// try-with-resources.
					String line = new BufferedReader(new InputStreamReader(s.getInputStream(), "ISO-8859-1")).readLine();
					s.getOutputStream().write((line.toUpperCase() + "\r\n").getBytes("ISO-8859-1"));
				} catch (IOException e) {
				}
			}
		});
		t.setDaemon(true);
		t.start();
		return ss;
	}

	static void ping(Socket s) throws IOException {
		s.getOutputStream().write("ping\r\n".getBytes("ISO-8859-1"));
		assertEquals("PING", new BufferedReader(new InputStreamReader(s.getInputStream(), "ISO-8859-1")).readLine());
	}

	@Test
	void tlsRoundTripWithAskedProtocol(@TempDir Path dir) throws Exception {
		try (ServerSocket ss = server(keyStore(dir));
			Socket s = SocketHandler.createSocket("127.0.0.1", ss.getLocalPort(), true, 10, 10, null, null, "TLSv1.2", null, true)) {
			assertEquals("TLSv1.2", ((SSLSocket) s).getSession().getProtocol());
			ping(s);
		}
	}

	@Test
	void tlsChecksCertificateAndHostUnlessTrustAll(@TempDir Path dir) throws Exception {
		String ks = keyStore(dir);
		try (ServerSocket ss = server(ks)) {
			int port = ss.getLocalPort();
			// no trust manager given: the JDK's trusted certificates, and the self-signed one is none of them
			assertThrows(IOException.class, () -> SocketHandler.createSocket("127.0.0.1", port, true, 10, 10).close());
			System.setProperty("javax.net.ssl.trustStore", ks);
			System.setProperty("javax.net.ssl.trustStorePassword", "secret1");
			try {
				// trusted now, but issued for localhost, not for 127.0.0.1
				assertThrows(IOException.class, () -> SocketHandler.createSocket("127.0.0.1", port, true, 10, 10, null, null, null, null, false).close());
				// "localhost" matches the certificate's name, so the default checks accept the
				// connection and the echo works.
				try (Socket s = SocketHandler.createSocket("localhost", port, true, 10, 10)) {
					ping(s);
				}
			} finally {
				// Cleared in finally so later tests do not inherit this trust store.
				System.clearProperty("javax.net.ssl.trustStore");
				System.clearProperty("javax.net.ssl.trustStorePassword");
			}
		}
	}

	@Test
	void certificatesOfKeyAndTrustedEntries(@TempDir Path dir) throws Exception {
		String ks = keyStore(dir);
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(ks)) {
			store.load(in, "secret1".toCharArray());
		}
		// Adds a trusted-certificate entry with the key entry's certificate, so the store holds
		// one key entry and one trusted entry and getCertificates must return both.
		store.setCertificateEntry("t", store.getCertificate("s"));
		try (OutputStream out = new FileOutputStream(ks)) {
			store.store(out, "secret1".toCharArray());
		}
		assertEquals(2, SocketHandler.getCertificates(ks, "secret1").size());
	}
}
