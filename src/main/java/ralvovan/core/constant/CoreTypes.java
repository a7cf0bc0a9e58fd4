/*
 * Shared constants for the relay application: names, flags, protocol and status strings, timing
 * and size limits, ports and header names. Interface fields are implicitly public static final, so
 * a class that implements this interface, as Crypto does, uses them unqualified.
 */
package ralvovan.core.constant;

public interface CoreTypes {

	String DOMAIN_NAME = "relayhub.example";
	/**
	 * Crypto prefixes every HKDF label with this value, so changing it changes every derived key
	 * and breaks agreement with peers that still use the old value.
	 */
	String APP_CODE_NAME = "ralvovan";
	String GROUP_NAME = "RALVOVAN";
	String SOCKET_CONF_FILE_NAME = "socket.conf";
	String PROXY_CONF_FILE_NAME = "proxy.conf";

	String CONF_DIR_NAME = "conf";
	String FILE_SUFFIX_TMP = ".tmp";
	String FILE_SUFFIX_OLD = ".old";

	String FLAG_AGREEMENT = "agreement";
	String FLAG_STARTUP = "startup";
	String FLAG_SHUTDOWN = "shutdown";
	String FLAG_DISABLE_AUTOSTART = "disable_autostart";
	String FLAG_UPGRADE = "upgrade";
	String FLAG_NONCE_CONFIG = "nonce_config";
	String FLAG_TIMESTAMP_NOTICE = "timestamp_notice";

	String PROTOCOL_TCP = "tcp";
	String PROTOCOL_UDP = "udp";
	String SOCKET_SEND = "send";
	String SOCKET_RECV = "recv";
	String SOCKET_CTRL = "ctrl";

	String STATUS_NOOP = "noop";
	String STATUS_PUBLIC_KEY = "pubkey";
	String STATUS_NOTICE = "notice";

	String CONN_SEND_HOST = "send_host";
	String CONN_SEND_RELAY = "send_relay";
	String CONN_RELAY_SEND = "relay_send";
	String CONN_RELAY_RECV = "relay_recv";
	String CONN_RECV_HOST = "recv_host";
	String CONN_RECV_RELAY = "recv_relay";

	/**
	 * Relay control states run from 0 to 2 in connect order: stopped, waiting, connecting.
	 */
	int RELAY_CTRL_STATUS_STOPPED = 0;
	int RELAY_CTRL_STATUS_WAITING = 1;
	int RELAY_CTRL_STATUS_CONNECTING = 2;

	String SUFFIX_AUTHORIZED_KEYWORD_RESET = "+";

	String OK = "OK";
	String NG = "NG";
	String LINE_END = "\r\n";

	String RELAY_PROC_TYPE_UTIL = "util";
	String RELAY_PROC_TYPE_IDGN = "idgn";
	String RELAY_PROC_TYPE_KEYN = "keyn";
	String RELAY_PROC_TYPE_KEYC = "keyc";
	String RELAY_PROC_TYPE_KWRS = "kwrs";
	String RELAY_PROC_TYPE_IDAD = "idad";
	String RELAY_PROC_TYPE_IDDL = "iddl";
	String RELAY_PROC_TYPE_RCAD = "rcad";
	String RELAY_PROC_TYPE_RCAL = "rcal";
	String RELAY_PROC_TYPE_TIME = "time";

	/**
	 * Each control code fits in one byte (0x00 to 0xFF), so it survives the one-char-per-byte
	 * ISO-8859-1 conversions that Crypto uses.
	 */
	char CTRL_CODE_ESCAPE = 0xFE;
	char CTRL_CODE_NOOP = 0xE0;
	char CTRL_CODE_RESET = 0xE1;
	char CTRL_CODE_TERMINATE = 0xFF;

	int CONTRACT_TYPE_UNLIMITED = 0;
	int CONTRACT_TYPE_TIME_LIMIT = 1;
	int CONTRACT_TYPE_DATA_LIMIT = 2;
	int CONTRACT_TYPE_TIME_DATA_LIMIT = 3;

	int USE_STATUS_VALID = 0;
	int USE_STATUS_VALID_RECV_ONLY = 1;
	int USE_STATUS_VALID_SEND_ONLY = 2;
	int USE_STATUS_INVALID = -1;

	/**
	 * Failure codes are negative, 0 and 1 are the enable and success values, and the named limit
	 * and status cases start at 101.
	 */
	int CONTRACT_ERROR_CODE_FAILED_TO_CONNECT = -3;
	int CONTRACT_ERROR_CODE_FAILED_TO_AUTHORIZE = -2;
	int CONTRACT_ERROR_CODE_FAILURE = -1;
	int CONTRACT_ERROR_CODE_ENABLE = 0;
	int CONTRACT_ERROR_CODE_SUCCESS = 1;
	int CONTRACT_ERROR_CODE_EXPIRED = 101;
	int CONTRACT_ERROR_CODE_NOT_YET = 102;
	int CONTRACT_ERROR_CODE_OUT_OF_SERVICE = 103;
	int CONTRACT_ERROR_CODE_EXCEEDED_DATA_LIMIT = 104;

