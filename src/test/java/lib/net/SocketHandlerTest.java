package lib.net;

import static org.junit.jupiter.api.Assertions.*;

import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLSocket;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SocketHandlerTest {

	@Test
	void tlsRoundTripWithAskedProtocol(@TempDir Path dir) throws Exception {
		String ks = dir.resolve("server.p12").toString();
		Process p = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair", "-keyalg", "EC",
			"-alias", "s", "-dname", "CN=localhost", "-validity", "2", "-keystore", ks, "-storetype", "PKCS12", "-storepass", "secret1")
			.redirectErrorStream(true).start();
		p.getInputStream().transferTo(OutputStream.nullOutputStream());
		assertTrue(p.waitFor(60, TimeUnit.SECONDS) && p.exitValue() == 0);

		try (ServerSocket ss = SocketHandler.createServerSocket("127.0.0.1", 0, true, 5, ks, "secret1")) {
			Thread t = new Thread(() -> {
				try (Socket s = ss.accept()) {
					String line = new BufferedReader(new InputStreamReader(s.getInputStream(), "ISO-8859-1")).readLine();
					s.getOutputStream().write((line.toUpperCase() + "\r\n").getBytes("ISO-8859-1"));
				} catch (IOException e) {
				}
			});
			t.setDaemon(true);
			t.start();
			try (Socket s = SocketHandler.createSocket("127.0.0.1", ss.getLocalPort(), true, 10, 10, null, null, "TLSv1.2", null, true)) {
				assertEquals("TLSv1.2", ((SSLSocket) s).getSession().getProtocol());
				s.getOutputStream().write("ping\r\n".getBytes("ISO-8859-1"));
				assertEquals("PING", new BufferedReader(new InputStreamReader(s.getInputStream(), "ISO-8859-1")).readLine());
			}
		}
	}
}
