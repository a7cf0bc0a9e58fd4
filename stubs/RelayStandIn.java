import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * A small stand-in for the relay host (the maker's server, which can't be had here), for tests and
 * tries on this machine. JDK only, run as a single file:
 *   java stubs/RelayStandIn.java <port> [upgradeDir]
 * It listens on 127.0.0.1:<port>; each connection starts with one line from the device and one
 * answer line, OK ... or NG ...:
 *   idgn [name]             a new device id
 *   rcad <id> <version>     a code; GET /recv/<code> then answers that device's setting
 *   tcp_ctrl_<id>_<count>   control connection of a receiving device: noop lines, and the send
 *                           message id of each new session
 *   tcp_send_... / tcp_recv_...  the two data connections of a session (same timestamp and
 *                           random), piped to each other after OK
 * With TLS, on 10100 + (port % 100) + 2000, it is the upgrade server, serving the files under
 * upgradeDir. Everything is kept in memory only.
 */
@SuppressWarnings("unchecked")
public class RelayStandIn
{
	static final int NOOP_INTERVAL = 5;          // seconds, well under the device's read timeout
	static final int SESSION_WAIT = 30;          // seconds the sending device waits for the receiving one
	static final int SETTING_EXPIRES_IN = 600;   // seconds a receiving device's setting is kept

	static int port;
	static File upgradeDir;
	static SecureRandom random = new SecureRandom();
	static int lastId = 100000000;
	static Map ids = new HashMap();              // device id -> name
	static Map settings = new HashMap();         // code -> {id, version, expiry}
	static Map ctrls = new HashMap();            // device id -> its control connection
	static Map sessions = new HashMap();         // timestamp_random -> Session waiting for the receiving leg

	public static void main(String[] args)
		throws
		Exception
	{
		port = Integer.parseInt(args[0]);
		if (args.length > 1) upgradeDir = new File(args[1]).getCanonicalFile();
		InetAddress loopback = InetAddress.getByName("127.0.0.1");

		int upgradePort = 10100 + (port % 100) + 2000;
		final ServerSocket upgradeServer = createSSLContext().getServerSocketFactory().createServerSocket(upgradePort, 50, loopback);
		final ServerSocket server = new ServerSocket(port, 50, loopback);
		System.out.println("RelayStandIn: relay 127.0.0.1:" + port + ", upgrade server (TLS) 127.0.0.1:" + upgradePort
			+ (upgradeDir != null ? ", files of " + upgradeDir : ""));

		start(new Runnable() {
			public void run() {
				accept(upgradeServer, true);
			}
		});
		start(new Runnable() {
			public void run() {
				keepAlive();
			}
		});
		accept(server, false);
	}

	static void start(Runnable r)
	{
		Thread t = new Thread(r);
		t.setDaemon(true);
		t.start();
	}

	static void accept(ServerSocket server, final boolean upgrade)
	{
		while (true) {
			try {
				final Socket socket = server.accept();
				start(new Runnable() {
					public void run() {
						try {
							if (upgrade) serveUpgrade(socket);
							else serve(socket);
						} catch (Exception e) {
							System.out.println("RelayStandIn: " + e);
							close(socket);
						}
					}
				});
			} catch (IOException e) {
				System.out.println("RelayStandIn: " + e);
			}
		}
	}