	int CHECK_INTERVAL_SERVER_STATUS = 60;
	int CHECK_INTERVAL_PROXY_TIMEOUT = 10;
	int CHECK_INTERVAL_STATUS = 1;
	int CHECK_INTERVAL_STATUS_MAX = 60;
	int CHECK_INTERVAL_STATUS_START_STANDBY = 60;
	int CHECK_INTERVAL_RECV_ADD = 5;
	int CHECK_INTERVAL_RECV_ADD_MAX = 3600;
	int CHECK_INTERVAL_RECV_ADD_START_STANDBY = 60;
	int CHECK_INTERVAL_RECV_NAME_OK = 300;

	int WAITING_INTERVAL_RELAY_CONNECT = 1000;
	int WAITING_INTERVAL_RELAY_ACCEPT = 50;
	int WAITING_INTERVAL_RELAY_RECONNECT_MAX = 10000;
	int WAITING_INTERVAL_CONN_POOL = 50;
	int WAITING_INTERVAL_MESSAGE_SYNC = 50;
	int WAITING_INTERVAL_UDP_SYNC = 50;

	/**
	 * 5 * 1024 = 5120; DEFAULT_MESSAGE_SIZE is ten times that, 51200.
	 */
	int DEFAULT_DATA_SIZE = 1024 * 5;
	int DEFAULT_MESSAGE_SIZE = 1024 * 50;
	int DEFAULT_AUTH_KEY_SYNC_TIMEOUT = 60;
	int DEFAULT_SPEED_DELAY_TIME = 5;
	int DEFAULT_RELAY_CONN = 5;
	int DEFAULT_POOL_TIMEOUT = 60 * 3;
	int DEFAULT_CONFIG_TIMEOUT = 20;
	int DEFAULT_REMOTE_MESSAGE_TIMEOUT = 20;
	int DEFAULT_REMOTE_FILE_TIMEOUT = 20;
	int DEFAULT_REMOTE_PROXY_TIMEOUT = 20;
	/**
	 * The 1000L literal keeps the product in long arithmetic, because 1000*60*60*24*365 =
	 * 31,536,000,000 would overflow an int.
	 */
	long DEFAULT_LANG_SETTING_EXPIRES = 1000L * 60 * 60 * 24 * 365;
	int DEFAULT_AUTH_KEY_REFRESH_INTERVAL = 60 * 5;
	int DEFAULT_AUTH_KEY_INTERVAL = 3600 * 24;
	int DEFAULT_NOOP_INTERVAL = 30;
	int DEFAULT_POOL_CHECK_INTERVAL = 10;
	/**
	 * 60*60*24*100 = 8,640,000, which fits in an int.
	 */
	int DEFAULT_AUTH_KEY_EXPIRES_IN = 60 * 60 * 24 * 100;
	int DEFAULT_RECV_SETTING_INTERVAL = 60;
	int DEFAULT_RECV_SETTING_EXPIRES_IN = 600;
	int DEFAULT_BACKUP_INTERVAL = 86400;

	int MAX_SERVER_EXEC_NUM = 10000;
	int MAX_RECV_CONN_ERROR_NUM = 100;
	int MIN_SERVER_READ_TIMEOUT = 1;
	int MAX_RELAY_SERVER_NUM = 2;
	int MAX_PORT_RANGE = 20;
	int MAX_HOST_NO = 1;
	int MAX_CONCURRENT_CONNECTIONS = 10000;
	/**
	 * The 1024L factors keep the product, 2^40 = 1,099,511,627,776, in long arithmetic.
	 */
	long MAX_LOG_TOTAL_SIZE = (1024L * 1024L * 1024L) * 1024L;
	int MAX_LOG_COUNT_SIZE = 4000;
	int MAX_RETRY = 10;
	int MAX_PHRASE_LENGTH = 20;
	int MAX_RELAY_POOL = 100;
	/**
	 * Equals 10^13, which is above the int range and so must be a long.
	 */
	long MAX_DATE_TIME = 10_000_000_000_000L;
	/**
	 * 1024 * 100 = 102,400.
	 */
	int PORY1305_TARGET_DATA_SIZE = 1024 * 100;

	/**
	 * The three base ports are consecutive, from 10000 to 10002.
	 */
	int BASE_SERVER_CONFIG_PORT = 10000;
	int BASE_SHUTDOWN_PORT = 10001;
	int BASE_REMOTE_CONFIG_PROXY_PORT = 10002;

	String HEADER_REMOTE_REQUEST_KEY = "X-Remote-Request-Key";
	String HEADER_RELAY_AUTH_PASSPHRASE = "X-Relay-Passphrase";
	String HEADER_BACKUP_FILE_PATH = "X-Backup-File-Path";
}
