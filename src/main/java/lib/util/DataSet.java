package lib.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * An ordered list of (header, name, value) entries, read from and written to INI style files:
 * "[HEADER]" lines, "NAME=value" lines and "#" comment lines. A value is a String or any Object;
 * absent values read as "" or 0.
 *
 * <pre>
 * Setting an existing (header, name) replaces its value in place. A new name goes after the last
 * entry of its header, so headers stay contiguous; a new header is appended.
 * </pre>
 */
public class DataSet
{
	private List entries = new ArrayList();

	private String filePath = null;

	private long lastModified = 0;

	public DataSet()
	{
	}

	/**
	 * Adds the entries of the file path, decoded with enc. Without sections every entry has the
	 * header "". Records the path and its last modified time.
	 */
	public synchronized void parse(String path, String enc, boolean sections) throws IOException
	{
		File file = new File(path);
		long modified = file.lastModified();
		BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), enc));
		try
		{
			String header = "";
			String line = null;
			while ((line = in.readLine()) != null)
			{
				String trimmed = line.trim();
				if (trimmed.length() == 0 || trimmed.startsWith("#"))
				{
					continue;
				}
				if (sections && trimmed.startsWith("[") && trimmed.endsWith("]"))
				{
					header = trimmed.substring(1, trimmed.length() - 1).trim();
					continue;
				}
				int index = line.indexOf('=');
				if (index == -1)
				{
					continue;
				}
				setObject(header, line.substring(0, index).trim(), line.substring(index + 1));
			}
		}
		finally
		{
			in.close();
		}
		filePath = path;
		lastModified = modified;
	}

	public synchronized void write(String path, String enc, boolean sections) throws IOException
	{
		OutputStream out = new FileOutputStream(path);
		try
		{
			write(out, enc, sections);
		}
		finally
		{
			out.close();
		}
	}

	/**
	 * Writes the String entries in enc, with a "[HEADER]" line before each header when sections
	 * is true. Other values are not written.
	 */
	public synchronized void write(OutputStream out, String enc, boolean sections) throws IOException
	{
		StringBuilder sb = new StringBuilder();
		String header = "";
		for (int i = 0; i < entries.size(); i++)
		{
			Object[] entry = (Object[])entries.get(i);
			if (!(entry[2] instanceof String))
			{
				continue;
			}
			if (sections && !entry[0].equals(header))
			{
				header = (String)entry[0];
				if (sb.length() > 0)
				{
					sb.append("\r\n");
				}
				sb.append("[").append(header).append("]\r\n");
			}
			sb.append(entry[1]).append("=").append(entry[2]).append("\r\n");
		}
		out.write(sb.toString().getBytes(enc));
		out.flush();
	}

	public synchronized String getFilePath()
	{
		return filePath;
	}

	public synchronized void setFilePath(String path)
	{
		filePath = path;
	}

	/**
	 * True if the parsed file has been modified since.
	 */
	public synchronized boolean updated()
	{
		if (filePath == null)
		{
			return false;
		}
		return new File(filePath).lastModified() != lastModified;
	}

	public synchronized int getSize()
	{
		return entries.size();
	}

	public synchronized String getHeader(int i)
	{
		return (String)((Object[])entries.get(i))[0];
	}

	public synchronized String getName(int i)
	{
		return (String)((Object[])entries.get(i))[1];
	}

	/**
	 * "HEADER.NAME", or the name alone when the header is "".
	 */
	public synchronized String getKey(int i)
	{
		String header = getHeader(i);
		return (header.length() == 0) ? getName(i) : header + "." + getName(i);
	}

	public synchronized String getString(int i)
	{
		return toString(((Object[])entries.get(i))[2]);
	}

	public synchronized int getInteger(int i)
	{
		return Util.toInteger(getString(i));
	}

	public synchronized long getLong(int i)
	{
		return Util.toLong(getString(i));
	}

	public synchronized DataSet getDataSet(int i)
	{
		return (DataSet)((Object[])entries.get(i))[2];
	}

	public synchronized void clear()
	{
		entries.clear();
	}

	public String getString(String name)
	{
		return getString("", name);
	}

	public int getInteger(String name)
	{
		return getInteger("", name);
	}

	public long getLong(String name)
	{
		return getLong("", name);
	}

	public Object getObject(String name)
	{
		return getObject("", name);
	}

	public void setString(String name, String value)
	{
		setString("", name, value);
	}

	public void setInteger(String name, int value)
	{
		setInteger("", name, value);
	}

	public void setLong(String name, long value)
	{
		setLong("", name, value);
	}

	/**
	 * A null value removes the entry.
	 */
	public void setObject(String name, Object value)
	{
		setObject("", name, value);
	}

	public void setDataSet(String name, DataSet value)
	{
		setObject("", name, value);
	}

	public synchronized String getString(String header, String name)
	{
		return toString(getObject(header, name));
	}

	public synchronized int getInteger(String header, String name)
	{
		return Util.toInteger(getString(header, name));
	}

	public synchronized long getLong(String header, String name)
	{
		return Util.toLong(getString(header, name));
	}

	/**
	 * A null value is stored as "".
	 */
	public synchronized void setString(String header, String name, String value)
	{
		setObject(header, name, (value == null) ? "" : value);
	}

	public synchronized void setInteger(String header, String name, int value)
	{
		setObject(header, name, "" + value);
	}

	public synchronized void setLong(String header, String name, long value)
	{
		setObject(header, name, "" + value);
	}

	private synchronized Object getObject(String header, String name)
	{
		int i = indexOf(header, name);
		return (i == -1) ? null : ((Object[])entries.get(i))[2];
	}

	/**
	 * Replaces the value of (header, name) or adds the entry after the last one of header. A null
	 * value removes the entry.
	 */
	public synchronized void setObject(String header, String name, Object value)
	{
		int i = indexOf(header, name);
		if (value == null)
		{
			if (i != -1)
			{
				entries.remove(i);
			}
		}
		else if (i != -1)
		{
			((Object[])entries.get(i))[2] = value;
		}
		else
		{
			int last = -1;
			for (int j = 0; j < entries.size(); j++)
			{
				if (((Object[])entries.get(j))[0].equals(header))
				{
					last = j;
				}
			}
			entries.add((last == -1) ? entries.size() : last + 1, new Object[] {header, name, value});
		}
	}

	private int indexOf(String header, String name)
	{
		for (int i = 0; i < entries.size(); i++)
		{
			Object[] entry = (Object[])entries.get(i);
			if (entry[0].equals(header) && entry[1].equals(name))
			{
				return i;
			}
		}
		return -1;
	}

	private static String toString(Object value)
	{
		if (value == null)
		{
			return "";
		}
		return (value instanceof String) ? (String)value : value.toString();
	}
}
