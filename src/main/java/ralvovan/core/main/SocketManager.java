/*
 * Runs and administers a relay and proxy process driven by a sectioned setting file held in
 * Statics.conf. main dispatches a command-line verb; the start verb calls startup, which loads the
 * file and builds the task pools. When no SERVER_CONF HOST is set, startup also starts the local
 * HTTP config server and launches the status threads, and listenShutdown then blocks on a local
 * port until a SHUTDOWN handshake arrives. Changes flow through newConfig, which parses the file
 * into a fresh DataSet, and updateConfig, which writes it back through a temp file and rename;
 * checkConfig then swaps Statics.conf and rebuilds the relayInfoList cache. Small marker files
 * beside the setting file carry state between runs and separate command invocations, and config
 * reads and writes lock Statics.mutex.
 */
package ralvovan.core.main;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.URLEncoder;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.net.ssl.X509TrustManager;

import lib.io.IOHandler;
import lib.net.SocketHandler;
import lib.serv.ApplicationServer;
import lib.serv.AsynchroTaskManager;
import lib.serv.Logger;
import lib.serv.Task;
import lib.util.DataSet;
import lib.util.Util;

import tools.HTTPConnection;

import ralvovan.core.constant.CAPublicKeys;
import ralvovan.core.constant.CoreTypes;
import ralvovan.core.constant.ParamNames;
import ralvovan.core.constant.Statics;
import ralvovan.core.socket.RelayControllerManager;
import ralvovan.core.socket.RelaySocketManager;

/*
  #
  #  usage:
  #  java SocketManager start <settingfile_path>
  #  java SocketManager stop <settingfile_path>
  #  java SocketManager name:<name> <settingfile_path>
  #
 */

public class SocketManager implements ParamNames, CoreTypes {
	/**
	 * Written into SERVER_CONF VERSION by updateConfig and compared by prefix in
	 * versionUpdateCheck. currentDocumentLastModified also turns it into a number of seconds by
	 * dropping the dot and underscore characters, so "1.4.1_18" becomes 14118.
	 */
	protected static final String CURRENT_APP_VERSION = "1.4.1_18";
	/**
	 * Verbs accepted as args[0] by main. name and logs are matched by prefix so that a value can
	 * follow the colon, as in name:office or logs:year-month-day.
	 */
	protected static final String COMMAND_START = "start";
	protected static final String COMMAND_STOP = "stop";
	protected static final String COMMAND_CHECK = "check";
	protected static final String COMMAND_CERT = "cert";
	protected static final String COMMAND_NEWID = "newid";
	protected static final String COMMAND_DEVICE_NUMBER = "device_number";
	protected static final String COMMAND_DEVICE_CONFIG = "device_config";
	protected static final String COMMAND_NAME = "name";
	protected static final String COMMAND_LOGS = "logs";
	protected static final String COMMAND_ADD_RECV = "add_recv";
	protected static final String COMMAND_UPGRADE_CHECK = "upgrade_check";
	protected static final String COMMAND_UPGRADE_EXECUTE = "upgrade_execute";
	protected static final String COMMAND_LOGARCHIVE = "logarchive";
	protected static final String COMMAND_GET_REMOTE_CONFIG_INFO = "get_remote_config_info";
	protected static final String COMMAND_UPDATE_REMOTE_CONFIG_INFO = "update_remote_config_info";
	
	/**
	 * newConfig stores this as HTTP_CONF LOGIC_BASE_PATH for the config server in non-relay mode;
	 * it is this class's own package prefix.
	 */
	protected static final String LOGIC_BASE_PATH = "ralvovan.core.main.";
	/**
	 * Used both as the request and as the echoed reply on the shutdown port. listenShutdown and
	 * stop read exactly SHUTDOWN.length() bytes, 8, so the handshake is fixed-length with no line
	 * terminator.
	 */
	protected static final String SHUTDOWN = "SHUTDOWN";
	/**
	 * Used when PRINT_LOG_NAME_PREFIX is empty; getLogFilePath also builds its file names from
	 * this prefix.
	 */
	protected static final String DEFAULT_LOG_NAME_PREFIX = "socket_";
	/**
	 * These name fragments are matched as substrings of file names in the log directory by
	 * deleteLogFile; PRINT_LOG_FILE_NAME is also the suffix getLogFilePath appends.
	 */
	protected static final String STDOUT_FILE_NAME = "stdout.log";
	protected static final String STDERR_FILE_NAME = "stderr.log";
	protected static final String PRINT_LOG_FILE_NAME = "print.log";
	protected static final String STATUS_LOG_FILE_NAME = "status.log";
	/**
	 * Seconds DisplayStatusMessage sleeps before its first console update.
	 */
	protected static final int STARTUP_WAITING_TIME = 5;
	
	/**
	 * Process exit codes passed to System.exit by main and ServerStatusChecker. main keeps -1 when
	 * a verb throws before assigning one, and the start verb reports
	 * RETURN_CODE_COULD_NOT_INITIALIZE once listenShutdown returns.
	 */
	protected static final int RETURN_CODE_SUCCESS = 101;
	protected static final int RETURN_CODE_INVALID_COMMAND = 102;
	protected static final int RETURN_CODE_COULD_NOT_INITIALIZE = 103;
	protected static final int RETURN_CODE_PORT_MONITORING_FAILURE = 104;
	
	/**
	 * Bound by listenShutdown. It is closed there after the handshake, or by shutdown(), which
	 * makes a blocked accept throw and lets the listen loop see Statics.shutdown.
	 */
	protected static ServerSocket shutdownSocket = null;
	/**
	 * The two daemon threads started during startup; shutdown interrupts the checker, and the
	 * status thread is woken through resetCheckInterval.
	 */
	protected static ServerStatusChecker serverStatusChecker = null;
	protected static DisplayStatusMessage displayStatusMessage = null;
	/**
	 * Print-log directory set by initConfig or by the logs verb. It stays null until then, which
	 * makes ServerStatusChecker skip log pruning.
	 */
	protected static String logsBaseDirPath = null;
	/**
	 * Cache from a RELAY_CONF_ section suffix such as "01" to a DataSet of that section's
	 * name/value pairs. initRelayInfoList rebuilds it, and every access synchronizes on the map
	 * itself rather than on Statics.mutex.
	 */
	protected static Map relayInfoList = new HashMap();
	/**
	 * BASE_DIRECTORY/.tmp. getTmpFile places files here, and initConfig deletes .tmp leftovers
	 * from it at start.
	 */
	protected static String tmpDirPath = null;
	/**
	 * Local HTTP server for configuration, created only in non-relay mode; checkConfig hands it
	 * each reloaded config.
	 */
	protected static ApplicationServer configServer = null;
	/**
	 * Nonce shared with the local config server, persisted in the nonce_config file beside the
	 * setting file. The get and update remote config verbs post it as nonce=.
	 */
	protected static String nonceConfig = null;
	/**
	 * Appended to CURRENT_APP_VERSION when updateConfig writes SERVER_CONF VERSION in non-relay
	 * mode.
	 */
	public static String versionSub = "";
	/**
	 * When set and no relay is connected, the console status line shows the invalid-ID error
	 * instead of NOT CONNECT.
	 */
	public static boolean validIdError = false;
	
	/**
	 * Installs an in-memory configuration and starts with an empty path. initConfig still proceeds
	 * because Statics.conf is no longer null, but it skips the path-based log and .tmp directory
	 * work.
	 */
	public static void startup(DataSet conf)
		throws
		Exception
	{
		Statics.conf = conf;
		startup((String)null);
	}
	
	/**
	 * Runs under Statics.mutex. initConfig loads settings and pools, then running is set before
	 * RelaySocketManager.init, the proxy pools, the status thread and the version check. When
	 * initConfig returns false, because there is neither a path nor a preset config, nothing
	 * starts and no error is raised.
	 */
	public static void startup(String path)
		throws
		Exception
	{
		synchronized (Statics.mutex) {
			if (initConfig(path)) {
				Statics.running = true;
				
				RelaySocketManager.init();
				
				initProxyServer();
				
				serverStatusChecker = new ServerStatusChecker();
				serverStatusChecker.start();
				
				versionUpdateCheck();
			}
		}
	}
	
	/**
	 * Rewrites the setting file and the proxy config when the stored VERSION does not start with
	 * CURRENT_APP_VERSION. In non-relay mode updateConfig stamps the current version, so the next
	 * check passes. Failures are swallowed and only printed in stdout mode.
	 */
	private static void versionUpdateCheck()
	{
		try {
			if (!Statics.conf.getString("SERVER_CONF", "VERSION").startsWith(CURRENT_APP_VERSION)) {
				synchronized (Statics.mutex) {
					updateConfig(newConfig());
					ProxyManager.updateProxyConfig(ProxyManager.newProxyConfig());
				}
			}
		} catch (Exception e) {
			if (Statics.stdout) e.printStackTrace();
		}
	}
	
	/**
	 * Forces a reload of the setting file into Statics.conf through checkConfig, regardless of
	 * whether Statics.conf.updated() reports a change.
	 */
	public static void initConfig()
	{
		try {
			checkConfig(true);
		} catch (Exception e) {
			if (Statics.stdout) e.printStackTrace();
		}
	}
	
	/**
	 * Loads configuration and builds runtime infrastructure, returning false only when there is no
	 * path and no preset config; any other failure is logged and rethrown. The order of steps
	 * matters: flags are set first, the relay cache and Statics.conf are filled before the pools
	 * read their sizes, and the logger exists before the config server that receives it.
	 */
	@SuppressWarnings("resource")
	public static boolean initConfig(String path)
		throws
		Exception
	{
		try {
			synchronized (Statics.mutex) {
				// A null path is treated like an empty one, so the later length checks need no
				// null test.
				if (path == null) path = "";
				if (path.length() <= 0 && Statics.conf == null) {
					return false;
				}
				
				// Refuses a second start in the same JVM; shutdown clears running at its end.
				if (Statics.running) throw new IllegalStateException("Already running.");
				
				File confFile = null;
				DataSet newConf = null;
				Statics.shutdown = false;
				
				// Keeps any text already in the startup flag and otherwise writes "true", so an
				// earlier value survives a restart. The shutdown flag from a previous stop is
				// removed.
				String startupFlag = getStartupFlag(path);
				if (startupFlag == null || startupFlag.length() == 0) startupFlag = "true";
				createStartupFlag(path, startupFlag);
				deleteShutdownFlag(path);
				
				if (path.length() > 0) {
					confFile = new File(path);
				}
				
				// newConfig parses the file afresh. A preset Statics.conf from startup(DataSet) is
				// kept, and only the relay cache takes the new data. A missing or versionless file
				// makes newConfig return null, and initRelayInfoList then throws, failing the
				// start.
				newConf = newConfig(path);
				initRelayInfoList(newConf);
				
				if (Statics.conf == null) {
					Statics.conf = newConf;
				}
				
				// A non-empty SERVER_CONF HOST selects relay mode. That switches the logger to
				// hourly files and, further down, skips the config server, the upgrade checker and
				// the console status thread.
				boolean isRelayMode = Statics.conf.getString("SERVER_CONF", "HOST").length() > 0;
				if (isRelayMode) {
					Logger.hourly = true;
				}
				
				// A configured 0 becomes 1, so the server pool always keeps at least one thread;
				// the queue and maximum sizes are fixed at 10000.
				int minTransactionThreads1 = Statics.conf.getInteger("SERVER_CONF", "MIN_TRANSACTION_THREADS1");
				if (minTransactionThreads1 == 0) minTransactionThreads1 = 1;
				Statics.servers = new AsynchroTaskManager(
					10000, 10000, minTransactionThreads1);
				
				// The socket pool takes its limits straight from SERVER_CONF with no fallback for
				// zero values.
				Statics.sockets = new AsynchroTaskManager(
					Statics.conf.getInteger("SERVER_CONF", "MAX_TRANSACTIONS"),
					Statics.conf.getInteger("SERVER_CONF", "MAX_TRANSACTION_THREADS"),
					Statics.conf.getInteger("SERVER_CONF", "MIN_TRANSACTION_THREADS"));
				
				if (path.length() > 0) {
					String baseDirectory = Statics.conf.getString("SERVER_CONF", "BASE_DIRECTORY");
					String printLogDirectory = Statics.conf.getString("SERVER_CONF", "PRINT_LOG_DIRECTORY");
					// A value containing ":\" (a Windows drive path) or starting with "/" is
					// treated as absolute and used as is. Anything else is resolved under
					// BASE_DIRECTORY, so "logs" becomes BASE_DIRECTORY/logs.
					if (printLogDirectory.indexOf(":\\") == -1
					&& !printLogDirectory.startsWith("/")) {
						logsBaseDirPath = baseDirectory + File.separator + printLogDirectory;
					} else {
						logsBaseDirPath = printLogDirectory;
					}
					// The folder is only created when a directory is configured. With an empty
					// value, logsBaseDirPath is BASE_DIRECTORY followed by a trailing separator.
					if (printLogDirectory.length() > 0) {
						File logFolder = new File(logsBaseDirPath);
						if (!logFolder.exists()) logFolder.mkdirs();
					}
					
					tmpDirPath = baseDirectory + File.separator + ".tmp";
					File tmpFolder = new File(tmpDirPath);
					if (!tmpFolder.exists()) tmpFolder.mkdirs();
					// Removes leftovers from an earlier run. Every getTmpFile name ends in .tmp,
					// including the .old backups that updateConfig creates, so all of them are
					// cleared here.
					String[] files = tmpFolder.list();
					if (files != null && files.length > 0) {
						for (int i = 0; i < files.length; i++) {
							String name = files[i];
							if (name.endsWith(".tmp")) {
								String filePath = tmpDirPath + File.separator + name;
								File file = new File(filePath);
								file.delete();
							}
						}
					}
				}
				
				String logNamePrefix = Statics.conf.getString("SERVER_CONF", "PRINT_LOG_NAME_PREFIX");
				if (logNamePrefix.length() == 0) logNamePrefix = DEFAULT_LOG_NAME_PREFIX;
				int logLevel = Statics.conf.getInteger("SERVER_CONF", "PRINT_LOG_LEVEL");
				
				// Level 0 or below logs with an empty directory and turns stdout on. Level 1 logs
				// to files and also turns stdout on. Higher levels log to files only.
				// Statics.stdout also decides, across this class, whether caught exceptions are
				// printed and whether the console status line is hidden.
				if (logLevel <= 0) {
					Statics.logger = new Logger("", logNamePrefix);
					Statics.logger.setLogLevel(logLevel);
					Statics.stdout = true;
					
				} else {
					Statics.logger = new Logger(logsBaseDirPath, logNamePrefix);
					Statics.logger.setLogLevel(logLevel);
					
					if (logLevel == 1) {
						Statics.stdout = true;
					}
				}
				
				if (!isRelayMode) {
					// Only in non-relay mode does level 2, which newConfig forces unless LOG_LEVEL
					// CHANGE_AVAILABLE is "true", restrict the logger to tagged messages.
					if (logLevel == 2) {
						Statics.logger.setOnlyTaggedMessage(true);
					}
					Util.DEFAULT_TIME_ZONE_ID = TimeZone.getDefault().getID();
					
					// Loads the nonce_config value, creating it when absent, before the config
					// server starts.
					restoreNonceConfig();
					// Starts the local HTTP server described by the HTTP_CONF section, with
					// HTTPConnection handling connections. The LOGIC_BASE_PATH that newConfig set
					// is part of that section.
					configServer = new ApplicationServer(HTTPConnection.class,
						Statics.conf, "HTTP_CONF",
						Statics.logger, null, null, 0, false, false);
					configServer.start();
					Statics.configs = configServer.getClientConnectionTasks();
					
					// A server that failed to bind is reported as a SocketException naming the
					// port, which aborts startup through the catch below.
					if (!configServer.isStarted()) {
						int port = Statics.conf.getInteger("HTTP_CONF", "PORT");
						throw new SocketException("couldn't start configServer. port: " + port);
					}
					
					// The upgrade check runs once, as a task on the servers pool rather than on
					// its own thread.
					UpgradeChecker upgradeChecker = new UpgradeChecker();
					Statics.servers.add(upgradeChecker);
					
					ConfigLogic.init();
					
					displayStatusMessage = new DisplayStatusMessage();
					displayStatusMessage.start();
					
					String publicKey = Statics.conf.getString("RELAY_CONF_01", "PUBLIC_KEY");
					Statics.logger.printNotice(Statics.notice("Signature Public Key: " + publicKey));
				}
			}
		} catch (Exception e) {
			// Any failure is logged with the version and rethrown. main then skips listenShutdown
			// and exits with -1, and Statics.running stays false because startup sets it only
			// after a true return.
			if (Statics.stdout) e.printStackTrace();
			if (Statics.logger != null) {
				Statics.logger.printError("SocketManager: startup failed. " + Statics.error("failed " + e + " version:" + CURRENT_APP_VERSION));
			}
			throw e;
		}
		return true;
	}
	
