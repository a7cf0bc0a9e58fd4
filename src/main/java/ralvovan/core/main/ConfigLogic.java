package ralvovan.core.main;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

import lib.io.IOHandler;
import lib.net.SocketHandler;
import lib.temp.XTemplateGenerator;
import lib.temp.XTemplateManager;
import lib.util.DataSet;
import lib.util.Util;

import ralvovan.core.constant.CoreTypes;
import ralvovan.core.constant.Statics;
import ralvovan.core.socket.RelayControllerManager;

/**
 * The local config pages (/config/<action>, called by tools.HTTPConnection with the request
 * parameters), the config port monitoring and the device's requests to relay 01.
 */
public class ConfigLogic implements CoreTypes {
	protected static final int PING_RETRY = 3;
	protected static final int PING_RETRY_INTERVAL = 5;
	protected static final Object checkLock = new Object();
	protected static int configPort = 0;
	
	public static void init()
		throws
		Exception
	{
		configPort = Statics.conf.getInteger("HTTP_CONF", "PORT");
	}
	
	/** Whether the config server still answers on its port; a few tries, PING_RETRY_INTERVAL seconds apart. */
	public static boolean ping()
		throws
		Exception
	{
		if (Statics.conf.getString("SERVER_CONF", "HOST").length() > 0) return true;
		
		for (int i = 0; i < PING_RETRY; i++) {
			if (i > 0) {
				synchronized (checkLock) {
					checkLock.wait(1000L * PING_RETRY_INTERVAL);
				}
			}
			if (Statics.shutdown) return true;
			
			Socket socket = null;
			try {
				socket = SocketHandler.createSocket("127.0.0.1", configPort, false, DEFAULT_CONFIG_TIMEOUT, DEFAULT_CONFIG_TIMEOUT);
				IOHandler.write(socket.getOutputStream(), "GET / HTTP/1.1\r\nHost: 127.0.0.1:" + configPort + "\r\nConnection: close\r\n\r\n");
				String line = IOHandler.readLine(new BufferedInputStream(socket.getInputStream()));
				if (line != null && line.startsWith("HTTP/")) return true;
			} catch (Exception e) {
				if (Statics.stdout) e.printStackTrace();
			} finally {
				if (socket != null) socket.close();
			}
		}
		return false;
	}
	
	/** Wakes a ping waiting between its tries (shutdown). */
	public static void resetCheckInterval()
	{
		synchronized (checkLock) {
			checkLock.notifyAll();
		}
	}
	
	/** `idgn [name]` to relay 01; stores the new id (and name) as SERVER_CONF ID (NAME). */
	public static String registerNewId(String name)
		throws
		Exception
	{
		String message = requestRelay("idgn" + (name != null ? " " + Util.fromUNICODE(name, Util.DEFAULT_ENCODING) : ""));
		if (message == null || !message.startsWith(OK + " ")) return null;
		String id = message.substring(OK.length() + 1).trim();
		
		synchronized (Statics.mutex) {
			DataSet newConf = SocketManager.newConfig();
			newConf.setString("SERVER_CONF", "ID", id);
			if (name != null) newConf.setString("SERVER_CONF", "NAME", name);
			if (!SocketManager.updateConfig(newConf)) return null;
		}
		return id;
	}
	
	/** `rcad <id> <version>` to relay 01; the URL where a sending device gets this device's setting. */
	public static String createSettingUrl()
		throws
		Exception
	{
		String id = Statics.conf.getString("SERVER_CONF", "ID");
		if (id.length() == 0) return null;
		
		String message = requestRelay("rcad " + id + " " + SocketManager.CURRENT_APP_VERSION);
		if (message == null || !message.startsWith(OK + " ")) return null;
		return "http://" + Statics.conf.getString("RELAY_CONF_01", "HOST") + ":" + Statics.conf.getInteger("RELAY_CONF_01", "PORT")
			+ "/recv/" + message.substring(OK.length() + 1).trim();
	}
	
	/** Sends one line to relay 01 and returns its answer line; null when the relay can't be reached. */
	protected static String requestRelay(String line)
		throws
		IOException
	{
		Socket socket = null;
		try {
			socket = SocketHandler.createSocket(
				Statics.conf.getString("RELAY_CONF_01", "HOST"),
				Statics.conf.getInteger("RELAY_CONF_01", "PORT"),
				false, DEFAULT_CONFIG_TIMEOUT, DEFAULT_CONFIG_TIMEOUT);
			IOHandler.write(socket.getOutputStream(), line + "\r\n");
			return IOHandler.readLine(new BufferedInputStream(socket.getInputStream()));
		} catch (IOException e) {
			if (Statics.stdout) e.printStackTrace();
			return null;
		} finally {
			if (socket != null) socket.close();
		}
	}
	
