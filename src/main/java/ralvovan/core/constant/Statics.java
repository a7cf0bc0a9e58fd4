package ralvovan.core.constant;

import lib.serv.AsynchroTaskManager;
import lib.serv.Logger;
import lib.util.DataSet;

/**
 * State shared by the whole process: settings, logger, task managers and run flags.
 */
public class Statics {

	public static volatile boolean stdout = false;
	public static volatile boolean shutdown = false;
	public static volatile boolean running = false;

	public static DataSet conf = null;
	public static Logger logger = null;
	public static final Object mutex = new Object();

	public static AsynchroTaskManager servers = null;
	public static AsynchroTaskManager sockets = null;
	public static AsynchroTaskManager transfers = null;
	public static AsynchroTaskManager relays = null;
	public static AsynchroTaskManager configs = null;

	/**
	 * Marks a message as a notice; the logger keeps it when only tagged messages are written.
	 */
	public static String notice(String s) {
		return "<span class=\"log\">" + s + "</span>";
	}

	/**
	 * Marks a message as an error; the `logs` command shows it as ###ERROR###.
	 */
	public static String error(String s) {
		return "<font color=\"red\">" + s + "</font>";
	}

	/**
	 * Display form of a device id: the part before '$' ("" for null).
	 */
	public static String idPrefix(String id) {
		if (id == null) return "";
		int index = id.indexOf('$');
		return (index == -1) ? id : id.substring(0, index);
	}

}
