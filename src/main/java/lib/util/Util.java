package lib.util;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Pattern;

/**
 * Static helpers for byte arrays, byte strings (one char per byte, ISO-8859-1), numbers and dates.
 */
public class Util
{
	public static final String DEFAULT_ENCODING = "UTF-8";

	/** Time zone of formatDate(long), formatDate1 and formatDate5. */
	public static String DEFAULT_TIME_ZONE_ID = TimeZone.getDefault().getID();

	private static final SecureRandom RANDOM = new SecureRandom();

	private static final char[] HEX = "0123456789abcdef".toCharArray();

	/**
	 * Stores b at index, creating or growing the array as needed. The content is kept.
	 */
	public static byte[] append(byte[] buf, int index, byte b)
	{
		if (buf == null || index >= buf.length)
		{
			buf = Arrays.copyOf(buf == null ? new byte[0] : buf, newLength(index, buf == null ? 0 : buf.length));
		}
		buf[index] = b;
		return buf;
	}

	/**
	 * The expand methods return an array in which index + 1 is still a valid slot, growing (or
	 * creating) it when needed. The content is kept.
	 */
	public static byte[] expand(int index, byte[] a)
	{
		if (a != null && index + 1 < a.length)
		{
			return a;
		}
		return Arrays.copyOf(a == null ? new byte[0] : a, newLength(index + 1, a == null ? 0 : a.length));
	}

	public static int[] expand(int index, int[] a)
	{
		return expand(index, a, 0);
	}

	/**
	 * New slots, also those of a new array, are set to fill.
	 */
	public static int[] expand(int index, int[] a, int fill)
	{
		if (a != null && index + 1 < a.length)
		{
			return a;
		}
		int oldLength = (a == null) ? 0 : a.length;
		int[] b = Arrays.copyOf(a == null ? new int[0] : a, newLength(index + 1, oldLength));
		Arrays.fill(b, oldLength, b.length, fill);
		return b;
	}

	public static Object[] expand(int index, Object[] a)
	{
		if (a != null && index + 1 < a.length)
		{
			return a;
		}
		return Arrays.copyOf(a == null ? new Object[0] : a, newLength(index + 1, a == null ? 0 : a.length));
	}

	private static int newLength(int index, int length)
	{
		return Math.max(index + 1, Math.max(16, length * 2));
	}

	public static boolean equalsBytes(byte[] a, int ao, int al, byte[] b, int bo, int bl)
	{
		if (a == null || b == null || al != bl)
		{
			return false;
		}
		for (int i = 0; i < al; i++)
		{
			if (a[ao + i] != b[bo + i])
			{
				return false;
			}
		}
		return true;
	}

	public static boolean equals(String s, byte[] b, int off, int len)
	{
		if (b == null || s.length() != len)
		{
			return false;
		}
		return startsWith(s, b, off, len);
	}

