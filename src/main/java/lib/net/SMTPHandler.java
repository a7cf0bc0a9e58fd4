/*
 * Sends mail over a plain SMTP socket in one of two ways. The first is a one-shot send that
 * connects, runs the whole HELO, MAIL FROM, RCPT TO, DATA and QUIT exchange, and disconnects. The
 * second is a session kept in fields: open first, then setRecipient once per recipient, then send
 * or sendMultipart, then close, with parts for sendMultipart collected beforehand by addPart. Each
 * step writes a command and checks the three-digit code of the next reply through readReply and
 * getCode, and a mismatch throws IOException carrying the server's line. Body text and header
 * words are converted to ISO-2022-JP through Util, headers are split into MIME B encoded words,
 * and attachments are written in base64.
 */
package lib.net;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.TimeZone;

import lib.io.IOHandler;
import lib.util.DataSet;
import lib.util.Util;

public class SMTPHandler {
  public static final String SMTP_HOST = "SMTP_HOST";
  public static final String SMTP_PORT = "SMTP_PORT";
  public static final String SMTP_TIMEOUT = "SMTP_TIMEOUT";

  /**
   * Protocol states for the reply-driven loops. Each value records the last command written, so
   * the next reply code is checked against what that command expects. In open, STATUS_SEND_RCPT_TO
   * means MAIL FROM was accepted and recipients may now be added.
   */
  private static final int STATUS_INIT = -1;
  private static final int STATUS_SEND_HELO = 0;
  private static final int STATUS_SEND_MAIL_FROM = 1;
  private static final int STATUS_SEND_RCPT_TO = 2;
  private static final int STATUS_SEND_DATA = 3;
  private static final int STATUS_SEND_MAIL_DATA = 4;
  private static final int STATUS_SEND_QUIT = 5;
  private static final int STATUS_SEND_SUCCESS = 6;

  /**
   * Length of each base64 body line. The raw buffer holds 72 * 3 / 4 = 54 bytes, and 54 bytes
   * encode to exactly 72 characters: 18 groups of 3 bytes, 4 characters each.
   */
  private static final int MAIL_DATA_LINE_SIZE = 72;

  /**
   * The current time in milliseconds is appended for each message, so each multipart body gets its
   * own boundary string.
   */
  private static final String BOUNDARY = "--------------------BOUNDARY";
  private static final String LINE_END = "\r\n";

  private String smtpHost;
  private int smtpPort;
  private int timeout;
  private String clientName;

  /**
   * Session state set by open and cleared by close. setRecipient, send(subject, ...) and
   * sendMultipart write and read through these fields, so they need a successful open first.
   */
  private Socket socket;
  private InputStream ins;
  private OutputStream outs;
  private String mailFrom;
  private String mailTo;
  /**
   * Parts collected by addPart and keyed by their insertion index; sendMultipart clears it when
   * done, whether it succeeded or not.
   */
  private DataSet partList;

