/*
 * Tests SMTPHandler against a scripted local SMTP peer. peer() accepts connections in a loop,
 * answers commands with fixed replies and queues each connection's client lines as one transcript.
 * mime() and header() pull encoded words and header values out of a transcript so tests can
 * compare decoded subjects, senders, bodies and attachment parts. The tests cover main's one-shot
 * and multipart modes, multi-line replies and failed deliveries.
 */
package lib.net;

import static org.junit.jupiter.api.Assertions.*;

import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.*;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SMTPHandlerTest {

	static final String ISO = "ISO-8859-1";

	static ServerSocket peer(BlockingQueue<String> transcripts) throws IOException {
		return peer(transcripts, false, false);
	}

	/** Scripted SMTP peer on 127.0.0.1: one transcript (client lines, CRLF joined) per connection.
	 *  multi: multi-line 220 greeting and HELO reply; drop: closes after the message data, before its 250. */
	static ServerSocket peer(BlockingQueue<String> transcripts, boolean multi, boolean drop) throws IOException {
		// The accept loop serves several connections in turn, which lets one failure test
		// reconnect repeatedly to the same peer.
		ServerSocket ss = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		Thread t = new Thread(() -> {
			while (!ss.isClosed()) {
				try (Socket s = ss.accept()) {
					// A 10 s read timeout ends a stalled connection instead of hanging the thread;
					// that connection's transcript is then lost with the exception.
					s.setSoTimeout(10000);
					BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), ISO));
					Writer out = new OutputStreamWriter(s.getOutputStream(), ISO);
					StringBuilder log = new StringBuilder();
					// With multi, the greeting uses a "220-" continuation line, and the client
					// must keep reading until the line with a space after the code.
					out.write(multi ? "220-peer\r\n220 peer\r\n" : "220 peer\r\n");
					out.flush();
					boolean data = false;
					for (String l; (l = in.readLine()) != null;) {
						log.append(l).append("\r\n");
						String r = null;
						if (data) {
							// With drop, "." breaks out without the 250; try-with-resources closes
							// the socket, so the client sees end of stream where it waits for
							// acceptance.
							if (l.equals(".")) { if (drop) break; data = false; r = "250 queued"; }
						} else if (l.equals("DATA")) { data = true; r = "354 go"; }
						else if (l.equals("QUIT")) r = "221 bye";
						else if (multi && l.startsWith("HELO")) r = "250-peer\r\n250 ok";
						else r = "250 ok";
						if (r != null) { out.write(r + "\r\n"); out.flush(); }
						// The loop ends after QUIT is answered, so the transcript ends with
						// "QUIT\r\n".
						if (l.equals("QUIT")) break;
					}
					// Added for QUIT, drop or client close, but not when an IOException such as a
					// timeout ends the connection.
					transcripts.add(log.toString());
				} catch (IOException e) {
				}
			}
		});
		t.setDaemon(true);
		t.start();
		return ss;
	}

	static String mime(String s) throws Exception {
		// Decodes the Base64 text of each ISO-2022-JP B-encoded word in order and concatenates the
		// results; text outside encoded words is dropped, so a From value of an encoded name plus
		// "<a@x>" yields just the name.
		Matcher m = Pattern.compile("=\\?iso-2022-jp\\?B\\?([^?]*)\\?=").matcher(s);
		StringBuilder b = new StringBuilder();
		while (m.find()) b.append(new String(Base64.getDecoder().decode(m.group(1)), "ISO-2022-JP"));
		return b.toString();
	}

	static String header(String t, String name) {
		// The lazy match stops at the first CRLF not followed by a space, so folded continuation
		// lines are included; an absent header gives "".
		Matcher m = Pattern.compile("\r\n" + name + ": (.*?)\r\n(?! )", Pattern.DOTALL).matcher(t);
		return m.find() ? m.group(1) : "";
	}

	@Test
	void mainOneShotSend() throws Exception {
		BlockingQueue<String> q = new LinkedBlockingQueue<>();
		try (ServerSocket ss = peer(q)) {
			SMTPHandler.main(new String[] {"127.0.0.1", "" + ss.getLocalPort(), "10", "client", "a@x", "b@y", "件名です", "本文\r\n.dot"});
			String t = q.poll(20, TimeUnit.SECONDS);
			assertNotNull(t);
			assertTrue(t.startsWith("HELO client\r\nMAIL FROM:a@x\r\nRCPT TO:b@y\r\nDATA\r\n"), t);
			assertEquals("件名です", mime(header(t, "Subject")));
			assertEquals("テスト", mime(header(t, "From")));
			assertTrue(header(t, "From").endsWith(" <a@x>"));
			// The body runs from the blank line after the headers to the terminating "." line
			// before QUIT.
			String body = t.substring(t.indexOf("\r\n\r\n") + 4, t.indexOf("\r\n.\r\nQUIT"));
			// dot-stuffed ISO-2022-JP text
			assertEquals("本文\r\n..dot\r\n", new String(body.getBytes(ISO), "ISO-2022-JP"));
		}
	}

	@Test
	void mainMultipartToTwoRecipients(@TempDir Path dir) throws Exception {
		byte[] bin = new byte[200];
		for (int i = 0; i < bin.length; i++) bin[i] = (byte) i;
		Path file = Files.write(dir.resolve("a.bin"), bin);
		Path parts = Files.writeString(dir.resolve("parts.conf"), "[PART000]\nCONTENT-TYPE=text/plain\nTEXT=日本語 text\n"
			+ "[PART001]\nCONTENT-TYPE=application/octet-stream\nFILE_PATH=" + file.toString().replace('\\', '/') + "\nFILE_NAME=data.bin\n");
		BlockingQueue<String> q = new LinkedBlockingQueue<>();
		try (ServerSocket ss = peer(q)) {
			SMTPHandler.main(new String[] {"127.0.0.1", "" + ss.getLocalPort(), "10", "client", "a@x", "b@y,c@z", "s", "unused", parts.toString()});
			String t = q.poll(20, TimeUnit.SECONDS);
			assertNotNull(t);
			// "b@y,c@z" becomes two RCPT TO commands, in order.
			assertTrue(t.startsWith("HELO client\r\nMAIL FROM:a@x\r\nRCPT TO:b@y\r\nRCPT TO:c@z\r\nDATA\r\n"), t);
			assertTrue(t.endsWith("\r\n.\r\nQUIT\r\n"), t);
			// Takes the quoted boundary parameter from the top-level Content-Type.
			String boundary = header(t, "Content-Type").replaceAll(".*boundary=\"(.*)\"", "$1");
			String[] p = t.split("--" + Pattern.quote(boundary));
			// Splitting on the delimiter gives four pieces: headers and preamble, the text part,
			// the attachment, and the closing "--" with the terminator and QUIT.
			assertEquals(4, p.length);
			assertEquals("--\r\n\r\n.\r\nQUIT\r\n", p[3]);
			// The text part is Base64 of ISO-2022-JP bytes; the MIME decoder skips the CRLFs in
			// the substring.
			assertEquals("日本語 text", new String(Base64.getMimeDecoder().decode(p[1].substring(p[1].indexOf("\r\n\r\n"))), "ISO-2022-JP"));
			// The attachment's file name is sent as an encoded word in Content-Disposition.
			assertEquals("data.bin", mime(header(p[2], "Content-Disposition")));
			assertArrayEquals(bin, Base64.getMimeDecoder().decode(p[2].substring(p[2].indexOf("\r\n\r\n"))));
		}
	}

	@Test
	void multiLineRepliesAreReadWhole() throws Exception {
		BlockingQueue<String> q = new LinkedBlockingQueue<>();
		try (ServerSocket ss = peer(q, true, false)) {
			SMTPHandler smtp = new SMTPHandler("127.0.0.1", ss.getLocalPort(), 10, "client");
			smtp.open("a@x");
			smtp.setRecipient("b@y");
			smtp.send("s", "t");
			smtp.close();
			String t = q.poll(20, TimeUnit.SECONDS);
			// Reaching DATA in order shows that each multi-line greeting and HELO reply was read
			// to its last line, since a leftover line would be taken as the answer to the next
			// command.
			assertTrue(t.startsWith("HELO client\r\nMAIL FROM:a@x\r\nRCPT TO:b@y\r\nDATA\r\n"), t);
		}
	}

	@Test
	void undeliveredMailIsAFailure(@TempDir Path dir) throws Exception {
		try (ServerSocket ss = peer(new LinkedBlockingQueue<>(), false, true)) {
			SMTPHandler smtp = new SMTPHandler("127.0.0.1", ss.getLocalPort(), 10, "client");
			// the peer drops before the 250 that accepts the message
			assertThrows(IOException.class, () -> smtp.send("a@x", "b@y", "s", "t"));
			// The same handler is opened again after a failed send, with a fresh connection to the
			// same peer.
			smtp.open("a@x");
			smtp.setRecipient("b@y");
			assertThrows(IOException.class, () -> smtp.send("s", "t"));
			smtp.open("a@x");
			smtp.setRecipient("b@y");
			smtp.addPart("text/plain", "t");
			assertThrows(IOException.class, () -> smtp.sendMultipart("s"));
		}
		try (ServerSocket ss = peer(new LinkedBlockingQueue<>())) {
			SMTPHandler smtp = new SMTPHandler("127.0.0.1", ss.getLocalPort(), 10, "client");
			smtp.open("a@x");
			smtp.setRecipient("b@y");
			// This peer does not drop, so the IOException comes from the missing attachment file.
			smtp.addPart("application/octet-stream", dir.resolve("missing.bin").toString(), "missing.bin");
			assertThrows(IOException.class, () -> smtp.sendMultipart("s"));
		}
	}
}
