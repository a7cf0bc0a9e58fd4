package lib.net;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lib.util.Util;

/**
 * MIMEDecoder class
 * Reads a mail line by line (CRLF stripped, dot-unstuffed, one char per byte) and reports its
 * headers, its parts and their decoded data as the lines arrive.
 * The message itself is the part at level 0, index 0. The parts of a multipart at level n are
 * numbered 0, 1, ... at level n + 1.
 */
public abstract class MIMEDecoder {
	//------------------------------------------------------------
	// private constant
	//------------------------------------------------------------
	private static final String LINE_END = "\r\n"; // NOI18N

	/**
	 * RFC 2047 encoded word: =?charset?B|Q?text?=
	 */
	private static final Pattern ENCODED_WORD = Pattern
			.compile("=\\?([^?]+)\\?([BbQq])\\?([^?]*)\\?="); // NOI18N

	//------------------------------------------------------------
	// variables
	//------------------------------------------------------------
	/**
	 * The open parts, the message first and the innermost last.
	 */
	private List<Part> parts = new ArrayList<Part>();

	/**
	 * create MIMEDecoder object
	 */
	public MIMEDecoder() {
	}

	/**
	 * called once the message header has been read
	 * @param from From (encoded words decoded)
	 * @param toList each address of To (encoded words decoded)
	 * @param subject Subject (encoded words decoded)
	 * @param date Date in milliseconds, 0 if absent or unreadable
	 */
	public abstract void start(String from, List<String> toList,
			String subject, long date);

	/**
	 * called once the header of a part has been read
	 * @param level level
	 * @param index index within its multipart
	 * @param contentType Content-Type
	 */
	public abstract void startPart(int level, int index, String contentType);

	/**
	 * called with the decoded data of a part, piece by piece
	 * @param data data
	 * @param level level
	 * @param index index
	 */
	public abstract void parse(byte[] data, int level, int index);

	/**
	 * called at the delimiter line that ends a part
	 * @param level level
	 * @param index index
	 */
	public abstract void endPart(int level, int index);

	/**
	 * decode one line of the message
	 * @param line line
	 */
	public void decode(String line) {
		if (parts.isEmpty()) {
			parts.add(new Part(0, 0));
		}
		Part part = parts.get(parts.size() - 1);
		if (part.headers != null) {
			readHeader(part, line);
			return;
		}
		// A delimiter line of any open multipart ends the parts opened inside it.
		for (int i = parts.size() - 1; i >= 0; i--) {
			Part multi = parts.get(i);
			if (multi.boundary == null
					|| line.startsWith("--" + multi.boundary) == false) { // NOI18N
				continue;
			}
			while (parts.size() > i + 1) {
				end(parts.remove(parts.size() - 1));
			}
			if (line.startsWith("--" + multi.boundary + "--")) { // NOI18N
				// the close delimiter also ends the multipart; its epilogue is skipped
				end(multi);
			} else {
				parts.add(new Part(multi.level + 1, multi.count++));
			}
			return;
		}
		// preamble and epilogue lines of a multipart carry no data
		if (part.boundary == null && part.ended == false) {
			parseLine(part, line);
		}
	}

	private void readHeader(Part part, String line) {
		if (line.length() > 0) {
			int last = part.headers.size() - 1;
			if ((line.startsWith(" ") || line.startsWith("\t")) && last >= 0) { // NOI18N
				// a folded line continues the header before it
				part.headers.set(last, part.headers.get(last) + line);
			} else {
				part.headers.add(line);
			}
			return;
		}
		// The empty line ends the header.
		List<String> headers = part.headers;
		part.headers = null;
		String type = getHeader(headers, "Content-Type"); // NOI18N
		if (type.length() == 0) {
			type = "text/plain"; // NOI18N
		}
		part.encoding = getHeader(headers, "Content-Transfer-Encoding") // NOI18N
				.toLowerCase();
		if (type.toLowerCase().startsWith("multipart/")) { // NOI18N
			part.boundary = getParameter(type, "boundary"); // NOI18N
		}
		if (part.level == 0) {
			start(decodeWords(getHeader(headers, "From")).trim(), // NOI18N
					splitAddresses(getHeader(headers, "To")), // NOI18N
					decodeWords(getHeader(headers, "Subject")).trim(), // NOI18N
					parseDate(getHeader(headers, "Date"))); // NOI18N
		}
		startPart(part.level, part.index, type);
	}

