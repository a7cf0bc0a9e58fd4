package lib.serv;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import lib.util.DataSet;
import tools.HTTPConnection;

class ApplicationServerTest
{
	/** Found as LOGIC_BASE_PATH + "ConfigLogic" for /config/echo. */
	public static class ConfigLogic
	{
		public static void echo(DataSet request, OutputStream out) throws Exception
		{
			String body = "recv_id=" + request.getString("recv_id");
			out.write(("HTTP/1.1 200 OK\r\nContent-Length: " + body.length() + "\r\n\r\n" + body).getBytes(StandardCharsets.ISO_8859_1));
		}
	}

	static String request(int port, String request) throws Exception
	{
		try (Socket socket = new Socket("127.0.0.1", port))
		{
			socket.setSoTimeout(20000);
			socket.getOutputStream().write(request.getBytes(StandardCharsets.ISO_8859_1));
			InputStream in = socket.getInputStream();
			return new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
		}
	}

	@Test
	void servesDocsAndConfigActions404Otherwise(@TempDir Path dir) throws Exception
	{
		Path docs = Files.createDirectories(dir.resolve("docs").resolve("html"));
		Files.write(docs.resolve("a.html"), "<p>hi</p>".getBytes(StandardCharsets.ISO_8859_1));
		Files.write(dir.resolve("secret.conf"), "x".getBytes(StandardCharsets.ISO_8859_1));
		int port;
		try (ServerSocket free = new ServerSocket(0))
		{
			port = free.getLocalPort();
		}
		DataSet conf = new DataSet();
		conf.setInteger("HTTP_CONF", "PORT", port);
		conf.setString("HTTP_CONF", "DOCS_DIRECTORY", dir.resolve("docs").toString());
		conf.setString("HTTP_CONF", "LOGIC_BASE_PATH", "lib.serv.ApplicationServerTest$");
		ApplicationServer server = new ApplicationServer(HTTPConnection.class, conf, "HTTP_CONF", new Logger("", "test_"), null, null, 0, false, false);
		server.start();
		try
		{
			assertTrue(server.isStarted());
			String ok = request(port, "GET /html/a.html HTTP/1.1\r\nConnection: close\r\n\r\n");
			assertTrue(ok.startsWith("HTTP/1.1 200 OK\r\n") && ok.contains("Content-Type: text/html\r\n") && ok.endsWith("\r\n\r\n<p>hi</p>"), ok);
			assertTrue(request(port, "GET /html/b.html HTTP/1.1\r\n\r\n").startsWith("HTTP/1.1 404 "));
			assertTrue(request(port, "GET /../secret.conf HTTP/1.1\r\n\r\n").startsWith("HTTP/1.1 404 "));

			String body = "nonce=1&recv_id=a%24b";
			String echo = request(port, "POST /config/echo HTTP/1.1\r\nContent-Type: application/x-www-form-urlencoded\r\nContent-Length: " + body.length() + "\r\n\r\n" + body);
			assertTrue(echo.startsWith("HTTP/1.1 200 OK\r\n") && echo.endsWith("recv_id=a$b"), echo);
			assertTrue(request(port, "GET /config/missing HTTP/1.1\r\n\r\n").startsWith("HTTP/1.1 404 "));
		}
		finally
		{
			server.shutdown();
		}
	}
}