	/**
	 * Restores the short polling interval of the console status thread and of both relay managers.
	 * shutdown calls it so that sleeping loops wake and notice Statics.shutdown.
	 */
	public static void resetCheckInterval()
	{
		if (displayStatusMessage != null) {
			displayStatusMessage.reset();
		}
		RelayControllerManager.resetCheckInterval();
		RelaySocketManager.resetCheckInterval();
	}
	
	/**
	 * Daemon thread that redraws the one-line console status. It waits CHECK_INTERVAL_STATUS
	 * seconds between redraws at first. After CHECK_INTERVAL_STATUS_START_STANDBY seconds, the
	 * wait becomes the number of seconds elapsed since standby began, at least 1 and capped at
	 * CHECK_INTERVAL_STATUS_MAX; for example, 45 s into standby the next wait is 45 s unless the
	 * cap is lower.
	 */
	private static class DisplayStatusMessage
		extends
		Thread
	{
		private int checkInterval = CHECK_INTERVAL_STATUS;
		private long startTime = System.currentTimeMillis();
		/**
		 * Zero means standby has not begun; it is set on the first pass after the standby
		 * threshold and cleared by reset.
		 */
		private long checkTime = 0;
		
		public DisplayStatusMessage()
		{
			this.setDaemon(true);
		}
		
		/**
		 * Acts only once standby has begun, that is when checkTime is non-zero. It restarts the
		 * clock and notifies the waiting run loop so the short interval applies at once; it locks
		 * the shared displayStatusMessage instance, which is the same object run waits on.
		 */
		public void reset()
		{
			if (checkTime != 0) {
				checkInterval = CHECK_INTERVAL_STATUS;
				startTime = System.currentTimeMillis();
				checkTime = 0;
				synchronized (displayStatusMessage) {
					displayStatusMessage.notifyAll();
				}
			}
		}
		
		public void run()
		{
			// On Android the thread ends at once and no console status is shown.
			if (isAndroid()) return;
			try {
				Thread.currentThread().sleep(1000 * STARTUP_WAITING_TIME);
			} catch (Exception e) {
				if (Statics.stdout) e.printStackTrace();
			}
			long tick = 0;
			while (!Statics.shutdown) {
				tick++;
				displayStatusMessage(tick);
				if ((System.currentTimeMillis() - startTime) > 1000 * CHECK_INTERVAL_STATUS_START_STANDBY) {
					if (checkTime == 0) {
						checkTime = System.currentTimeMillis();
					}
					// The expression reduces to the whole seconds elapsed since checkTime, so
					// 12,700 ms elapsed gives a 12 s wait.
					checkInterval = (int)((long)(60D * ((System.currentTimeMillis() - checkTime) / 60D)) / 1000);
					// The first standby pass has almost no elapsed time. Forcing at least one
					// second avoids wait(0), which would block until notified.
					if (checkInterval == 0) checkInterval = 1;
					if (checkInterval > CHECK_INTERVAL_STATUS_MAX) {
						checkInterval = CHECK_INTERVAL_STATUS_MAX;
					}
				}
				try {
					// wait is used instead of sleep so that reset() can cut the pause short
					// through notifyAll.
					synchronized (displayStatusMessage) {
						displayStatusMessage.wait(1000 * checkInterval);
					}
				} catch (Exception e) {
					if (Statics.stdout) e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Prints the status over the same console line, ending with a carriage return, and prints
	 * nothing when stdout logging is on. With relays of type 1 or 2 connected it animates a
	 * marker: n = tick % 6 picks the position, so tick 8 gives n = 2 and "-@---" with one type
	 * connected or "=@===" with both, while n = 0 shows no marker.
	 */
	private static void displayStatusMessage(long tick) {
		try {
			if (Statics.stdout) {
				return;
			}
			int cnt = 0;
			if (RelayControllerManager.getRelayCount(1) > 0) cnt++;
			if (RelayControllerManager.getRelayCount(2) > 0) cnt++;
			if (cnt > 0) {
				String empty = cnt == 1 ? "-" : "=";
				int count = 6;
				int n = (int)(tick % count);
				String str = "";
				for (int i = 1; i < count; i++) {
					if (n == i) str += "@";
					else str += empty;
				}
				System.out.print(" " + str + " CONNECTED " + str);
			} else {
				if (validIdError) {
					System.out.print(" * ERROR:INVALID ID *");
				} else {
					System.out.print(" ---- NOT CONNECT ----");
				}
			}
			System.out.print('\r');
		} catch (Exception e) {
			if (Statics.stdout) e.printStackTrace();
		}
	}
	
	/**
	 * Builds a name in tmpDirPath from the hex-escaped original name, an underscore, a random
	 * number and ".tmp"; the file itself is not created. tmpDirPath must already be set by
	 * initConfig or by a main verb.
	 */
	public static File getTmpFile(String fileName) {
		String name = Util.encodeHexEscape(fileName, '_') + "_" + Util.random() + ".tmp";
		String tmpPath = tmpDirPath + File.separator + name;
		return new File(tmpPath);
	}
	
	/**
	 * Creates the transfer and relay pools and starts the proxy and relay-controller managers. It
	 * is skipped during shutdown or when ProxyManager has no proxy configuration, and zero thread
	 * minimums fall back to 1 as in initConfig.
	 */
	protected static void initProxyServer()
		throws
		IOException
	{
		if (Statics.shutdown) return;
		if(ProxyManager.getProxyConfig() == null) return;
		
		int minTransactionThreads2 = Statics.conf.getInteger("SERVER_CONF", "MIN_TRANSACTION_THREADS2");
		if (minTransactionThreads2 == 0) minTransactionThreads2 = 1;
		Statics.transfers = new AsynchroTaskManager(
			10000, 10000, minTransactionThreads2);
		
		int minTransactionThreads3 = Statics.conf.getInteger("SERVER_CONF", "MIN_TRANSACTION_THREADS3");
		if (minTransactionThreads3 == 0) minTransactionThreads3 = 1;
		Statics.relays = new AsynchroTaskManager(
			10000, 10000, minTransactionThreads3);
		
		ProxyManager.init();
		RelayControllerManager.init();
	}
	
	/**
	 * Builds a daily print-log path as prefix + year-month-day, with year padded by
	 * Util.formatNumber to 4 digits and month and day to 2. An index above -1 adds "-NN" before
	 * "_print.log", and -1 omits it.
	 */
	public static String getLogFilePath(int year, int month, int day, int index) {
		String yearString = Util.formatNumber(year, 4);
		String monthString = Util.formatNumber(month, 2);
		String dayString = Util.formatNumber(day, 2);
		return logsBaseDirPath + File.separator + DEFAULT_LOG_NAME_PREFIX + yearString + "-" + monthString + "-" + dayString + (index > -1 ? "-" + Util.formatNumber(index, 2) : "") + "_" + PRINT_LOG_FILE_NAME;
	}
	
	/**
	 * Returns the setting file's modification time in milliseconds, or 0 when the file is missing
	 * or the lookup throws. updateConfig uses it as the expected timestamp.
	 */
	public static long getConfigLastModified()
	{
		try {
			String confPath = Statics.conf.getFilePath();
			File confFile = new File(confPath);
			if (!confFile.exists()) {
				return 0;
			} else {
				return confFile.lastModified();
			}
		} catch (Exception e) {
			if (Statics.stdout) e.printStackTrace();
		}
		return 0;
	}
	
	/**
	 * Rereads the file behind the current Statics.conf.
	 */
	public static DataSet newConfig()
	{
		return newConfig(null);
	}
	
	/**
	 * Parses a fresh DataSet from the setting file and derives runtime keys. It returns null when
	 * the file is missing, is not a regular file, lacks SERVER_CONF VERSION or fails to parse. It
	 * returns Statics.conf itself when no path is known at all.
	 */
	public static DataSet newConfig(String settingFilePath)
	{
		synchronized (Statics.mutex) {
			try {
				if ((settingFilePath == null || settingFilePath.length() == 0) && Statics.conf != null) {
					settingFilePath = Statics.conf.getFilePath();
				}
				if (settingFilePath == null || settingFilePath.length() == 0) return Statics.conf;
				
				File confFile = new File(settingFilePath);
				if (!confFile.exists() || !confFile.isFile()) return null;
				
				DataSet newConf = new DataSet();
				newConf.parse(settingFilePath, Util.DEFAULT_ENCODING, true);
				
				// Unless LOG_LEVEL CHANGE_AVAILABLE is exactly "true", the file's PRINT_LOG_LEVEL
				// is overridden in memory with 2.
				if (!newConf.getString("LOG_LEVEL", "CHANGE_AVAILABLE").equals("true")) {
					newConf.setInteger("SERVER_CONF", "PRINT_LOG_LEVEL", 2);
				}
				
				String version = newConf.getString("SERVER_CONF", "VERSION");
				if (version.length() <= 0) return null;
				
				// setBasePath derives BASE_DIRECTORY and DOCS_DIRECTORY from the parsed file's
				// location, replacing any values written in the file.
				setBasePath(newConf);
				
				// Non-relay configs, those with an empty HOST, get the logic path, remember their
				// file path for later rereads and updates, and have their relay SSL flags forced
				// off.
				if (newConf.getString("SERVER_CONF", "HOST").length() == 0) {
					newConf.setString("HTTP_CONF", "LOGIC_BASE_PATH", LOGIC_BASE_PATH);
					newConf.setFilePath(settingFilePath);
					disableSSL(newConf);
				}
				
				return newConf;
			} catch (Exception e) {
				if (Statics.stdout) e.printStackTrace();
			}
			return null;
		}
	}
	
	/**
	 * Task that fetches /config/check from the first relay's host, on a port derived from its
	 * configured one, and stores the returned list as docs/upgrade.list. It then downloads each
	 * listed file whose local copy differs in size or in modification time to the second. Any
	 * failure ends the whole run and is only printed in stdout mode.
	 */
	public static class UpgradeChecker
		extends
		Task
	{
		public UpgradeChecker() {
		}
		
		public void execute()
		{
			try {
				Statics.conf.getString("SERVER_CONF", "ID");
				String docsDirectory = Statics.conf.getString("HTTP_CONF", "DOCS_DIRECTORY");
				String host = Statics.conf.getString("RELAY_CONF_01", "HOST");
				int port = Statics.conf.getInteger("RELAY_CONF_01", "PORT");
				// Only the last two digits of the configured port are kept: 10301 gives 10100 + 1
				// + 2000 = 12101.
				port = 10100 + (port % 100) + 2000;
				// With ssl set, createSocket's trust manager sends the server certificate through
				// checkServerTrusted.
				boolean ssl = true;
				String logicPath = "/config/check";
				List upgradeFiles = new ArrayList();
				
				int connectTimeout = 20;
				int readTimeout = 20;
				
				Socket socket = null;
				InputStream input = null;
				OutputStream output = null;
				String message = null;
				String[] array = null;
				String path = null;
				StringBuffer buffer = null;
				long length = 0;
				File entry = null;
				long time = 0;
				long count = 0;
				int n = 0;
				
				File file = null;
				File tmp = null;
				OutputStream fileOutput = null;
				boolean download = false;
				long size = 0;
				String responseCode = null;
				int code = 0;
				
				boolean android = isAndroid();
				
				try {
					socket = createSocket(host, port, ssl, connectTimeout, readTimeout);
					input = new BufferedInputStream(socket.getInputStream());
					output = new BufferedOutputStream(socket.getOutputStream());
					
					// os_type carries the one-letter code from getOsType: a, w, l, m or o.
					String requestData = "?os_type=" + getOsType();
					buffer = new StringBuffer();
					
					buffer.append("GET " + logicPath + requestData + " HTTP/1.1" + "\r\n");
					buffer.append("Date: " + formatHTTPDate(System.currentTimeMillis(), "GMT") + "\r\n");
					buffer.append("Host: " + host + ":" + port + "\r\n");
					buffer.append("Connection: close" + "\r\n");
					buffer.append("\r\n");
					
					IOHandler.write(output, buffer.toString());
					
					message = IOHandler.readLine(input);
					if (message == null) throw new IOException("Connection closed");
					// The status code is the second space-separated token, so "HTTP/1.1 200 OK"
					// yields 200; anything other than 200 aborts the run.
					array = Util.split(new String[Util.count(" ", message)], " ", message);
					n = Util.toInteger(array.length > 1 ? array[1] : "");
					if (n != 200) throw new IOException("Invalid responseCode: " + n);
					
					length = 0;
					// Headers are read up to the blank line, with names lowercased and values
					// taken after ": ". Only Content-Length is kept, and without it the body is
					// ignored and no list is written.
					while ((message = IOHandler.readLine(input)) != null) {
						if (message.length() == 0) break;
						n = message.indexOf(": ");
						if (n > -1) {
							String name = message.substring(0, n).toLowerCase();
							String value = message.substring(n + 2);
							if (name.equals("content-length")) length = Util.toLong(value);
						}
					}
					
					if (length > 0) {
						buffer = new StringBuffer();
						count = 0;
						n = -1;
						// The body is read byte by byte until Content-Length bytes or end of
						// stream. Re-encoding the chars as ISO8859_1 maps each byte back unchanged
						// before the text is split into lines.
						while ((n = input.read()) != -1) {
							buffer.append((char)n);
							count++;
							if (count == length) break;
						}
						
						InputStream listInput = new ByteArrayInputStream(buffer.toString().getBytes("ISO8859_1"));
						buffer.delete(0, buffer.length());
						// Blank lines are dropped; each remaining line is one "path size seconds"
						// entry, parsed further down.
						while ((message = IOHandler.readLine(listInput)) != null) {
							if (message.length() == 0) continue;
							buffer.append(message + "\r\n");
							upgradeFiles.add(message);
						}
						
						String filePath = docsDirectory + File.separator + "upgrade.list";
						file = new File(filePath);
						entry = file.getParentFile();
						if (!entry.exists()) entry.mkdirs();
						
						// The list is replaced through sibling files: the current list moves to
						// .old, the new text is written to .tmp and renamed into place, and on a
						// failed rename the .old copy is put back.
						tmp = new File(filePath + ".tmp");
						File old = new File(filePath + ".old");
						if (file.exists()) {
							if (old.exists()) old.delete();
							if (!file.renameTo(old)) throw new IOException("could not rename " + file);
						}
						IOHandler.outputTextFile(buffer.toString(), tmp.getPath());
						
						if (!tmp.renameTo(file)) {
							if (old.exists()) old.renameTo(file);
							throw new IOException("could not rename " + file);
						}
						
						if (old.exists()) old.delete();
					}
					
				} catch (IOException e) {
					// Any failure in fetching the list escapes to the outer catch, so no file is
					// downloaded in that run.
					throw e;
				} catch (Exception e) {
					throw new IOException(e);
				} finally {
					try {
						if (input != null) input.close();
					} catch (Exception e) {
						if (Statics.stdout) e.printStackTrace();
					}
					try {
						if (output != null) output.close();
					} catch (Exception e) {
						if (Statics.stdout) e.printStackTrace();
					}
					try {
						if (socket != null) socket.close();
					} catch (Exception e) {
						if (Statics.stdout) e.printStackTrace();
					}
					// A leftover .tmp from a failed write is removed whatever the outcome.
					if (tmp != null && tmp.exists()) tmp.delete();
				}
				
				String mode = "";
				for (int i = 0; i < upgradeFiles.size(); i++) {
					download = false;
					// Each entry reads "path size seconds"; for example "/lib/app.jar 52311
					// 1700000000" targets DOCS_DIRECTORY/lib/app.jar. A line with fewer than three
					// fields throws and ends the run.
					array = ((String)upgradeFiles.get(i)).split(" ");
					path = array[0];
					size = Util.toLong(array[1]);
					time = Util.toLong(array[2]);
					File targetFile = new File(docsDirectory + path);
					File tmpFile = new File(docsDirectory + path + ".tmp");
					File oldFile = new File(docsDirectory + path + ".old");
					// Entries that resolve outside DOCS_DIRECTORY, for example through "..", are
					// skipped.
					if (!isWithinDirectory(docsDirectory, targetFile)) continue;
					
					entry = targetFile.getParentFile();
					mode = entry.getName();
					// lib and bin entries are compared with the installed copy two levels up,
					// BASE/lib or BASE/bin, and fetched when that copy is missing or differs. root
					// entries are compared with a file in BASE but fetched only when that file
					// already exists. Other entries are compared with the docs copy itself. On
					// Android, lib, bin and root entries are never fetched.
					if (mode.equals("lib") || mode.equals("bin")) {
						if (!android) {
							entry = new File(entry.getPath() + File.separator + ".." + File.separator + ".." + File.separator + mode + File.separator + targetFile.getName());
							entry = new File(entry.getCanonicalPath());
							// Times are compared in whole seconds because the list carries
							// seconds, while lastModified is in milliseconds.
							download = !entry.exists() || (entry.length() != size || (entry.lastModified() / 1000) != time);
						}
					} else if (mode.equals("root")) {
						if (!android) {
							entry = new File(entry.getPath() + File.separator + ".." + File.separator + ".." + File.separator + targetFile.getName());
							entry = new File(entry.getCanonicalPath());
							download = entry.exists() && (entry.length() != size || (entry.lastModified() / 1000) != time);
						}
					} else {
						download = !targetFile.exists() || (targetFile.length() != size || (targetFile.lastModified() / 1000) != time);
					}
					
					if (!download) continue;
					
					try {
						fileOutput = null;
						// Each download opens its own connection, since every request sends
						// Connection: close.
						socket = createSocket(host, port, ssl, connectTimeout, readTimeout);
						input = new BufferedInputStream(socket.getInputStream());
						output = new BufferedOutputStream(socket.getOutputStream());
						
						buffer = new StringBuffer();
						
						buffer.append("GET " + path + " HTTP/1.1" + "\r\n");
						buffer.append("Date: " + formatHTTPDate(System.currentTimeMillis(), "GMT") + "\r\n");
						buffer.append("Host: " + host + ":" + port + "\r\n");
						buffer.append("Connection: close" + "\r\n");
						buffer.append("\r\n");
						
						IOHandler.write(output, buffer.toString());
						
						message = IOHandler.readLine(input);
						if (message == null) throw new IOException("Connection closed");
						array = Util.split(new String[Util.count(" ", message)], " ", message);
						responseCode = array[1];
						code = Util.toInteger(responseCode);
						// A non-200 reply is rethrown out of the loop, so the remaining downloads
						// are abandoned as well.
						if (code != 200) throw new IOException("Invalid responseCode: " + code);
						
						length = 0;
						while ((message = IOHandler.readLine(input)) != null) {
							if (message.length() == 0) break;
							n = message.indexOf(": ");
							if (n > -1) {
								String name = message.substring(0, n).toLowerCase();
								String value = message.substring(n + 2);
								if (name.equals("content-length")) length = Util.toLong(value);
							}
						}
						
						// A response without Content-Length leaves the target untouched.
						if (length > 0) {
							entry = targetFile.getParentFile();
							if (!entry.exists()) entry.mkdirs();
							
							fileOutput = new BufferedOutputStream(new FileOutputStream(tmpFile));
							count = 0;
							n = -1;
							while ((n = input.read()) != -1) {
								fileOutput.write(n);
								count++;
								if (count == length) break;
							}
							fileOutput.flush();
							fileOutput.close();
							
							// The saved size must equal the size in the list. Otherwise the .tmp
							// is discarded in finally and the existing target is kept.
							if (size != tmpFile.length()) throw new IOException("could not save " + targetFile);
							// Same swap as for the list: the target goes to .old, the .tmp takes
							// its place, and .old is restored if that rename fails.
							if (targetFile.exists()) {
								if (oldFile.exists()) oldFile.delete();
								if (!targetFile.renameTo(oldFile)) throw new IOException("could not rename " + targetFile);
							}
							if (!tmpFile.renameTo(targetFile)) {
								if (oldFile.exists()) oldFile.renameTo(targetFile);
								throw new IOException("could not rename " + targetFile);
							}
							
							if (oldFile.exists()) oldFile.delete();
							// Stamps the list's time on the file, so later comparisons against the
							// list treat it as current.
							targetFile.setLastModified(time * 1000);
						}
						
					} catch (IOException e) {
						throw e;
					} catch (Exception e) {
						throw new IOException(e);
					} finally {
						try {
							if (fileOutput != null) fileOutput.close();
						} catch (Exception e) {
							if (Statics.stdout) e.printStackTrace();
						}
						try {
							if (input != null) input.close();
						} catch (Exception e) {
							if (Statics.stdout) e.printStackTrace();
						}
						try {
							if (output != null) output.close();
						} catch (Exception e) {
							if (Statics.stdout) e.printStackTrace();
						}
						try {
							if (socket != null) socket.close();
						} catch (Exception e) {
							if (Statics.stdout) e.printStackTrace();
						}
						if (tmpFile != null && tmpFile.exists()) tmpFile.delete();
					}
				}
				
			} catch (Exception e) {
				if (Statics.stdout) e.printStackTrace();
			}
		}
	}
	
	/**
	 * Compares canonical paths, so ".." segments and symbolic links are resolved first. The
	 * trailing separator stops a sibling such as docs2 from matching a base of docs.
	 */
	private static boolean isWithinDirectory(String baseDirectory, File file)
		throws
		IOException
	{
		String base = new File(baseDirectory).getCanonicalPath();
		if (!base.endsWith(File.separator)) base += File.separator;
		return file.getCanonicalPath().startsWith(base);
	}
	
	/**
	 * Adds the version digits, as seconds, to a fixed base in milliseconds: "1.4.1_18" becomes
	 * 14118, so the result is the base plus 14,118,000.
	 */
	public static long currentDocumentLastModified()
	{
		return 946684800000L + (Util.toLong(Util.replace("_", "", Util.replace(".", "", CURRENT_APP_VERSION))) * 1000);
	}
	
	/**
	 * Builds the "path size seconds" line format that UpgradeChecker parses, listing files under
	 * DOCS_DIRECTORY and giving every entry the version-derived time. Codes w, l and m add css,
	 * js, png/gif and html files; those codes and the empty code add lib jars, bin scripts and
	 * root scripts. Any other code yields only the terminating blank line.
	 */
	public static String createDocumentList(String logicPathType)
	{
		long lastModified = currentDocumentLastModified() / 1000;
		String docsDirectory = Statics.conf.getString("HTTP_CONF", "DOCS_DIRECTORY");
		
		List array = new ArrayList();
		File file = null;
		File entry = null;
		String[] files = null;
		
		boolean web = logicPathType.equals("w") || logicPathType.equals("l") || logicPathType.equals("m");
		boolean root = logicPathType.equals("");
		if (web) {
			entry = new File(docsDirectory + File.separator + "css");
			// A missing folder makes list() return null, and that folder is skipped.
			files = entry.list();
			if (files != null) {
				for (int i = 0; i < files.length; i++) {
					String name = files[i];
					if (name.endsWith(".css")) {
						file = new File(entry.getPath() + File.separator + name);
						array.add("/css/" + name + " " + file.length() + " " + lastModified);
					}
				}
			}
			
			entry = new File(docsDirectory + File.separator + "js");
			files = entry.list();
			if (files != null) {
				for (int i = 0; i < files.length; i++) {
					String name = files[i];
					if (name.endsWith(".js")) {
						file = new File(entry.getPath() + File.separator + name);
						array.add("/js/" + name + " " + file.length() + " " + lastModified);
					}
				}
			}
			
			entry = new File(docsDirectory + File.separator + "img");
			files = entry.list();
			if (files != null) {
				for (int i = 0; i < files.length; i++) {
					String name = files[i];
					if (name.endsWith(".png") || name.endsWith(".gif")) {
						file = new File(entry.getPath() + File.separator + name);
						array.add("/img/" + name + " " + file.length() + " " + lastModified);
					}
				}
			}
			
			entry = new File(docsDirectory + File.separator + "html");
			files = entry.list();
			if (files != null) {
				for (int i = 0; i < files.length; i++) {
					String name = files[i];
					if (name.endsWith(".html")) {
						file = new File(entry.getPath() + File.separator + name);
						array.add("/html/" + name + " " + file.length() + " " + lastModified);
					}
				}
			}
		}
		
		if (web || root) {
			entry = new File(docsDirectory + File.separator + "lib");
			files = entry.list();
			if (files != null) {
				for (int i = 0; i < files.length; i++) {
					String name = files[i];
					if (name.endsWith(".jar")) {
						file = new File(entry.getPath() + File.separator + name);
						array.add("/lib/" + name + " " + file.length() + " " + lastModified);
					}
				}
			}
			
			entry = new File(docsDirectory + File.separator + "bin");
			files = entry.list();
			if (files != null) {
				for (int i = 0; i < files.length; i++) {
					String name = files[i];
					if (name.endsWith(".bat") || name.endsWith(".sh") || name.endsWith(".vbs")) {
						file = new File(entry.getPath() + File.separator + name);
						array.add("/bin/" + name + " " + file.length() + " " + lastModified);
					}
				}
			}
			
			entry = new File(docsDirectory + File.separator + "root");
			files = entry.list();
			if (files != null) {
				for (int i = 0; i < files.length; i++) {
					String name = files[i];
					// root entries accept .bat and .sh but, unlike bin, not .vbs.
					if (name.endsWith(".bat") || name.endsWith(".sh")) {
						file = new File(entry.getPath() + File.separator + name);
						array.add("/root/" + name + " " + file.length() + " " + lastModified);
					}
				}
			}
		}
		
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < array.size(); i++) {
			buffer.append((String)array.get(i) + "\r\n");
		}
		// A final CRLF ends the list with a blank line.
		buffer.append("\r\n");
		
		return buffer.toString();
	}
	
	/**
	 * Takes the grandparent of the setting file as the base. For BASE/sbin/app.conf it sets
	 * BASE_DIRECTORY to the canonical BASE and DOCS_DIRECTORY to BASE/docs.
	 */
	private static void setBasePath(DataSet newConf)
		throws
		Exception
	{
		String settingFilePath = newConf.getFilePath();
		File settingFile = new File(settingFilePath);
		File sbinDirectory = settingFile.getParentFile();
		File baseDirectory = sbinDirectory.getParentFile();
		String baseDirectoryPath = baseDirectory.getCanonicalPath();
		
		newConf.setString("SERVER_CONF", "BASE_DIRECTORY", baseDirectoryPath);
		newConf.setString("HTTP_CONF", "DOCS_DIRECTORY", baseDirectoryPath + File.separator + "docs");
	}
	
	/**
	 * Uses the file's current timestamp as the expected one, so this form refuses only when the
	 * file is missing or its time cannot be read.
	 */
	public static boolean updateConfig(DataSet newConf)
	{
		synchronized (Statics.mutex) {
			return updateConfig(newConf, getConfigLastModified());
		}
	}
	
	/**
	 * Writes newConf to the setting file only while the file still has the given modification
	 * time, so edits made since the caller read it are not overwritten. It returns false on a
	 * timestamp mismatch, a missing file, a null newConf, or any write or rename failure. On
	 * success checkConfig(true) reloads Statics.conf.
	 */
	public static boolean updateConfig(DataSet newConf, long timestamp)
	{
		synchronized (Statics.mutex) {
			String settingFilePath = null;
			File settingFile = null;
			boolean needRestart = false;
			boolean result = false;
			
			try {
				settingFilePath = Statics.conf.getFilePath();
				// When Statics.conf has no file path, nothing is written and the method falls
				// through to return true.
				if (settingFilePath != null) {
					settingFile = new File(settingFilePath);
					long lastModified = settingFile.lastModified();
					if (lastModified == 0 || (lastModified != timestamp)) return false;
					if (newConf == null) return false;
					
					// Both the new text and the backup of the live file live in tmpDirPath; their
					// .tmp endings let initConfig clean them up after a crash.
					File tmpFile = getTmpFile(settingFile.getName() + ".tmp");
					File oldFile = getTmpFile(settingFile.getName() + ".old");
					
					// the value is returned after the finally block has swapped the files
					try {
						boolean isRelayMode = Statics.conf.getString("SERVER_CONF", "HOST").length() > 0;
						
						// Relay mode writes the DataSet directly. Non-relay mode first stamps the
						// current version, then serializes to bytes and writes them out as text.
						if (isRelayMode) {
							newConf.write(tmpFile.getPath(), Util.DEFAULT_ENCODING, true);
							result = true;
							
							if (Statics.logger != null) Statics.logger.printNotice("SocketManager.updateConfig: successful");
							
						} else {
							newConf.setString("SERVER_CONF", "VERSION", CURRENT_APP_VERSION + versionSub);
							
							if (Statics.stdout) {
								ByteArrayOutputStream data = new ByteArrayOutputStream();
								newConf.write(data, Util.DEFAULT_ENCODING, true);
								// Decoding as ISO8859_1 maps each byte written in DEFAULT_ENCODING
								// to one char without loss.
								String row = data.toString("ISO8859_1");
								System.out.println("SocketManager.updateConfig: \r\n" + row);
							}
							
							ByteArrayOutputStream data = new ByteArrayOutputStream();
							newConf.write(data, Util.DEFAULT_ENCODING, true);
							String row = data.toString("ISO8859_1");
							IOHandler.outputTextFile(row, tmpFile.getPath());
							
							result = true;
							if (Statics.logger != null) Statics.logger.printNotice("SocketManager.updateConfig: successful");
						}
					} catch (Exception e) {
						if (Statics.stdout) e.printStackTrace();
						result = false;
					} finally {
						// The live file moves to .old first. If the .tmp then cannot take its
						// place, .old is moved back and the .tmp removed, so the setting file is
						// never left missing by a failed rename.
						if (result) {
							if (settingFile.renameTo(oldFile)) {
								if (tmpFile.renameTo(settingFile)) {
									if (oldFile.exists()) oldFile.delete();
									needRestart = true;
									// needRestart forces checkConfig to reload even when
									// Statics.conf.updated() reports no change.
									checkConfig(needRestart);
								} else {
									if (oldFile.exists()) oldFile.renameTo(settingFile);
									tmpFile.delete();
									result = false;
								}
							} else {
								tmpFile.delete();
								result = false;
							}
						} else {
							tmpFile.delete();
						}
					}
					return result;
				}
			} catch (Exception e) {
				if (Statics.stdout) e.printStackTrace();
				if (Statics.logger != null) Statics.logger.printError("SocketManager.updateConfig: " + e);
				return result;
			}
			
			result = true;
			return result;
		}
	}
	
	/**
	 * Sets SSL, SSL_01 and SSL_02 to "false" in every RELAY_CONF_ section where they hold a
	 * non-empty value; empty values stay empty.
	 */
	private static void disableSSL(DataSet newConf)
	{
		for (int i = 0; i < newConf.getSize(); i++) {
			String section = newConf.getHeader(i);
			String paramName = newConf.getName(i);
			String paramValue = newConf.getString(i);
			if (paramValue.length() == 0) continue;
			if (!section.startsWith("RELAY_CONF_")) continue;
			if (paramName.equals("SSL")
			|| paramName.equals("SSL_01")
			|| paramName.equals("SSL_02")) {
				newConf.setString(section, paramName, "false");
			}
		}
	}
	
	/**
	 * Blanks every connection field of one RELAY_CONF_ section, including the primary, _01 and _02
	 * variants and the name, status and keyword fields, then saves through updateConfig. relayNo
	 * must already be the section suffix, such as "01". The keys stay in place with empty values,
	 * and getEmptyRelayNo treats the empty HOST as a free slot.
	 */
	public static boolean deleteRecvConfig(String relayNo) {
		
		boolean result = false;
		
		try {
			synchronized (Statics.mutex) {
				DataSet newConf = newConfig();
				
				newConf.setString("RELAY_CONF_" + relayNo, "PHRASE", "");
				newConf.setString("RELAY_CONF_" + relayNo, "HOST", "");
				newConf.setString("RELAY_CONF_" + relayNo, "PORT", "");
				newConf.setString("RELAY_CONF_" + relayNo, "SSL", "");
				newConf.setString("RELAY_CONF_" + relayNo, "RELAY_NO", "");
				newConf.setString("RELAY_CONF_" + relayNo, "AUTHORIZED_KEYWORD", "");
				newConf.setString("RELAY_CONF_" + relayNo, "VERSION", "");
				newConf.setString("RELAY_CONF_" + relayNo, "NAME", "");
				newConf.setString("RELAY_CONF_" + relayNo, "STATUS", "");
				newConf.setString("RELAY_CONF_" + relayNo, "SETTING", "");
				newConf.setString("RELAY_CONF_" + relayNo, "LAST_CONN", "");
				
				newConf.setString("RELAY_CONF_" + relayNo, "PHRASE_01", "");
				newConf.setString("RELAY_CONF_" + relayNo, "HOST_01", "");
				newConf.setString("RELAY_CONF_" + relayNo, "PORT_01", "");
				newConf.setString("RELAY_CONF_" + relayNo, "SSL_01", "");
				newConf.setString("RELAY_CONF_" + relayNo, "AUTHORIZED_KEYWORD_01", "");
				
				newConf.setString("RELAY_CONF_" + relayNo, "PHRASE_02", "");
				newConf.setString("RELAY_CONF_" + relayNo, "HOST_02", "");
				newConf.setString("RELAY_CONF_" + relayNo, "PORT_02", "");
				newConf.setString("RELAY_CONF_" + relayNo, "SSL_02", "");
				newConf.setString("RELAY_CONF_" + relayNo, "AUTHORIZED_KEYWORD_02", "");
				
				result = updateConfig(newConf);
			}
		} catch (Exception e) {
			if (Statics.stdout) e.printStackTrace();
			Statics.logger.printError("SocketManager.deleteRecvConfig: " + e);
		}
		return result;
	}
	
	/**
	 * Replaces Statics.conf with a fresh parse when the current DataSet reports it was updated or
	 * needRestart is set. The relay cache is rebuilt first and the config server receives the new
	 * object, while a null parse leaves the current config in place. Values set only in memory,
	 * such as AVAILABLE from changeAvailableRelayHost, are not carried over.
	 */
	private static void checkConfig(boolean needRestart)
	{
		synchronized (Statics.mutex) {
			try {
				boolean isRelayMode = Statics.conf.getString("SERVER_CONF", "HOST").length() > 0;
				
				if (Statics.conf.updated() || needRestart) {
					DataSet newConf = newConfig();
					if (newConf != null) {
						newConf.getInteger("SERVER_CONF", "READ_TIMEOUT");
						
						initRelayInfoList(newConf);
						
						Statics.conf = newConf;
						
						if (configServer != null) {
							configServer.setServerConfig(newConf);
						}
					}
				}
			} catch (Exception e) {
				if (Statics.stdout) e.printStackTrace();
			}
		}
	}
	
	/**
	 * Groups settings into per-relay DataSets keyed by section suffix, so RELAY_CONF_01 becomes
	 * "01" and RELAY_CONF_abc$1 becomes "abc$1". A new DataSet starts whenever the suffix differs
	 * from the previous entry's. Entries of one section are therefore expected to be contiguous,
	 * and a section that reappears later replaces its earlier map entry.
	 */
	protected static void initRelayInfoList(DataSet settingData) {
		
		synchronized (relayInfoList) {
			relayInfoList.clear();
			
			String target = "";
			DataSet dataSet = null;
			for (int i = 0; i < settingData.getSize(); i++) {
				String section = settingData.getHeader(i);
				if (section.startsWith("RELAY_CONF_")) {
					String key = section.substring("RELAY_CONF_".length(), section.length());
					if (!target.equals(key)) {
						dataSet = new DataSet();
						relayInfoList.put(key, dataSet);
					}
					dataSet.setString(settingData.getName(i), settingData.getString(i));
					target = key;
				}
			}
		}
	}
	
	/**
	 * Formats recvNo to two digits with Util.formatNumber, so 3 looks up the same key as section
	 * RELAY_CONF_03; returns null when no such relay is cached.
	 */
	public static DataSet getRelayInfo(int recvNo) {
		
		synchronized (relayInfoList) {
			String key = Util.formatNumber(recvNo, 2);
			if (relayInfoList.get(key) != null) {
				return (DataSet)relayInfoList.get(key);
			}
			return null;
		}
	}
	
	/**
	 * Looks up a raw suffix key, such as a receiver id containing "$"; returns null when absent.
	 */
	public static DataSet getRelayInfo(String key) {
		
		synchronized (relayInfoList) {
			if (relayInfoList.get(key) != null) {
				return (DataSet)relayInfoList.get(key);
			}
			return null;
		}
	}
	
	/**
	 * Walks Statics.conf, not newConf, once per RELAY_CONF_ section, using its HOST entry as the
	 * marker. Suffixes that Util.toInteger turns into 0 are skipped. The keyword is written into
	 * newConf for each section whose PHRASE equals sendPhrase, which must not be null.
	 */
	public static void setAuthorizedKeywordSend(DataSet newConf, String sendPhrase, String keyword)
	{
		for (int i = 0; i < Statics.conf.getSize(); i++) {
			String section = Statics.conf.getHeader(i);
			String paramName = Statics.conf.getName(i);
			
			if (!section.startsWith("RELAY_CONF_")) continue;
			if (!paramName.equals("HOST")) continue;
			
			String key = section.substring("RELAY_CONF_".length(), section.length());
			
			if (Util.toInteger(key) == 0) continue;
			
			if (sendPhrase.equals(Statics.conf.getString(section, "PHRASE"))) {
				newConf.setString("RELAY_CONF_" + key, "AUTHORIZED_KEYWORD", keyword);
			}
		}
	}
	
	/**
	 * Counterpart for receiver sections, whose suffix contains "$". A match on PHRASE_01 sets
	 * AUTHORIZED_KEYWORD_01; otherwise a match on PHRASE_02 sets AUTHORIZED_KEYWORD_02.
	 */
	public static void setAuthorizedKeywordRecv(DataSet settingData, String recvPhrase, String keyword)
	{
		for (int i = 0; i < Statics.conf.getSize(); i++) {
			String section = Statics.conf.getHeader(i);
			String paramName = Statics.conf.getName(i);
			
			if (!section.startsWith("RELAY_CONF_")) continue;
			if (!paramName.equals("HOST")) continue;
			
			String key = section.substring("RELAY_CONF_".length(), section.length());
			
			if (!key.contains("$")) continue;
			
			if (recvPhrase.equals(Statics.conf.getString(section, "PHRASE_01"))) {
				settingData.setString("RELAY_CONF_" + key, "AUTHORIZED_KEYWORD_01", keyword);
				
			} else if (recvPhrase.equals(Statics.conf.getString(section, "PHRASE_02"))) {
				settingData.setString("RELAY_CONF_" + key, "AUTHORIZED_KEYWORD_02", keyword);
			}
		}
	}
	
	/**
	 * Returns one DataSet per receiver section, those with "$" in the suffix, in first-seen order,
	 * each holding RECV_ID. With simple set only the ids are kept; otherwise every key of the
	 * section is copied in. The list is built fresh from Statics.conf on each call, and the id
	 * lookup is a linear scan over the list.
	 */
	public static List getRecvRelayInfoList(boolean simple) {
		
		List recvRelayInfoList = new ArrayList();
		
		try {
			synchronized (relayInfoList) {
				for (int i = 0; i < Statics.conf.getSize(); i++) {
					String section = Statics.conf.getHeader(i);
					String paramName = Statics.conf.getName(i);
					String paramValue = Statics.conf.getString(i);
					
					if (!section.startsWith("RELAY_CONF_")) continue;
					
					String recvId = section.substring("RELAY_CONF_".length(), section.length());
					
					if (recvId.indexOf("$") == -1) continue;
					
					DataSet dataSet = null;
					for (int j = 0; j < recvRelayInfoList.size(); j++) {
						DataSet data = (DataSet)recvRelayInfoList.get(j);
						if (data.getString("RECV_ID").equals(recvId)) {
							dataSet = data;
							break;
						}
					}
					
					if (dataSet == null) {
						dataSet = new DataSet();
						dataSet.setString("RECV_ID", recvId);
						recvRelayInfoList.add(dataSet);
					}
					
					if (!simple) {
						dataSet.setString(paramName, paramValue);
					}
				}
			}
		} catch (Exception e) {
			if (Statics.stdout) e.printStackTrace();
		}
		
		return recvRelayInfoList;
	}
	
	
	/**
	 * Returns the numeric key of a cached relay whose HOST and PORT both match, or -1. If several
	 * match, HashMap iteration order decides which one is returned.
	 */
	public static int getRelayNo(String senderHost, int senderPort) {
		
		synchronized (relayInfoList) {
			String key = null;
			DataSet dataSet = null;
			String host = null;
			int port = 0;
			Iterator iterator = relayInfoList.keySet().iterator();
			while (iterator.hasNext()) {
				key = (String)iterator.next();
				dataSet = (DataSet)relayInfoList.get(key);
				host = dataSet.getString("HOST");
				port = dataSet.getInteger("PORT");
				if (senderHost.equals(host) && senderPort == port) {
					return Util.toInteger(key);
				}
			}
			
			return -1;
		}
	}
	
	/**
	 * Same as the host-and-port lookup but matches HOST alone, so the first relay on that host in
	 * map order wins.
	 */
	public static int getRelayNo(String host) {
		
		synchronized (relayInfoList) {
			for (Iterator iterator = relayInfoList.keySet().iterator(); iterator.hasNext();) {
				String key = (String)iterator.next();
				DataSet dataSet = (DataSet)relayInfoList.get(key);
				if (host.equals(dataSet.getString("HOST"))) return Util.toInteger(key);
			}
			return -1;
		}
	}
	
	public static int getEmptyRelayNo() {
		
		synchronized (Statics.mutex) {
			for (int i = 0; i < MAX_RELAY_SERVER_NUM; i++) {
				int recvNo = i + 1;
				String recvNoStr = Util.formatNumber(recvNo, 2);
				String recvHost = Statics.conf.getString("RELAY_CONF_" + recvNoStr, "HOST");
				
				if (recvHost.length() <= 0 || recvHost.equals("0.0.0.0")) {
					return recvNo;
				}
			}
			
			return -1;
		}
	}
	
	/**
	 * Keeps an in-memory AVAILABLE timestamp per relay slot. Marking unavailable stores the
	 * current time, refreshed at most every 10 s, and logs an error only on the first transition:
	 * stamped at t, a failure at t+4 s leaves it and one at t+11 s moves it. Marking available
	 * clears it and logs a notice, and nothing is written to the setting file.
	 */
	public static void changeAvailableRelayHost(int recvNo, boolean available)
	{
		synchronized (Statics.mutex) {
			try {
				String recvNoStr = Util.formatNumber(recvNo, 2);
				String recvHost = Statics.conf.getString("RELAY_CONF_" + recvNoStr, "HOST");
				int recvPort = Statics.conf.getInteger("RELAY_CONF_" + recvNoStr, "PORT");
				long lastAvailable = Statics.conf.getLong("RELAY_CONF_" + recvNoStr, "AVAILABLE");
				
				if (available) {
					if (lastAvailable > 0) {
						Statics.conf.setObject("RELAY_CONF_" + recvNoStr, "AVAILABLE", null);
						Statics.logger.printNotice("SocketManager.changeAvailableRelayHost: change relay host status available [" + recvNo + "] " + recvHost);
					}
					
				} else {
					if (lastAvailable == 0 || (System.currentTimeMillis() - lastAvailable > 1000 * 10L)) {
						long now = System.currentTimeMillis();
						Statics.conf.setLong("RELAY_CONF_" + recvNoStr, "AVAILABLE", now);
						if (lastAvailable == 0) {
							Statics.logger.printError("SocketManager.changeAvailableRelayHost: change relay host status unavailable [" + recvNo + "] " + recvHost);
						}
					}
				}
			} catch (Exception e) {
				if (Statics.stdout) e.printStackTrace();
			}
		}
	}
	
	public static int getMaxSendConn()
	{
		return Statics.conf.getInteger("SERVER_CONF", "MAX_SEND_CONN");
	}
	
	public static int getMaxRecvConn()
	{
		return Statics.conf.getInteger("SERVER_CONF", "MAX_RECV_CONN");
	}
	
	/**
	 * Last text returned by getSystemStatus. An unchanged status makes it return "", so the pool
	 * lines appear in the status log only after they change.
	 */
	private static String stateB = "";
	/**
	 * Lists only the pools that exist, each prefixed with "[state:PORT] " when SERVER_CONF PORT is
	 * set and printed through its own toString.
	 */
	public static String getSystemStatus()
	{
		String state = "";
		
		try {
			String port = Statics.conf.getString("SERVER_CONF", "PORT");
			if (port.length() > 0) port = "[state:" + port + "] ";
			
			if (Statics.servers != null) state += port + "ActiveServerThreads: " + Statics.servers + "\r\n";
			if (Statics.configs != null) state += port + "ActiveConfigThreads: " + Statics.configs + "\r\n";
			if (Statics.transfers != null) state += port + "ActiveTranferThreads: " + Statics.transfers + "\r\n";
			if (Statics.relays != null) state += port + "ActiveRelaysThreads: " + Statics.relays + "\r\n";
			if (Statics.sockets != null) state += port + "ActiveSocketThreads: " + Statics.sockets + "\r\n";
			if (state.equals(stateB)) {
				return "";
			}
		} catch (Exception e) {
			if (Statics.stdout) e.printStackTrace();
		}
		
		stateB = state;
		return state;
	}
	
	/**
	 * Relay socket count text set by ServerStatusChecker in non-relay mode and printed in each
	 * status log.
	 */
	public static String socketInfo = "";
	
	/**
	 * Logs free and total JVM memory, socketInfo, and the pool lines when they have changed.
	 */
	public static void printStatusLog()
	{
		try {
			String port = Statics.conf.getString("SERVER_CONF", "PORT");
			if (port.length() > 0) port = "[state:" + port + "] ";
			
			StringBuffer state = new StringBuffer();
			state.append("\r\n" + port);
			state.append("FreeMemory: " + Runtime.getRuntime().freeMemory() + " ");
			state.append("TotalMemory: " + Runtime.getRuntime().totalMemory() + " ");
			state.append("SocketInfo: " + SocketManager.socketInfo + "\r\n");
			state.append(getSystemStatus());
			Statics.logger.printNotice(state.toString());
		} catch (Exception e) {
			if (Statics.stdout) e.printStackTrace();
		}
	}
	
	/**
	 * Makes a new nonce from four random numbers, each formatted to 9 digits, keeps it in memory
	 * and writes it to nonce_config beside the setting file. Relay mode returns "" and leaves the
	 * old nonce alone. A failed write still leaves the new value in memory.
	 */
	public static String updateNonceConfig() {
		if (Statics.conf.getString("SERVER_CONF", "HOST").length() > 0) return "";
		nonceConfig = Util.formatNumber(Util.random(), 9) + Util.formatNumber(Util.random(), 9) + Util.formatNumber(Util.random(), 9) + Util.formatNumber(Util.random(), 9);
		try {
			File sbinDirectory = new File(Statics.conf.getFilePath()).getParentFile();
			String path = sbinDirectory.getCanonicalPath() + File.separator + "nonce_config";
			IOHandler.outputTextFile(nonceConfig, path);
		} catch (Exception e) {
			if (Statics.stdout) e.printStackTrace();
		}
		return nonceConfig;
	}
	
	/**
	 * Creates the file when it is missing and then reads it back, so after both steps succeed the
	 * in-memory nonce matches the file.
	 */
	public static void restoreNonceConfig() {
		try {
			File sbinDirectory = new File(Statics.conf.getFilePath()).getParentFile();
			String path = sbinDirectory.getCanonicalPath() + File.separator + "nonce_config";
			if (!new File(path).exists()) {
				updateNonceConfig();
			}
			nonceConfig = IOHandler.inputTextFile(path);
		} catch (Exception e) {
			if (Statics.stdout) e.printStackTrace();
		}
	}
	
	/**
	 * Reads nonce_config next to any given setting file without touching state; returns "" when it
	 * is absent or unreadable.
	 */
	public static String getNonceConfig(String filePath) {
		try {
			File sbinDirectory = new File(filePath).getParentFile();
			String path = sbinDirectory.getCanonicalPath() + File.separator + "nonce_config";
			if (!new File(path).exists()) {
				return "";
			}
			return IOHandler.inputTextFile(path);
		} catch (Exception e) {
			if (Statics.stdout) e.printStackTrace();
		}
		return "";
	}
	
	/**
	 * Like the other flag helpers, this resolves a fixed file name in the setting file's directory
	 * and swallows exceptions, including those from a path with no parent.
	 */
	public static void createAgreementFlag(String filePath) {
		try {
			File sbinDirectory = new File(filePath).getParentFile();
			String path = sbinDirectory.getCanonicalPath() + File.separator + "agreement";
			new File(path).createNewFile();
		} catch (Exception e) {
			if (Statics.stdout) e.printStackTrace();
		}
	}
	
	/**
	 * Returns true when the check itself throws, so an error counts as agreed and the newid verb
	 * prints NG.
	 */
	public static boolean existsAgreementFlag(String filePath) {
		try {
			File sbinDirectory = new File(filePath).getParentFile();
			String path = sbinDirectory.getCanonicalPath() + File.separator + "agreement";
			return new File(path).exists();
		} catch (Exception e) {
			if (Statics.stdout) e.printStackTrace();
		}
		return true;
	}
	
	/**
	 * Overwrites the startup file with the flag text; null writes an empty file.
	 */
	public static void createStartupFlag(String filePath, String flag) {
		try {
			File sbinDirectory = new File(filePath).getParentFile();
			String path = sbinDirectory.getCanonicalPath() + File.separator + "startup";
			File file = new File(path);
			IOHandler.outputTextFile((flag != null ? flag : ""), path);
		} catch (Exception e) {
			if (Statics.stdout) e.printStackTrace();
		}
	}
	
	/**
	 * Returns null when the file is absent or unreadable, in which case initConfig writes "true".
	 */
	public static String getStartupFlag(String filePath) {
		try {
			File sbinDirectory = new File(filePath).getParentFile();
			String path = sbinDirectory.getCanonicalPath() + File.separator + "startup";
			if (!new File(path).exists()) {
				return null;
			}
			return IOHandler.inputTextFile(path);
		} catch (Exception e) {
			if (Statics.stdout) e.printStackTrace();
		}
		return null;
	}
	
	public static void deleteStartupFlag(String filePath) {
		try {
			File sbinDirectory = new File(filePath).getParentFile();
			String path = sbinDirectory.getCanonicalPath() + File.separator + "startup";
			new File(path).delete();
		} catch (Exception e) {
			if (Statics.stdout) e.printStackTrace();
		}
	}
	
	/**
	 * createNewFile leaves an existing flag, and its timestamp, unchanged.
	 */
	public static void createShutdownFlag(String filePath) {
		try {
			File sbinDirectory = new File(filePath).getParentFile();
			String path = sbinDirectory.getCanonicalPath() + File.separator + "shutdown";
			new File(path).createNewFile();
		} catch (Exception e) {
			if (Statics.stdout) e.printStackTrace();
		}
	}
	
	/**
	 * With withinSeconds of 0 or less, only existence is tested. Otherwise it returns true when
	 * the file changed less than withinSeconds ago, so 30 means within 30,000 ms. A missing file
	 * has lastModified 0 and therefore counts as old.
	 */
	public static boolean existsShutdownFlag(String filePath, int withinSeconds) {
		try {
			File sbinDirectory = new File(filePath).getParentFile();
			String path = sbinDirectory.getCanonicalPath() + File.separator + "shutdown";
			File file = new File(path);
			if (withinSeconds <= 0) {
				return file.exists();
			} else {
				return ((System.currentTimeMillis() - file.lastModified()) < (1000 * withinSeconds));
			}
		} catch (Exception e) {
			if (Statics.stdout) e.printStackTrace();
		}
		return false;
	}
	
	public static void deleteShutdownFlag(String filePath) {
		try {
			File sbinDirectory = new File(filePath).getParentFile();
			String path = sbinDirectory.getCanonicalPath() + File.separator + "shutdown";
			new File(path).delete();
		} catch (Exception e) {
			if (Statics.stdout) e.printStackTrace();
		}
	}
	
	/**
	 * Sets or removes one integer entry in the remote_config file beside the setting file: a
	 * positive value is stored, and zero or a negative value removes the name. The file is
	 * rewritten under Statics.mutex through .tmp and .old siblings, and the original is restored
	 * when a rename fails.
	 */
	public static boolean addRemoteConfig(String name, int value) {
		boolean result = false;
		try {
			synchronized (Statics.mutex) {
				File sbinDirectory = new File(Statics.conf.getFilePath()).getParentFile();
				String path = sbinDirectory.getCanonicalPath() + File.separator + "remote_config";
				File file = new File(path);
				File tmp = new File(path + ".tmp");
				File old = new File(path + ".old");
				try {
					DataSet dataSet = new DataSet();
					if (file.exists()) dataSet.parse(path, Util.DEFAULT_ENCODING, false);
					if (value > 0) {
						dataSet.setInteger(name, value);
					} else {
						dataSet.setObject(name, null);
					}
					dataSet.write(tmp.getPath(), Util.DEFAULT_ENCODING, false);
					result = true;
				} catch (Exception e) {
					throw e;
				} finally {
					if (result) {
						if (file.exists()) {
							if (!file.renameTo(old)) {
								tmp.delete();
								result = false;
							}
						}
						if (result) {
							if (!tmp.renameTo(file)) {
								if (old.exists()) old.renameTo(file);
								tmp.delete();
								result = false;
							}
						} else {
							if (old.exists()) old.renameTo(file);
						}
					} else {
						tmp.delete();
					}
					// Any .old left over is removed at the end, including the backup made by a
					// successful swap.
					if (old.exists()) old.delete();
				}
			}
		} catch (Exception e) {
			if (Statics.stdout) e.printStackTrace();
			Statics.logger.printError("SocketManager.addRemoteConfig: " + e);
		}
		return result;
	}
	
	/**
	 * Returns null when remote_config does not exist; the file is parsed under Statics.mutex so it
	 * cannot interleave with addRemoteConfig.
	 */
	public static DataSet getRemoteConfig() {
		DataSet dataSet = null;
		try {
			synchronized (Statics.mutex) {
				File sbinDirectory = new File(Statics.conf.getFilePath()).getParentFile();
				String path = sbinDirectory.getCanonicalPath() + File.separator + "remote_config";
				if (!new File(path).exists()) return null;
				dataSet = new DataSet();
				dataSet.parse(path, Util.DEFAULT_ENCODING, false);
			}
		} catch (Exception e) {
			if (Statics.stdout) e.printStackTrace();
		}
		return dataSet;
	}
	
	/**
	 * Sends postData in one HTTP POST to the given host and logicPath and logs the reply's status
	 * line. It returns false only when connecting, writing or reading throws, so a non-200 reply
	 * still returns true. Content-Type is JSON when the trimmed body is wrapped in {} or [], and
	 * text/plain otherwise.
	 */
	public static boolean callbackRecvId(String recvId, String host, int port, boolean ssl, String logicPath, String postData) {
		
		Socket socket = null;
		InputStream input = null;
		OutputStream output = null;
		int code = 0;
		try {
			int connectTimeout = 20;
			int readTimeout = 20;
			try {
				socket = SocketHandler.createSocket(host, port, ssl, connectTimeout, readTimeout, null, null, null);
				input = new BufferedInputStream(socket.getInputStream());
				output = new BufferedOutputStream(socket.getOutputStream());
				
				StringBuffer buffer = new StringBuffer();
				
				buffer.append("POST " + logicPath + " HTTP/1.1" + "\r\n");
				buffer.append("Date: " + formatHTTPDate(System.currentTimeMillis(), "GMT") + "\r\n");
				buffer.append("Host: " + host + ":" + port + "\r\n");
				
				String trimmedData = postData != null ? postData.trim() : "";
				if ((trimmedData.startsWith("{") && trimmedData.endsWith("}"))
				|| (trimmedData.startsWith("[") && trimmedData.endsWith("]"))) {
					buffer.append("Content-Type: application/json" + "\r\n");
				} else {
					buffer.append("Content-Type: text/plain" + "\r\n");
				}
				// Content-Length is the character count of postData, and 0 when it is null.
				buffer.append("Content-Length: " + (postData != null ? postData.length() : 0) + "\r\n");
				buffer.append("Connection: close" + "\r\n");
				buffer.append("\r\n");
				
				if (Statics.stdout) System.out.println(buffer.toString() + postData);
				
				IOHandler.write(output, buffer.toString());
				if (postData != null && postData.length() > 0) {
					IOHandler.write(output, postData);
				}
				
				String message = IOHandler.readLine(input);
				if (message == null) throw new IOException("Connection closed");
				if (Statics.stdout) System.out.println(message);
				
				String[] array = Util.split(new String[Util.count(" ", message)], " ", message);
				// The status code is parsed for the log only; the header loop below still runs so
				// the response is consumed up to its declared length.
				code = Util.toInteger(array.length > 1 ? array[1] : "");
				
				long length = 0;
				StringBuffer data = null;
				
				String line = null;
				while ((line = IOHandler.readLine(input)) != null) {
					if (Statics.stdout) System.out.println(line);
					if (line.length() == 0) break;
					int n = line.indexOf(": ");
					if (n > -1) {
						String name = line.substring(0, n).toLowerCase();
						String value = line.substring(n + 2);
						if (name.equals("content-length")) length = Util.toLong(value);
					}
				}
				
				data = new StringBuffer();
				if (length > 0) {
					long count = 0;
					int n = -1;
					while ((n = input.read()) != -1) {
						data.append((char)n);
						count++;
						if (count == length) break;
					}
				}
				
				Statics.logger.printNotice("SocketManager.callbackRecvId: " + Statics.notice("[" + Statics.idPrefix(recvId) + "] callbackRecvId response:" + message));
			} catch (IOException e) {
				throw e;
			} catch (Exception e) {
				throw new IOException(e);
			} finally {
				try {
					if (input != null) input.close();
				} catch (Exception e) {
					if (Statics.stdout) e.printStackTrace();
				}
				try {
					if (output != null) output.close();
				} catch (Exception e) {
					if (Statics.stdout) e.printStackTrace();
				}
				try {
					if (socket != null) socket.close();
				} catch (Exception e) {
					if (Statics.stdout) e.printStackTrace();
				}
			}
			
		} catch (Exception e) {
			if (Statics.stdout) e.printStackTrace();
			Statics.logger.printError("SocketManager.callbackRecvId: " + Statics.error("[" + Statics.idPrefix(recvId) + "] callbackRecvId error:" + e.getMessage()));
			return false;
		}
		return true;
	}
	
	/**
	 * Returns the in-memory nonce, which stays null until restoreNonceConfig or updateNonceConfig
	 * has run.
	 */
	public static String getNonceConfig() {
		try {
			return nonceConfig;
		} catch (Exception e) {
			if (Statics.stdout) e.printStackTrace();
		}
		return nonceConfig;
	}
	
	/**
	 * Daemon loop that, every CHECK_INTERVAL_SERVER_STATUS seconds, logs status, refreshes
	 * configuration and prunes log files. Outside Android it also pings the config port through
	 * ConfigLogic, exiting the process when the ping fails and stdout is off. It stops once
	 * Statics.shutdown is seen at the top of a cycle.
	 */
	protected static class ServerStatusChecker
		extends
		Thread
	{
		private int checkInterval = CHECK_INTERVAL_SERVER_STATUS;
		
		public ServerStatusChecker()
		{
			this.setDaemon(true);
		}
		
		public void run()
		{
			while (true) {
				try {
					// shutdown() also interrupts this thread to end the sleep early, but the
					// remaining steps of that cycle still run before this check is reached again.
					if (Statics.shutdown) return;
					printStatusLog();
				} catch (Exception e) {
					if (Statics.stdout) e.printStackTrace();
				}
				
				try {
					Thread.currentThread().sleep(1000 * checkInterval);
				} catch (Exception e) {
					if (Statics.stdout) e.printStackTrace();
				}
				
				try {
					boolean isRelayMode = Statics.conf.getString("SERVER_CONF", "HOST").length() > 0;
					
					if (!isRelayMode) {
						long now = System.currentTimeMillis();
						// now0 rounds the time down to a multiple of the interval. When that lands
						// on an epoch hour boundary, the setting file and proxy config are
						// rewritten; otherwise only the version check runs. With a 60 s interval,
						// a wake at 10:00:42 UTC rounds to 10:00:00 and triggers the rewrite.
						long now0 = now - (now % (1000 * checkInterval));
						if ((now0 % (1000 * 60 * 60)) == 0) {
							synchronized (Statics.mutex) {
								updateConfig(newConfig());
								ProxyManager.updateProxyConfig(ProxyManager.newProxyConfig());
							}
						} else {
							versionUpdateCheck();
						}
						SocketManager.socketInfo = "relay=" + RelaySocketManager.countRelaySocketInfoList();
					}
					// Runs every cycle in both modes, reloading only when Statics.conf reports an
					// update.
					checkConfig(false);
				} catch (Exception e) {
					if (Statics.stdout) e.printStackTrace();
				}
				
				try {
					if (logsBaseDirPath != null) {
						String[] files = new File(logsBaseDirPath).list();
						if (files != null && files.length > 0) {
							long maxLogTotal = Statics.conf.getLong("SERVER_CONF", "MAX_LOG_TOTAL");
							if (maxLogTotal == 0) maxLogTotal = MAX_LOG_TOTAL_SIZE;
							
							int maxLogCount = Statics.conf.getInteger("SERVER_CONF", "MAX_LOG_COUNT");
							if (maxLogCount == 0) maxLogCount = MAX_LOG_COUNT_SIZE;
							
							int authKeyExpiresIn = Statics.conf.getInteger("SERVER_CONF", "AUTH_KEY_EXPIRES_IN");
							if (authKeyExpiresIn == 0) authKeyExpiresIn = DEFAULT_AUTH_KEY_EXPIRES_IN;
							// PRINT_LOG files older than AUTH_KEY_EXPIRES_IN seconds are removed
							// regardless of count or size. stdout and stderr logs get no age
							// limit, because they are passed 0.
							long printLogMinTime = System.currentTimeMillis() - (1000L * authKeyExpiresIn);
							
							// Names are ordered by Util.sort before pruning, and deleteLogFile
							// keeps the first maxLogCount matches in that order.
							String[] array = Util.sort(files, 1);
							deleteLogFile(array, maxLogTotal, maxLogCount, STDOUT_FILE_NAME, false, 0);
							deleteLogFile(array, maxLogTotal, maxLogCount, STDERR_FILE_NAME, false, 0);
							deleteLogFile(array, maxLogTotal, maxLogCount, PRINT_LOG_FILE_NAME, false, printLogMinTime);
						}
					}
				} catch (Exception e) {
					if (Statics.stdout) e.printStackTrace();
				}
				
				if (!isAndroid()) {
					try {
						// A failed ping exits with RETURN_CODE_PORT_MONITORING_FAILURE, but only
						// when stdout is off; in stdout mode the error is just logged.
						if (!ConfigLogic.ping()) {
							Statics.logger.printError("SocketManager: " + Statics.error("exit " + RETURN_CODE_PORT_MONITORING_FAILURE));
							
							if (!Statics.stdout) {
								System.exit(RETURN_CODE_PORT_MONITORING_FAILURE);
							}
						}
					} catch (Exception e) {
						if (Statics.stdout) e.printStackTrace();
					}
				}
			}
		}
	}
	
	/**
	 * Prunes files in logsBaseDirPath whose names contain fileName, in the given order. The first
	 * pass keeps matches until maxLogCount are held and, when minMillis > 0, drops any modified
	 * before it. The dropped files are deleted, or, with archivePrint, zipped under
	 * logsBaseDirPath@ and deleted once archived.
	 */
	protected static void deleteLogFile(String[] fileNames, long maxLogTotal, int maxLogCount, String fileName, boolean archivePrint, long minMillis) {
		
		try {
			List files = new ArrayList();
			
			for (int i = 0, length = fileNames.length; i < length; i++) {
				String path = logsBaseDirPath + File.separator + fileNames[i];
				File file = new File(path);
				if (fileNames[i].indexOf(fileName) != -1) {
					// files.size() is compared with maxLogCount exactly, so once the limit is
					// reached every later match falls to the else branch.
					if (files.size() != maxLogCount && (minMillis <= 0 || file.lastModified() >= minMillis)) {
						files.add(file);
					} else {
						if (!archivePrint) {
							file.delete();
						} else {
							boolean success = false;
							try {
								String deleteFileName = file.getName();
								int n = deleteFileName.lastIndexOf(".");
								if (n != -1) {
									deleteFileName = deleteFileName.substring(0, n);
								}
								int logIndex = Statics.conf.getInteger("SERVER_CONF", "INDEX");
								String dName = "";
								try {
									int i1 = deleteFileName.indexOf("_");
									int i2 = deleteFileName.indexOf("_", i1 + 1);
									if (i1 != -1 && i2 != -1) {
										// For a name such as socket_Y-M-D_print, the text between
										// the first two underscores is split on "-", and the year,
										// month and day form the archive subfolder; a fourth index
										// part is ignored. If parsing throws, the first 8
										// characters of Util.formatDate for the current time are
										// used instead.
										String[] array = Util.split(new String[4], "-", deleteFileName.substring(i1 + 1, i2));
										dName = array[0] + array[1] + array[2] + File.separator;
									}
								} catch (Exception e) {
									dName = Util.formatDate(System.currentTimeMillis()).substring(0, 8);
								}
								success = IOHandler.archiveFile(logsBaseDirPath + "@" + File.separator + dName + deleteFileName + ".zip", file.getName(), path, 0);
							} catch (Exception e) {
								if (Statics.stdout) e.printStackTrace();
							} finally {
								if (success) {
									file.delete();
								}
							}
						}
					}
				}
			}
			// Second pass: each round sums the kept sizes in order, and at the first file that
			// would pass maxLogTotal it removes the last kept file, then starts a new round. With
			// a limit of 100 and sizes 40, 40, 40, the first round deletes the third file and the
			// second round fits, so the loop returns.
			for (int i = 0, length = fileNames.length; i < length; i++) {
				long totalSize = 0;
				boolean deleted = false;
				for (int j = 0; j < files.size(); j++) {
					File file = (File)files.get(j);
					if (totalSize + file.length() <= maxLogTotal) {
						totalSize += file.length();
					} else {
						File removed = (File)files.remove(files.size() - 1);
						// With archivePrint, the file at the overflow point is archived instead
						// and deleted stays false, so the pass ends after that round.
						if (!archivePrint) {
							removed.delete();
							deleted = true;
						} else {
							boolean success = false;
							try {
								String deleteFilePath = file.getCanonicalPath();
								String archiveName = file.getName();
								int n = archiveName.lastIndexOf(".");
								if (n != -1) {
									archiveName = archiveName.substring(0, n);
								}
								int logIndex = Statics.conf.getInteger("SERVER_CONF", "INDEX");
								String dName = "";
								try {
									int i1 = archiveName.indexOf("_");
									int i2 = archiveName.indexOf("_", i1 + 1);
									if (i1 != -1 && i2 != -1) {
										String[] array = Util.split(new String[4], "-", archiveName.substring(i1 + 1, i2));
										dName = array[0] + array[1] + array[2] + File.separator;
									}
								} catch (Exception e) {
									dName = Util.formatDate(System.currentTimeMillis()).substring(0, 8);
								}
								success = IOHandler.archiveFile(logsBaseDirPath + "@" + File.separator + dName + archiveName + ".zip", file.getName(), deleteFilePath, 0);
							} catch (Exception e) {
								if (Statics.stdout) e.printStackTrace();
							} finally {
								if (success) {
									file.delete();
								}
							}
						}
						break;
					}
				}
				if (!deleted) return;
			}
		} catch (Exception e) {
			if (Statics.stdout) e.printStackTrace();
		}
	}
	
	/**
	 * Shifts numbered copies up: targetPath moves to .01, and an existing .01 first moves to a
	 * timestamp-named swap file, which then becomes .02, and so on. The chain stops at a free
	 * slot, or at the count-th slot, where the displaced file is deleted. With .01 and .02 present
	 * and count 2, the old .02 is deleted, .01 becomes .02, and the target becomes .01.
	 */
	protected static void rotateFile(String targetPath, int count) {
		
		try {
			int i = 0;
			File newFile = new File(targetPath);
			while (true) {
				i++;
				File file = new File(targetPath + "." + Util.formatNumber(i, 2));
				File swapFile = null;
				if (file.exists()) {
					swapFile = new File(targetPath + "." + System.currentTimeMillis());
					file.renameTo(swapFile);
				}
				newFile.renameTo(file);
				if (swapFile == null) break;
				if (i == count) {
					swapFile.delete();
					break;
				}
				newFile = swapFile;
			}
		} catch (Exception e) {
			if (Statics.stdout) e.printStackTrace();
		}
	}
	
	/**
	 * Binds the shutdown port, on all interfaces when SHUTDOWN_HOST is empty, and blocks on accept
	 * until a client sends exactly SHUTDOWN. That text is echoed back before shutdown() runs. Any
	 * other message or connection error is printed in stdout mode and the loop waits for the next
	 * client; a bind failure is logged and rethrown, so main exits with -1.
	 */
	public static void listenShutdown()
		throws
		Exception
	{
		String shutdownHost = Statics.conf.getString("SERVER_CONF", "SHUTDOWN_HOST");
		int shutdownPort = Statics.conf.getInteger("SERVER_CONF", "SHUTDOWN_PORT");
		
		try {
			InetAddress bindAddress = null;
			if (shutdownHost != null && shutdownHost.length() > 0) {
				bindAddress = InetAddress.getByName(shutdownHost);
			}
			// A backlog of 50 pending connections, bound to the resolved host or to every
			// interface when bindAddress is null.
			shutdownSocket = new ServerSocket(shutdownPort, 50, bindAddress);
		} catch (Exception e) {
			if (Statics.stdout) e.printStackTrace();
			if (Statics.logger != null) {
				Statics.logger.printError("SocketManager: startup failed " + Statics.error("failed " + e + " version:" + CURRENT_APP_VERSION));
			}
			throw e;
		}
		Statics.logger.printNotice("SocketManager: startup successful " + Statics.notice("startup successful version:" + CURRENT_APP_VERSION));
		
		Socket socket = null;
		InputStream socketInput = null;
		OutputStream socketOutput = null;
		String message = null;
		boolean shutdown = false;
		
		while (true) {
			try {
				// Set when shutdown() was called elsewhere. It closed shutdownSocket, which made
				// accept throw, and this check on the next pass ends the loop.
				if (Statics.shutdown) {
					shutdown = true;
					break;
				}
				
				socket = shutdownSocket.accept();
				socketInput = socket.getInputStream();
				socketOutput = socket.getOutputStream();
				
				// Reads a fixed SHUTDOWN.length() bytes as ISO8859_1; a shorter or different
				// message is rejected.
				message = IOHandler.readString(socketInput, SHUTDOWN.length(), "ISO8859_1");
				if (message.equals(SHUTDOWN)) {
					IOHandler.write(socketOutput, SHUTDOWN);
					shutdown = true;
				} else {
					throw new IOException("invalid shutdown message. " + message);
				}
				
			} catch (Exception e) {
				if (Statics.stdout) e.printStackTrace();
			} finally {
				try {
					if (socketInput != null) socketInput.close();
				} catch (Exception e) {
				}
				try {
					if (socketOutput != null) socketOutput.close();
				} catch (Exception e) {
				}
				try {
					if (socket != null) socket.close();
				} catch (Exception e) {
				}
				
				if (shutdown) {
					try {
						if (shutdownSocket != null) shutdownSocket.close();
					} catch (Exception e) {
					}
					String logMessage = "SocketManager (listen shutdown port: " + shutdownPort + ")";
					System.out.println(logMessage + " stop.");
					Statics.logger.printNotice("SocketManager: shutdown. " + Statics.notice("shutdown"));
					// shutdown() runs here only if no other caller has already started it.
					if (!Statics.shutdown) {
						shutdown();
					}
					System.out.println("SocketManager.shutdown: END");
					// Removes the shutdown flag file that shutdown() created and clears
					// Statics.shutdown, leaving both ready for a later start in the same JVM.
					deleteShutdownFlag(Statics.conf.getFilePath());
					Statics.shutdown = false;
					break;
				}
			}
		}
	}
	
	/**
	 * Writes a count line, then tab-separated lines for the relay connections. An entry with a
	 * PROTOCOL is held until the next one: with the same route key the two are written on one line
	 * with both sockets' IN and OUT values, and with a different key both are written on separate
	 * lines. Entries without PROTOCOL are pool sockets showing LAST. Values are seconds since the
	 * recorded time, with X or - when none is recorded.
	 */
	@SuppressWarnings("resource")
	public static void currentConnections(OutputStream output)
		throws
		IOException
	{
		List relayList = RelaySocketManager.getRelaySocketConnList();
		String key0 = "";
		String row0 = "";
		String row0t = "";
		IOHandler.write(output, relayList.size() + "\r\n");
		for (int i = 0; i < relayList.size(); i++) {
			DataSet dataSet = (DataSet)relayList.get(i);
			String socketType = dataSet.getString("SOCKET_TYPE");
			String dataType = dataSet.getString("PROTOCOL");
			String fromId = dataSet.getString("ID");
			String fromHost = dataSet.getString("HOST");
			int fromPort = dataSet.getInteger("PORT");
			String toProxyId = dataSet.getString("RECV_ID");
			String toHost = dataSet.getString("DEST_HOST");
			int toPort = dataSet.getInteger("DEST_PORT");
			String pool = dataSet.getString("POOL");
			long closedInput = dataSet.getLong("INPUT_CLOSE");
			long closedOutput = dataSet.getLong("OUTPUT_CLOSE");
			long lastModified = dataSet.getLong("LAST_MODIFIED");
			
			// The route key is protocol, id, source host:port, receiver id and destination
			// host:port, so only entries matching on all five are paired.
			String key = dataType + "\t" + fromId + "\t" + fromHost + ":" + fromPort + "\t" + toProxyId + "\t" + toHost + ":" + toPort + "\t";
			if (dataType.length() > 0) {
				if (key0.length() == 0) {
					row0 = key;
					row0t = socketType
					+ "\tIN:" + (closedInput > 0 ? ((System.currentTimeMillis() - closedInput) / 1000) : "X")
					+ "\tOUT:" + (closedOutput > 0 ? ((System.currentTimeMillis() - closedOutput) / 1000) : "X")
					+ "\t";
					key0 = key;
				} else {
					String row = "";
					if (key.equals(key0)) {
						row = socketType
						+ "\tIN:" + (closedInput > 0 ? ((System.currentTimeMillis() - closedInput) / 1000) : "X")
						+ "\tOUT:" + (closedOutput > 0 ? ((System.currentTimeMillis() - closedOutput) / 1000) : "X")
						+ "\t" + row0t;
					} else {
						IOHandler.write(output, row0 + "\t" + row0t + "\r\n");
						row0 = key;
						row = socketType
						+ "\tIN:" + (closedInput > 0 ? ((System.currentTimeMillis() - closedInput) / 1000) : "X")
						+ "\tOUT:" + (closedOutput > 0 ? ((System.currentTimeMillis() - closedOutput) / 1000) : "X")
						+ "\t";
					}
					IOHandler.write(output, row0 + "\t" + row + "\r\n");
					row0 = "";
					row0t = "";
					key0 = "";
				}
			} else {
				// A pool entry first flushes any held protocol entry, so a held line is never lost
				// between pairs.
				if (row0.length() > 0) {
					IOHandler.write(output, row0 + "\t" + row0t + "\r\n");
				}
				row0 = "";
				row0t = "";
				key0 = "";
				
				if (socketType.length() == 0) socketType = "pool";
				String row = socketType + "\t"
				+ fromId + "\t"
				+ fromHost + ":" + fromPort + "\t"
				+ "" + "\t"
				+ "LAST:" + (lastModified > 0 ? ((System.currentTimeMillis() - lastModified) / 1000) : "-")
				;
				IOHandler.write(output, row + "\r\n");
			}
		}
		// Flushes a protocol entry still held after the last element.
		if (row0.length() > 0) {
			IOHandler.write(output, row0 + "\t" + row0t + "\r\n");
		}
	}
	
	/**
	 * Polls the shutdown port once a second until a TCP connect succeeds, printing a dot per
	 * failure and "startup successful" on success. Nothing is sent over the connection. After the
	 * last failed attempt it throws IOException("timeout").
	 */
	public static void check(String settingFilePath, int timeoutSeconds)
		throws
		Exception
	{
		try {
			if (settingFilePath == null || settingFilePath.length() == 0) return;
			DataSet settingData = new DataSet();
			settingData.parse(settingFilePath, Util.DEFAULT_ENCODING, true);
			
			File confFile = new File(settingFilePath);
			if (settingData.getString("SERVER_CONF", "BASE_DIRECTORY").length() == 0) {
				settingData.setString("SERVER_CONF", "BASE_DIRECTORY", confFile.getParentFile().getParent());
			}
			
			String shutdownHost = settingData.getString("SERVER_CONF", "SHUTDOWN_HOST");
			int shutdownPort = settingData.getInteger("SERVER_CONF", "SHUTDOWN_PORT");
			int shutdownTimeout = settingData.getInteger("SERVER_CONF", "SHUTDOWN_TIMEOUT");
			
			if (timeoutSeconds <= 0) timeoutSeconds = 60;
			// timeoutSeconds of 0 or less defaults to 60, and three extra attempts are added, so
			// the default makes 63 attempts.
			int count = timeoutSeconds + 3;
			for (int i = 0; i < count; i++) {
				Socket socket = null;
				try {
					socket = SocketHandler.createSocket(shutdownHost, shutdownPort, shutdownTimeout);
					if (i > 0) System.out.print(" ");
					System.out.println("startup successful");
					break;
					
				} catch (Exception e) {
					System.out.print(".");
					Thread.currentThread().sleep(1000);
					
				} finally {
					if (socket != null) socket.close();
				}
				if (i == count - 1) throw new IOException("timeout");
			}
			
		} catch (Exception e) {
			throw e;
		}
	}
	
	/**
	 * Sends SHUTDOWN to the running instance's shutdown port, expects the same text back and
	 * prints "shutdown successful". Failures are printed rather than thrown, so the stop verb
	 * always exits with success. Statics.conf is set to the parsed file.
	 */
	public static void stop(String settingFilePath)
		throws
		Exception
	{
		Socket socket = null;
		
		try {
			if (settingFilePath == null || settingFilePath.length() == 0) return;
			DataSet settingData = new DataSet();
			settingData.parse(settingFilePath, Util.DEFAULT_ENCODING, true);
			Statics.conf = settingData;
			File confFile = new File(settingFilePath);
			if (settingData.getString("SERVER_CONF", "BASE_DIRECTORY").length() == 0) {
				settingData.setString("SERVER_CONF", "BASE_DIRECTORY", confFile.getParentFile().getParent());
			}
			
			socket = SocketHandler.createSocket(
				settingData.getString("SERVER_CONF", "SHUTDOWN_HOST"),
				settingData.getInteger("SERVER_CONF", "SHUTDOWN_PORT"),
				settingData.getInteger("SERVER_CONF", "SHUTDOWN_TIMEOUT"));
			
			IOHandler.write(socket.getOutputStream(), SHUTDOWN);
			
			String message = IOHandler.readString(socket.getInputStream(), SHUTDOWN.length(), "ISO8859_1");
			if (message == null || !message.equals(SHUTDOWN)) throw new IOException("message unmatch. " + message);
			System.out.println("shutdown successful");
			
		} catch (Exception e) {
			String message = "" + e;
			// A refused connection shows "ConnectException" in the exception's text, and is
			// reported as "not running".
			if (message.indexOf("ConnectException") != -1) {
				message = "not running";
			}
			System.out.println(message);
			
		} finally {
			if (socket != null) socket.close();
		}
	}
	
	/**
	 * Passes an SSLTrustManager, so server certificates on these sockets go through
	 * checkServerTrusted.
	 */
	public static Socket createSocket(String host, int port, boolean ssl, int connectTimeout, int readTimeout)
		throws
		IOException
	{
		return SocketHandler.createSocket(host, port, ssl, connectTimeout, readTimeout, new SSLTrustManager(), null, null);
	}
	
	/**
	 * Delegates server certificate checks to checkServerTrusted and reports an empty
	 * accepted-issuer list.
	 */
	private static class SSLTrustManager
		implements
		X509TrustManager
	{
		public void checkClientTrusted(X509Certificate[] chain, String authType)
		{
		}
		
		public void checkServerTrusted(X509Certificate[] chain, String authType)
			throws
			CertificateException
		{
			SocketManager.checkServerTrusted(chain);
		}
		
		public X509Certificate[] getAcceptedIssuers() {
			return new X509Certificate[0];
		}
	}
	
	/**
	 * Skipped entirely when REJECT_UNTRUSTED_CERT is "false". Otherwise an intermediate at
	 * chain[1] must be in date and signed by a key in CAPublicKeys.LIST. The leaf at chain[0] must
	 * be in date and signed by that intermediate's key, or by a listed key when there is no
	 * intermediate. Last, the leaf's CN must end with ".relay-host.example"; entries after
	 * chain[1] are not examined.
	 */
	public static void checkServerTrusted(X509Certificate[] chain)
		throws
		CertificateException
	{
		if (Statics.conf.getString("SERVER_CONF", "REJECT_UNTRUSTED_CERT").equals("false")) return;
		
		PublicKey caPublicKey = null;
		X509Certificate ca = null;
		boolean verified = false;
		Exception exception = null;
		
		if (chain.length > 1) {
			if (chain[1] != null) {
				ca = chain[1];
				
				ca.checkValidity();
				
				verified = false;
				// Stops at the first listed key that verifies and skips null keys. Each attempt is
				// printed only in stdout mode, and the last error is cleared every round so a
				// later success is not shown with an earlier error.
				synchronized (CAPublicKeys.LIST) {
					for (int i = 0; i < CAPublicKeys.LIST.size(); i++) {
						PublicKey publicKey = null;
						try {
							publicKey = CAPublicKeys.LIST.get(i);
							if (publicKey == null) continue;
							ca.verify(publicKey);
							verified = true;
							// The intermediate's own key is kept to verify the leaf below.
							caPublicKey = ca.getPublicKey();
						} catch (Exception e) {
							exception = e;
						}
						if (Statics.stdout) {
							System.out.println("##### CA " + CAPublicKeys.CAs.get(i).getSubjectX500Principal().getName() + " verified=" + (verified ? "###TRUE###" : "FALSE") + " " + (exception != null ? "" + exception : ""));
						}
						exception = null;
						if (verified) break;
					}
				}
				if (!verified) throw new CertificateException("could not verify with public key of CA");
			}
		}
		
		ca = chain[0];
		ca.checkValidity();
		
		verified = false;
		if (caPublicKey == null) {
			synchronized (CAPublicKeys.LIST) {
				for (int i = 0; i < CAPublicKeys.LIST.size(); i++) {
					PublicKey publicKey = null;
					try {
						publicKey = CAPublicKeys.LIST.get(i);
						if (publicKey == null) continue;
						ca.verify(publicKey);
						verified = true;
					} catch (Exception e) {
						exception = e;
					}
					if (Statics.stdout) {
						System.out.println("##### CA " + CAPublicKeys.CAs.get(i).getSubjectX500Principal().getName() + " verified=" + (verified ? "###TRUE###" : "FALSE") + " " + (exception != null ? "" + exception : ""));
					}
					exception = null;
					if (verified) break;
				}
			}
		} else {
			try {
				ca.verify(caPublicKey);
				verified = true;
				
			} catch (Exception e) {
				if (Statics.stdout) e.printStackTrace();
			}
		}
		if (!verified) throw new CertificateException("could not verify with public key of issuer");
		
		// Parses the lowercased RFC 2253 subject by splitting on "," and "=", removing backslashes
		// and taking the first cn value. "cn=a.relay-host.example,o=x" gives cn
		// "a.relay-host.example", and a CN containing an escaped comma is cut at that comma.
		String subject = ca.getSubjectX500Principal().getName().toLowerCase();
		if (subject.endsWith(";")) subject = subject.substring(0, subject.length() - 1);
		String[] array = subject.split(",");
		String key = null;
		String value = null;
		String cn = null;
		for (int j = 0; j < array.length; j++) {
			String[] items = array[j].split("=");
			key = items[0].trim();
			value = items[1].trim();
			key = key.replaceAll("\\\\", "");
			value = value.replaceAll("\\\\", "");
			if (key.equals("cn")) {
				cn = value;
				break;
			}
		}
		if (!cn.endsWith(".relay-host.example")) throw new CertificateException("invalid domain " + cn);
	}
	
	/**
	 * Sets Statics.shutdown first so every loop that checks it winds down, and replaces the
	 * startup flag with a shutdown flag. It then wakes waiting threads, shuts the config server
	 * and pools, and pauses one second before stopping the logger and closing the shutdown socket,
	 * which releases a blocked listenShutdown accept. Statics.running is cleared last, which lets
	 * initConfig run again.
	 */
	public static void shutdown()
	{
		String settingFilePath = Statics.conf != null ? Statics.conf.getFilePath() : null;
		
		System.out.println("SocketManager.shutdown: START");
		Statics.shutdown = true;
		
		deleteStartupFlag(settingFilePath);
		createShutdownFlag(settingFilePath);
		
		resetCheckInterval();
		ConfigLogic.resetCheckInterval();
		
		if (configServer != null) configServer.shutdown();
		if (Statics.servers != null) Statics.servers.shutdown();
		if (Statics.transfers != null) Statics.transfers.shutdown();
		if (Statics.relays != null) Statics.relays.shutdown();
		if (Statics.sockets != null) Statics.sockets.shutdown();
		if (serverStatusChecker != null) {
			serverStatusChecker.interrupt();
		}
		
		try {
			// The pause leaves pool threads a moment to log their exit before the logger shuts
			// down.
			Thread.currentThread().sleep(1000);
		} catch (Exception e) {
			if (Statics.stdout) e.printStackTrace();
		}
		if (Statics.logger != null) Statics.logger.shutdown();
		
		try {
			if (shutdownSocket != null) shutdownSocket.close();
		} catch (Exception e) {
			if (Statics.stdout) e.printStackTrace();
		}
		Statics.running = false;
	}
	
	/**
	 * Walks up to the topmost thread group and collects live thread names from it and every
	 * subgroup into a map, so duplicate names appear once; the order follows HashMap iteration.
	 */
	public static String getThreadNameList()
	{
		StringBuffer buffer = new StringBuffer();
		Map map = new HashMap();
		
		try {
			ThreadGroup root = null;
			ThreadGroup group = Thread.currentThread().getThreadGroup();
			while (group != null) {
				group = group.getParent();
				if (group != null) root = group;
			}
			if (root != null) addThreadName(map, root);
			
			String key = null;
			for (Iterator iterator = map.keySet().iterator(); iterator.hasNext();) {
				key = (String)iterator.next();
				if (key == null) continue;
				buffer.append(key + "\n");
			}
		} catch (Exception e) {
			if (Statics.stdout) e.printStackTrace();
		}
		return buffer.toString();
	}
	
	/**
	 * activeCount is only an estimate, so enumerate may fill fewer slots, and the null slots are
	 * skipped. enumerate already descends into subgroups, so the recursive calls revisit threads;
	 * the map absorbs the repeats.
	 */
	protected static void addThreadName(Map map, ThreadGroup group)
	{
		int count = group.activeCount();
		Thread[] threads = null;
		if (count > 0) {
			threads = new Thread[count];
			group.enumerate(threads);
			
			for (int i = 0; i < threads.length; i++) {
				if (threads[i] != null) map.put(threads[i].getName(), threads[i].getName());
			}
		}
		
		count = group.activeGroupCount();
		ThreadGroup[] groups = null;
		if (count > 0) {
			groups = new ThreadGroup[count];
			group.enumerate(groups);
			
			for (int i = 0; i < groups.length; i++) {
				if (groups[i] != null) addThreadName(map, groups[i]);
			}
		}
	}
	
	public static String formatHTTPDate(long time, String timeZoneId)
	{
		return formatHTTPDate(time, timeZoneId, " ");
	}
	
	/**
	 * Pattern "EEE, d MMM yyyy HH:mm:ss z" with the separator between day, month and year.
	 * Locale.US gives English day and month names, the day is not zero-padded, and "GMT" yields a
	 * GMT suffix.
	 */
	public static String formatHTTPDate(long time, String timeZoneId, String separator)
	{
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
			"EEE, d" + separator + "MMM" + separator + "yyyy HH:mm:ss z", Locale.US);
		simpleDateFormat.setTimeZone(TimeZone.getTimeZone(timeZoneId));
		return simpleDateFormat.format(new Date(time));
	}
	
	/**
	 * Maps the lowercased text after the last dot through a fixed table, so "a/b.JSON" gives
	 * application/json. No dot, an unknown extension, or a null or empty path gives
	 * application/octet-stream. A dot that only appears in a directory name leaves a slash in the
	 * extension, which matches nothing.
	 */
	public static String getMimeType(String path) {
		
		String type = "application/octet-stream";
		if (path == null || path.length() == 0) return type;
		
		String[][] mimeTypes = {
			{"html", "text/html"},
			{"css", "text/css"},
			{"js", "application/x-javascript"},
			{"gif", "image/gif"},
			{"jpeg", "image/jpeg"},
			{"jpg", "image/jpeg"},
			{"png", "image/png"},
			{"text", "text/plain"},
			{"txt", "text/plain"},
			{"log", "text/plain"},
			{"conf", "text/plain"},
			{"info", "text/plain"},
			{"xml", "text/xml"},
			{"json", "application/json"},
		};
		
		String extension = "";
		int n = path.lastIndexOf(".");
		if (n > -1) extension = path.substring(n + 1);
		extension = extension.toLowerCase();
		
		for (int i = 0; i < mimeTypes.length; i++) {
			if (mimeTypes[i][0].equals(extension)) {
				type = mimeTypes[i][1];
				break;
			}
		}
		
		return type;
	}
	
	/**
	 * Moves staged files from docs/lib, docs/bin and docs/root into BASE/lib, BASE/bin and BASE
	 * when they are new or differ in size or modification time, and deletes staged files identical
	 * to the installed ones. update becomes true for every staged file of a matching type,
	 * identical or not. onlyCheck moves and deletes nothing. The conf/upgrade flag beside docs is
	 * written "true" when update is true and deleted otherwise.
	 */
	public static boolean upgradeCheck(boolean onlyCheck)
	{
		boolean update = false;
		
		try {
			String docsDirectory = Statics.conf.getString("HTTP_CONF", "DOCS_DIRECTORY");
			
			File libs = new File(docsDirectory + File.separator + "lib");
			String[] files = libs.list();
			if (files != null && files.length > 0) {
				for (int i = 0; i < files.length; i++) {
					String fileName = files[i];
					if (!fileName.endsWith(".jar")) continue;
					
					File src = new File(libs.getPath() + File.separator + fileName);
					File old = new File(libs.getPath() + File.separator + fileName + ".old");
					
					File dest = new File(libs.getPath() + File.separator + ".." + File.separator + ".." + File.separator + "lib" + File.separator + fileName);
					dest = new File(dest.getCanonicalPath());
					if (!dest.exists() || (src.length() != dest.length() || src.lastModified() != dest.lastModified())) {
						update = true;
						if (!onlyCheck) {
							File parent = dest.getParentFile();
							if (!parent.exists()) parent.mkdirs();
							if (dest.exists()) {
								if (old.exists()) old.delete();
								// When the installed file cannot be moved aside, this file stays
								// staged and the loop moves on.
								if (!dest.renameTo(old)) continue;
							}
							// A failed move restores the previous install from its .old copy in
							// the staging folder; a successful one deletes that copy.
							if (!src.renameTo(dest)) {
								if (old.exists()) {
									old.renameTo(dest);
								}
							} else {
								if (old.exists()) old.delete();
							}
						}
					} else {
						update = true;
						if (!onlyCheck) {
							src.delete();
						}
					}
				}
				// Empty staging folders are removed; a folder that still holds files is kept for a
				// later run.
				if (libs.list().length == 0) libs.delete();
			}
			
			File bins = new File(docsDirectory + File.separator + "bin");
			files = bins.list();
			if (files != null && files.length > 0) {
				for (int i = 0; i < files.length; i++) {
					String fileName = files[i];
					if (!fileName.endsWith(".bat") && !fileName.endsWith(".sh") && !fileName.endsWith(".vbs")) continue;
					
					File src = new File(bins.getPath() + File.separator + fileName);
					File old = new File(bins.getPath() + File.separator + fileName + ".old");
					
					File dest = new File(bins.getPath() + File.separator + ".." + File.separator + ".." + File.separator + "bin" + File.separator + fileName);
					dest = new File(dest.getCanonicalPath());
					if (!dest.exists() || (src.length() != dest.length() || src.lastModified() != dest.lastModified())) {
						update = true;
						if (!onlyCheck) {
							File parent = dest.getParentFile();
							if (!parent.exists()) parent.mkdirs();
							if (dest.exists()) {
								if (old.exists()) old.delete();
								if (!dest.renameTo(old)) continue;
							}
							if (!src.renameTo(dest)) {
								if (old.exists()) {
									old.renameTo(dest);
								}
							} else {
								if (old.exists()) old.delete();
							}
						}
					} else {
						update = true;
						if (!onlyCheck) {
							src.delete();
						}
					}
				}
				if (bins.list().length == 0) bins.delete();
			}
			
			File roots = new File(docsDirectory + File.separator + "root");
			files = roots.list();
			if (files != null && files.length > 0) {
				for (int i = 0; i < files.length; i++) {
					String fileName = files[i];
					if (!fileName.endsWith(".bat") && !fileName.endsWith(".sh")) continue;
					
					File src = new File(roots.getPath() + File.separator + fileName);
					File old = new File(roots.getPath() + File.separator + fileName + ".old");
					
					File dest = new File(roots.getPath() + File.separator + ".." + File.separator + ".." + File.separator + fileName);
					dest = new File(dest.getCanonicalPath());
					if (!dest.exists() || (src.length() != dest.length() || src.lastModified() != dest.lastModified())) {
						update = true;
						if (!onlyCheck) {
							File parent = dest.getParentFile();
							if (!parent.exists()) parent.mkdirs();
							if (dest.exists()) {
								if (old.exists()) old.delete();
								if (!dest.renameTo(old)) continue;
							}
							if (!src.renameTo(dest)) {
								if (old.exists()) {
									old.renameTo(dest);
								}
							} else {
								if (old.exists()) old.delete();
							}
						}
					} else {
						update = true;
						if (!onlyCheck) {
							src.delete();
						}
					}
				}
				if (roots.list().length == 0) roots.delete();
			}
			
			// Resolves to BASE/conf/upgrade, since docs sits directly under BASE.
			String path = docsDirectory + File.separator + ".." + File.separator + "conf" + File.separator + "upgrade";
			File upgradeFlag = new File(path);
			if (update) {
				IOHandler.outputTextFile("true", upgradeFlag.getCanonicalPath());
			} else {
				upgradeFlag.delete();
			}
		} catch (Exception e) {
			// Printed regardless of stdout mode; update keeps whatever value it had reached.
			e.printStackTrace();
		}
		
		return update;
	}
	
	/**
	 * The disable_autostart helpers follow the same pattern as the other flags: a fixed file
	 * beside the setting file, with exceptions swallowed.
	 */
	public static void createDisableAutostartFlag(String filePath) {
		try {
			File sbinDirectory = new File(filePath).getParentFile();
			String path = sbinDirectory.getCanonicalPath() + File.separator + "disable_autostart";
			new File(path).createNewFile();
		} catch (Exception e) {
			if (Statics.stdout) e.printStackTrace();
		}
	}
	
	/**
	 * Returns false when the check throws, unlike existsAgreementFlag.
	 */
	public static boolean existsDisableAutostartFlag(String filePath) {
		try {
			File sbinDirectory = new File(filePath).getParentFile();
			String path = sbinDirectory.getCanonicalPath() + File.separator + "disable_autostart";
			return new File(path).exists();
		} catch (Exception e) {
			if (Statics.stdout) e.printStackTrace();
		}
		return false;
	}
	
	public static void deleteDisableAutostartFlag(String filePath) {
		try {
			File sbinDirectory = new File(filePath).getParentFile();
			String path = sbinDirectory.getCanonicalPath() + File.separator + "disable_autostart";
			new File(path).delete();
		} catch (Exception e) {
			if (Statics.stdout) e.printStackTrace();
		}
	}
	
	/**
	 * Stores the time in milliseconds as decimal text in timestamp_notice beside the setting file.
	 */
	public static void updateTimestampNotice(long time) {
		
		try {
			File sbinDirectory = new File(Statics.conf.getFilePath()).getParentFile();
			String path = sbinDirectory.getCanonicalPath() + File.separator + "timestamp_notice";
			
			IOHandler.outputTextFile(time + "", path);
		} catch (Exception e) {
			if (Statics.stdout) e.printStackTrace();
		}
	}
	
	/**
	 * Returns the stored time unless it lies in the future. It returns 0 for a future value or
	 * when reading fails.
	 */
	public static long getTimestampNotice() {
		
		try {
			File sbinDirectory = new File(Statics.conf.getFilePath()).getParentFile();
			String path = sbinDirectory.getCanonicalPath() + File.separator + "timestamp_notice";
			
			long time = Util.toLong(IOHandler.inputTextFile(path));
			if (time <= System.currentTimeMillis()) {
				return time;
			}
			
		} catch (Exception e) {
			if (Statics.stdout) e.printStackTrace();
		}
		
		return 0;
	}
	
	/**
	 * Detected from the java.vendor property. If reading it fails, the runtime is treated as
	 * Android, which turns off the console status, the port ping and lib, bin and root upgrades.
	 */
	private static boolean isAndroid() {
		try {
			String vendor = System.getProperty("java.vendor");
			return vendor.toLowerCase().contains("android");
		} catch (Exception e) {
			if (Statics.stdout) e.printStackTrace();
			return true;
		}
	}
	
	private static boolean isWindows() {
		try {
			String osName = System.getProperty("os.name");
			return osName.toLowerCase().contains("windows");
		} catch (Exception e) {
			if (Statics.stdout) e.printStackTrace();
			return false;
		}
	}
	
	private static boolean isLinux() {
		try {
			String osName = System.getProperty("os.name");
			return osName.toLowerCase().contains("linux");
		} catch (Exception e) {
			if (Statics.stdout) e.printStackTrace();
			return false;
		}
	}
	
	private static boolean isMac() {
		try {
			String osName = System.getProperty("os.name");
			return osName.toLowerCase().contains("mac");
		} catch (Exception e) {
			if (Statics.stdout) e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Checks in the order Android, Windows, Linux, Mac, so an Android runtime reports "a" before
	 * the Linux test, which matches by substring of os.name, is reached.
	 */
	public static String getOsType() {
		if (isAndroid()) return "a";
		if (isWindows()) return "w";
		if (isLinux()) return "l";
		if (isMac()) return "m";
		return "o";
	}
	
	public static boolean isShutdown() {
		return Statics.shutdown;
	}
	
	public static boolean isRunning() {
		return Statics.running;
	}
	
	/**
	 * Dispatches args[0], with the setting file path in args[1]; missing arguments throw and are
	 * printed. Whatever happens, the finally block waits one second and calls System.exit with
	 * returnCode. The start verb therefore exits only after listenShutdown returns.
	 */
	public static void main(String[] args) {
		int returnCode = -1;
		File confFile = null;
		DataSet settingData = null;
		
		try {
			String command = args[0];
			String confPath = args[1];
			String host;
			boolean ok;
			
			if (command.equals(COMMAND_START)) {
				int sleep = 0;
				// An optional third argument delays the start by that many seconds.
				if (args.length > 2) sleep = Util.toInteger(args[2]);
				if (sleep > 0) Thread.currentThread().sleep(1000 * sleep);
				startup(confPath);
				listenShutdown();
				returnCode = RETURN_CODE_COULD_NOT_INITIALIZE;
				
			} else if (command.equals(COMMAND_STOP)) {
				stop(confPath);
				returnCode = RETURN_CODE_SUCCESS;
				
			} else if (command.equals(COMMAND_NEWID)) {
				// Sets tmpDirPath, which getTmpFile builds on, before any config write. NG is
				// printed when the agreement flag exists or an ID is already set; otherwise
				// ConfigLogic.registerNewId decides between OK and NG.
				confFile = new File(confPath);
				String basePath = confFile.getParentFile().getParent();
				tmpDirPath = basePath + File.separator + ".tmp";
				File tmpFolder = new File(tmpDirPath);
				if (!tmpFolder.exists()) tmpFolder.mkdirs();
				
				settingData = newConfig(confPath);
				Statics.conf = settingData;
				if (existsAgreementFlag(confPath)) {
					System.out.print("NG");
					
				} else if (settingData.getString("SERVER_CONF", "ID").length() != 0) {
					System.out.print("NG");
					
				} else {
					String name = null;
					if (args.length > 2) name = args[2];
					if (ConfigLogic.registerNewId(name) != null) {
						System.out.print("OK");
					} else {
						System.out.print("NG");
					}
				}
				returnCode = RETURN_CODE_SUCCESS;
				
			} else if (command.equals(COMMAND_DEVICE_NUMBER)) {
				confFile = new File(confPath);
				settingData = newConfig(confPath);
				Statics.conf = settingData;
				String id = settingData.getString("SERVER_CONF", "ID");
				String name = settingData.getString("SERVER_CONF", "NAME");
				if (id.length() > 0) {
					System.out.println("");
					System.out.println("This device number: " + Statics.idPrefix(id) + (name.length() > 0 ? " (" + name + ")" : "") + " Version:" + CURRENT_APP_VERSION);
				}
				System.out.println("");
				returnCode = RETURN_CODE_SUCCESS;
				
			} else if (command.equals(COMMAND_DEVICE_CONFIG)) {
				confFile = new File(confPath);
				settingData = newConfig(confPath);
				Statics.conf = settingData;
				restoreNonceConfig();
				
				int httpPort = settingData.getInteger("HTTP_CONF", "PORT");
				System.out.println("http://127.0.0.1:" + httpPort + "/config/welcome?nonce=" + getNonceConfig());
				System.out.println("");
				returnCode = RETURN_CODE_SUCCESS;
				
			} else if (command.startsWith(COMMAND_NAME + ":")) {
				confFile = new File(confPath);
				String basePath = confFile.getParentFile().getParent();
				tmpDirPath = basePath + File.separator + ".tmp";
				File tmpFolder = new File(tmpDirPath);
				if (!tmpFolder.exists()) tmpFolder.mkdirs();
				
				settingData = newConfig(confPath);
				Statics.conf = settingData;
				restoreNonceConfig();
				
				String name = command.substring(command.indexOf(":") + 1, command.length());
				// Names longer than 20 characters, or containing any char from 0 to 31 per
				// Util.matchRangeChars, are refused. Every outcome exits with success, and OK or
				// NG is printed.
				if (name.length() > 20 || Util.matchRangeChars((char)0, (char)31, name)) {
					System.out.println("NG: Invalid name " + name);
					returnCode = RETURN_CODE_SUCCESS;
					
				} else {
					synchronized (Statics.mutex) {
						settingData.setString("SERVER_CONF", "NAME", name);
						ok = updateConfig(settingData);
						if (ok) {
							System.out.println("OK: " + name);
							returnCode = RETURN_CODE_SUCCESS;
						} else {
							System.out.println("NG: Failed to update");
							returnCode = RETURN_CODE_SUCCESS;
						}
					}
				}
				
			} else if (command.equals(COMMAND_LOGS) || command.startsWith(COMMAND_LOGS + ":")) {
				confFile = new File(confPath);
				settingData = newConfig(confPath);
				Statics.conf = settingData;
				restoreNonceConfig();
				
				String baseDirectory = settingData.getString("SERVER_CONF", "BASE_DIRECTORY");
				String printLogDirectory = settingData.getString("SERVER_CONF", "PRINT_LOG_DIRECTORY");
				// Same absolute-or-relative rule as initConfig for the print-log directory.
				if (printLogDirectory.indexOf(":\\") == -1
				&& !printLogDirectory.startsWith("/")) {
					logsBaseDirPath = baseDirectory + File.separator + printLogDirectory;
				} else {
					logsBaseDirPath = printLogDirectory;
				}
				
				// logs:year-month-day chooses the day. Plain logs uses today's date from
				// Util.formatDate1, which is split on "-" in the same way.
				String currentDate = command.indexOf(":") != -1
				? command.substring(command.indexOf(":") + 1, command.length()) : "";
				if (currentDate.length() == 0) currentDate = Util.formatDate1(System.currentTimeMillis());
				
				String[] array = Util.split(new String[3], "-", currentDate);
				String logPath = getLogFilePath(Util.toInteger(array[0]), Util.toInteger(array[1]), Util.toInteger(array[2]), -1);
				
				File logFile = new File(logPath);
				if (logFile.exists() && logFile.isFile()) {
					InputStream input = null;
					try {
						String row = Util.toUNICODE(IOHandler.inputTextFile(logPath), Util.DEFAULT_ENCODING);
						System.out.println("OK: " + currentDate);
						// Stored logs carry HTML markup. Spans and font tags are stripped, <br>
						// becomes CRLF, and red font becomes a ###ERROR### marker.
						row = row.replaceAll("<span class=\"log\">", "");
						row = row.replaceAll("</span>", "");
						row = row.replaceAll("<br>", "\r\n");
						row = row.replaceAll("<font color=\"red\">", "###ERROR### ");
						row = row.replaceAll("</font>", "");
						System.out.println(row);
						returnCode = RETURN_CODE_SUCCESS;
						
					} catch (Exception e) {
						System.out.println("NG: " + e);
						returnCode = RETURN_CODE_SUCCESS;
						
					} finally {
						try {
							if (input != null) input.close();
						} catch (Exception e) {
						}
					}
				} else {
					System.out.println("NG: File not found " + currentDate);
					returnCode = RETURN_CODE_SUCCESS;
				}
				
			} else if (command.equals(COMMAND_ADD_RECV)) {
				confFile = new File(confPath);
				settingData = newConfig(confPath);
				Statics.conf = settingData;
				restoreNonceConfig();
				
				String settingUrl = ConfigLogic.createSettingUrl();
				if (settingUrl != null && settingUrl.length() > 0) {
					System.out.println(settingUrl);
				} else {
					System.out.println("-");
				}
				System.out.println("");
				returnCode = RETURN_CODE_SUCCESS;
				
			} else if (command.equals(COMMAND_UPGRADE_CHECK)) {
				confFile = new File(confPath);
				settingData = newConfig(confPath);
				Statics.conf = settingData;
				restoreNonceConfig();
				
				upgradeCheck(true);
				returnCode = RETURN_CODE_SUCCESS;
				
			} else if (command.equals(COMMAND_UPGRADE_EXECUTE)) {
				confFile = new File(confPath);
				settingData = newConfig(confPath);
				Statics.conf = settingData;
				restoreNonceConfig();
				
				upgradeCheck(false);
				returnCode = RETURN_CODE_SUCCESS;
				
			} else if (command.equals(COMMAND_CHECK)) {
				int timeoutSeconds = 0;
				if (args.length > 2) timeoutSeconds = Util.toInteger(args[2]);
				check(confPath, timeoutSeconds);
				returnCode = RETURN_CODE_SUCCESS;
				
			} else if (command.equals(COMMAND_GET_REMOTE_CONFIG_INFO)) {
				confFile = new File(confPath);
				settingData = newConfig(confPath);
				Statics.conf = settingData;
				restoreNonceConfig();
				
				// Posts the stored nonce and args[2] as recv_id to the local config server's
				// /config/recvconfig and prints every reply line, headers included. Connection
				// errors are rethrown as IOException, so the exit code stays -1.
				String recvId = args[2];
				Socket socket = null;
				InputStream input = null;
				OutputStream output = null;
				String data = null;
				try {
					try {
						int connectTimeout = DEFAULT_CONFIG_TIMEOUT;
						int readTimeout = DEFAULT_CONFIG_TIMEOUT;
						
						host = "127.0.0.1";
						int httpPort = settingData.getInteger("HTTP_CONF", "PORT");
						socket = SocketHandler.createSocket(host, httpPort, false, connectTimeout, readTimeout);
						input = new BufferedInputStream(socket.getInputStream());
						output = new BufferedOutputStream(socket.getOutputStream());
						
						data = "nonce=" + URLEncoder.encode(nonceConfig, Util.DEFAULT_ENCODING)
						+ "&recv_id=" + URLEncoder.encode(recvId, Util.DEFAULT_ENCODING);
						
						StringBuffer buffer = new StringBuffer();
						buffer.append("POST /config/recvconfig HTTP/1.1" + "\r\n");
						buffer.append("Date: " + formatHTTPDate(System.currentTimeMillis(), "GMT") + "\r\n");
						buffer.append("Host: " + host + ":" + httpPort + "\r\n");
						buffer.append("Connection: close" + "\r\n");
						buffer.append("Content-Type: application/x-www-form-urlencoded" + "\r\n");
						// data holds only URL-encoded ASCII, so its char count equals the byte
						// count sent.
						buffer.append("Content-Length: " + data.length() + "\r\n");
						buffer.append("\r\n");
						buffer.append(data);
						
						IOHandler.write(output, buffer.toString());
						
						String message = null;
						while ((message = IOHandler.readLine(input)) != null) {
							data = Util.toUNICODE(message, Util.DEFAULT_ENCODING);
							System.out.println(data);
						}
					} catch (Exception e) {
						throw new IOException(e);
					}
				} finally {
					try {
						if (input != null) input.close();
					} catch (Exception e) {
						if (Statics.stdout) e.printStackTrace();
					}
					try {
						if (output != null) output.close();
					} catch (Exception e) {
						if (Statics.stdout) e.printStackTrace();
					}
					try {
						if (socket != null) socket.close();
					} catch (Exception e) {
						if (Statics.stdout) e.printStackTrace();
					}
				}
				returnCode = RETURN_CODE_SUCCESS;
				
			} else if (command.equals(COMMAND_UPDATE_REMOTE_CONFIG_INFO)) {
				confFile = new File(confPath);
				settingData = newConfig(confPath);
				Statics.conf = settingData;
				restoreNonceConfig();
				
				// Like the get verb, but posts to /config/update_recvconfig and adds args[3] as
				// config_info, declaring the charset in Content-Type.
				String recvId = args[2];
				String configInfo = args[3];
				Socket socket = null;
				InputStream input = null;
				OutputStream output = null;
				String data = null;
				try {
					try {
						int connectTimeout = DEFAULT_CONFIG_TIMEOUT;
						int readTimeout = DEFAULT_CONFIG_TIMEOUT;
						
						host = "127.0.0.1";
						int httpPort = settingData.getInteger("HTTP_CONF", "PORT");
						socket = SocketHandler.createSocket(host, httpPort, false, connectTimeout, readTimeout);
						input = new BufferedInputStream(socket.getInputStream());
						output = new BufferedOutputStream(socket.getOutputStream());
						
						data = "nonce=" + URLEncoder.encode(nonceConfig, Util.DEFAULT_ENCODING)
						+ "&recv_id=" + URLEncoder.encode(recvId, Util.DEFAULT_ENCODING)
						+ "&config_info=" + URLEncoder.encode(configInfo, Util.DEFAULT_ENCODING)
						;
						
						StringBuffer buffer = new StringBuffer();
						buffer.append("POST /config/update_recvconfig HTTP/1.1" + "\r\n");
						buffer.append("Date: " + formatHTTPDate(System.currentTimeMillis(), "GMT") + "\r\n");
						buffer.append("Host: " + host + ":" + httpPort + "\r\n");
						buffer.append("Connection: close" + "\r\n");
						buffer.append("Content-Type: application/x-www-form-urlencoded; charset=" + Util.DEFAULT_ENCODING + "\r\n");
						buffer.append("Content-Length: " + data.length() + "\r\n");
						buffer.append("\r\n");
						buffer.append(data);
						
						IOHandler.write(output, buffer.toString());
						
						String message = null;
						while ((message = IOHandler.readLine(input)) != null) {
							data = Util.toUNICODE(message, Util.DEFAULT_ENCODING);
							System.out.println(data);
						}
					} catch (Exception e) {
						throw new IOException(e);
					}
				} finally {
					try {
						if (input != null) input.close();
					} catch (Exception e) {
						if (Statics.stdout) e.printStackTrace();
					}
					try {
						if (output != null) output.close();
					} catch (Exception e) {
						if (Statics.stdout) e.printStackTrace();
					}
					try {
						if (socket != null) socket.close();
					} catch (Exception e) {
						if (Statics.stdout) e.printStackTrace();
					}
				}
				returnCode = RETURN_CODE_SUCCESS;
				
			} else {
				// Set before throwing, so the process exits with the invalid-command code instead
				// of -1.
				returnCode = RETURN_CODE_INVALID_COMMAND;
				throw new IllegalArgumentException("invalid command. " + command);
			}
		} catch (Exception e) {
			e.printStackTrace();
			
		} finally {
			try {
				Thread.currentThread().sleep(1000);
			} catch (Exception e) {
				if (Statics.stdout) e.printStackTrace();
			}
			System.exit(returnCode);
		}
	}
}
