package lib.serv;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import lib.util.Util;

/**
 * Writes messages to <dir>/<prefix>yyyy-MM-dd_print.log (yyyy-MM-dd-HH when hourly), each ending
 * with "<br>" (the `logs` command makes it the line break), errors inside <font color="red">..</font>
 * once; the `logs` command strips this markup. An empty dir writes to the console only.
 */
public class Logger
{
	public static boolean hourly = false;

	private static final String FILE_SUFFIX = "_print.log";
	private static final String NOTICE_TAG = "<span class=\"log\">";
	private static final String ERROR_TAG = "<font color=\"red\">";

	private String dir;
	private String prefix;
	private int logLevel = 0;
	private boolean onlyTaggedMessage = false;

	private String filePath = null;
	private OutputStream out = null;

	public Logger(String dir, String prefix)
	{
		this.dir = (dir == null) ? "" : dir;
		this.prefix = (prefix == null) ? "" : prefix;
	}

	/**
	 * Level 1 or less also shows the file's messages on the console.
	 */
	public void setLogLevel(int logLevel)
	{
		this.logLevel = logLevel;
	}

	/**
	 * Keeps only messages that carry notice or error markup.
	 */
	public void setOnlyTaggedMessage(boolean onlyTaggedMessage)
	{
		this.onlyTaggedMessage = onlyTaggedMessage;
	}

	public void printNotice(String message)
	{
		print(message, false);
	}

	public void printError(String message)
	{
		print(message, true);
	}

	private synchronized void print(String message, boolean error)
	{
		if (onlyTaggedMessage && (message.indexOf(NOTICE_TAG) == -1) && (message.indexOf(ERROR_TAG) == -1)) return;

		long now = System.currentTimeMillis();
		String line = Util.formatDate5(now) + " " + message;
		if ((dir.length() == 0) || (logLevel <= 1))
		{
			if (error) System.err.println(line);
			else       System.out.println(line);
		}
		if (dir.length() == 0) return;

		try
		{
			String path = dir + File.separator + prefix + Util.formatDate1(now)
			            + (hourly ? "-" + Util.formatDate(now).substring(8, 10) : "") + FILE_SUFFIX;
			if (!path.equals(filePath))
			{
				shutdown();
				out = new FileOutputStream(path, true);
				filePath = path;
			}
			if (error && line.indexOf(ERROR_TAG) == -1) line = ERROR_TAG + line + "</font>";
			out.write((line + "<br>").getBytes(Util.DEFAULT_ENCODING));
			out.flush();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Closes the log file; a later message opens it again.
	 */
	public synchronized void shutdown()
	{
		try
		{
			if (out != null) out.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		out = null;
		filePath = null;
	}
}
