/*
 * A POP3 mail client over one socket connection. open() connects, waits for the greeting and logs
 * in with USER and PASS through a small state machine. count, list, receive and delete each send
 * one command and accept only a reply starting with "+OK". close() sends QUIT. All of these share
 * the socket and its two buffered streams, so open() must succeed before the others are called. A
 * failure in any of them closes the streams and socket and surfaces as an IOException, so the
 * object cannot be used again after that. main runs the whole sequence, and EmailReceiver prints
 * what the MIME decoder reports.
 */
package lib.net;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import lib.io.IOHandler;
import lib.util.Util;

/**
 * POP3Hander class
 */
public class POP3Handler {
	//------------------------------------------------------------
	// constant
	//------------------------------------------------------------
	/**
	 * consant of POP3 host
	 */
	public final static String POP3_HOST = "POP3_HOST"; // NOI18N
	/**
	 * constant of POP3 port
	 */
	public final static String POP3_PORT = "POP3_PORT"; // NOI18N
	/**
	 * constant of POP3 timeout
	 */
	public final static String POP3_TIMEOUT = "POP3_TIMEOUT"; // NOI18N

	//------------------------------------------------------------
	// private constant
	//------------------------------------------------------------
	private final static int STATUS_INIT = -1;
	/**
	 * Status values for the loop in open(). Each one names the last command sent, so the next
	 * server line is judged as the reply to that command.
	 */
	private final static int STATUS_SEND_USER = 0;
	private final static int STATUS_SEND_PASS = 1;
	private final static int STATUS_SEND_LIST = 2;
	private final static int STATUS_SEND_STAT = 3;
	private final static int STATUS_SEND_RETR = 4;

	/**
	 * POP3 commands end with CR LF.
	 */
	private static final String LINE_END = "\r\n";

	//------------------------------------------------------------
	// variables
	//------------------------------------------------------------
	/**
	 * debug 
	 */
	public static boolean debug = false;

	/**
	 * Connection settings fixed at construction and read only by open().
	 */
	private String host;
	private int port;
	private String userId;
	private String password;
	private int timeout;

	/**
	 * Null until open() assigns them. Every failure path closes all three, and so does close(), so
	 * callers must run open() first and must not reuse the handler after an error.
	 */
	private Socket socket = null;
	private InputStream ins = null;
	private OutputStream outs = null;

	/**
	 * create POP3Handler object
	 * @param host host 
	 * @param port port
	 * @param userId user id 
	 * @param password password
	 * @param timeout timeout
	 */
	public POP3Handler(String host, int port, String userId, String password,
			int timeout) {
		this.host = host;
		this.port = port;
		this.userId = userId;
		this.password = password;
		this.timeout = timeout;
	}

	/**
	 * open POP3 server connection
	 * @throws IOException IO error
	 */
	public void open() throws IOException {
		try {
			// The timeout given to the constructor is passed on when the socket is created.
			socket = SocketHandler.createSocket(host, port, timeout);
			if (debug) {
				System.out.println(socket);
			}
			this.outs = new BufferedOutputStream(socket.getOutputStream());
			this.ins = new BufferedInputStream(socket.getInputStream());

			boolean cont = true;
			// The walk starts at STATUS_INIT, expecting the server greeting. With replies "+OK
			// ready", "+OK" and "+OK", it sends USER, then PASS, then ends the loop. Any other
			// reply code throws an IOException whose message is the server line.
			int status = STATUS_INIT;
			while (cont) {
				String str = IOHandler.readLine(ins);
				if (debug) {
					System.out.println("#" + str);
				}
				// Only the first three characters are compared. "-ERR bad" yields "-ER", which
				// fails the "+OK" check.
				String code = getResponseCode(str);

				switch (status) {
				case STATUS_INIT:
					if (code.equals("+OK")) {
						write(outs, "USER", userId);
						status = STATUS_SEND_USER;
					} else {
						throw new IOException(str);
					}
					break;
				case STATUS_SEND_USER:
					if (code.equals("+OK")) {
						write(outs, "PASS", password);
						status = STATUS_SEND_PASS;
					} else {
						throw new IOException(str);
					}
					break;
				case STATUS_SEND_PASS:
					if (code.equals("+OK")) {
						cont = false;
					} else {
						throw new IOException(str);
					}
					break;
				}
			}
		} catch (IOException ex) {
			// Input, output and socket are closed in that order. Each close has its own guard so
			// one failing close does not skip the rest. The original IOException is then rethrown
			// unchanged.
			try {
				if (ins != null) {
					ins.close();
				}
			} catch (Exception e) {
			}
			try {
				if (outs != null) {
					outs.close();
				}
			} catch (Exception e) {
			}
			try {
				if (socket != null) {
					socket.close();
				}
			} catch (Exception e) {
			}
			throw ex;
		} catch (Exception ex) {
			// Any non-IO exception is wrapped, so callers only ever see IOException. For example,
			// a null line makes getResponseCode throw NullPointerException, which ends up here.
			try {
				if (ins != null) {
					ins.close();
				}
			} catch (Exception e) {
			}
			try {
				if (outs != null) {
					outs.close();
				}
			} catch (Exception e) {
			}
			try {
				if (socket != null) {
					socket.close();
				}
			} catch (Exception e) {
			}
			throw new IOException(ex);
		}
	}