	/** GET /config/welcome?nonce=N: the device's page. */
	public static void welcome(DataSet request, OutputStream output)
		throws
		Exception
	{
		if (!checkNonce(request, output)) return;
		
		ByteArrayOutputStream connections = new ByteArrayOutputStream();
		SocketManager.currentConnections(connections);
		
		ByteArrayOutputStream page = new ByteArrayOutputStream();
		String path = Statics.conf.getString("HTTP_CONF", "DOCS_DIRECTORY") + File.separator + "html" + File.separator + "welcome.html";
		XTemplateGenerator generator = XTemplateManager.getGenerator(path, page);
		generator.start(Util.DEFAULT_ENCODING);
		generator.setVariable("number", Statics.idPrefix(Statics.conf.getString("SERVER_CONF", "ID")));
		generator.setVariable("name", Statics.conf.getString("SERVER_CONF", "NAME"));
		generator.setVariable("version", SocketManager.CURRENT_APP_VERSION + SocketManager.versionSub);
		generator.setVariable("relay1", RelayControllerManager.getRelayCount(1) > 0 ? "CONNECTED" : "NOT CONNECT");
		generator.setVariable("relay2", RelayControllerManager.getRelayCount(2) > 0 ? "CONNECTED" : "NOT CONNECT");
		generator.setVariable("connections", Util.toUNICODE(connections.toString("ISO8859_1"), Util.DEFAULT_ENCODING));
		generator.end();
		
		writeResponse(output, "200 OK", "text/html; charset=" + Util.DEFAULT_ENCODING, page.toString("ISO8859_1"));
	}
	
	/** POST /config/recvconfig (nonce, recv_id): the entries of RELAY_CONF_<recv_id> as NAME=value lines. */
	public static void recvconfig(DataSet request, OutputStream output)
		throws
		Exception
	{
		if (!checkNonce(request, output)) return;
		
		String section = "RELAY_CONF_" + request.getString("recv_id");
		StringBuffer buffer = new StringBuffer();
		DataSet conf = Statics.conf;
		for (int i = 0; i < conf.getSize(); i++) {
			if (!conf.getHeader(i).equals(section) || conf.getString(i).length() == 0) continue;
			buffer.append(conf.getName(i) + "=" + conf.getString(i) + "\r\n");
		}
		writeResponse(output, "200 OK", "text/plain; charset=" + Util.DEFAULT_ENCODING, Util.fromUNICODE(buffer.toString(), Util.DEFAULT_ENCODING));
	}
	
	/** POST /config/update_recvconfig (nonce, recv_id, config_info): stores the NAME=value lines in RELAY_CONF_<recv_id>; empty removes it. */
	public static void update_recvconfig(DataSet request, OutputStream output)
		throws
		Exception
	{
		if (!checkNonce(request, output)) return;
		
		String recvId = request.getString("recv_id");
		String[] lines = request.getString("config_info").split("\n");
		boolean ok = false;
		synchronized (Statics.mutex) {
			DataSet newConf = SocketManager.newConfig();
			boolean empty = true;
			for (int i = 0; i < lines.length; i++) {
				String line = lines[i].trim();
				int n = line.indexOf("=");
				// RECV_ID (in the relay's setting) names the section itself
				if (n <= 0 || line.startsWith("RECV_ID=")) continue;
				newConf.setString("RELAY_CONF_" + recvId, line.substring(0, n).trim(), line.substring(n + 1).trim());
				empty = false;
			}
			if (empty) {
				ok = SocketManager.deleteRecvConfig(recvId);
			} else {
				ok = SocketManager.updateConfig(newConf);
			}
		}
		writeResponse(output, "200 OK", "text/plain", ok ? OK : NG);
	}
	
	/** Answers 403 and returns false unless the request's nonce is the config nonce. */
	protected static boolean checkNonce(DataSet request, OutputStream output)
		throws
		IOException
	{
		String nonce = SocketManager.getNonceConfig();
		if (nonce != null && nonce.length() > 0 && nonce.equals(request.getString("nonce"))) return true;
		writeResponse(output, "403 Forbidden", "text/plain", "Forbidden");
		return false;
	}
	
	/** Writes a whole answer; body is a byte string. */
	protected static void writeResponse(OutputStream output, String status, String contentType, String body)
		throws
		IOException
	{
		IOHandler.write(output, "HTTP/1.1 " + status + "\r\n"
			+ "Date: " + SocketManager.formatHTTPDate(System.currentTimeMillis(), "GMT") + "\r\n"
			+ "Content-Type: " + contentType + "\r\n"
			+ "Content-Length: " + body.length() + "\r\n"
			+ "Connection: close\r\n"
			+ "\r\n"
			+ body);
	}
}
