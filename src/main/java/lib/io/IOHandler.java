package lib.io;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Static stream and file helpers. Text is handled as byte strings (one char per byte,
 * ISO-8859-1) unless an encoding is given.
 */
public class IOHandler
{
	public static String readLine(InputStream in) throws IOException
	{
		return readLine(in, "ISO8859_1", 0);
	}

	/**
	 * Reads one line byte by byte, so nothing after the LF is consumed. The LF and a CR before it
	 * are stripped. Returns null at end of stream before any byte; a line longer than maxLength
	 * (when above 0) throws ExceedLimitException.
	 */
	public static String readLine(InputStream in, String enc, int maxLength) throws IOException
	{
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		int c = -1;
		while ((c = in.read()) != -1)
		{
			if (c == '\n')
			{
				break;
			}
			buf.write(c);
			if (maxLength > 0 && buf.size() > maxLength + 1)
			{
				throw new ExceedLimitException("line length exceeds the limit of " + maxLength);
			}
		}
		if (c == -1 && buf.size() == 0)
		{
			return null;
		}
		byte[] b = buf.toByteArray();
		int len = b.length;
		if (len > 0 && b[len - 1] == '\r')
		{
			len--;
		}
		if (maxLength > 0 && len > maxLength)
		{
			throw new ExceedLimitException("line length exceeds the limit of " + maxLength);
		}
		return new String(b, 0, len, enc);
	}

	/**
	 * Reads length bytes, fewer only at end of stream; null at end of stream before any byte.
	 */
	public static String readString(InputStream in, int length, String enc) throws IOException
	{
		byte[] b = new byte[length];
		int off = 0;
		while (off < length)
		{
			int n = in.read(b, off, length - off);
			if (n == -1)
			{
				break;
			}
			off += n;
		}
		if (off == 0 && length > 0)
		{
			return null;
		}
		return new String(b, 0, off, enc);
	}

	/**
	 * Writes the byte string s and flushes.
	 */
	public static void write(OutputStream out, String s) throws IOException
	{
		out.write(s.getBytes(StandardCharsets.ISO_8859_1));
		out.flush();
	}

	public static void write(OutputStream out, byte[] b, int off, int len) throws IOException
	{
		out.write(b, off, len);
	}

	/**
	 * The file's bytes as a byte string.
	 */
	public static String inputTextFile(String path) throws IOException
	{
		return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.ISO_8859_1);
	}

	/**
	 * Writes the byte string text to the file, replacing its content.
	 */
	public static void outputTextFile(String text, String path) throws IOException
	{
		OutputStream out = new FileOutputStream(path);
		try
		{
			out.write(text.getBytes(StandardCharsets.ISO_8859_1));
		}
		finally
		{
			out.close();
		}
	}

	/**
	 * Writes the file sourcePath as the single entry entryName of a new zip file zipPath, making
	 * its parent directories. level is the compression level, 0 for the default.
	 */
	public static boolean archiveFile(String zipPath, String entryName, String sourcePath, int level) throws IOException
	{
		File zipFile = new File(zipPath);
		File parent = zipFile.getParentFile();
		if (parent != null && !parent.exists())
		{
			parent.mkdirs();
		}
		InputStream in = new FileInputStream(sourcePath);
		try
		{
			ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile));
			try
			{
				if (level > 0)
				{
					out.setLevel(level);
				}
				out.putNextEntry(new ZipEntry(entryName));
				in.transferTo(out);
				out.closeEntry();
			}
			finally
			{
				out.close();
			}
		}
		finally
		{
			in.close();
		}
		return true;
	}
}