	/**
	 * get number of email
	 * @return number of email 
	 * @throws IOException IO error
	 */
	public int count() throws IOException {
		try {
			write(outs, "STAT", "");
			String str = IOHandler.readLine(ins);
			if (debug) {
				System.out.println("#" + str);
			}
			String code = getResponseCode(str);
			if (code.equals("+OK") == false) {
				throw new IOException(str);
			}

			// A reply such as "+OK 3 1200" splits into "+OK", "3" and "1200", and index 1 gives
			// the message count 3. A reply with no space throws ArrayIndexOutOfBoundsException,
			// which is wrapped into an IOException.
			return Util.toInteger(str.split(" ")[1]);
		} catch (IOException ex) {
			try {
				if (ins != null) {
					ins.close();
				}
			} catch (Exception e) {
			}
			try {
				if (outs != null) {
					outs.close();
				}
			} catch (Exception e) {
			}
			try {
				if (socket != null) {
					socket.close();
				}
			} catch (Exception e) {
			}
			throw ex;
		} catch (Exception ex) {
			try {
				if (ins != null) {
					ins.close();
				}
			} catch (Exception e) {
			}
			try {
				if (outs != null) {
					outs.close();
				}
			} catch (Exception e) {
			}
			try {
				if (socket != null) {
					socket.close();
				}
			} catch (Exception e) {
			}
			throw new IOException(ex);
		}
	}

	/**
	 * get a list of email
	 * @return list of [no,size]
	 * @throws IOException IO error
	 */
	public List<int[]> list() throws IOException {
		List<int[]> list = new ArrayList<int[]>();
		try {
			write(outs, "LIST", "");
			String str = IOHandler.readLine(ins);
			if (debug) {
				System.out.println("#" + str);
			}
			String code = getResponseCode(str);
			if (code.equals("+OK") == false) {
				throw new IOException(str);
			}

			String tmp = null;
			// Lines are read until a lone "." line. A line the server dot-stuffed, such as "..x",
			// loses its first dot. Each line such as "2 512" becomes {2, 512}. If the stream ends
			// before the "." line, the entries read so far are returned.
			while ((tmp = IOHandler.readLine(ins)) != null) {
				if (tmp.equals(".")) {
					break;
				} else if (tmp.startsWith(".")) {
					tmp = tmp.substring(1, tmp.length());
				}
				String[] tmparr = tmp.split(" ");
				int no = Util.toInteger(tmparr[0]);
				int size = Util.toInteger(tmparr[1]);
				int[] dimarr = new int[] { no, size };
				list.add(dimarr);
			}
			return list;
		} catch (IOException ex) {
			try {
				if (ins != null) {
					ins.close();
				}
			} catch (Exception e) {
			}
			try {
				if (outs != null) {
					outs.close();
				}
			} catch (Exception e) {
			}
			try {
				if (socket != null) {
					socket.close();
				}
			} catch (Exception e) {
			}
			throw ex;
		} catch (Exception ex) {
			try {
				if (ins != null) {
					ins.close();
				}
			} catch (Exception e) {
			}
			try {
				if (outs != null) {
					outs.close();
				}
			} catch (Exception e) {
			}
			try {
				if (socket != null) {
					socket.close();
				}
			} catch (Exception e) {
			}
			throw new IOException(ex);
		}
	}