  /**
   * コンストラクタ
   * @param smtpHost SMTP接続先ホスト名
   * @param smtpPort SMTP接続先ポート番号
   * @param timeout SMTP接続時のタイムアウト
   * @param clientName 接続ホスト名。nullの場合、接続ホスト名はローカルホストになります。
   */
  public SMTPHandler (String smtpHost, int smtpPort, int timeout, String clientName) {
    this.smtpHost = smtpHost;
    this.smtpPort = smtpPort;
    this.timeout = timeout;
    this.clientName = clientName;
    // When no client name is given, the local host name is used in HELO. If that lookup fails, the
    // stack trace is printed and clientName keeps the value passed in.
    if (this.clientName == null || this.clientName.length() == 0) {
      try {
        this.clientName = InetAddress.getLocalHost().getHostName();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * 送信元を指定してSMTP接続をします。
   * 送信先はsetRecipient(String)メソッドで指定してください。
   * @param mailFrom 送信元
   * @throws IOException
   */
  public void open (String mailFrom) throws IOException {
    open(mailFrom, null);
  }

  /**
   * 送信元、送信先を指定してSMTP接続をします。
   * @param mailFrom 送信元
   * @param mailTo 送信先
   * @throws IOException
   */
  public void open (String mailFrom, String mailTo) throws IOException {
    try {
      if (mailFrom == null || mailFrom.length() == 0) {
        throw new IOException("FROM Email Address is empty.");
      }
      // CR and LF become spaces so the address cannot end the command line and start another SMTP
      // command.
      String from = Util.replace("\n", " ", Util.replace("\r", " ", mailFrom));
      // open never sends RCPT TO for mailTo. It only fills the To header of later messages, so
      // recipients must still be registered with setRecipient.
      String to = mailTo;
      if (to != null) {
        to = Util.replace("\n", " ", Util.replace("\r", " ", to));
      }

      socket = SocketHandler.createSocket(smtpHost, smtpPort, timeout);
      outs = new BufferedOutputStream(socket.getOutputStream());
      ins = new BufferedInputStream(socket.getInputStream());

      this.mailFrom = from;
      this.mailTo = to;

      // Expected sequence: the 220 greeting is answered with HELO, the next 250 with MAIL FROM,
      // and a further 250 ends the loop with the connection left open. Any other code, in any
      // state, throws.
      int status = STATUS_INIT;
      String line = null;
      loop : while ((line = readReply(ins)) != null) {
        String code = getCode(line);
        switch (status) {
        case STATUS_INIT :
          if (code.equals("220")) {
            //  HELO
            IOHandler.write(outs, "HELO " + clientName + LINE_END);
            status = STATUS_SEND_HELO;
          } else {
            throw new IOException(line);
          }
          break;
        case STATUS_SEND_HELO :
          if (code.equals("250")) {
            //  MAIL FROM
            IOHandler.write(outs, "MAIL FROM:" + this.mailFrom + LINE_END);
            status = STATUS_SEND_MAIL_FROM;
          } else {
            throw new IOException(line);
          }
          break;
        case STATUS_SEND_MAIL_FROM :
          if (code.equals("250")) {
            status = STATUS_SEND_RCPT_TO;
            break loop;
          } else {
            throw new IOException(line);
          }
        default :
          throw new IOException(line);
        }
      }
      // Reached when the stream ends before MAIL FROM got its 250, because status becomes
      // STATUS_SEND_RCPT_TO only at that break.
      if (status != STATUS_SEND_RCPT_TO) throw new IOException("Connection closed before MAIL FROM was accepted.");
    } catch (IOException ioe) {
      // The socket is closed before rethrowing, so a failed open does not leave the connection up;
      // any other exception is wrapped in IOException.
      if (socket != null) socket.close();
      throw ioe;
    } catch (Exception e) {
      if (socket != null) socket.close();
      throw new IOException(e);
    }
  }

  /**
   * SMTP接続をクローズします。
   * @throws IOException
   */
  public void close () throws IOException {
    // Anything but a 221 reply to QUIT throws. A null reply at the end of the stream gives an
    // empty code and throws as well.
    try {
      //  QUIT
      IOHandler.write(outs, "QUIT" + LINE_END);
      String line = readReply(ins);
      String code = getCode(line);
      if (code.equals("221")) {
        //  finish
      } else {
        throw new IOException(line);
      }
    } catch (IOException ioe) {
      throw ioe;
    } catch (Exception e) {
      throw new IOException(e);
    } finally {
      // Runs even when QUIT failed: it closes the streams and socket, ignores close errors, and
      // resets the session fields so the same instance can be opened again. partList is not
      // touched here.
      try {
        if (ins != null) ins.close();
        if (outs != null) outs.close();
        if (socket != null) socket.close();
      } catch (IOException ignore) {
      }
      socket = null;
      outs = null;
      ins = null;
      mailFrom = null;
      mailTo = null;
    }
  }

  /**
   * メール送信をします。
   * @param emailFrom From アドレス
   * @param mailTo 送信先
   * @param subject Subject
   * @param text 本文
   * @throws IOException
   */
  public void send (String emailFrom, String mailTo, String subject, String text) throws IOException {
    send(null, emailFrom, null, mailTo, subject, text);
  }

  /**
   * メール送信をします。
   * @param emailFrom From アドレス
   * @param name FROM名
   * @param mailTo 送信先
   * @param subject Subject
   * @param text 本文
   * @throws IOException
   */
  public void send (String emailFrom, String name, String mailTo, String subject, String text) throws IOException {
    send(null, emailFrom, name, mailTo, subject, text);
  }

  /**
   * メール送信をします。
   * @param mailFrom Return-Pathを指定する場合、Return-Pathアドレスを指定します。nullを指定するとemailFromと同じになります。
   * @param emailFrom From アドレス
   * @param name FROM名
   * @param mailTo 送信先
   * @param subject Subject
   * @param text 本文
   * @throws IOException
   */
  public void send (String mailFrom, String emailFrom, String name, String mailTo, String subject, String text) throws IOException {
    // Keeps its own socket and streams in locals and never touches the session fields, so it works
    // without open and alongside an open session.
    Socket s = null;
    InputStream is = null;
    OutputStream os = null;
    try {
      // A null Return-Path becomes empty, and an empty one makes MAIL FROM use emailFrom instead.
      if (mailFrom == null) mailFrom = "";
      String returnPath = Util.replace("\n", " ", Util.replace("\r", " ", mailFrom));
      String from = Util.replace("\n", " ", Util.replace("\r", " ", emailFrom));
      String to = Util.replace("\n", " ", Util.replace("\r", " ", mailTo));
      s = SocketHandler.createSocket(smtpHost, smtpPort, timeout);
      os = new BufferedOutputStream(s.getOutputStream());
      is = new BufferedInputStream(s.getInputStream());

      int status = STATUS_INIT;
      String line = null;
      // Unlike open, a reply whose code does not match the current state leaves the state
      // unchanged and the loop keeps reading; only the 4xx/5xx check below ends it with an error.
      // For example, 220, 250, 250, 250, 354, 250, 221 walks through HELO, MAIL FROM, RCPT TO,
      // DATA, message data and QUIT to success.
      loop : while ((line = readReply(is)) != null) {
        String code = getCode(line);
        switch (status) {
        case STATUS_INIT :
          if (code.equals("220")) {
            //  HELO
            IOHandler.write(os, "HELO " + clientName + LINE_END);
            status = STATUS_SEND_HELO;
          }
          break;
        case STATUS_SEND_HELO :
          if (code.equals("250")) {
            //  MAIL FROM
            String from2 = from;
            if (returnPath.length() > 0) from2 = returnPath;
            IOHandler.write(os, "MAIL FROM:" + from2 + LINE_END);
            status = STATUS_SEND_MAIL_FROM;
          }
          break;
        case STATUS_SEND_MAIL_FROM :
          if (code.equals("250")) {
            //  RCPT TO
            IOHandler.write(os, "RCPT TO:" + to + LINE_END);
            status = STATUS_SEND_RCPT_TO;
          }
          break;
        case STATUS_SEND_RCPT_TO :
          if (code.equals("250")) {
            //  DATA
            IOHandler.write(os, "DATA" + LINE_END);
            status = STATUS_SEND_DATA;
          }
          break;
        case STATUS_SEND_DATA :
          if (code.equals("354")) {
            //  datasend
            writeMailData(os, from, name, to, subject, text);
            status = STATUS_SEND_MAIL_DATA;
          }
          break;
        case STATUS_SEND_MAIL_DATA :
          if (code.equals("250")) {
            //  QUIT
            IOHandler.write(os, "QUIT" + LINE_END);
            status = STATUS_SEND_QUIT;
          }
          break;
        case STATUS_SEND_QUIT :
          if (code.equals("221")) {
            //  finish
            status = STATUS_SEND_SUCCESS;
          }
          break;
        }
        // Success is declared only after the 221 reply to QUIT, which itself follows the 250 that
        // accepted the message.
        if (status == STATUS_SEND_SUCCESS) return;
        // Checked after the switch, so a 4xx or 5xx reply fails the send in any state, including
        // the greeting.
        if (code.startsWith("4") || code.startsWith("5")) {
          throw new IOException(line);
        }
      }
      throw new IOException("Connection closed before the final 221.");
    } catch (IOException ioe) {
      throw ioe;
    } catch (Exception e) {
      throw new IOException(e);
    } finally {
      // The one-shot connection is closed here whether the send succeeded or failed.
      try {
        if (is != null) is.close();
        if (os != null) os.close();
        if (s != null) s.close();
      } catch (IOException ignore) {
      }
    }
  }

  /**
   * 送信先をSMTPサーバーに登録します。
   * open()メソッドによるSMTP接続後に連続して複数宛先へメール送信する場合に有効です。
   * @param mailTo 送信先
   * @throws IOException
   */
  public void setRecipient (String mailTo) throws IOException {
    // Sends one RCPT TO over the open session per call, so it can be called repeatedly for several
    // recipients before send. Any reply other than 250 throws with the server's line, and the
    // session stays open either way.
    try {
      if (mailTo == null || mailTo.length() == 0) {
        throw new IOException("TO Email Address is empty.");
      }
      String to = Util.replace("\n", " ", Util.replace("\r", " ", mailTo));
      //  RCPT TO
      IOHandler.write(outs, "RCPT TO:" + to + LINE_END);
      String line = readReply(ins);
      String code = getCode(line);
      if (code.equals("250")) {
      } else {
        throw new IOException(line);
      }
    } catch (IOException ioe) {
      throw ioe;
    } catch (Exception e) {
      throw new IOException(e);
    }
  }

  /**
   * メール送信をします。
   * open()メソッドで指定された送信先がSMTPサーバーに登録されているものとしてメール送信します。
   * @param subject Subject
   * @param text 本文
   * @throws IOException
   */
  public void send (String subject, String text) throws IOException {
    send(subject, null, text);
  }

  /**
   * メール送信をします。
   * open()メソッドで指定された送信先がSMTPサーバーに登録されているものとしてメール送信します。
   * @param subject Subject
   * @param name FROM名
   * @param text 本文
   * @throws IOException
   */
  public void send (String subject, String name, String text) throws IOException {
    // Sends DATA over the open session and expects 354, writes the message, then expects 250; the
    // connection stays open, so close must still be called. From uses the address given to open,
    // and To uses the mailTo given to open, leaving the header out when that was null.
    try {
      //  DATA
      IOHandler.write(outs, "DATA" + LINE_END);
      String line = null;
      int status = STATUS_SEND_DATA;
      loop : while ((line = readReply(ins)) != null) {
        String code = getCode(line);
        switch (status) {
        case STATUS_SEND_DATA :
          if (code.equals("354")) {
            //  datasend
            writeMailData(outs, this.mailFrom, name, this.mailTo, subject, text);
            status = STATUS_SEND_MAIL_DATA;
            // Skips the throw at the end of the loop body; any reply that does not match the
            // current state falls through to it.
            continue loop;
          }
          break;
        case STATUS_SEND_MAIL_DATA :
          if (code.equals("250")) {
            return;
          }
          break;
        }
        throw new IOException(line);
      }
      throw new IOException("Connection closed before the message was accepted.");
    } catch (IOException ioe) {
      throw ioe;
    } catch (Exception e) {
      throw new IOException(e);
    }
  }

  /**
   * Multipartデータを追加します。
   * MultipartデータはsendMultipartコール終了までMimeパートとして保持します。
   * クライアントは複数回コールすることが可能です。
   * @param type Content-Type
   * @param text TEXTデータ。ファイル送信をする場合、nullを指定してください。
   */
  public void addPart (String type, String text) {
    addPart(type, text, null, null);
  }

  /**
   * Multipartデータを追加します。
   * MultipartデータはsendMultipartコール終了までMimeパートとして保持します。
   * クライアントは複数回コールすることが可能です。
   * @param type Content-Type
   * @param filepath ファイルパス。送信するファイルのファイルパス
   * @param filename ファイル名。相手に見えるファイル名
   */
  public void addPart (String type, String filepath, String filename) {
    addPart(type, null, filepath, filename);
  }

  /**
   * Multipartデータを追加します。
   * MultipartデータはsendMultipartコール終了までMimeパートとして保持します。
   * クライアントは複数回コールすることが可能です。
   * @param type Content-Type
   * @param text TEXTデータ。ファイル送信の場合、nullを指定してください。
   * @param filepath ファイルパス。送信するファイルのファイルパス
   * @param filename ファイル名。相手に見えるファイル名
   */
  public void addPart (String type, String text, String filepath, String filename) {
    // The list is created on first use and lasts until sendMultipart clears it, so parts from
    // several calls go into one message in the order they were added.
    if (partList == null) {
      partList = new DataSet();
    }
    DataSet ds = new DataSet();
    ds.setString("CONTENT-TYPE", type);
    ds.setString("TEXT", text);
    ds.setString("FILE_PATH", filepath);
    ds.setString("FILE_NAME", filename);
    // The key is the size before adding, so the first part gets "0", the second "1", and so on.
    partList.setDataSet("" + partList.getSize(), ds);
  }

  /**
   * Multipartメール送信をします。
   * addPartメソッドで追加されたmultipartデータを送信します。
   * open()メソッドで指定された送信先がSMTPサーバーに登録されているものとしてメール送信します。
   * @param subject Subject
   * @throws IOException
   */
  public void sendMultipart (String subject) throws IOException {
    sendMultipart(subject, null);
  }

  /**
   * Multipartメール送信をします。
   * addPartメソッドで追加されたmultipartデータを送信します。
   * open()メソッドで指定された送信先がSMTPサーバーに登録されているものとしてメール送信します。
   * @param subject Subject
   * @param name FROM名
   * @throws IOException
   */
  public void sendMultipart (String subject, String name) throws IOException {
    // Same DATA exchange as send(subject, name, text), but the body is the multipart message built
    // from partList. At least one addPart call must come first, since partList is only created
    // there.
    try {
      //  DATA
      IOHandler.write(outs, "DATA" + LINE_END);
      String line = null;
      int status = STATUS_SEND_DATA;
      loop : while ((line = readReply(ins)) != null) {
        String code = getCode(line);
        switch (status) {
        case STATUS_SEND_DATA :
          if (code.equals("354")) {
            writeMailDataMultipart(outs, this.mailFrom, name, this.mailTo, subject, partList);
            status = STATUS_SEND_MAIL_DATA;
            continue loop;
          }
          break;
        case STATUS_SEND_MAIL_DATA :
          if (code.equals("250")) {
            return;
          }
          break;
        }
        throw new IOException(line);
      }
      throw new IOException("Connection closed before the message was accepted.");
    } catch (IOException ioe) {
      throw ioe;
    } catch (Exception e) {
      throw new IOException(e);
    } finally {
      // Cleared even when sending fails, so parts must be added again before another attempt.
      if (partList != null) {
        partList.clear();
      }
    }
  }

  /**
   * Builds one MIME encoded word of the form =?iso-2022-jp?B?...?=; ISO8859_1 turns each char of
   * the converted string into a single byte for base64. On any exception, the stack trace is
   * printed and the current value of s is returned instead of an encoded word.
   */
  private static String encodeMimeB (String s) {
    try {
      StringBuffer sbuf = new StringBuffer();
      sbuf.append("=?iso-2022-jp?B?");
      //  UNICODEをMS932に変換した後、JISへ変換してBASE64エンコードする
      s = Util.fromUNICODE(s, "MS932");
      s = Util.convertSJIStoJIS(s);
      sbuf.append(Util.encodeBase64(s.getBytes("ISO8859_1")));
      sbuf.append("?=");
      s = sbuf.toString();
    } catch (Exception e) {
      e.printStackTrace();
    }
    return s;
  }

  /**
   * Splits the display name into 20-character chunks, each its own encoded word ending in CRLF,
   * with later chunks prefixed by a space so they fold as continuation lines; the address in angle
   * brackets comes last. For a 45-character name the chunks are 0-20, 20-40 and 40-45, giving
   * three encoded-word lines followed by " <address>". If anything fails, the bare address is
   * returned.
   */
  private static String createMailAddress (String emailAddress, String name) {
    StringBuffer sbuf = new StringBuffer();
    try {
      int base = 20;
      int offset = 0;
      int end = offset + base;
      int length = name.length();
      boolean fin = false;
      // A name of 20 characters or fewer is one chunk, and the loop runs once.
      if (end >= length) {
        end = length;
        fin = true;
      }
      while (true) {
        String s = name.substring(offset, end);
        if (sbuf.length() > 0) sbuf.append(" ");
        sbuf.append(encodeMimeB(s) + LINE_END);
        if (fin) break;
        offset += base;
        end += base;
        if (end >= length) {
          end = length;
          fin = true;
        }
      }
      if (sbuf.length() > 0) sbuf.append(" ");
      sbuf.append("<" + emailAddress + ">");
      return sbuf.toString();
    } catch (Exception e) {
      e.printStackTrace();
    }
    return emailAddress;
  }

  /**
   * Writes the headers, a blank line, the converted body and the lone-dot line that ends the DATA
   * phase. The caller must already have received 354.
   */
  private void writeMailData (OutputStream os, String emailAddress, String name, String emailTo, String subject, String text) throws IOException {
    String from = emailAddress;
    if (name != null && name.length() > 0) {
      from = createMailAddress(from, name);
    }
    //  UNICODEとしてデータを受けとりJISに変換
    text = escapeLeadingDots(Util.convertSJIStoJIS(Util.fromUNICODE(text, "MS932")));

    // The Date header is always given in JST, whatever the default time zone.
    IOHandler.write(os, "Date: " + formatMailDate(System.currentTimeMillis(), "JST") + LINE_END);
    IOHandler.write(os, "From: " + from + LINE_END);
    if (emailTo != null && emailTo.length() > 0) {
      IOHandler.write(os, "To: " + emailTo + LINE_END);
    }
    writeSubject(os, subject);
    IOHandler.write(os, "Content-Type: text/plain; charset=\"ISO-2022-JP\"" + LINE_END);
    IOHandler.write(os, "Content-Transfer-Encoding: 7bit" + LINE_END);
    IOHandler.write(os, LINE_END);
    IOHandler.write(os, text + LINE_END);
    // The body already ends with CRLF, so this writes one empty line and then the "." line that
    // ends DATA.
    IOHandler.write(os, LINE_END + "." + LINE_END);
  }

  /**
   * Builds a multipart/mixed message. Headers naming the boundary come first; then each part gets
   * a delimiter line, its own headers, a blank line and its base64 content; the closing delimiter
   * and the lone-dot terminator end it.
   */
  private void writeMailDataMultipart (OutputStream os, String emailAddress, String name, String emailTo, String subject, DataSet partList) throws IOException {
    String from = emailAddress;
    if (name != null && name.length() > 0) {
      from = createMailAddress(from, name);
    }
    String boundary = BOUNDARY + System.currentTimeMillis();

    IOHandler.write(os, "Date: " + formatMailDate(System.currentTimeMillis(), "JST") + LINE_END);
    IOHandler.write(os, "From: " + from + LINE_END);
    if (emailTo != null && emailTo.length() > 0) {
      IOHandler.write(os, "To: " + emailTo + LINE_END);
    }
    writeSubject(os, subject);
    IOHandler.write(os, "Content-Type: multipart/mixed; boundary=\"" + boundary + "\"" + LINE_END);
    IOHandler.write(os, "MIME-Version: 1.0" + LINE_END);
    IOHandler.write(os, LINE_END);

    for (int i = 0; i < partList.getSize(); i++) {
      DataSet ds = partList.getDataSet(i);
      IOHandler.write(os, "--" + boundary + LINE_END);
      // CR and LF in the caller's content type become spaces so it cannot add header lines; an
      // empty type writes no Content-Type line for that part.
      String type = Util.replace("\n", " ", Util.replace("\r", " ", ds.getString("CONTENT-TYPE")));
      if (type.length() > 0) {
        IOHandler.write(os, "Content-Type: " + type + LINE_END);
      }
      String filename = ds.getString("FILE_NAME");
      if (filename.length() > 0) {
        writeFileName(os, filename);
      }
      IOHandler.write(os, "Content-Transfer-Encoding: base64" + LINE_END);
      IOHandler.write(os, LINE_END);
      //  data
      InputStream is = null;
      try {
        String filepath = ds.getString("FILE_PATH");
        //  content
        if (filepath.length() > 0) {
          is = new BufferedInputStream(new FileInputStream(filepath));
        } else {
          //  content
          //  UNICODEとしてデータを受けとりJISに変換
          byte[] buf = Util.convertSJIStoJIS(Util.fromUNICODE(ds.getString("TEXT"), "MS932")).getBytes("ISO8859_1");
          is = new ByteArrayInputStream(buf);
        }
        //  ロジック
        //    入力ストリームをbuf[54]に保存していく。
        //    buf[54]に達するとBASE64変換し、直後に改行(\r\n)を出力する。
        //    最後に残りのデータを出力する。
        int b = -1;
        // Each full 54-byte buffer becomes one 72-character line. For 130 input bytes, two full
        // lines cover 108 bytes, and the tail step below writes the remaining 22 bytes as one
        // 32-character line.
        byte[] buf = new byte[MAIL_DATA_LINE_SIZE * 3/4];
        int offset = 0;
        while ((b = is.read()) != -1) {
          buf[offset] = (byte)b;
          offset++;
          if (offset == buf.length) {
            IOHandler.write(os, Util.encodeBase64(buf));
            IOHandler.write(os, LINE_END);
            offset = 0;
          }
        }
        if (offset > 0) {
          // Only the first offset bytes are valid, so they are copied into an array of that
          // length; encoding the whole buffer would add stale bytes left from the previous line.
          byte[] tmp = new byte[offset];
          System.arraycopy(buf, 0, tmp, 0, offset);
          IOHandler.write(os, Util.encodeBase64(tmp));
          IOHandler.write(os, LINE_END);
        }
      } catch (Exception e) {
        // A failure reading the file or converting the text ends the message with an IOException,
        // and the input stream is still closed in finally.
        throw new IOException(e);
      } finally {
        try {
          if (is != null) is.close();
        } catch (Exception ignore) {
        }
      }
    }
    // The delimiter with trailing dashes closes the multipart body, then the empty line and lone
    // dot end DATA.
    IOHandler.write(os, "--" + boundary + "--" + LINE_END);
    IOHandler.write(os, LINE_END + "." + LINE_END);
  }

  /**
   * Doubles a dot at the start of every line so no body line can be taken as the end of DATA; the
   * receiving server removes one leading dot. For "a\r\n.b" the result is "a\r\n..b". Null is
   * returned as it is.
   */
  private static String escapeLeadingDots (String s) {
    if (s == null) {
      return s;
    }
    StringBuffer sbuf = new StringBuffer(s.length());
    boolean lineStart = true;
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      if (lineStart && c == '.') sbuf.append('.');
      sbuf.append(c);
      // A new line starts after LF, or after a CR not followed by LF. In a CRLF pair the CR does
      // not start the line; the LF does.
      lineStart = (c == '\n' || (c == '\r' && (i + 1 >= s.length() || s.charAt(i + 1) != '\n')));
    }
    return sbuf.toString();
  }

  /**
   * Writes the subject as encoded words of at most 10 characters each, the first after "Subject: "
   * and the rest on continuation lines starting with a space. A 25-character subject gives chunks
   * 0-10, 10-20 and 20-25 on three lines, and a null or empty subject writes no Subject header.
   */
  private void writeSubject (OutputStream os, String s) throws IOException {
    if (s == null || s.length() == 0) {
      return;
    }
    int from = 0;
    int len = 10;
    int max = s.length();
    int to = from + len;
    String prefix = "Subject: ";
    while (true) {
      if (to > max) to = max;
      String s2 = s.substring(from, to);
      if (from > 0) prefix = " ";
      IOHandler.write(os, prefix + encodeMimeB(s2) + LINE_END);
      from = to;
      to = from + len;
      if (from >= max) break;
    }
  }

  /**
   * Same 10-character chunking as writeSubject, applied to the Content-Disposition filename. The
   * closing quote goes only after the last chunk, where to equals max. A 15-character name gives
   * the header line with the first 10 characters, then a continuation line with the last 5 and the
   * quote.
   */
  private void writeFileName (OutputStream os, String s) throws IOException {
    if (s == null || s.length() == 0) {
      return;
    }
    int from = 0;
    int len = 10;
    int max = s.length();
    int to = from + len;
    String prefix = "Content-Disposition: attachment; filename=\"";
    while (true) {
      if (to > max) to = max;
      String s2 = s.substring(from, to);
      if (from > 0) prefix = " ";
      String suffix = "";
      if (to == max) suffix = "\"";
      IOHandler.write(os, prefix + encodeMimeB(s2) + suffix + LINE_END);
      from = to;
      to = from + len;
      if (from >= max) break;
    }
  }

  /**
   * Locale.US keeps day and month names in English whatever the default locale. A new
   * SimpleDateFormat is created on each call, so no formatter state is shared between callers.
   */
  private static String formatMailDate (long date, String timezoneID) {
    SimpleDateFormat fmt = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z (z)", Locale.US);
    fmt.setTimeZone(TimeZone.getTimeZone(timezoneID));
    return fmt.format(new Date(date));
  }

  /**
   * Reads one reply. The continuation lines of a multi-line reply ("220-..." up to "220 ...") are
   * skipped and its last line is returned; null at the end of the stream.
   */
  private static String readReply (InputStream is) throws IOException {
    String line = null;
    // A line of three characters or fewer, such as "250", also ends the reply.
    while ((line = IOHandler.readLine(is)) != null && line.length() > 3 && line.charAt(3) == '-') {
    }
    return line;
  }

  /**
   * Returns the first three characters in upper case, or "" for null or shorter lines, so code
   * comparisons against it fail and callers throw.
   */
  private static String getCode (String line) {
    String code = "";
    if (line != null && line.length() >= 3) {
      code = line.substring(0, 3).toUpperCase();
    }
    return code;
  }

  /**
   * Command-line test taking host, port, timeout, client name, from, to, subject and text, plus an
   * optional XML argument describing multipart parts. Any error is printed rather than thrown.
   */
  public static void main (String args[]) {
    try {
      String smtpHost = args[0];
      int smtpPort = Integer.parseInt(args[1]);
      int timeout = Integer.parseInt(args[2]);
      String clientName = args[3];
      String mailFrom = args[4];
      String mailTo = args[5];
      String subject = args[6];
      String text = args[7];
      String xml = "";
      if (args.length > 8) {
        xml = args[8];
      }

      SMTPHandler smtp = new SMTPHandler(smtpHost, smtpPort, timeout, clientName);
      // A single recipient without XML goes through the one-shot send, which closes its own
      // connection, so close is not called on this path.
      if (mailTo.indexOf(",") == -1 && xml.length() == 0) {
        smtp.send(mailFrom, "テスト", mailTo, subject, text);
        return;
      }
      // The tokenizer starts with whitespace delimiters, but nextToken(",") switches it to commas
      // for that call and every later one. Addresses are therefore split on commas, and any spaces
      // around them stay in each token.
      StringTokenizer st = new StringTokenizer(mailTo);
      smtp.open(mailFrom);
      while (st.hasMoreTokens()) {
        String token = st.nextToken(",");
        smtp.setRecipient(token);
      }
      if (xml.length() == 0) {
        smtp.send(subject, "テスト", text);
      } else {
        DataSet ds = new DataSet();
        ds.parse(xml, Util.DEFAULT_ENCODING, true);
        // Reads at most 100 parts, whose keys are "PART" plus Util.formatNumber(i, 3); entries
        // with an empty content type are skipped.
        for (int i = 0; i < 100; i++) {
          String index = Util.formatNumber(i, 3);
          String type = ds.getString("PART" + index, "CONTENT-TYPE");
          String textValue = ds.getString("PART" + index, "TEXT");
          String file_path = ds.getString("PART" + index, "FILE_PATH");
          String file_name = ds.getString("PART" + index, "FILE_NAME");
          if (type.length() != 0) {
            smtp.addPart(type, textValue, file_path, file_name);
          }
        }
        smtp.sendMultipart(subject);
      }
      smtp.close();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
