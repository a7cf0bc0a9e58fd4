/*
 * Runs a small loopback HTTP server that answers every request with 404 and points the HTTP_CONF
 * port in Statics.conf at it. ConfigLogic.ping must report true while that port answers and false
 * once the socket is closed. Statics.conf is shared, so finally puts the saved one back.
 */
package ralvovan.core.main;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.jupiter.api.Test;

import lib.util.DataSet;

import ralvovan.core.constant.Statics;

public class ConfigLogicTest {

	/** Port monitoring: ping is true while the config port answers HTTP, false once it is gone. */
	@Test
	void pingFollowsTheConfigPort() throws Exception {
		DataSet saved = Statics.conf;
		ServerSocket server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		Thread fake = new Thread(() -> {
			try {
				while (true) {
					try (Socket s = server.accept()) {
						InputStream in = s.getInputStream();
						// Reads the request a byte at a time, keeping the last four bytes in tail,
						// until CR LF CR LF ends the headers or the stream ends.
						for (int tail = 0, b; tail != 0x0d0a0d0a && (b = in.read()) != -1; ) tail = (tail << 8) | b;
						s.getOutputStream().write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes());
					}
				}
			} catch (Exception e) {
				// closed
			}
		});
		fake.start();
		try {
			DataSet conf = new DataSet();
			conf.setInteger("HTTP_CONF", "PORT", server.getLocalPort());
			Statics.conf = conf;
			ConfigLogic.init();
			assertTrue(ConfigLogic.ping());
			server.close();
			// Waits for the accept loop to exit on the closed socket, so the second ping finds
			// nothing answering.
			fake.join(10000);
			assertFalse(ConfigLogic.ping());
		} finally {
			server.close();
			Statics.conf = saved;
		}
	}
}