	/**
	 * receive email 
	 * @param no no
	 * @param decoder MIMEDecoder
	 * @throws IOException IO error
	 */
	public void receive(int no, MIMEDecoder decoder) throws IOException {
		try {
			// The message number is sent as decimal text, for example "RETR 5".
			write(outs, "RETR", "" + no);
			String str = IOHandler.readLine(ins);
			if (debug) {
				System.out.println("#" + str);
			}
			String code = getResponseCode(str);
			if (code.equals("+OK") == false) {
				throw new IOException(str);
			}

			String tmp = null;
			// Each body line, after dot-unstuffing, goes to the decoder in arrival order. The
			// terminating "." line is never passed on.
			while ((tmp = IOHandler.readLine(ins)) != null) {
				if (tmp.equals(".")) {
					break;
				} else if (tmp.startsWith(".")) {
					tmp = tmp.substring(1, tmp.length());
				}
				decoder.decode(tmp);
			}
		} catch (IOException ex) {
			try {
				if (ins != null) {
					ins.close();
				}
			} catch (Exception e) {
			}
			try {
				if (outs != null) {
					outs.close();
				}
			} catch (Exception e) {
			}
			try {
				if (socket != null) {
					socket.close();
				}
			} catch (Exception e) {
			}
			throw ex;
		} catch (Exception ex) {
			try {
				if (ins != null) {
					ins.close();
				}
			} catch (Exception e) {
			}
			try {
				if (outs != null) {
					outs.close();
				}
			} catch (Exception e) {
			}
			try {
				if (socket != null) {
					socket.close();
				}
			} catch (Exception e) {
			}
			throw new IOException(ex);
		}
	}

	/**
	 * delete email 
	 * @param no email no
	 * @throws IOException IO error
	 */
	public void delete(int no) throws IOException {
		try {
			// Only the single status line is read, because DELE has no multi-line body.
			write(outs, "DELE", "" + no);
			String str = IOHandler.readLine(ins);
			if (debug) {
				System.out.println("#" + str);
			}
			String code = getResponseCode(str);
			if (code.equals("+OK") == false) {
				throw new IOException(str);
			}

		} catch (IOException ex) {
			try {
				if (ins != null) {
					ins.close();
				}
			} catch (Exception e) {
			}
			try {
				if (outs != null) {
					outs.close();
				}
			} catch (Exception e) {
			}
			try {
				if (socket != null) {
					socket.close();
				}
			} catch (Exception e) {
			}
			throw ex;
		} catch (Exception ex) {
			try {
				if (ins != null) {
					ins.close();
				}
			} catch (Exception e) {
			}
			try {
				if (outs != null) {
					outs.close();
				}
			} catch (Exception e) {
			}
			try {
				if (socket != null) {
					socket.close();
				}
			} catch (Exception e) {
			}
			throw new IOException(ex);
		}
	}

