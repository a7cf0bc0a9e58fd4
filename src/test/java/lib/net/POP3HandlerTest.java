/*
 * Tests POP3Handler and MIMEDecoder against in-process scripted peers. mail() runs
 * SMTPHandler.sendMultipart against a capturing Peer to get real DATA lines, and pop3() serves
 * those lines back as the only message of a mailbox, so the receive path decodes what the send
 * path wrote. Recorder subclasses MIMEDecoder and records header fields, part start/end events and
 * part bytes keyed "level index", which the tests compare with expected values. Each Peer accepts
 * a single connection and must be closed so its server socket is released.
 */
package lib.net;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class POP3HandlerTest {
	static final String SUBJECT = "日本語の件名テストです。ABC";
	static final String TEXT = "一行目\r\n.two";

	@TempDir
	Path dir;

	/** A scripted peer on 127.0.0.1: greets, answers each line with reply (null: no answer), records the lines. */
	static class Peer extends Thread implements Closeable {
		/**
		 * Port 0 takes any free port, and tests read it back through server.getLocalPort(); the
		 * backlog of 1 is enough because run() accepts only one connection.
		 */
		final ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		/**
		 * Synchronized because the peer thread adds lines while the test thread reads them after
		 * join.
		 */
		final List<String> lines = Collections.synchronizedList(new ArrayList<>());
		final String greeting;
		final Function<String, String> reply;

		Peer(String greeting, Function<String, String> reply) throws IOException {
			this.greeting = greeting;
			this.reply = reply;
			// Daemon, so a peer still blocked in accept cannot keep the JVM alive; the socket is
			// already bound by field initialisation, so a client can connect as soon as the
			// constructor returns.
			setDaemon(true);
			start();
		}

		public void run() {
			// Exactly one connection: once the client closes, readLine returns null, the socket
			// closes and the thread ends, which the wrong-password test checks with isAlive.
			try (Socket s = server.accept()) {
				// ISO-8859-1 maps each byte to one char, so mail bytes pass through unchanged and
				// a string's length equals its byte count.
				BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), ISO_8859_1));
				OutputStream out = s.getOutputStream();
				out.write((greeting + "\r\n").getBytes(ISO_8859_1));
				// A reply may itself contain CRLFs, which lets a multi-line answer such as LIST or
				// RETR go out as one string.
				for (String line; (line = in.readLine()) != null;) {
					lines.add(line);
					String r = reply.apply(line);
					if (r != null) out.write((r + "\r\n").getBytes(ISO_8859_1));
				}
			} catch (IOException e) {
			}
		}

		/**
		 * Closing the server socket makes a pending accept throw, which run() swallows, so the
		 * thread ends quietly.
		 */
		public void close() throws IOException {
			server.close();
		}
	}

	/** The DATA lines SMTPHandler.sendMultipart writes: a text part and a file attachment. */
	String mail(byte[] file) throws Exception {
		Path path = Files.write(dir.resolve("data.bin"), file);
		StringBuilder data = new StringBuilder();
		// A one-element array lets the lambda flip the flag between calls.
		boolean[] inData = { false };
		try (Peer peer = new Peer("220 capture", line -> {
			// Inside DATA every line up to "." is kept as sent, with dot-stuffing intact, and gets
			// no reply; "." leaves data mode and is answered "250 queued".
			if (inData[0]) {
				inData[0] = !line.equals(".");
				if (inData[0]) data.append(line).append("\r\n");
				return inData[0] ? null : "250 queued";
			}
			// Outside DATA: "DATA" gets 354 and switches modes, "QUIT" gets 221, and every other
			// command gets 250.
			inData[0] = line.equals("DATA");
			return inData[0] ? "354 go" : line.equals("QUIT") ? "221 bye" : "250 ok";
		})) {
			SMTPHandler smtp = new SMTPHandler("127.0.0.1", peer.server.getLocalPort(), 10, "tester");
			smtp.open("from@example.com", "to1@example.com, to2@example.com");
			smtp.setRecipient("to1@example.com");
			smtp.addPart("text/plain; charset=\"ISO-2022-JP\"", TEXT);
			smtp.addPart("application/octet-stream", path.toString(), "data.bin");
			smtp.sendMultipart(SUBJECT, "差出人");
			// Closing the SMTP session inside the try ends the exchange before the peer's server
			// socket is closed.
			smtp.close();
		}
		// Each captured line ends in CRLF, so pop3() can append "." directly to end its RETR
		// response.
		return data.toString();
	}

	static Peer pop3(String mail) throws IOException {
		return new Peer("+OK ready", line -> {
			// Only "PASS secret" logs in; any other password gets the -ERR line that the failure
			// test expects as the exception message.
			if (line.startsWith("PASS")) return line.equals("PASS secret") ? "+OK in" : "-ERR invalid password";
			// The size is mail.length(), which equals the byte count because the lines were read
			// as ISO-8859-1.
			if (line.equals("STAT")) return "+OK 1 " + mail.length();
			if (line.equals("LIST")) return "+OK\r\n1 " + mail.length() + "\r\n.";
			if (line.equals("RETR 1")) return "+OK\r\n" + mail + ".";
			return line.startsWith("USER") || line.equals("DELE 1") || line.equals("QUIT") ? "+OK" : "-ERR unknown";
		});
	}

	/**
	 * Records decoder callbacks so tests can compare events and part contents, with parts keyed by
	 * "level index".
	 */
	static class Recorder extends MIMEDecoder {
		String from, subject;
		List<String> to;
		long date;
		final List<String> events = new ArrayList<>();
		final Map<String, ByteArrayOutputStream> data = new HashMap<>();

		public void start(String from, List<String> toList, String subject, long date) {
			this.from = from;
			this.to = toList;
			this.subject = subject;
			this.date = date;
		}

		public void startPart(int level, int index, String contentType) {
			events.add("start " + level + " " + index + " " + contentType);
		}

		public void parse(byte[] b, int level, int index) {
			// parse can be called several times for one part; the chunks are concatenated under
			// that key, and a part that gets no data never gets an entry.
			data.computeIfAbsent(level + " " + index, k -> new ByteArrayOutputStream()).writeBytes(b);
		}

		public void endPart(int level, int index) {
			events.add("end " + level + " " + index);
		}

		String text(String part) {
			return new String(data.get(part).toByteArray(), ISO_8859_1);
		}
	}

	@Test
	void mainListsAndPrintsTheMailbox() throws Exception {
		// The real stdout is kept so the finally block can restore it even if main throws.
		PrintStream stdout = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		try (Peer peer = pop3(mail(new byte[] { 1, 2, 3 }))) {
			System.setOut(new PrintStream(buf, true, "UTF-8"));
			POP3Handler.main(new String[] { "127.0.0.1", "" + peer.server.getLocalPort(), "user", "secret", "10", "true" });
		} finally {
			System.setOut(stdout);
		}
		String out = buf.toString("UTF-8");
		assertTrue(out.contains("count=1"), out);
		// main's output must show the decoded sender name and address, both recipients and the
		// Japanese subject.
		assertTrue(out.contains("差出人 <from@example.com> -> [to1@example.com, to2@example.com] " + SUBJECT + " ["), out);
		assertTrue(out.contains("level:1 index:1\napplication/octet-stream\n"), out);
		assertTrue(out.contains("$QUIT"), out);
	}

	@Test
	void receivesAndDeletesAMultipartMail() throws Exception {
		byte[] file = new byte[300];
		// i * 7 wraps modulo 256 in the cast, e.g. i = 37 gives 259, stored as 3, so the 300 bytes
		// cover many values.
		for (int i = 0; i < file.length; i++) file[i] = (byte) (i * 7);
		// Taken before sending, so the decoded Date header must fall within 60 s of it.
		long now = System.currentTimeMillis();
		Recorder mail = new Recorder();
		String data = mail(file);
		try (Peer peer = pop3(data)) {
			POP3Handler pop = new POP3Handler("127.0.0.1", peer.server.getLocalPort(), "user", "secret", 10);
			pop.open();
			assertEquals(1, pop.count());
			List<int[]> list = pop.list();
			assertEquals(1, list.size());
			assertArrayEquals(new int[] { 1, data.length() }, list.get(0));
			pop.receive(1, mail);
			pop.delete(1);
			pop.close();
			// QUIT closes the connection, so waiting for the peer thread ensures its line list is
			// complete before the comparison.
			peer.join(10000);
			assertEquals(List.of("USER user", "PASS secret", "STAT", "LIST", "RETR 1", "DELE 1", "QUIT"), peer.lines);
		}
		assertEquals("差出人 <from@example.com>", mail.from);
		assertEquals(List.of("to1@example.com", "to2@example.com"), mail.to);
		assertEquals(SUBJECT, mail.subject);
		assertTrue(Math.abs(mail.date - now) < 60000, "" + mail.date);
		// The boundary is generated by the sender, so only the prefix of the top-level content
		// type is checked.
		assertTrue(mail.events.get(0).startsWith("start 0 0 multipart/mixed; boundary="), mail.events.get(0));
		assertEquals(List.of("start 1 0 text/plain; charset=\"ISO-2022-JP\"", "end 1 0",
				"start 1 1 application/octet-stream", "end 1 1", "end 0 0"), mail.events.subList(1, mail.events.size()));
		// The part's bytes equal TEXT encoded as ISO-2022-JP: the transfer encoding is undone but
		// the charset is not.
		assertArrayEquals(TEXT.getBytes("ISO-2022-JP"), mail.data.get("1 0").toByteArray());
		assertArrayEquals(file, mail.data.get("1 1").toByteArray());
	}

	@Test
	void wrongPasswordEndsInIOExceptionAndClosesTheConnection() throws Exception {
		// An empty mailbox is enough because login fails at PASS, before any mail command.
		try (Peer peer = pop3("")) {
			POP3Handler pop = new POP3Handler("127.0.0.1", peer.server.getLocalPort(), "user", "wrong", 10);
			IOException e = assertThrows(IOException.class, pop::open);
			assertEquals("-ERR invalid password", e.getMessage());
			peer.join(10000);
			// The peer thread ending shows the handler closed the socket after the failed login.
			assertFalse(peer.isAlive());
		}
	}

	/** Nested multipart, quoted-printable soft breaks, 7bit line breaks, Q words and quoted commas. */
	@Test
	void decodesNestedQuotedPrintableAndSevenBitParts() {
		Recorder mail = new Recorder();
		// The To header continues on a line that starts with a space, and the comma inside the
		// quoted name must not split an address.
		String[] lines = { "From: a@example.com", "To: \"Doe, J\" <j@example.com>,", " k@example.com",
				"Subject: =?utf-8?Q?caf=C3=A9_ok?= plain", "Date: Wed, 5 Mar 2025 12:34:56 +0900 (JST)",
				"Content-Type: multipart/mixed; boundary=outer", "", "preamble", "--outer",
				"Content-Type: multipart/alternative; boundary=\"inner\"", "", "--inner",
				"Content-Transfer-Encoding: quoted-printable", "", "a=3Db=", "c", "", "--inner",
				"Content-Transfer-Encoding: 7bit", "", "one", "", "two", "--inner--", "epilogue", "--outer--" };
		// The decoder is fed one line at a time, without line terminators.
		for (String line : lines) mail.decode(line);
		assertEquals(List.of("\"Doe, J\" <j@example.com>", "k@example.com"), mail.to);
		assertEquals("café ok plain", mail.subject);
		// The expected epoch milliseconds reflect the +0900 offset; the trailing "(JST)" comment
		// does not change the value.
		assertEquals(1741145696000L, mail.date);
		assertEquals(List.of("start 0 0 multipart/mixed; boundary=outer", "start 1 0 multipart/alternative; boundary=\"inner\"",
				"start 2 0 text/plain", "end 2 0", "start 2 1 text/plain", "end 2 1", "end 1 0", "end 0 0"), mail.events);
		// The soft break at the end of "a=3Db=" joins it to "c" with no line break; the line break
		// just before a boundary line belongs to the delimiter and is not delivered.
		assertEquals("a=bc\r\n", mail.text("2 0"));
		// Here "one", the blank line and "two" keep their CRLFs, but "two" has none because the
		// line break before "--inner--" is dropped.
		assertEquals("one\r\n\r\ntwo", mail.text("2 1"));
		// The nested multipart container gets no data of its own, not even the "epilogue" line
		// after its closing boundary.
		assertNull(mail.data.get("1 0"));
	}
}
