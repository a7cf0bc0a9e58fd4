/*
 * Starts a TCP listener for each tcp section of proxy.conf, which hands its accepted connections
 * to TcpSendSocketPiper on Statics.transfers, and keeps proxy.conf cached in memory.
 * getProxyConfig loads the file once under mutex, newProxyConfig gives a fresh copy to edit, and
 * updateProxyConfig writes that copy back and swaps the cache. getProxyInfo flattens one proxy's
 * entries for a listener port, and getDestSocket opens the outgoing connection with retries.
 */
package ralvovan.core.main;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import lib.net.SocketHandler;
import lib.util.DataSet;
import lib.util.Util;

import ralvovan.core.constant.CoreTypes;
import ralvovan.core.constant.Statics;
import ralvovan.core.server.TcpServer;
import ralvovan.core.socket.TcpSendSocketPiper;

/**
 * The local proxies of conf/proxy.conf (one section per proxy): a TCP listener each, whose
 * connections TcpSendSocketPiper forwards through the relay host.
 */
public class ProxyManager {
	public static final Object mutex = new Object();
	public static int currentConnSendS = 0;
	public static int currentConnSendR = 0;
	
	protected static DataSet proxyConfig = null;
	
	public static void init()
		throws
		IOException
	{
		// Each header is compared with the one seen just before, so a run of entries of one
		// section is handled once; sections whose PROTOCOL isn't tcp start nothing.
		DataSet proxyConf = getProxyConfig();
		String section = null;
		for (int i = 0; i < proxyConf.getSize(); i++) {
			if (proxyConf.getHeader(i).equals(section)) continue;
			section = proxyConf.getHeader(i);
			if (!proxyConf.getString(section, "PROTOCOL").equals("tcp")) continue;
			
			String host = proxyConf.getString(section, "LISTEN_HOST");
			int port = proxyConf.getInteger(section, "LISTEN_PORT");
			TcpServer server = new TcpServer(Statics.transfers, TcpSendSocketPiper.class, host, port, 0, true, true, false);
			Statics.servers.add(server);
			// A listener that fails to start ends init with an exception; listeners from earlier
			// sections stay in Statics.servers.
			if (!server.isStarted()) {
				throw new IOException("couldn't start proxy server. " + section + " " + host + ":" + port);
			}
			Statics.logger.printNotice("ProxyManager: " + Statics.notice("proxy " + section + " TCP " + host + ":" + port + " started"));
		}
	}
	
	public static DataSet getProxyConfig()
		throws
		IOException
	{
		synchronized (mutex) {
			// Returns null while SERVER_CONF HOST is set, the same test ConfigLogic.ping uses, so
			// callers get no DataSet then.
			if (Statics.conf.getString("SERVER_CONF", "HOST").length() > 0) return null;
			// Loaded once and cached; a missing file gives an empty DataSet, and only
			// updateProxyConfig replaces the cache.
			if (proxyConfig == null) {
				proxyConfig = new DataSet();
				String path = getProxyConfigPath();
				if (new File(path).exists()) proxyConfig.parse(path, Util.DEFAULT_ENCODING, true);
			}
			return proxyConfig;
		}
	}
	
	public static DataSet newProxyConfig()
	{
		// Parses the file anew instead of returning the cache, so the caller can edit the copy and
		// pass it to updateProxyConfig; null when the file is missing or can't be parsed.
		try {
			String path = getProxyConfigPath();
			if (!new File(path).exists()) return null;
			DataSet newConf = new DataSet();
			newConf.parse(path, Util.DEFAULT_ENCODING, true);
			return newConf;
		} catch (Exception e) {
			if (Statics.stdout) e.printStackTrace();
		}
		return null;
	}
	
	public static boolean updateProxyConfig(DataSet newConf)
	{
		synchronized (mutex) {
			try {
				if (newConf == null) return false;
				File file = new File(getProxyConfigPath());
				File tmp = new File(file.getPath() + ".tmp");
				// Writing a .tmp file and renaming it over proxy.conf replaces the file whole; if
				// the rename fails, the .tmp is deleted and the old cache stays.
				newConf.write(tmp.getPath(), Util.DEFAULT_ENCODING, true);
				if (!tmp.renameTo(file)) {
					tmp.delete();
					return false;
				}
				proxyConfig = newConf;
				return true;
			} catch (Exception e) {
				if (Statics.stdout) e.printStackTrace();
			}
			return false;
		}
	}
	
	/** The proxy.conf beside the settings file. */
	protected static String getProxyConfigPath()
	{
		return new File(Statics.conf.getFilePath()).getParent() + File.separator + CoreTypes.PROXY_CONF_FILE_NAME;
	}
	
	/** The entries of the proxy listening on the given protocol and port (id is the bind host; the port alone tells). */
	public static DataSet getProxyInfo(String protocol, String id, int port)
	{
		DataSet proxyInfo = new DataSet();
		try {
			DataSet proxyConf = getProxyConfig();
			// Each entry whose section matches both protocol and port is copied by name only,
			// without its header; any exception returns what was copied so far.
			for (int i = 0; i < proxyConf.getSize(); i++) {
				String section = proxyConf.getHeader(i);
				if (!proxyConf.getString(section, "PROTOCOL").equals(protocol)) continue;
				if (proxyConf.getInteger(section, "LISTEN_PORT") != port) continue;
				proxyInfo.setString(proxyConf.getName(i), proxyConf.getString(i));
			}
		} catch (Exception e) {
			if (Statics.stdout) e.printStackTrace();
		}
		return proxyInfo;
	}
	
	public static Socket getDestSocket(String host, int port, boolean ssl, int connectTimeoutMillis, int readTimeoutMillis, int retry, int retryInterval, String localHost, int localPort)
		throws
		IOException
	{
		IOException exception = null;
		// retry counts extra tries: retry=2 with retryInterval=5 makes up to three connects with 5
		// s sleeps between them, then rethrows the last IOException; an interrupted sleep just
		// goes on to the next try.
		for (int i = 0; i <= retry; i++) {
			if (i > 0) {
				try {
					Thread.sleep(1000L * retryInterval);
				} catch (InterruptedException e) {
					if (Statics.stdout) e.printStackTrace();
				}
			}
			Socket socket = new Socket();
			try {
				// With a local host, host and port are bound; with only a port above zero, the
				// wildcard address is bound; otherwise the system picks both.
				if (localHost != null && localHost.length() > 0) {
					socket.bind(new InetSocketAddress(localHost, localPort));
				} else if (localPort > 0) {
					socket.bind(new InetSocketAddress(localPort));
				}
				socket.connect(new InetSocketAddress(host, port), connectTimeoutMillis);
				socket.setSoTimeout(readTimeoutMillis);
				if (ssl) return SocketHandler.createSSLSocket(socket);
				return socket;
			} catch (IOException e) {
				if (Statics.stdout) e.printStackTrace();
				// Each failed socket is closed before the next try.
				socket.close();
				exception = e;
			}
		}
		throw exception;
	}
	
	/** Whether the output of the socket can still be shut down alone (a TCP half close). */
	public static boolean tcpHalfClose(Socket socket)
	{
		return socket != null && socket.isConnected() && !socket.isClosed() && !socket.isOutputShutdown();
	}
}
