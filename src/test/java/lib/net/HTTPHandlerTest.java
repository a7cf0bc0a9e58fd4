/*
 * Tests HTTPHandler against in-process loopback servers and in-memory requests. A shared digest
 * server built by server() checks each Authorization header against its own MD5 computation and
 * echoes the request, so digest() can reduce each exchange to one comparable line. Other tests
 * drive HTTPHandler.main with captured System.out, check one-connection keep-alive with a scripted
 * two-response server, and parse multipart bodies fed from byte arrays.
 */
package lib.net;

import static org.junit.jupiter.api.Assertions.*;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.*;
import java.util.regex.*;

import org.junit.jupiter.api.Test;

import lib.io.IOHandler;
import lib.util.DataSet;

class HTTPHandlerTest {

	/**
	 * Latin-1 maps each byte to one char, so string lengths here equal byte counts, which the
	 * Content-Length values depend on.
	 */
	static final String ISO = "ISO-8859-1";

	/**
	 * Lowercase hex MD5, the form used for the digest HA1, HA2 and response values.
	 */
	static String md5(String s) throws Exception {
		StringBuilder b = new StringBuilder();
		for (byte x : MessageDigest.getInstance("MD5").digest(s.getBytes(ISO))) b.append(String.format("%02x", x));
		return b.toString();
	}

	static String field(String h, String k) {
		// Takes the value after k=, quoted or not, up to a quote or comma; the leading space lets
		// a field at the very start of h match, and an absent field gives "".
		Matcher m = Pattern.compile("[ ,]" + k + "=\"?([^\",]*)").matcher(" " + h);
		return m.find() ? m.group(1) : "";
	}