	private void parseLine(Part part, String line) {
		try {
			byte[] data;
			if (part.encoding.equals("base64")) { // NOI18N
				data = Util.decodeBase64(line);
			} else {
				boolean qp = part.encoding.equals("quoted-printable"); // NOI18N
				// a quoted-printable line ending in "=" continues on the next line
				boolean soft = qp && line.endsWith("="); // NOI18N
				if (soft) {
					line = line.substring(0, line.length() - 1);
				}
				if (qp) {
					line = decodeQuoted(line);
				}
				// The line break is given with the next line: the one before a delimiter line
				// belongs to the delimiter, not to the text.
				if (part.lineEnd) {
					line = LINE_END + line;
				}
				part.lineEnd = !soft;
				data = line.getBytes("ISO8859_1"); // NOI18N
			}
			if (data != null && data.length > 0) {
				parse(data, part.level, part.index);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void end(Part part) {
		if (part.ended == false) {
			part.ended = true;
			endPart(part.level, part.index);
		}
	}

	/**
	 * The value of the first header of that name, unfolded and trimmed; "" if absent.
	 */
	private static String getHeader(List<String> headers, String name) {
		for (int i = 0; i < headers.size(); i++) {
			String header = headers.get(i);
			int colon = header.indexOf(':');
			if (colon > 0 && header.substring(0, colon).trim().equalsIgnoreCase(name)) {
				return header.substring(colon + 1).trim();
			}
		}
		return ""; // NOI18N
	}

	/**
	 * A parameter of a header value such as boundary="xyz"; null if absent.
	 */
	private static String getParameter(String value, String name) {
		String[] params = value.split(";"); // NOI18N
		for (int i = 1; i < params.length; i++) {
			String param = params[i].trim();
			int eq = param.indexOf('=');
			if (eq > 0 && param.substring(0, eq).trim().equalsIgnoreCase(name)) {
				param = param.substring(eq + 1).trim();
				if (param.length() >= 2 && param.startsWith("\"") && param.endsWith("\"")) { // NOI18N
					param = param.substring(1, param.length() - 1);
				}
				return param;
			}
		}
		return null;
	}

	/**
	 * The addresses of a To header, split at commas outside quotes.
	 */
	private static List<String> splitAddresses(String value) {
		List<String> list = new ArrayList<String>();
		boolean quoted = false;
		int from = 0;
		for (int i = 0; i <= value.length(); i++) {
			if (i < value.length() && value.charAt(i) == '"') {
				quoted = !quoted;
			}
			if (i == value.length() || (value.charAt(i) == ',' && !quoted)) {
				String address = decodeWords(value.substring(from, i)).trim();
				if (address.length() > 0) {
					list.add(address);
				}
				from = i + 1;
			}
		}
		return list;
	}

	/**
	 * Decodes the RFC 2047 encoded words of a header value. White space between two encoded
	 * words is dropped; other text is kept as it is.
	 */
	private static String decodeWords(String value) {
		StringBuffer sbuf = new StringBuffer();
		Matcher m = ENCODED_WORD.matcher(value);
		int end = 0;
		while (m.find()) {
			String gap = value.substring(end, m.start());
			if (end == 0 || gap.trim().length() > 0) {
				sbuf.append(gap);
			}
			try {
				String text = m.group(3);
				if (m.group(2).equalsIgnoreCase("B")) { // NOI18N
					text = new String(Util.decodeBase64(text), "ISO8859_1"); // NOI18N
				} else {
					text = decodeQuoted(Util.replace("_", " ", text)); // NOI18N
				}
				sbuf.append(Util.toUNICODE(text, m.group(1)));
			} catch (Exception e) {
				e.printStackTrace();
				sbuf.append(m.group());
			}
			end = m.end();
		}
		sbuf.append(value.substring(end));
		return sbuf.toString();
	}

	/**
	 * Turns each "=XX" into the byte XX; other chars are kept.
	 */
	private static String decodeQuoted(String s) {
		StringBuffer sbuf = new StringBuffer();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			int hi = -1;
			int lo = -1;
			if (c == '=' && i + 2 < s.length()) {
				hi = Character.digit(s.charAt(i + 1), 16);
				lo = Character.digit(s.charAt(i + 2), 16);
			}
			if (hi >= 0 && lo >= 0) {
				sbuf.append((char) (hi * 16 + lo));
				i += 2;
			} else {
				sbuf.append(c);
			}
		}
		return sbuf.toString();
	}

	/**
	 * Reads a date such as "Wed, 5 Mar 2025 12:34:56 +0900 (JST)"; 0 if absent or unreadable.
	 */
	private static long parseDate(String value) {
		if (value.length() == 0) {
			return 0;
		}
		try {
			// the text after the zone, such as "(JST)", is not read
			SimpleDateFormat fmt = new SimpleDateFormat(
					"EEE, d MMM yyyy HH:mm:ss Z", Locale.US); // NOI18N
			return fmt.parse(value).getTime();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}

	//#########################################################################
	/**
	 * Part class: one open part (or the message itself)
	 */
	private static class Part {
		private int level;
		private int index;
		/** header lines until the empty line, then null */
		private List<String> headers = new ArrayList<String>();
		private String encoding = ""; // NOI18N
		/** set for a multipart */
		private String boundary = null;
		/** number of parts opened in this multipart */
		private int count = 0;
		/** a line break is due before the next text line */
		private boolean lineEnd = false;
		private boolean ended = false;

		private Part(int level, int index) {
			this.level = level;
			this.index = index;
		}
	}
}