	public static boolean startsWith(String s, byte[] b, int off, int len)
	{
		if (b == null || len < s.length())
		{
			return false;
		}
		for (int i = 0, n = s.length(); i < n; i++)
		{
			if (s.charAt(i) != (b[off + i] & 0xff))
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * Like startsWith(s, b, off, len), but the match begins x bytes after off.
	 */
	public static boolean startsWith(String s, byte[] b, int off, int len, int x)
	{
		return startsWith(s, b, off + x, len - x);
	}

	/**
	 * True if the len bytes at off, less the last x of them, end with s.
	 */
	public static boolean endsWith(String s, byte[] b, int off, int len, int x)
	{
		int end = len - x;
		if (end < s.length())
		{
			return false;
		}
		return startsWith(s, b, off + end - s.length(), s.length());
	}

	public static int parseInteger(byte[] b, int off, int len)
	{
		return Integer.parseInt(new String(b, off, len, StandardCharsets.ISO_8859_1));
	}

	public static int parseIntegerHex(byte[] b, int off, int len)
	{
		return Integer.parseInt(new String(b, off, len, StandardCharsets.ISO_8859_1), 16);
	}

	/**
	 * Reads len bytes as a big-endian unsigned number.
	 */
	public static int calcBytes2Int(byte[] b, int off, int len)
	{
		int value = 0;
		for (int i = 0; i < len; i++)
		{
			value = (value << 8) | (b[off + i] & 0xff);
		}
		return value;
	}

	/**
	 * Decodes a byte string in the encoding enc.
	 */
	public static String toUNICODE(String s, String enc)
	{
		if (s == null)
		{
			return null;
		}
		return new String(s.getBytes(StandardCharsets.ISO_8859_1), Charset.forName(enc));
	}

	/**
	 * Encodes s in the encoding enc and returns the bytes as a byte string.
	 */
	public static String fromUNICODE(String s, String enc)
	{
		if (s == null)
		{
			return null;
		}
		return new String(s.getBytes(Charset.forName(enc)), StandardCharsets.ISO_8859_1);
	}

	/**
	 * Converts an MS932 (Shift_JIS) byte string to an ISO-2022-JP (JIS) byte string.
	 */
	public static String convertSJIStoJIS(String s)
	{
		if (s == null)
		{
			return null;
		}
		return fromUNICODE(toUNICODE(s, "MS932"), "ISO-2022-JP");
	}

	public static String encodeBase64(byte[] b)
	{
		return Base64.getEncoder().encodeToString(b);
	}

	/**
	 * Characters outside the Base64 alphabet, such as line breaks, are skipped.
	 */
	public static byte[] decodeBase64(String s)
	{
		return Base64.getMimeDecoder().decode(s);
	}

	/**
	 * Lower case hex of a byte string, two digits per char.
	 */
	public static String toHex(String s)
	{
		if (s == null)
		{
			return null;
		}
		StringBuilder sb = new StringBuilder(s.length() * 2);
		for (int i = 0, n = s.length(); i < n; i++)
		{
			int c = s.charAt(i) & 0xff;
			sb.append(HEX[c >> 4]).append(HEX[c & 0x0f]);
		}
		return sb.toString();
	}

	/**
	 * The byte string of a hex text; the inverse of toHex.
	 */
	public static String toText(String hex)
	{
		if (hex == null)
		{
			return null;
		}
		StringBuilder sb = new StringBuilder(hex.length() / 2);
		for (int i = 0; i + 1 < hex.length(); i += 2)
		{
			sb.append((char)Integer.parseInt(hex.substring(i, i + 2), 16));
		}
		return sb.toString();
	}

	public static String encodeHexEscape(String s, char esc)
	{
		return encodeHexEscape(s, esc, null);
	}

	/**
	 * Escapes each byte of the UTF-8 form of s as esc and two hex digits, except the letters
	 * A-Z and a-z, the digits and the chars in keep (esc itself is always escaped).
	 */
	public static String encodeHexEscape(String s, char esc, char[] keep)
	{
		if (s == null)
		{
			return null;
		}
		StringBuilder sb = new StringBuilder();
		byte[] b = s.getBytes(StandardCharsets.UTF_8);
		for (int i = 0; i < b.length; i++)
		{
			int c = b[i] & 0xff;
			if (c != esc && ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || contains(keep, (char)c)))
			{
				sb.append((char)c);
			}
			else
			{
				sb.append(esc).append(Character.toUpperCase(HEX[c >> 4])).append(Character.toUpperCase(HEX[c & 0x0f]));
			}
		}
		return sb.toString();
	}

	private static boolean contains(char[] chars, char c)
	{
		if (chars != null)
		{
			for (int i = 0; i < chars.length; i++)
			{
				if (chars[i] == c)
				{
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * The inverse of encodeHexEscape. An esc not followed by two hex digits stays as it is.
	 */
	public static String decodeHexEscape(String s, char esc)
	{
		if (s == null)
		{
			return null;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0, n = s.length(); i < n; i++)
		{
			char c = s.charAt(i);
			if (c == esc && i + 2 < n && Character.digit(s.charAt(i + 1), 16) >= 0 && Character.digit(s.charAt(i + 2), 16) >= 0)
			{
				out.write(Character.digit(s.charAt(i + 1), 16) * 16 + Character.digit(s.charAt(i + 2), 16));
				i += 2;
			}
			else
			{
				byte[] b = String.valueOf(c).getBytes(StandardCharsets.UTF_8);
				out.write(b, 0, b.length);
			}
		}
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	/**
	 * Replaces every occurrence of target in source by replacement.
	 */
	public static String replace(String target, String replacement, String source)
	{
		if (source == null || target == null || target.length() == 0)
		{
			return source;
		}
		return source.replace(target, replacement);
	}

	/**
	 * Splits source at each delim into holder[0], holder[1], ...; tokens beyond the holder's
	 * length are dropped and unused slots are null. Returns holder.
	 */
	public static String[] split(String[] holder, String delim, String source)
	{
		Arrays.fill(holder, null);
		if (source == null)
		{
			return holder;
		}
		int start = 0;
		for (int i = 0; i < holder.length; i++)
		{
			int end = source.indexOf(delim, start);
			if (end == -1)
			{
				holder[i] = source.substring(start);
				break;
			}
			holder[i] = source.substring(start, end);
			start = end + delim.length();
		}
		return holder;
	}

	/**
	 * Number of non-overlapping occurrences of sub in source.
	 */
	public static int count(String sub, String source)
	{
		if (source == null || sub == null || sub.length() == 0)
		{
			return 0;
		}
		int count = 0;
		for (int i = source.indexOf(sub); i != -1; i = source.indexOf(sub, i + sub.length()))
		{
			count++;
		}
		return count;
	}

	/**
	 * Sorts a in place and returns it: mode 1 in descending order (newest dated log file name
	 * first), otherwise ascending.
	 */
	public static String[] sort(String[] a, int mode)
	{
		if (mode == 1)
		{
			Arrays.sort(a, Collections.reverseOrder());
		}
		else
		{
			Arrays.sort(a);
		}
		return a;
	}

	/**
	 * True if the whole value matches regex.
	 */
	public static boolean match(String regex, String value)
	{
		return value != null && Pattern.matches(regex, value);
	}

	/**
	 * True if value holds a char from 'from' to 'to'.
	 */
	public static boolean matchRangeChars(char from, char to, String value)
	{
		for (int i = 0, n = value.length(); i < n; i++)
		{
			char c = value.charAt(i);
			if (c >= from && c <= to)
			{
				return true;
			}
		}
		return false;
	}

	public static int toInteger(String s)
	{
		try
		{
			return Integer.parseInt(s.trim());
		}
		catch (Exception e)
		{
			return 0;
		}
	}

	public static long toLong(String s)
	{
		try
		{
			return Long.parseLong(s.trim());
		}
		catch (Exception e)
		{
			return 0;
		}
	}

	public static float toFloat(String s)
	{
		try
		{
			return Float.parseFloat(s.trim());
		}
		catch (Exception e)
		{
			return 0;
		}
	}

	/**
	 * value with leading zeros up to digits digits.
	 */
	public static String formatNumber(int value, int digits)
	{
		StringBuilder sb = new StringBuilder().append(Math.abs((long)value));
		while (sb.length() < digits)
		{
			sb.insert(0, '0');
		}
		return (value < 0) ? "-" + sb : sb.toString();
	}

	/**
	 * A random number from 0 to 999999999.
	 */
	public static int random()
	{
		return RANDOM.nextInt(1000000000);
	}

	/**
	 * yyyyMMddHHmmssSSS in DEFAULT_TIME_ZONE_ID.
	 */
	public static String formatDate(long t)
	{
		return formatDate(t, DEFAULT_TIME_ZONE_ID);
	}

	/**
	 * yyyyMMddHHmmssSSS in the time zone tz.
	 */
	public static String formatDate(long t, String tz)
	{
		return format("yyyyMMddHHmmssSSS", t, tz);
	}

	/**
	 * yyyy-MM-dd in DEFAULT_TIME_ZONE_ID.
	 */
	public static String formatDate1(long t)
	{
		return format("yyyy-MM-dd", t, DEFAULT_TIME_ZONE_ID);
	}

	/**
	 * yyyy/MM/dd HH:mm:ss in DEFAULT_TIME_ZONE_ID.
	 */
	public static String formatDate5(long t)
	{
		return format("yyyy/MM/dd HH:mm:ss", t, DEFAULT_TIME_ZONE_ID);
	}

	private static String format(String pattern, long t, String tz)
	{
		SimpleDateFormat format = new SimpleDateFormat(pattern);
		format.setTimeZone(TimeZone.getTimeZone(tz));
		return format.format(new Date(t));
	}

	/**
	 * The inverse of formatDate(t, tz); 0 if s is null or not in that form.
	 */
	public static long parseDate(String s, String tz)
	{
		if (s == null || s.length() != 17)
		{
			return 0;
		}
		try
		{
			SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmssSSS");
			format.setTimeZone(TimeZone.getTimeZone(tz));
			format.setLenient(false);
			ParsePosition position = new ParsePosition(0);
			Date date = format.parse(s, position);
			return (date == null || position.getIndex() != s.length()) ? 0 : date.getTime();
		}
		catch (Exception e)
		{
			return 0;
		}
	}
}
