/*
 * Starts an ApplicationServer running HTTPConnection on a free local port, configured through a
 * DataSet, and checks raw HTTP exchanges: an existing document returns 200 with its content type
 * and body, a missing one returns 404, and a path climbing above the docs directory returns 404
 * although the file exists there.
 */
package lib.serv;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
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
	static String request(int port, String request) throws Exception
	{
		try (Socket socket = new Socket("127.0.0.1", port))
		{
			socket.setSoTimeout(20000);
			socket.getOutputStream().write(request.getBytes(StandardCharsets.ISO_8859_1));
			InputStream in = socket.getInputStream();
			// readAllBytes returns only when the server closes the connection; the 20 s timeout
			// bounds the wait if it does not.
			return new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
		}
	}

	@Test
	void servesDocs404Otherwise(@TempDir Path dir) throws Exception
	{
		Path docs = Files.createDirectories(dir.resolve("docs").resolve("html"));
		Files.write(docs.resolve("a.html"), "<p>hi</p>".getBytes(StandardCharsets.ISO_8859_1));
		Files.write(dir.resolve("secret.conf"), "x".getBytes(StandardCharsets.ISO_8859_1));
		int port;
		// The free port is found by binding port 0 and releasing it; another process could take it
		// before the server binds.
		try (ServerSocket free = new ServerSocket(0))
		{
			port = free.getLocalPort();
		}
		DataSet conf = new DataSet();
		conf.setInteger("HTTP_CONF", "PORT", port);
		conf.setString("HTTP_CONF", "DOCS_DIRECTORY", dir.resolve("docs").toString());
		ApplicationServer server = new ApplicationServer(HTTPConnection.class, conf, "HTTP_CONF", new Logger("", "test_"), null, null, 0, false, false);
		server.start();
		try
		{
			assertTrue(server.isStarted());
			String ok = request(port, "GET /html/a.html HTTP/1.1\r\nConnection: close\r\n\r\n");
			assertTrue(ok.startsWith("HTTP/1.1 200 OK\r\n") && ok.contains("Content-Type: text/html\r\n") && ok.endsWith("\r\n\r\n<p>hi</p>"), ok);
			assertTrue(request(port, "GET /html/b.html HTTP/1.1\r\n\r\n").startsWith("HTTP/1.1 404 "));
			// secret.conf sits one level above DOCS_DIRECTORY, so this 404 shows ".." does not
			// reach outside the docs root.
			assertTrue(request(port, "GET /../secret.conf HTTP/1.1\r\n\r\n").startsWith("HTTP/1.1 404 "));
		}
		finally
		{
			// shutdown runs in finally so the server stops even when an assertion fails.
			server.shutdown();
		}
	}
}