	/**
	 * Digest server on 127.0.0.1 (user u, password p); paths under /open need no auth. Echoes method, path and body.
	 * The digest must cover the request target as sent; /l offers qop "auth,auth-int", /n no qop, each with its own nonce.
	 */
	static ServerSocket server() throws IOException {
		ServerSocket ss = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		Thread t = new Thread(() -> {
			while (!ss.isClosed()) {
				try (Socket s = ss.accept()) {
					s.setSoTimeout(10000);
					BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), ISO));
					String[] req = in.readLine().split(" ");
					Map<String, String> hd = new HashMap<>();
					for (String l; (l = in.readLine()) != null && l.length() > 0;) hd.put(l.substring(0, l.indexOf(':')).toLowerCase(), l.substring(l.indexOf(':') + 1).trim());
					char[] body = new char[Integer.parseInt(hd.getOrDefault("content-length", "0"))];
					// read may return fewer chars than asked, so it loops until the whole
					// Content-Length body is in.
					for (int n = 0; n < body.length;) n += in.read(body, n, body.length - n);
					String a = hd.getOrDefault("authorization", ""), out;
					// The nonce and the offered qop follow the path prefix: /l gives n2 with
					// "auth,auth-int", /n gives n3 with no qop, anything else gives n1 with
					// "auth".
					String n = req[1].startsWith("/l") ? "n2" : req[1].startsWith("/n") ? "n3" : "n1";
					String q = n.equals("n2") ? "auth,auth-int" : n.equals("n3") ? "" : "auth";
					String ha2 = md5(req[0] + ":" + req[1]);
					// HA1 is md5("u:r1:p"); with a qop the response is
					// md5(HA1:nonce:nc:cnonce:auth:HA2), without one md5(HA1:nonce:HA2), so only
					// qop auth can match.
					String want = md5(md5("u:r1:p") + ":" + n + ":" + (q.isEmpty() ? "" : field(a, "nc") + ":" + field(a, "cnonce") + ":auth:") + ha2);
					if (req[1].startsWith("/open") || (a.startsWith("Digest ") && field(a, "response").equals(want))) {
						// The echo is method, target, a space and the body, so an empty body
						// leaves a trailing space.
						String b = req[0] + " " + req[1] + " " + new String(body) + "\r\n";
						out = "HTTP/1.1 200 OK\r\nContent-Length: " + b.length() + "\r\nConnection: close\r\n\r\n" + b;
					} else {
						// The qop parameter is left out of the n3 challenge.
						out = "HTTP/1.1 401 Unauthorized\r\nWWW-Authenticate: Digest realm=\"r1\", nonce=\"" + n + "\"" + (q.isEmpty() ? "" : ", qop=\"" + q + "\"") + ", opaque=\"o1\"\r\nContent-Length: 0\r\nConnection: close\r\n\r\n";
					}
					s.getOutputStream().write(out.getBytes(ISO));
				} catch (Exception e) {
				}
			}
		});
		// Daemon, so the endless accept loop cannot keep the JVM alive.
		t.setDaemon(true);
		t.start();
		return ss;
	}

	static String digest(int port, String method, String path, DataSet post, String pass) throws IOException {
		return digest(port, method, path, post, pass, false);
	}

	static String digest(int port, String method, String path, DataSet post, String pass, boolean reuse) throws IOException {
		HTTPHandler h = new HTTPHandler();
		h.sendRequestDigestAuth("127.0.0.1", port, method, path, "1.1", "UTF-8", null, post, false, 10, false, "u", pass, null, reuse);
		// Gives the first body line on 200, otherwise the status code itself, so failures compare
		// as strings such as "401".
		String line = h.getResponseCode().equals("200") ? IOHandler.readLine(h.getInputStream(), "UTF-8", 0) : h.getResponseCode();
		h.closeRequest();
		return line;
	}

	@Test
	void digestGetAndPost() throws Exception {
		try (ServerSocket ss = server()) {
			int port = ss.getLocalPort();
			assertEquals("GET /a?x=1 ", digest(port, "GET", "/a?x=1", null, "p"));
			DataSet post = new DataSet();
			// The space and the ampersand must come out urlencoded as k=v+w%26 in the echoed body.
			post.setString("k", "v w&");
			// second request reuses the cached challenge (nc=2)
			assertEquals("POST /b k=v+w%26", digest(port, "POST", "/b", post, "p"));
			// With the wrong password the server's expected response differs, so the answer stays
			// 401.
			assertEquals("401", digest(port, "GET", "/a", null, "bad"));
			// no challenge left: the first answer is 401, and the retry needs a new connection
			assertEquals("GET /a ", digest(port, "GET", "/a", null, "p", true));
		}
	}

	@Test
	void digestCoversQueryPairsAndOfferedQop() throws Exception {
		try (ServerSocket ss = server()) {
			int port = ss.getLocalPort();
			DataSet query = new DataSet();
			query.setString("x", "1");
			// A parameter DataSet on a GET ends up in the target, and the digest passes only if
			// HA2 covers "/a?x=1" rather than "/a".
			assertEquals("GET /a?x=1 ", digest(port, "GET", "/a", query, "p"));
			assertEquals("GET /l ", digest(port, "GET", "/l", null, "p"));
			assertEquals("GET /n ", digest(port, "GET", "/n", null, "p"));
		}
	}

	@Test
	void sendRequestSetsTcpNoDelay() throws Exception {
		try (ServerSocket ss = server()) {
			HTTPHandler h = new HTTPHandler();
			h.sendRequest("127.0.0.1", ss.getLocalPort(), "GET", "/open", "1.1", "UTF-8", null, null, false, 10, null, true, null);
			assertTrue(h.getSocket().getTcpNoDelay());
			h.closeRequest();
		}
	}

	@Test
	void mainPostPrintsResponse() throws Exception {
		// main prints to System.out, so it is captured here and put back in finally along with the
		// static debug flags.
		PrintStream old = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		try (ServerSocket ss = server()) {
			System.setOut(new PrintStream(buf, true, "UTF-8"));
			HTTPHandler.main(new String[] {"post", "plain", "1.1", "127.0.0.1", "" + ss.getLocalPort(), "", "", "10", "/open", "UTF-8", "", "X-A:1", "q:1 2"});
		} finally {
			System.setOut(old);
			HTTPHandler.debug = false;
			SocketHandler.stdout = false;
		}
		// The "q:1 2" argument shows up as the urlencoded query q=1+2 on the POST.
		assertTrue(buf.toString("UTF-8").lines().anyMatch(l -> l.equals("POST /open?q=1+2 ")), buf.toString("UTF-8"));
	}

	@Test
	void mainGet2SendsTwoGetsOnOneConnection() throws Exception {
		// Synchronized because the server thread adds to it while the test thread later reads it.
		List<String> seen = Collections.synchronizedList(new ArrayList<>());
		PrintStream old = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		try (ServerSocket ss = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))) {
			Thread t = new Thread(() -> {
				try (Socket s = ss.accept()) {
					s.setSoTimeout(10000);
					// Both requests must come over the single accepted connection; the headers are
					// skipped up to the blank line.
					for (int n = 1; n <= 2; n++) {
						String req = IOHandler.readLine(s.getInputStream());
						while (IOHandler.readLine(s.getInputStream()).length() > 0);
						seen.add(req);
						String b = "r" + n + "\r\n";
						s.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Length: " + b.length() + "\r\n\r\n" + b).getBytes(ISO));
					}
				} catch (Exception e) {
				}
			});
			t.setDaemon(true);
			t.start();
			System.setOut(new PrintStream(buf, true, "UTF-8"));
			HTTPHandler.main(new String[] {"get2", "plain", "1.1", "127.0.0.1", "" + ss.getLocalPort(), "", "", "10", "/a", "UTF-8", "", "Host:127.0.0.1"});
		} finally {
			System.setOut(old);
			HTTPHandler.debug = false;
			SocketHandler.stdout = false;
		}
		// get2 sends the given path first and then /test1 on the same connection.
		assertEquals(List.of("GET /a HTTP/1.1", "GET /test1 HTTP/1.1"), seen);
		assertTrue(buf.toString("UTF-8").lines().anyMatch(l -> l.equals("r2")), buf.toString("UTF-8"));
	}

	@Test
	void multipartKeepsLfDataThatLooksLikeBoundary() throws Exception {
		// "AAA\nQ-xyz" and "-l2\n" look like boundary text but lack a CRLF before "--xyz", so they
		// must stay data; the filename's Windows path must reduce to "a.txt".
		String body = "--xyz\r\nContent-Disposition: form-data; name=\"f1\"\r\n\r\nAAA\nQ-xyz\r\n"
			+ "--xyz\r\nContent-Disposition: form-data; name=\"up\"; filename=\"C:\\d\\a.txt\"\r\nContent-Type: text/plain\r\n\r\nl1\r\n-l2\n\r\n--xyz--\r\n";
		String req = "POST /config/x HTTP/1.1\r\nContent-Type: multipart/form-data; boundary=xyz\r\nContent-Length: " + body.length() + "\r\n\r\n" + body;
		HTTPHandler h = new HTTPHandler();
		h.parseRequest(new BufferedInputStream(new ByteArrayInputStream(req.getBytes(ISO))), 0, "UTF-8");
		assertEquals("/config/x", h.getRequestPath());
		assertTrue(h.parseNextBoundary());
		assertEquals("f1", h.getBoundaryName());
		assertEquals("AAA\nQ-xyz", h.getBoundaryValue());
		assertTrue(h.parseNextBoundary());
		assertEquals("a.txt", h.getBoundaryFileName());
		ByteArrayOutputStream file = new ByteArrayOutputStream();
		h.readBoundaryFile(file);
		// The CRLF before the closing boundary belongs to the delimiter, not to the file.
		assertEquals("l1\r\n-l2\n", file.toString(ISO));
		assertFalse(h.parseNextBoundary());
	}

	@Test
	void multipartFileNameAndCutOffPart() throws Exception {
		// The filename mixes both separators, and the body stops with no closing boundary.
		String body = "--xyz\r\nContent-Disposition: form-data; name=\"up\"; filename=\"C:\\d/e/a.txt\"\r\n\r\nl1\r\nl2";
		String req = "POST /x HTTP/1.1\r\nContent-Type: multipart/form-data; boundary=xyz\r\nContent-Length: " + body.length() + "\r\n\r\n" + body;
		HTTPHandler h = new HTTPHandler();
		h.parseRequest(new BufferedInputStream(new ByteArrayInputStream(req.getBytes(ISO))), 0, "UTF-8");
		assertTrue(h.parseNextBoundary());
		assertEquals("a.txt", h.getBoundaryFileName());
		// the stream ends inside the part, before its boundary
		assertThrows(IOException.class, () -> h.readBoundaryFile(new ByteArrayOutputStream()));
	}
}