	/**
	 * close connection
	 * @throws IOException IO error
	 */
	public void close() throws IOException {
		// The finally block closes all three resources whatever the QUIT reply is, so the
		// connection ends even when the server refuses QUIT.
		try {
			write(outs, "QUIT", "");
			String str = IOHandler.readLine(ins);
			if (debug) {
				System.out.println("#" + str);
			}
			String code = getResponseCode(str);
			if (code.equals("+OK") == false) {
				throw new IOException(str);
			}

		} catch (IOException ex) {
			throw ex;
		} catch (Exception ex) {

			throw new IOException(ex);
		} finally {
			try {
				if (ins != null) {
					ins.close();
				}
			} catch (Exception e) {
			}
			try {
				if (outs != null) {
					outs.close();
				}
			} catch (Exception e) {
			}
			try {
				if (socket != null) {
					socket.close();
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Returns the first three characters, or an empty string for shorter lines, so a short line
	 * never equals "+OK". A null argument throws NullPointerException.
	 */
	private String getResponseCode(String arg) {
		String code = ""; // NOI18N
		if (arg.length() >= 3) {
			code = arg.substring(0, 3);
		}
		return code;
	}

	private void write(OutputStream outs, String cmd, String arg)
			throws IOException {

		// A null or empty argument sends the bare command, for example "STAT\r\n". Otherwise a
		// space separates the command from its argument, as in "DELE 7\r\n".
		if (arg != null && arg.length() > 0) {
			arg = " " + arg; // NOI18N
		}
		// The command is written before the debug echo, so debug output never delays the protocol.
		IOHandler.write(outs, cmd + arg + LINE_END);
		if (debug) {
			// never print the password itself
			if (cmd.equals("PASS")) {
				System.out.println("$" + cmd + " ****"); // NOI18N
			} else {
				System.out.println("$" + cmd + arg); // NOI18N
			}
		}
	}

	/**
	 * main function
	 * @param args <ul>
	 * <li>args[0] host</li>
	 * <li>args[1] port</li>
	 * <li>args[2] user_id</li>
	 * <li>args[3] password</li>
	 * <li>args[4] timeout</li>
	 * <li>args[5] isVerbose</li>
	 * </ul>
	 */
	public static void main(String[] args) {
		// A missing argument or a non-numeric port or timeout throws here. The error is caught
		// below and printed.
		try {
			String host = args[0];
			int port = Integer.parseInt(args[1]);
			String userId = args[2];
			String password = args[3];
			int timeout = Integer.parseInt(args[4]);
			// print mail contents
			boolean isVerbose = args[5].equals("true"); // NOI18N

			// set debug to true
			debug = true;

			POP3Handler client = new POP3Handler(host, port, userId, password,
					timeout);
			client.open();

			System.out.println("count=" + client.count()); // NOI18N

			// Each message is fetched in the order LIST returned it, using the number from the
			// listing. Messages are only read, never deleted.
			List<int[]> list = client.list();
			for (int i = 0; i < list.size(); i++) {
				int no = list.get(i)[0];
				int size = list.get(i)[1];
				System.out.println("--------------------------------"); // NOI18N
				System.out.println("no=" + no + " size=" + size); // NOI18N
				client.receive(no, new EmailReceiver(isVerbose));
			}

			// Reached only when every earlier step succeeded. After an earlier failure, the
			// failing method has already closed the connection.
			client.close();

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	//#########################################################################
	/**
	 * EmailReceiver class
	 */
	public static class EmailReceiver extends MIMEDecoder {
		/**
		 * The verbose flag decides whether part levels, body bytes and part ends are printed. The
		 * header summary and the content types are printed either way.
		 */
		private boolean verbose;

		/**
		 * create EmailReceiver object
		 * @param isVerbose isVerbose
		 */
		public EmailReceiver(boolean isVerbose) {
			this.verbose = isVerbose;
		}

		/**  
		 * {@inheritDoc}
		 */
		@Override
		public void start(String from, List<String> toList, String subject,
				long date) {
			// Prints one summary line per message: sender, recipient list, subject and the date
			// formatted by Util.formatDate5.
			System.out.println(from + " -> " + toList + " " + subject
					+ " [" + Util.formatDate5(date) + "]"); // NOI18N
		}

		/**  
		 * {@inheritDoc}
		 */
		@Override
		public void startPart(int level, int index, String contentType) {
			if (verbose) {
				System.out.println("level:" + level + " index:" + index); // NOI18N
			}
			System.out.println(contentType);
		}

		/**  
		 * {@inheritDoc}
		 */
		@Override
		public void parse(byte[] data, int level, int index) {
			if (!verbose) {
				return;
			}
			try {
				// The bytes are decoded with the platform default charset, and empty results are
				// skipped.
				String text = new String(data, 0, data.length);
				if (text.length() > 0) {
					System.out.print(text);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		/**  
		 * {@inheritDoc}
		 */
		@Override
		public void endPart(int level, int index) {
			if (!verbose) {
				return;
			}
			// Ends the part's text with a newline, then prints an "end" marker.
			System.out.println(""); // NOI18N
			System.out.println("end"); // NOI18N
		}
	}
}