	/**
	 * A self-signed key made for this run with the JDK's keytool, in a temp dir deleted at exit.
	 */
	static SSLContext createSSLContext()
		throws
		Exception
	{
		final File dir = Files.createTempDirectory("relay-stand-in").toFile();
		final File keyStore = new File(dir, "upgrade.p12");
		Runtime.getRuntime().addShutdownHook(new Thread() {
			public void run() {
				keyStore.delete();
				dir.delete();
			}
		});
		String password = newCode();
		String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
		Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "upgrade", "-keyalg", "EC",
			"-dname", "CN=127.0.0.1", "-validity", "30", "-storetype", "PKCS12",
			"-keystore", keyStore.getPath(), "-storepass", password).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes(), "ISO8859_1");
		if (p.waitFor() != 0) throw new IOException("keytool failed: " + out);

		KeyStore ks = KeyStore.getInstance("PKCS12");
		InputStream in = new FileInputStream(keyStore);
		try {
			ks.load(in, password.toCharArray());
		} finally {
			in.close();
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, password.toCharArray());
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), null, null);
		return context;
	}

	/**
	 * One line from the device, then one answer line; what follows depends on the line.
	 */
	static void serve(Socket socket)
		throws
		Exception
	{
		socket.setSoTimeout(60000);
		InputStream in = socket.getInputStream();
		OutputStream out = socket.getOutputStream();
		String line = readLine(in);
		if (line == null) {
			close(socket);
			return;
		}
		String[] words = line.split(" ");

		if (line.startsWith("GET ")) {
			serveSetting(socket, in, out, words[1]);

		} else if (words[0].equals("idgn")) {
			String id;
			synchronized (ids) {
				lastId++;
				id = lastId + "$" + (100000 + random.nextInt(900000));
				ids.put(id, words.length > 1 ? line.substring(5) : "");
			}
			write(out, "OK " + id);
			close(socket);

		} else if (words[0].equals("rcad")) {
			if (words.length < 3) {
				write(out, "NG");
			} else {
				String code = newCode();
				synchronized (settings) {
					settings.put(code, new Object[]{words[1], words[2], Long.valueOf(System.currentTimeMillis() + SETTING_EXPIRES_IN * 1000L)});
				}
				write(out, "OK " + code);
			}
			close(socket);

		} else if (line.startsWith("tcp_ctrl_")) {
			serveCtrl(socket, in, out, decode(field(line, 2)));

		} else if (line.startsWith("tcp_send_")) {
			serveSend(socket, in, out, line);

		} else if (line.startsWith("tcp_recv_")) {
			Session session;
			synchronized (sessions) {
				session = (Session)sessions.remove(sessionKey(line));
			}
			if (session == null) {
				write(out, "NG no session");
				close(socket);
				return;
			}
			synchronized (session) {
				if (!session.done) {
					session.recv = socket;
					session.notifyAll();
					return;
				}
			}
			write(out, "NG no session");
			close(socket);

		} else {
			write(out, "NG unknown request");
			close(socket);
		}
	}

	/**
	 * GET /recv/<code>: the receiving device's setting as NAME=value lines.
	 */
	static void serveSetting(Socket socket, InputStream in, OutputStream out, String path)
		throws
		IOException
	{
		String line;
		while ((line = readLine(in)) != null && line.length() > 0) ;
		Object[] setting = null;
		if (path.startsWith("/recv/")) {
			synchronized (settings) {
				setting = (Object[])settings.get(path.substring(6));
				if (setting != null && ((Long)setting[2]).longValue() < System.currentTimeMillis()) {
					settings.remove(path.substring(6));
					setting = null;
				}
			}
		}
		if (setting == null) {
			writeHttp(out, "404 Not Found", new byte[0]);
		} else {
			String body = "RECV_ID=" + setting[0] + "\r\n"
				+ "HOST=" + socket.getLocalAddress().getHostAddress() + "\r\n"
				+ "PORT=" + port + "\r\n"
				+ "RELAY_NO=1\r\n"
				+ "VERSION=" + setting[1] + "\r\n";
			writeHttp(out, "200 OK", body.getBytes("ISO8859_1"));
		}
		close(socket);
	}

	/**
	 * Control connection of a receiving device: noop lines (keepAlive) and one line per session.
	 */
	static void serveCtrl(Socket socket, InputStream in, OutputStream out, String id)
		throws
		IOException
	{
		synchronized (ids) {
			if (!ids.containsKey(id)) {
				write(out, "NG invalid id");
				close(socket);
				return;
			}
		}
		socket.setSoTimeout(0);
		write(out, "OK");
		synchronized (ctrls) {
			Socket old = (Socket)ctrls.put(id, socket);
			if (old != null) close(old);
		}
		try {
			while (readLine(in) != null) ;
		} catch (IOException e) {
		}
		synchronized (ctrls) {
			if (ctrls.get(id) == socket) ctrls.remove(id);
		}
		close(socket);
	}

	static void keepAlive()
	{
		while (true) {
			try {
				Thread.sleep(NOOP_INTERVAL * 1000L);
			} catch (InterruptedException e) {
				return;
			}
			List list;
			synchronized (ctrls) {
				list = new ArrayList(ctrls.values());
			}
			for (int i = 0; i < list.size(); i++) {
				Socket ctrl = (Socket)list.get(i);
				try {
					writeCtrl(ctrl, "noop");
				} catch (IOException e) {
					close(ctrl);
				}
			}
		}
	}

	static void writeCtrl(Socket ctrl, String line)
		throws
		IOException
	{
		synchronized (ctrl) {
			write(ctrl.getOutputStream(), line);
		}
	}

	static class Session
	{
		Socket recv;
		boolean done;
	}

	/**
	 * Data connection of a sending device: announce the session to the receiving device, wait for
	 * its data connection, then pipe both ways.
	 */
	static void serveSend(Socket socket, InputStream in, OutputStream out, String messageIdS)
		throws
		Exception
	{
		String recvId = decode(field(messageIdS, 4));
		Socket ctrl;
		synchronized (ctrls) {
			ctrl = (Socket)ctrls.get(recvId);
		}
		if (ctrl == null) {
			write(out, "NG receiving device not connected");
			close(socket);
			return;
		}

		String key = sessionKey(messageIdS);
		Session session = new Session();
		synchronized (sessions) {
			sessions.put(key, session);
		}
		Socket recv = null;
		try {
			writeCtrl(ctrl, messageIdS);
			long end = System.currentTimeMillis() + SESSION_WAIT * 1000L;
			synchronized (session) {
				while (session.recv == null && System.currentTimeMillis() < end) {
					session.wait(100);
				}
			}
		} catch (IOException e) {
			close(ctrl);
		} finally {
			synchronized (sessions) {
				if (sessions.get(key) == session) sessions.remove(key);
			}
			synchronized (session) {
				recv = session.recv;
				session.done = true;
			}
		}
		if (recv == null) {
			write(out, "NG receiving device did not answer");
			close(socket);
			return;
		}

		socket.setSoTimeout(0);
		recv.setSoTimeout(0);
		write(recv.getOutputStream(), "OK");
		write(out, "OK");
		final Socket a = socket;
		final Socket b = recv;
		Thread back = new Thread(new Runnable() {
			public void run() {
				pipe(b, a);
			}
		});
		back.setDaemon(true);
		back.start();
		pipe(a, b);
		back.join();
		close(a);
		close(b);
	}

	/**
	 * Copies bytes unchanged from one socket to the other; the end of input is passed on as a
	 * half-close, an error closes both.
	 */
	static void pipe(Socket from, Socket to)
	{
		byte[] buffer = new byte[8192];
		try {
			InputStream in = from.getInputStream();
			OutputStream out = to.getOutputStream();
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
				out.flush();
			}
			to.shutdownOutput();
		} catch (IOException e) {
			close(from);
			close(to);
		}
	}

	/**
	 * The upgrade server: the list of the files under upgradeDir, or one of them.
	 */
	static void serveUpgrade(Socket socket)
		throws
		IOException
	{
		socket.setSoTimeout(60000);
		InputStream in = socket.getInputStream();
		OutputStream out = socket.getOutputStream();
		String line = readLine(in);
		String path = line != null && line.split(" ").length > 1 ? line.split(" ")[1] : "";
		while ((line = readLine(in)) != null && line.length() > 0) ;

		if (path.startsWith("/config/check")) {
			StringBuffer list = new StringBuffer();
			if (upgradeDir != null) listFiles(upgradeDir, "", list);
			list.append("\r\n");
			writeHttp(out, "200 OK", list.toString().getBytes("ISO8859_1"));
		} else {
			File file = upgradeDir != null ? new File(upgradeDir, path).getCanonicalFile() : null;
			if (file == null || !file.getPath().startsWith(upgradeDir.getPath() + File.separator) || !file.isFile()) {
				writeHttp(out, "404 Not Found", new byte[0]);
			} else {
				writeHttp(out, "200 OK", Files.readAllBytes(file.toPath()));
			}
		}
		close(socket);
	}

	/**
	 * Lines "/<dir>/<file> <size> <mtimeSeconds>", as SocketManager.createDocumentList writes them.
	 */
	static void listFiles(File dir, String path, StringBuffer list)
	{
		File[] files = dir.listFiles();
		if (files == null) return;
		for (int i = 0; i < files.length; i++) {
			String name = path + "/" + files[i].getName();
			if (files[i].isDirectory()) listFiles(files[i], name, list);
			else list.append(name + " " + files[i].length() + " " + (files[i].lastModified() / 1000) + "\r\n");
		}
	}

	static void writeHttp(OutputStream out, String status, byte[] body)
		throws
		IOException
	{
		String head = "HTTP/1.1 " + status + "\r\n"
			+ "Content-Type: " + (status.startsWith("200") ? "application/octet-stream" : "text/plain") + "\r\n"
			+ "Content-Length: " + body.length + "\r\n"
			+ "Connection: close\r\n"
			+ "\r\n";
		out.write(head.getBytes("ISO8859_1"));
		out.write(body);
		out.flush();
	}

	/**
	 * One line of a message id split on '_', after dropping "#attrs" (as ralvovan.core.socket.Message).
	 */
	static String field(String messageId, int index)
	{
		int n = messageId.lastIndexOf('#');
		if (n != -1) messageId = messageId.substring(0, n);
		String[] fields = messageId.split("_");
		return index < fields.length ? fields[index] : "";
	}

	/**
	 * A session is known by the timestamp and random fields of its message ids.
	 */
	static String sessionKey(String messageId)
	{
		return field(messageId, 6) + "_" + field(messageId, 7);
	}

	/**
	 * Reverses Message.escape: "%" and two hex digits stand for one char.
	 */
	static String decode(String s)
	{
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '%' && i + 2 < s.length()) {
				buffer.append((char)Integer.parseInt(s.substring(i + 1, i + 3), 16));
				i += 2;
			} else {
				buffer.append(c);
			}
		}
		return buffer.toString();
	}

	static String newCode()
	{
		return Long.toHexString(random.nextLong() & Long.MAX_VALUE) + Long.toHexString(random.nextLong() & Long.MAX_VALUE);
	}

	/**
	 * One line, read byte by byte so nothing past its LF is taken; the CR is dropped.
	 */
	static String readLine(InputStream in)
		throws
		IOException
	{
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int b;
		while ((b = in.read()) != -1) {
			if (b == '\n') break;
			if (b != '\r') line.write(b);
		}
		if (b == -1 && line.size() == 0) return null;
		return line.toString("ISO8859_1");
	}

	static void write(OutputStream out, String line)
		throws
		IOException
	{
		out.write((line + "\r\n").getBytes("ISO8859_1"));
		out.flush();
	}

	static void close(Socket socket)
	{
		try {
			socket.close();
		} catch (IOException e) {
		}
	}
}
