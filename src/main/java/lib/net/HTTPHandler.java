/*
 * Reads and writes HTTP/1.x messages over plain streams, keeping the parsed parts in DataSet maps.
 * For a server, parseRequest or parseRequestHeader reads the request line and headers and merges
 * URL and urlencoded POST parameters. Multipart bodies are walked by calling parseNextBoundary
 * repeatedly; after each file part, readBoundaryFile or skipBoundaryFile must be called before the
 * next part. For a client, sendRequest opens or reuses a socket through SocketHandler and writes
 * the request, and parseResponse then reads the status line and headers, leaving the body in
 * getInputStream. Digest authentication keeps each host's challenge and nonce count in static maps
 * shared by all instances.
 */
package lib.net;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TimeZone;

import javax.net.ssl.TrustManager;

import lib.io.ExceedLimitException;
import lib.io.IOHandler;
import lib.util.DataSet;
import lib.util.Util;

/**
 * Each instance holds the state of one message at a time, and each parse overwrites it; init
 * clears the parse results but leaves request, boundary, socket and totalHeaderLength as they
 * were.
 */
public class HTTPHandler {

  /**
   * Cap per line, passed to IOHandler.readLine for request lines, status lines, header lines and
   * multipart part lines, and used as the size cap for a text part's value in parseNextBoundary.
   */
  public static final int     DEFAULT_MAX_LENGTH_OF_LINE   = 16 * 1024;
  /**
   * Cap on the summed lengths of the first line and the header lines, line ends excluded, tracked
   * in totalHeaderLength; zero or a negative value turns the check off.
   */
  public static final int     DEFAULT_MAX_LENGTH_OF_HEADER = 128 * 1024;
  /**
   * Default cap on one multipart part's data when readBoundaryFile(outs) or skipBoundaryFile is
   * used (100 MiB).
   */
  public static final long    DEFAULT_MAX_LENGTH_OF_FILE   = 100L * 1024 * 1024;
  public static final String  DEFAULT_BOUNDARY             = "---------------------------BOUNDARY";

  /**
   * Keys under which parseRequestLine stores the pieces of the request line in the request
   * DataSet.
   */
  public static final String  METHOD                       = "METHOD";
  public static final String  PATH                         = "PATH";
  public static final String  QUERY                        = "QUERY";
  public static final String  VERSION                      = "VERSION";
  public static final String  BODY                         = "BODY";

  public static final String  GET                          = "GET";
  public static final String  POST                         = "POST";

  /**
   * Keys under which parseResponseLine stores the status line; they share the request field, so
   * getResponseCode only works after parseResponse.
   */
  public static final String  RESPONSE_VERSION             = "RESPONSE_VERSION";
  public static final String  RESPONSE_CODE                = "RESPONSE_CODE";
  public static final String  RESPONSE_MESSAGE             = "RESPONSE_MESSAGE";

  /**
   * Header names written by this class; lookups through getHeader match them regardless of case.
   */
  public static final String  CONTENT_LENGTH               = "Content-Length";
  public static final String  CONTENT_TYPE                 = "Content-Type";
  public static final String  CONTENT_DISPOSITION          = "Content-Disposition";
  public static final String  DATE                         = "Date";
  public static final String  LAST_MODIFIED                = "Last-Modified";
  public static final String  IF_MODIFIED_SINCE            = "If-Modified-Since";
  public static final String  HOST                         = "Host";
  public static final String  USER_AGENT                   = "User-Agent";
  public static final String  CONNECTION                   = "Connection";
  public static final String  PROXY_CONNECTION             = "Proxy-Connection";
  public static final String  AUTHORIZATION                = "Authorization";
  public static final String  CACHE_CONTROL                = "Cache-Control";
  public static final String  PRAGMA                       = "Pragma";
  public static final String  LOCATION                     = "Location";

  /**
   * Compared with startsWith against a part's Content-Disposition value, so the match on
   * "form-data" is case-sensitive.
   */
  public static final String  MULTI_PART                   = "multipart";
  public static final String  FORM_DATA                    = "form-data";

  /**
   * Set as the Content-Type by sendRequest when it sends form data as a POST body.
   */
  public static final String  CONTENT_TYPE_MULTI_PART_FORM_DATA = "multipart/form-data";
  public static final String  CONTENT_TYPE_FORM_URLENCODED       = "application/x-www-form-urlencoded";
  /**
   * The leading space means "multipart/form-data; boundary=X" is matched, and the boundary taken
   * is all text after this marker to the end of the header value.
   */
  public static final String  BOUNDARY_PARAM                     = " boundary=";
  /**
   * The leading space keeps " name=" from matching inside " filename=", since there "name="
   * follows "file" rather than a space.
   */
  public static final String  NAME_PARAM                         = " name=";
  public static final String  FILENAME_PARAM                     = " filename=";

  private static final String LINE_END                     = "\r\n";
  private static final String EMPTY_STRING                 = "";

  /**
   * Looked up linearly by getResponseStatusMessage, which parses each code string with
   * Util.toInteger; codes not listed give "".
   */
  private static final String[][] RESPONSE_STATUS_MESSAGE
                                  = { {"200", "OK"},
                                      {"201", "Created"},
                                      {"204", "No Content"},
                                      {"301", "Moved Permanently"},
                                      {"302", "Moved Temporarily"},
                                      {"304", "Not Modified"},
                                      {"400", "Bad Request"},
                                      {"401", "Unauthorized"},
                                      {"403", "Forbidden"},
                                      {"404", "Not Found"},
                                      {"405", "Method Not Allowed"},
                                      {"500", "Internal Server Error"},
                                      {"502", "Bad Gateway"},
                                      {"503", "Service Unavailable"} };

  /**
   * Returned by getMimeType for an empty name or an extension with no registered type.
   */
  public static final String DEFAULT_MIME_TYPE     = "application/octet-stream";
  /**
   * Copied into mimeTypes by the static block, keyed by lowercase extension.
   */
  private static final String[][] DEFAULT_MIME_TYPE_LIST
                                  = { {"html", "text/html"},
                                      {"htm", "text/html"},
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
                                      {"swf", "application/x-shockwave-flash"},
                                      {"json", "application/json"}
                                    };

  /**
   * When true, request, status and header lines and urlencoded bodies are printed to standard
   * output as they pass.
   */
  public static boolean debug = false;


  /**
   * Shared by all instances; every read and write locks the map itself.
   */
  private static Map<String,String> mimeTypes          = new HashMap<String,String>();
  /**
   * Last WWW-Authenticate value seen for each host name; this map's lock also guards
   * digestAuthNonceCount, so the two maps change together.
   */
  private static Map<String,String> digestAuthChallenge
                                          = new HashMap<String,String>();
  /**
   * Count of digest requests sent for each host under its current challenge; set to 0 when a
   * challenge is registered, so the first nc used is 1.
   */
  private static Map<String,Long> digestAuthNonceCount
                                          = new HashMap<String,Long>();

  static {
    // Runs at class load, so getMimeType knows these types before any registerMimeType call; a
    // later registration of the same extension replaces the entry.
    for (int i = 0; i < DEFAULT_MIME_TYPE_LIST.length; i++) {
      registerMimeType(DEFAULT_MIME_TYPE_LIST[i][0],
                       DEFAULT_MIME_TYPE_LIST[i][1]);
    }
  }

  /**
   * Set by sendRequest or parseResponse(Socket, ...); used to open the response input stream, to
   * close the connection and to add the remote address to null-byte warnings.
   */
  private Socket     socket   = null;
  /**
   * Stream read by every parser; sendRequest sets it to null on a new connection so parseResponse
   * wraps the new socket's input on demand.
   */
  private InputStream  ins     = null;
  private OutputStream outs    = null;
  /**
   * Charset used with Util.toUNICODE and Util.fromUNICODE on names, values and file names; null or
   * empty skips conversion.
   */
  private String     encoding = null;
  /**
   * Holds either the request-line fields or the status-line fields, whichever was parsed last.
   */
  private DataSet    request  = null;
  private DataSet    headers  = null;
  private DataSet    params   = null;
  /**
   * Multipart boundary without its leading dashes; set from a Content-Type header or by a caller,
   * and not cleared by init.
   */
  private String     boundary = null;

  /**
   * Name, text value, file name and Content-Type of the current part, reset at the start of each
   * parseNextBoundary call.
   */
  private String     boundaryName = null;
  private String     boundaryValue = null;
  private String     boundaryFileName = null;
  private String     boundaryType = null;
  /**
   * Set once the closing "--boundary--" delimiter is seen, either as a part line or while reading
   * part data; parseNextBoundary then returns false without reading.
   */
  private boolean    lastBoundary = false;

  /**
   * Raw first line of the last request or response, stored before any check so it is kept even
   * when parsing throws.
   */
  private String     parsedFirstLine = null;
  /**
   * When true, sendRequest and sendRequestDigestAuth put names and values into the query without
   * percent-encoding.
   */
  private boolean    skipURLEncode = false;

  /**
   * Per-instance copy of the line cap; the setter affects every later read.
   */
  private int        maxLengthOfLIne   = DEFAULT_MAX_LENGTH_OF_LINE;
  public int         getMaxLengthOfLIne() { return maxLengthOfLIne; }
  public void        setMaxLengthOfLIne(int v) { maxLengthOfLIne = v; }

  /**
   * Per-instance copy of the header cap, compared with totalHeaderLength.
   */
  private int        maxLengthOfHeader = DEFAULT_MAX_LENGTH_OF_HEADER;
  public int         getMaxLengthOfHeader() { return maxLengthOfHeader; }
  public void        setMaxLengthOfHeader(int v) { maxLengthOfHeader = v; }
  /**
   * Running total added by parseRequestLine, parseResponseLine and parseHeader; init leaves it
   * unchanged.
   */
  private int        totalHeaderLength = 0;


  public HTTPHandler() {
  }

  public String getParsedFirstLine() { return parsedFirstLine; }

  /**
   * This and the getters below return "" before any parse and otherwise whatever request.getString
   * gives for the key.
   */
  public String getRequestMethod() {
    if (request == null) return EMPTY_STRING;
    return request.getString(METHOD);
  }

  public String getRequestPath() {
    if (request == null) return EMPTY_STRING;
    return request.getString(PATH);
  }

  /**
   * Writes into request, so it needs a parsed request line first.
   */
  public void setRequestPath(String path) {
    request.setString(PATH, path);
  }

  /**
   * Same value as getRequestPath: the target up to the first "?".
   */
  public String getRequestURI() {
    return getRequestPath();
  }

  public void setRequestURI(String uri) {
    setRequestPath(uri);
  }

  public String getRequestQuery() {
    if (request == null) return EMPTY_STRING;
    return request.getString(QUERY);
  }

  public String getHTTPVersion() {
    if (request == null) return EMPTY_STRING;
    return request.getString(VERSION);
  }

  public DataSet getParameters() {
    return params;
  }

  public DataSet getHeaders() {
    return headers;
  }

  /**
   * Scans headers in order with the case-insensitive equals, so getHeader("content-type") finds
   * "Content-Type"; the first match wins, so repeated headers give the first value, the rest being
   * stored as name#1 and so on.
   */
  public String getHeader(String key) {
    if (headers == null) return EMPTY_STRING;
    if ((key == null) || (key.length() == 0)) return EMPTY_STRING;

    for (int i = 0; i < headers.getSize(); i++) {
      String k = headers.getKey(i);
      if (k == null) return EMPTY_STRING;

      // A null key ends the scan with "" instead of being skipped.
      if (equals(k, key)) {
        return headers.getString(i);
      }
    }
    return EMPTY_STRING;
  }

  /**
   * Same scan as getHeader, converting the value with DataSet.getInteger; 0 when the header is
   * absent or nothing was parsed.
   */
  public int getHeaderInteger(String key) {
    if (headers == null) return 0;
    if ((key == null) || (key.length() == 0)) return 0;

    for (int i = 0; i < headers.getSize(); i++) {
      String k = headers.getKey(i);
      if (k == null) return 0;

      if (equals(k, key)) {
        return headers.getInteger(i);
      }
    }
    return 0;
  }

  public long getHeaderLong(String key) {
    if (headers == null) return 0;
    if ((key == null) || (key.length() == 0)) return 0;

    for (int i = 0; i < headers.getSize(); i++) {
      String k = headers.getKey(i);
      if (k == null) return 0;

      if (equals(k, key)) {
        return headers.getLong(i);
      }
    }
    return 0;
  }

  public String getParameter(String key) {
    return getParameter(key, false);
  }

  /**
   * With ignoreCase the pairs are scanned with equals, first match wins; without it the DataSet
   * key lookup is used directly.
   */
  public String getParameter(String key, boolean ignoreCase) {
    if (ignoreCase) {
      if (params == null) return EMPTY_STRING;
      if ((key == null) || (key.length() == 0)) return EMPTY_STRING;

      for (int i = 0; i < params.getSize(); i++) {
        String k = params.getKey(i);
        if (k == null) return EMPTY_STRING;

        if (equals(k, key)) {
          return params.getString(i);
        }
      }
      return EMPTY_STRING;
    }

    // Exact-case path; params is null until a parse sets it.
    if (params == null) return EMPTY_STRING;
    return params.getString(key);
  }

  public int getParameterInteger(String key) {
    if (params == null) return 0;
    return params.getInteger(key);
  }

  /**
   * Status code as text, such as "401", valid after parseResponse.
   */
  public String getResponseCode() {
    if (request == null) return EMPTY_STRING;
    return request.getString(RESPONSE_CODE);
  }

  public String getResponseMessage() {
    if (request == null) return EMPTY_STRING;
    return request.getString(RESPONSE_MESSAGE);
  }

  /**
   * Clears the per-message parse results and part fields; request, boundary, socket, streams and
   * totalHeaderLength keep their values.
   */
  private void init() {
    headers         = null;
    params          = null;
    boundaryName    = null;
    boundaryValue   = null;
    boundaryFileName = null;
    boundaryType    = null;
    lastBoundary    = false;
  }


  /**
   * Reads the request line and headers from ins; for a POST whose Content-Type contains
   * "urlencoded", reads exactly Content-Length bytes as the body and appends them to the URL query
   * with "&". Example: "POST /a?x=1" with body "y=2" gives params x=1 and y=2. For multipart
   * bodies only the boundary is recorded, and the body stays in the stream for parseNextBoundary.
   * A maxLength of zero or less turns off the length check.
   */
  public void parseRequest(InputStream ins, int maxLength, String encoding)
    throws IOException {

    init();

    this.ins = ins;
    this.encoding = encoding;

    request = parseRequestLine(ins);
    // Taken before the body is read; the local copy is extended and written back to request.
    String query = request.getString(QUERY);

    headers = parseHeader(ins);

    String contentType = getHeader(CONTENT_TYPE);

    // Only POST bodies are examined; any body on a GET is left unread in the stream.
    if (request.getString(METHOD).equals(POST)) {
      int contentLength = getHeaderInteger(CONTENT_LENGTH);
      // Checked against the declared length before any body byte is read; a missing Content-Length
      // counts as 0 and passes.
      if ((maxLength > 0) && (contentLength > maxLength)) {
        throw new IOException("can't receive POST data more than max length. " +
                                contentLength + " > " + maxLength);
      }

      if (contentType != null) {

        // A substring test, so "application/x-www-form-urlencoded; charset=..." also matches.
        if (contentType.indexOf("urlencoded") != -1) {
          String temp = null;
          if (contentLength > 0) {
            // ISO-8859-1 turns each byte into one char, so the percent-decoding and charset
            // conversion in parseRequestParameter work on the raw bytes.
            temp = IOHandler.readString(ins, contentLength, "ISO8859_1");
          }
          if (debug) {
            System.out.println(Util.toUNICODE(temp, encoding));
          }

          if ((temp != null) && (temp.length() > 0)) {
            if ((query != null) && (query.length() > 0)) {
              // URL pairs come first, so for a repeated name the DataSet receives the body's value
              // last.
              query += "&" + temp;
            } else {
              query = temp;
            }
            request.setString(QUERY, query);
          }
        }

        // Only multipart types carry this parameter; the boundary is later used by
        // parseNextBoundary on the same stream.
        int indexOfBoundary = contentType.indexOf(BOUNDARY_PARAM);
        if (indexOfBoundary > -1) {
          boundary = contentType.substring(indexOfBoundary +
                                           BOUNDARY_PARAM.length());
        }
      }
    }

    // With no query and no body, params stays null and the getters return "" or 0.
    if (query != null) {
      params = parseRequestParameter(query);
    }
  }

  /**
   * Reads only the request line and headers, never the body, and keeps outs for the caller; params
   * come from the URL query alone, and a null query gives an empty DataSet because
   * parseRequestParameter returns its partial result on any exception.
   */
  public void parseRequestHeader(InputStream ins, OutputStream outs,
                                 String encoding)
    throws IOException {

    init();

    this.ins = ins;
    this.outs = outs;
    this.encoding = encoding;

    request = parseRequestLine(ins);

    headers = parseHeader(ins);

    // A POST body is not merged here, unlike parseRequest.
    params = parseRequestParameter(request.getString(QUERY));
  }

  /**
   * Prepares for parseNextBoundary on a stream whose headers were already read elsewhere: set the
   * boundary, then call parseNextBoundary in a loop.
   */
  public void startMultiPartRequest(InputStream ins, String boundary,
                                    String encoding) {
    init();

    this.ins = ins;
    this.boundary = boundary;
    this.encoding = encoding;
  }


  /**
   * Splits the first line on whitespace into method, target and version. Example: "get /p?a=1
   * HTTP/1.1" gives METHOD "GET", PATH "/p", QUERY "a=1", VERSION "HTTP/1.1". A line with fewer
   * than three tokens makes StringTokenizer throw NoSuchElementException rather than IOException.
   */
  private DataSet parseRequestLine(InputStream ins)
    throws IOException {

    DataSet dataset = new DataSet();

    try {
      String line = IOHandler.readLine(ins, "ISO8859_1", maxLengthOfLIne);
      // Set before the null check, so getParsedFirstLine returns null after a closed stream.
      parsedFirstLine = line;
      if (line == null) {
        throw new IOException("could not read request line. (stream has already been closed)");
      }

      // The line end is not counted; the same total keeps growing through parseHeader.
      totalHeaderLength += line.length();
      if ((maxLengthOfHeader > 0)
          && (totalHeaderLength > maxLengthOfHeader)) {
        throw new ExceedLimitException("total header length exceeds the limit of " + maxLengthOfHeader);
      }

      if (debug) {
        System.out.println(line);
      }

      StringTokenizer st = new StringTokenizer(line);

      // Upper-cased before the check, so "get" is accepted as GET.
      String method = st.nextToken().toUpperCase();
      dataset.setString(METHOD, method);

      // Any method other than GET or POST ends parsing with an IOException.
      if (!method.equals(GET) && !method.equals(POST)) {
        throw new IOException("un-supported HTTP method. " + method);
      }

      String URLString = st.nextToken();
      String uri = URLString;
      String query = null;
      // The split is at the first "?": "/p?a=1?b" gives path "/p" and query "a=1?b", and "/p?"
      // gives an empty query.
      int indexOfQuery = URLString.indexOf("?");
      if (indexOfQuery != -1) {
        uri = URLString.substring(0, indexOfQuery);
      }
      dataset.setString(PATH, uri);

      if (indexOfQuery != -1) {
        query = URLString.substring(indexOfQuery + 1);
      }
      if (query != null) {
        dataset.setString(QUERY, query);
      }

      // The version token is stored as sent, "HTTP/" prefix included.
      dataset.setString(VERSION, st.nextToken());

    } catch (IOException e) {
      throw e;
    }

    return dataset;
  }


  /**
   * Reads header lines up to the first empty line. A line over maxLengthOfLIne, the total over
   * maxLengthOfHeader (ExceedLimitException) or the stream ending first throws.
   */
  private DataSet parseHeader(InputStream ins) throws IOException {
    DataSet dataset = new DataSet();

    try {
      String name = null;
      String value = null;
      // Suffix counter for repeated header names.
      int duplicateIndex = 0;
      String line;

      while (true) {
        line = IOHandler.readLine(ins, "ISO8859_1", maxLengthOfLIne);
        if (debug) { System.out.println(line); }

        if (line == null) {
          throw new IOException("could not read header. (stream has already been closed)");
        }
        // The blank line ending the headers adds nothing to the total, and the stream is then left
        // at the body.
        if (line.length() == 0) { break; }
        totalHeaderLength += line.length();
        if ((maxLengthOfHeader > 0)
            && (totalHeaderLength > maxLengthOfHeader)) {
          throw new ExceedLimitException("total header length exceeds the limit of " + maxLengthOfHeader);
        }

        // folded continuation line of the previous header
        if (line.startsWith(" ") || line.startsWith("\t")) {
          // The continuation line is appended with its leading whitespace kept, so "X: a" then "
          // b" gives "a b"; a continuation before any header is dropped.
          if ((name != null) && (name.length() != 0)) {
            dataset.setString(name, dataset.getString(name) + line);
          }
          continue;
        }

        // Name and value are split at the first colon followed by a space; a line such as "Host:x"
        // with no space is skipped.
        int indexOfSeparator = line.indexOf(": ");
        if (indexOfSeparator > -1) {
          name = line.substring(0, indexOfSeparator);
          value = line.substring(indexOfSeparator + 2);

          // repeated header names are stored as name#1, name#2, ...
          if (dataset.getString(name).length() > 0) {
            // Numbering starts at 1 for the second occurrence: three X-A lines give X-A, X-A#1 and
            // X-A#2. Presence is tested by a non-empty value, so an earlier header with an empty
            // value is overwritten rather than numbered.
            duplicateIndex = 1;
            while (true) {
              String tempName = name + "#" + duplicateIndex;
              if (dataset.getString(tempName).length() == 0) {
                name = tempName;
                break;
              }
              duplicateIndex++;
            }
          }

          dataset.setString(name, value);
        }
      }

    } catch (IOException e) {
      throw e;
    } catch (Exception e) {}

    // Reached on the blank line, or after a runtime exception other than an IOException, in which
    // case the headers gathered so far are returned.
    return dataset;
  }


  /**
   * Splits on "=" and "&". Example: "a=1&b=x%20y" gives a=1 and b="x y". A pair without "=" is
   * absorbed into the next name: "flag&x=1" gives the name "flag&x". A trailing "c" with no "=" is
   * dropped. Any exception, including a null argument, returns the pairs parsed so far.
   */
  public DataSet parseRequestParameter(String parameters){
    DataSet dataset = new DataSet();

    try {
      int indexOfName  = -1;
      int indexOfEqual = -1;
      int indexOfValue = -1;

      // indexOfName marks the last delimiter used. Each round takes the name up to the next "="
      // and the value up to the next "&" or the end. Trace "a=1&b=2": "=" at 1 gives "a", "&" at 3
      // gives "1" and moves the mark to 3; "=" at 5 gives "b" and the value "2" runs to the end. A
      // value may hold "=": "a=b=c" gives a="b=c".
      while ((indexOfEqual = parameters.indexOf("=", indexOfName + 1)) != -1){
        String name = parameters.substring(indexOfName + 1, indexOfEqual);
        indexOfName = indexOfEqual;

        indexOfValue = parameters.indexOf("&", indexOfName + 1);

        if (indexOfValue == -1){
          indexOfValue = parameters.length();
        }

        String value = parameters.substring(indexOfName + 1, indexOfValue);
        indexOfName = indexOfValue;

        // Percent-decoding gives one char per byte; Util.toUNICODE then rebuilds multibyte
        // characters in the given charset. If conversion fails, the decoded text is used as is.
        name  = HTTPHandler.URLDecode(name);
        if ((encoding != null) && (encoding.length() > 0)
            && (name.length() > 0)) {
          try {
            name  = Util.toUNICODE(name, encoding);
          } catch (Exception e) {
            e.printStackTrace();
          }
        }

        value = HTTPHandler.URLDecode(value);
        if ((encoding != null) && (encoding.length() > 0)
            && (value.length() > 0)) {
          try {
            value = Util.toUNICODE(value, encoding);
          } catch (Exception e) {
            e.printStackTrace();
          }
        }

        // A name or value holding U+0000 discards the pair by emptying the name; the warning on
        // standard error names the request path and, when a socket is known, the remote address.
        if (containsNullByte(name) || containsNullByte(value)) {
          name = EMPTY_STRING;
          String remoteAddr = EMPTY_STRING;
          if (socket != null) {
            remoteAddr = "" + socket.getInetAddress();
          }
          System.err.println("[WARN] Invalid parameter(contains Null Byte) has been discarded. " + getRequestURI() + " [" + remoteAddr + "]");
        }

        // Empty names are skipped, so "=v" adds nothing.
        if (!name.equals(EMPTY_STRING)) {
          dataset.setString(name, value);
        }
      }
    } catch (Exception e) {}

    // Returns the pairs parsed so far when an exception ends the loop.
    return dataset;
  }

  /**
   * True only when the string contains U+0000; null and empty give false.
   */
  private boolean containsNullByte(String str) {
    try {
      if ((str == null) || (str.length() == 0)) { return false; }

      if (str.indexOf((char) 0) != -1) {
        return true;
      }
      return false;
    } catch (Exception e) {}
    return false;
  }



  public String getBoundaryName(){
    return boundaryName;
  }

  public String getBoundaryValue(){
    return boundaryValue;
  }

  /**
   * Only the last path segment is returned, after the last backslash or slash, so "C:\dir\a.txt"
   * gives "a.txt", "dir/a.txt" gives "a.txt", and "a\b/c" gives "c".
   */
  public String getBoundaryFileName(){
    String result = boundaryFileName;
    if ((result != null) && (result.length() > 0)) {
      // Whichever separator appears later wins, so both Windows and Unix style paths are cut.
      int slashIndex = Math.max(result.lastIndexOf("\\"), result.lastIndexOf("/"));
      if (slashIndex != -1) {
        result = result.substring(slashIndex + 1);
      }
    }
    return result;
  }

  public String getBoundaryType(){
    return boundaryType;
  }


  /**
   * Reads one part's header lines and returns true at the blank line after them. For a part with a
   * non-empty file name it returns with the data still in the stream, so the caller must call
   * readBoundaryFile or skipBoundaryFile before calling again. For any other part it reads the
   * value into boundaryValue at once, up to maxLengthOfLIne bytes, consuming the following
   * delimiter. Returns false at the closing delimiter, at end of stream, or when no boundary is
   * set.
   */
  public boolean parseNextBoundary() throws IOException {

    // Without a boundary there is nothing to split, so the request is treated as having no parts.
    if (boundary == null) return false;

    boundaryName    = null;
    boundaryValue   = null;
    boundaryFileName = null;
    boundaryType    = null;

    // Also ends once readBoundaryValue has met the closing "--boundary--" after a part's data.
    while (lastBoundary == false) {

      String line = IOHandler.readLine(ins, "ISO8859_1", maxLengthOfLIne);
      if (line == null) {
        return false;
      }

      // Only the first part meets its opening "--boundary" line here, because readBoundaryValue
      // consumes each later delimiter and its line end; such lines are passed over.
      if (line.startsWith("--")) {
        if (line.equals("--" + boundary + "--")) {
          lastBoundary = true;
          return false;
        }

      } else if (line.length() == 0) {

        // A part with filename="" is handled like a text field, its data read into boundaryValue.
        if ((boundaryFileName != null) && (boundaryFileName.length() > 0)) {
          return true;

        } else {
          ByteArrayOutputStream dataOUTs = new ByteArrayOutputStream();
          // A text value of maxLengthOfLIne bytes or more ends in ExceedLimitException.
          readBoundaryValue(dataOUTs, maxLengthOfLIne);
          if (dataOUTs.size() > 0) {
            // Left null for an empty part, while the method still returns true.
            boundaryValue = dataOUTs.toString("ISO8859_1");
          }

          // Converted from the raw ISO-8859-1 bytes to the given charset only when an encoding is
          // set.
          if ((encoding != null) && (encoding.length() > 0)
              && (boundaryValue != null) && (boundaryValue.length() > 0)) {
            try {
              boundaryValue = Util.toUNICODE(boundaryValue, encoding);
            } catch (Exception e) {
              e.printStackTrace();
            }

            if (containsNullByte(boundaryValue)) {
              boundaryValue = EMPTY_STRING;
              String remoteAddr = EMPTY_STRING;
              if (socket != null) {
                remoteAddr = "" + socket.getInetAddress();
              }
              System.err.println("[WARN] Invalid parameter(contains Null Byte) has been discarded. " + getRequestURI() + " [" + remoteAddr + "]");
            }
          }

          return true;
        }

      } else {

        // Part header lines without ": " are passed over.
        int indexOfColon = line.indexOf(": ");
        if (indexOfColon == -1) {
          continue;
        }

        String headerName = line.substring(0, indexOfColon);
        String headerValue = line.substring(indexOfColon + 2);

        // The header name matches regardless of case, but the value must start with "form-data"
        // exactly.
        if (equals(headerName, CONTENT_DISPOSITION)) {

          if (headerValue.startsWith(FORM_DATA)) {

            // Searches the whole line. The char after "name=" is taken as the closing delimiter,
            // so a quoted name runs to the next quote. Example: `Content-Disposition: form-data;
            // name="f1"; filename="a.txt"` gives name "f1" and file name "a.txt".
            int indexOfName = line.indexOf(NAME_PARAM);
            if (indexOfName > -1) {
              indexOfName += NAME_PARAM.length();

              char endToken = line.charAt(indexOfName);
              int indexOfNameEnd = line.indexOf(endToken, indexOfName + 1);
              if (indexOfNameEnd > -1) {
                boundaryName = line.substring(indexOfName + 1, indexOfNameEnd);
                if ((encoding != null) && (encoding.length() > 0)
                    && (boundaryName.length() > 0)) {
                  try {
                    boundaryName = Util.toUNICODE(boundaryName, encoding);
                  } catch (Exception e) {
                    e.printStackTrace();
                  }

                  if (containsNullByte(boundaryName)) {
                    boundaryName = EMPTY_STRING;
                    String remoteAddr = EMPTY_STRING;
                    if (socket != null) {
                      remoteAddr = "" + socket.getInetAddress();
                    }
                    System.err.println("[WARN] Invalid parameter(contains Null Byte) has been discarded. " + getRequestURI() + " [" + remoteAddr + "]");
                  }
                }
              }
            }

            // Same extraction for the file name; without one the part is read as a text field.
            indexOfName = line.indexOf(FILENAME_PARAM);
            if (indexOfName > -1) {
              indexOfName += FILENAME_PARAM.length();

              char endToken = line.charAt(indexOfName);
              int indexOfNameEnd = line.indexOf(endToken, indexOfName + 1);
              if (indexOfNameEnd > -1) {
                boundaryFileName = line.substring(indexOfName + 1, indexOfNameEnd);
                if ((encoding != null) && (encoding.length() > 0)
                    && (boundaryFileName.length() > 0)) {
                  try {
                    boundaryFileName = Util.toUNICODE(boundaryFileName, encoding);
                  } catch (Exception e) {
                    e.printStackTrace();
                  }

                  if (containsNullByte(boundaryFileName)) {
                    boundaryFileName = EMPTY_STRING;
                    String remoteAddr = EMPTY_STRING;
                    if (socket != null) {
                      remoteAddr = "" + socket.getInetAddress();
                    }
                    System.err.println("[WARN] Invalid parameter(contains Null Byte) has been discarded. " + getRequestURI() + " [" + remoteAddr + "]");
                  }
                }
              }
            }
          }
        }

        else if (equals(headerName, CONTENT_TYPE)) {
          // Stored as sent, parameters included.
          boundaryType = headerValue;
        }

      }
    }

    // Reached only when lastBoundary was already true on entry.
    return false;
  }


  /**
   * Copies the current file part's data to outs and leaves the stream at the next part's headers;
   * data must be shorter than DEFAULT_MAX_LENGTH_OF_FILE.
   */
  public void readBoundaryFile(OutputStream outs) throws IOException {
    readBoundaryValue(outs, DEFAULT_MAX_LENGTH_OF_FILE);
  }

  /**
   * Same as above with a caller-chosen cap; the limit rule is the one in readBoundaryValue.
   */
  public void readBoundaryFile(OutputStream outs, long maxLength) throws IOException {
    readBoundaryValue(outs, maxLength);
  }

  /**
   * Reads and discards the current part's data so parseNextBoundary can move on.
   */
  public void skipBoundaryFile() throws IOException {
    readBoundaryValue(null, DEFAULT_MAX_LENGTH_OF_FILE);
  }

  // Copies part data to outs (if not null) until the next boundary line;
  // the line break before the boundary is not part of the data. The stream ending first throws.
  private void readBoundaryValue(OutputStream outs, long maxLength) throws IOException {
    // Without a boundary, part data has no end marker and cannot be read.
    if ((boundary == null) || (boundary.length() == 0)) {
      throw new IOException("no boundary.");
    }

    // Pattern sought after each line break: for boundary "XYZ" it is "--XYZ", 5 chars.
    String end = "--" + boundary;

    // lastCRLF holds back bytes from a CR or LF onward that may be the start of "\r\n--boundary";
    // crlfIndex counts them (-1 when none), and crlfCheckBegineIndex is where matching of end
    // starts within them (2 after CR LF, 1 after a bare LF).
    byte[] lastCRLF                = null;
    int    lastCRLFLength          = 0;
    int    crlfIndex               = -1;
    int    crlfCheckBegineIndex    = -1;


    int    ch;
    long   totalReadLength = 0;

    try {

      while ((ch = ins.read()) != -1) {

        // Checked before the new byte is handled, counting only bytes already passed on as data;
        // with maxLength 3 and data "abc", the CR after "abc" finds the count at 3 and throws, so
        // data must be shorter than maxLength.
        if (totalReadLength >= maxLength) {
          throw new ExceedLimitException("data length exceeds the limit of " + maxLength);
        }

        // In normal state plain bytes go straight to outs, and a CR or LF switches to holding.
        if (crlfIndex == -1) {

          if ((ch != '\r') && (ch != '\n')) {
            if (outs != null) {
              outs.write(ch);
            }
            totalReadLength++;

          } else {
            crlfIndex = 0;
          }
        }

        if (crlfIndex == -1) {
          continue;
        }

        // Holds the new byte at position crlfIndex of the buffer.
        lastCRLF = Util.append(lastCRLF, crlfIndex, (byte) ch);
        crlfIndex++;

        // A single held byte cannot yet show whether a line break begins.
        if (crlfIndex == 1) {
          continue;
        }


        // CR LF is the usual break before a delimiter, so matching starts right after it at index
        // 2.
        if (crlfIndex == 2) {
          if (lastCRLF[0] == '\r') {
            if (lastCRLF[1] == '\n') {
              crlfCheckBegineIndex = 2;
              continue;
            } else if (lastCRLF[1] == '\r') {
              if (outs != null) {
                outs.write(lastCRLF[0] & 0xff);
              }
              totalReadLength++;
              lastCRLF = Util.append(lastCRLF, 0, lastCRLF[1]);
              crlfIndex = 1;
              continue;
            } else {
              // CR followed by another byte: both are data and holding ends.
              for (int i = 0; i < crlfIndex; i++) {
                if (outs != null) {
                  outs.write(lastCRLF[i] & 0xff);
                }
                totalReadLength++;
              }
              crlfIndex = -1;
              continue;
            }

          } else if (lastCRLF[0] == '\n') {
            // LF followed by CR or LF: the first LF is data and the second becomes the new start.
            if ((lastCRLF[1] == '\r') || (lastCRLF[1] == '\n')) {
              if (outs != null) {
                outs.write(lastCRLF[0] & 0xff);
              }
              totalReadLength++;
              lastCRLF = Util.append(lastCRLF, 0, lastCRLF[1]);
              crlfIndex = 1;
              continue;
            } else {
              // A bare LF is also accepted as the break before a boundary; matching then counts
              // from index 1, starting with this byte.
              crlfCheckBegineIndex = 1;
            }
          }
        }

        // Number of held bytes after the line break. With end "--XYZ", after "\r\n--X" crlfIndex
        // is 5, the start index 2, so checkLength is 3 and the byte 'X' is compared with
        // end.charAt(2).
        int checkLength = (crlfIndex - crlfCheckBegineIndex);

        if (checkLength > end.length()) {
          throw new IOException("data has not been completed.");

        } else {
          // Only the newest byte is compared; the earlier ones matched in earlier rounds.
          if (lastCRLF[crlfCheckBegineIndex + checkLength - 1] !=
              (byte) end.charAt(checkLength - 1)) {


            // On a mismatch all held bytes but the newest are data. Example: "\r\n-a" with end
            // "--XYZ" writes "\r\n-", then 'a' as data; had the newest been CR or LF it would
            // start a new break instead.
            for (int i = 0; i <= (crlfIndex - 1) - 1; i++) {
              if (outs != null) {
                outs.write(lastCRLF[i] & 0xff);
              }
              totalReadLength++;
            }
            int lastValue = lastCRLF[(crlfIndex - 1)];

            if ((lastValue == '\r') || (lastValue == '\n')) {
              lastCRLF = Util.append(lastCRLF, 0, (byte) lastValue);
              crlfIndex = 1;
              crlfCheckBegineIndex = 1;
              continue;

            } else {

              if (outs != null) {
                outs.write(lastValue & 0xff);
              }
              totalReadLength++;

               crlfIndex = -1;
               crlfCheckBegineIndex = -1;
               continue;
            }
          }

          // A partial match keeps holding bytes.
          if (checkLength < end.length()) {
            continue;
          }



          // The whole delimiter has matched: CR LF or a bare LF ends an ordinary delimiter, "--"
          // marks the closing one and sets lastBoundary, and anything else throws. Delimiter and
          // line end are consumed, leaving the stream at the next part's headers.
          int c = ins.read();
          if (c == '\n') {
            break;
          } else if (c == '\r') {
            int next = ins.read();
            if (next == '\n') {
              break;
            } else {
              throw new IOException("end of line is not CR/LF.");
            }

          } else if (c == '-') {
            lastBoundary = true;
            int next = ins.read();
            if (next == '-') {
              break;
            } else {
              throw new IOException("end of last boundary is not \"--\".");
            }
          }
          throw new IOException("end of line is broken. " + c);
        }
      }
      // After a break ch holds the last delimiter byte, so -1 here means the stream ended before
      // any delimiter.
      if (ch == -1) {
        throw new IOException("data has not been completed.");
      }

    } catch (IOException e) {
      throw e;

    } catch (Exception e) {
      // Runtime exceptions from the loop or the writes reach callers as IOException.
      throw new IOException(e);

    } finally {
      // Flushed in finally so data already written reaches outs even when reading fails; a failing
      // flush is ignored.
      try {
        if (outs != null) {
          outs.flush();
        }
      } catch (IOException e) {}
    }
  }



  /**
   * Each overload below fills in the remaining arguments and delegates, ending at the version that
   * takes a TrustManager, a socket and client certificate files.
   */
  public void sendRequest(String serverName, int serverPort, String command,
                          String path, String httpVersion, String encoding,
                          DataSet header, DataSet postData,
                          boolean sslFlag, int timeout)
    throws IOException {

    sendRequest(serverName, serverPort, command, path, httpVersion, encoding,
                header, postData, sslFlag, timeout, null);
  }

  public void sendRequest(String serverName, int serverPort, String command,
                          String path, String httpVersion, String encoding,
                          DataSet header, DataSet postData,
                          boolean sslFlag, TrustManager trustManager,
                          int timeout)
    throws IOException {

    // Passes no socket, no proxy settings and no client certificate, and never reuses a
    // connection.
    sendRequest(serverName, serverPort, command, path, httpVersion, encoding,
                header, postData, sslFlag, trustManager, timeout, null, false,
                null, null, null, null, false);
  }

  public void sendRequest(String serverName, int serverPort, String command,
                          String path, String httpVersion, String encoding,
                          DataSet header, DataSet postData,
                          boolean sslFlag, int timeout,
                          Socket socket)
    throws IOException {

    sendRequest(serverName, serverPort, command, path, httpVersion, encoding,
                header, postData, sslFlag, timeout, socket, false, null);
  }

  public void sendRequest(String serverName, int serverPort, String command,
                          String path, String httpVersion, String encoding,
                          DataSet header, DataSet postData,
                          boolean sslFlag, int timeout,
                          Socket socket,
                          boolean tcpNoDelay,
                          String proxyServer)
    throws IOException {

    sendRequest(serverName, serverPort, command, path, httpVersion, encoding,
                header, postData, sslFlag, timeout, socket, tcpNoDelay, proxyServer,
                null, false);
  }

  public void sendRequest(String serverName, int serverPort, String command,
                          String path, String httpVersion, String encoding,
                          DataSet header, DataSet postData,
                          boolean sslFlag, int timeout,
                          Socket socket,
                          boolean tcpNoDelay,
                          String proxyServer,
                          String proxyBasicAuthBase64,
                          boolean reuse)
    throws IOException {

    sendRequest(serverName, serverPort, command, path, httpVersion, encoding,
                header, postData, sslFlag, timeout, socket, tcpNoDelay, proxyServer,
                proxyBasicAuthBase64, null, null, reuse);
  }

  public void sendRequest(String serverName, int serverPort, String command,
                          String path, String httpVersion, String encoding,
                          DataSet header, DataSet postData,
                          boolean sslFlag, int timeout,
                          Socket socket,
                          boolean tcpNoDelay,
                          String proxyServer,
                          String proxyBasicAuthBase64,
                          String clientCertFile,
                          String clientPrivateKeyFile,
                          boolean reuse)
    throws IOException {

    sendRequest(serverName, serverPort, command, path, httpVersion, encoding,
                header, postData, sslFlag, null, timeout, socket, tcpNoDelay,
                proxyServer, proxyBasicAuthBase64, clientCertFile,
                clientPrivateKeyFile, reuse);
  }


  /**
   * Sends one request and returns without reading the response; call parseResponse next. postData
   * is URL-encoded and, for GET, appended to the path; for POST it becomes the body, with
   * Content-Length and a urlencoded Content-Type set in the caller's header DataSet. Any other
   * body is written by the caller through getOutputStream after this returns.
   */
  public void sendRequest(String serverName, int serverPort, String command,
                          String path, String httpVersion, String encoding,
                          DataSet header, DataSet postData,
                          boolean sslFlag,
                          TrustManager trustManager, int timeout,
                          Socket socket,
                          boolean tcpNoDelay,
                          String proxyServer,
                          String proxyBasicAuthBase64,
                          String clientCertFile,
                          String clientPrivateKeyFile,
                          boolean reuse)
    throws IOException {

    try {
      // An empty path becomes "/".
      if ((path == null) || (path.length() == 0)) { path = "/"; }
      if (header == null) { header = new DataSet(); }
      // These hold the outgoing header and data until parseResponse replaces headers with the
      // response's.
      headers = header;
      params = postData;

      StringBuffer query    = new StringBuffer();
      // Example: postData q="a b" gives "q=a+b"; a GET to "/s" is sent as "/s?q=a+b", and one to
      // "/s?x=1" as "/s?x=1&q=a+b".
      String encodedPostData = createURLQuery(postData, encoding, skipURLEncode);
      if (encodedPostData.length() > 0) {
        if (command.equals(GET)) {
          if (path.indexOf("?") == -1) {
            query.append("?");
          } else {
            query.append("&");
          }
        }
        query.append(encodedPostData);
      }

      if (command.equals(POST) && (encodedPostData.length() > 0)) {
        // Written into the caller's DataSet, replacing any earlier values; a POST without postData
        // gets neither header from here.
        header.setString(CONTENT_LENGTH, "" + encodedPostData.length());

        header.setString(CONTENT_TYPE, CONTENT_TYPE_FORM_URLENCODED);
      }

      StringBuffer headerBUF = new StringBuffer();
      for (int i = 0; i < header.getSize(); i++) {
        String headerName  = header.getKey(i);
        // Entries with an empty name or value are left out, so setting a header to "" keeps it
        // from being sent.
        if ((headerName == null) || (headerName.length() == 0)) { continue; }
        String headerValue = header.getString(i);
        if ((headerValue == null) || (headerValue.length() == 0)) { continue; }

        headerBUF.append(headerName + ": " + headerValue + LINE_END);
      }

      // A new connection is set up unless reuse is asked for, an open connection already exists
      // and no socket is passed in. When reusing, ins and outs are kept so bytes already buffered
      // from the previous response are not lost.
      if (!reuse || (this.socket == null) || this.socket.isClosed() || (socket != null)) {

        // Without a passed socket, a new connection is opened through SocketHandler.createSocket
        // using the SSL flag, timeout, trust manager and client certificate file; a passed socket
        // is wrapped for SSL when sslFlag is set and used as is otherwise.
        if (socket == null) {

          this.socket = SocketHandler.createSocket(serverName, serverPort,
                                                   sslFlag, -1, timeout,
                                                   trustManager,
                                                   null,
                                                   null, null,
                                                   clientCertFile,
                                                   null, true);
        } else {

          if (sslFlag) {
            this.socket = SocketHandler.createSSLSocket(socket, null,
                                                        trustManager, true,
                                                        null, null, null,
                                                        clientCertFile, null,
                                                        null);
          } else {
            this.socket = socket;
          }
        }

        // Set only when requested; otherwise the socket's own setting stays.
        if (tcpNoDelay) {
          this.socket.setTcpNoDelay(tcpNoDelay);
        }

        // Makes parseResponse wrap the new socket's input stream on its first call.
        this.ins = null;

        this.outs = new BufferedOutputStream(this.socket.getOutputStream());
      }

      // Only a GET carries the data in the request target; for POST the same text is the body.
      if (command.equals(GET)) {
        path += query.toString();
      }

      if (debug) {
        System.out.println("" + this.socket);
        System.out.println(command + " " + path + " HTTP/" + httpVersion);
        System.out.println(headerBUF.toString());
        if (command.equals(POST) && (query.length() > 0)) {
          System.out.println("");
          System.out.println(Util.toUNICODE(query.toString(), encoding));
        }
      }

      // httpVersion is given without the prefix: "1.1" gives a request line such as "GET /s?q=a+b
      // HTTP/1.1".
      IOHandler.write(outs, command + " " + path + " HTTP/" + httpVersion +
                            LINE_END);

      IOHandler.write(outs, headerBUF.toString());
      IOHandler.write(outs, LINE_END);

      if (command.equals(POST)) {

        // Writes the encoded form data as the body; nothing is written when it is empty.
        IOHandler.write(outs, query.toString());
      }

    } catch (IOException e) {
      throw e;

    } catch (Exception e) {
      throw new IOException(e);
    }
  }


  /**
   * Delegates with tcpNoDelay off, no raw body and no connection reuse.
   */
  public void sendRequestDigestAuth(String hostName, int port,
                                    String command, String uri,
                                    String httpVersion,
                                    String encoding,
                                    DataSet headers,
                                    DataSet postData,
                                    boolean sslFlag, int timeout,
                                    String username, String password)
    throws IOException {

    sendRequestDigestAuth(hostName, port,
                          command, uri,
                          httpVersion,
                          encoding,
                          headers,
                          postData,
                          sslFlag, timeout, false,
                          username, password, null, false);
  }


  /**
   * Like the previous overload, with postContent written raw after the request head.
   */
  public void sendRequestDigestAuth(String hostName, int port,
                                    String command, String uri,
                                    String httpVersion,
                                    String encoding,
                                    DataSet headers,
                                    DataSet postData,
                                    boolean sslFlag, int timeout,
                                    String username, String password,
                                    String postContent)
    throws IOException {

    sendRequestDigestAuth(hostName, port,
                          command, uri,
                          httpVersion,
                          encoding,
                          headers,
                          postData,
                          sslFlag, timeout, false,
                          username, password, postContent, false);
  }


  /**
   * With no cached challenge for the host, sends an unauthenticated request; a non-401 answer
   * returns at once, while a 401 caches its WWW-Authenticate and closes the connection. It then
   * sends with an Authorization header from the challenge and the next nonce count. A second 401
   * re-caches the new challenge and retries once, and a third clears the host's cache. On return
   * the response headers are parsed and the body waits in getInputStream.
   */
  public void sendRequestDigestAuth(String hostName,
                                    int port,
                                    String command, String uri,
                                    String httpVersion,
                                    String encoding,
                                    DataSet headers,
                                    DataSet postData,
                                    boolean sslFlag,
                                    int timeout,
                                    boolean tcpNoDelay,
                                    String username,
                                    String password,
                                    String postContent,
                                    boolean reuse)
    throws IOException {

    // The digest covers the request target as sent: for GET, sendRequest appends the pairs.
    String digestURI = uri;
    // Example: uri "/a" with GET data x=1 gives digestURI "/a?x=1", matching the target
    // sendRequest will write.
    String query = createURLQuery(postData, encoding, skipURLEncode);
    if (command.equals(GET) && (query.length() > 0)) {
      digestURI += ((uri.indexOf("?") == -1) ? "?" : "&") + query;
    }

    String challenge = getDigestAuthChallenge(hostName);
    // An empty string means no challenge is cached for this host.
    if (challenge.length() == 0) {

      sendRequest(hostName, port,
                  command, uri,
                  httpVersion,
                  encoding,
                  headers,
                  postData,
                  sslFlag, timeout, null,
                  tcpNoDelay, null, null, reuse);

      // Written after the request head, so any Content-Length for this raw body must already be in
      // headers.
      if ((postContent != null) && (postContent.length() > 0)) {
        OutputStream outs = getOutputStream();
        IOHandler.write(outs, postContent);
      }

      parseResponse();
      if (!getResponseCode().equals("401")) {
        return;
      }

      challenge = getHeader("WWW-Authenticate");
      registerDigestAuthChallenge(hostName, challenge);

      // Closed before the next send; with reuse, sendRequest sees the closed socket and
      // reconnects.
      closeRequest();
    }

    // The first count after registration is 1; 0 comes back when no challenge is cached, as after
    // a 401 without WWW-Authenticate.
    long nc = nextDigestAuthNonceCount(hostName);
    // 0xFFFFFFFFL is the largest count that fits the 8 hex digits used for nc; the header is then
    // built from an empty challenge, so realm and nonce are empty, and a 401 answer leads below to
    // a new challenge being registered.
    if (nc == 0xFFFFFFFFL) {
      challenge = EMPTY_STRING;
    }

    String digestAuth = generateDigestAuth(command, digestURI, username, password,
                                           challenge, nc);
    if (headers == null) {
      headers = new DataSet();
    }
    // The Authorization value stays in the caller's DataSet, which is created here when null.
    headers.setString(AUTHORIZATION, digestAuth);

    sendRequest(hostName, port,
                command, uri,
                httpVersion,
                encoding,
                headers,
                postData,
                sslFlag,
                timeout, null,
                tcpNoDelay, null, null, reuse);

    if ((postContent != null) && (postContent.length() > 0)) {
      OutputStream outs = getOutputStream();
      IOHandler.write(outs, postContent);
    }

    parseResponse();
    // A 401 even with credentials may carry a new nonce, so the new challenge replaces the old one
    // before the single retry.
    if (getResponseCode().equals("401")) {
      closeRequest();

      challenge = getHeader("WWW-Authenticate");
      registerDigestAuthChallenge(hostName, challenge);

      nc = nextDigestAuthNonceCount(hostName);
      digestAuth = generateDigestAuth(command, digestURI, username, password,
                                      challenge, nc);
      headers.setString(AUTHORIZATION, digestAuth);

      sendRequest(hostName, port,
                  command, uri,
                  httpVersion,
                  encoding,
                  headers,
                  postData,
                  sslFlag, timeout, null,
                  tcpNoDelay, null, null, reuse);

      if ((postContent != null) && (postContent.length() > 0)) {
        OutputStream outs = getOutputStream();
        IOHandler.write(outs, postContent);
      }

      parseResponse();
      if (getResponseCode().equals("401")) {
        // Null removes the host's challenge and count, so the next call starts again with an
        // unauthenticated request.
        registerDigestAuthChallenge(hostName, null);
      }
    }
  }

  /**
   * Returns "" instead of null when nothing is cached, under the same lock as the other digest
   * methods.
   */
  private static String getDigestAuthChallenge(String hostName) {
    String result = null;
    synchronized (digestAuthChallenge) {
      String challenge = digestAuthChallenge.get(hostName);
      if (challenge == null) {
        challenge = EMPTY_STRING;
      }
      result = challenge;
    }
    return result;
  }

  /**
   * Increments under the lock shared with registration, so each caller gets its own count: after
   * registering, calls return 1, 2, 3 and so on.
   */
  private static long nextDigestAuthNonceCount(String hostName) {
    long nc = 0;
    synchronized (digestAuthChallenge) {
      if (digestAuthChallenge.get(hostName) == null) {
        return 0;
      }

      nc = digestAuthNonceCount.get(hostName);
      nc++;
      digestAuthNonceCount.put(hostName, new Long(nc));
    }
    return nc;
  }

  /**
   * A non-empty challenge is stored and its count reset to 0; null or empty removes both entries;
   * an empty host name changes nothing.
   */
  private static void registerDigestAuthChallenge(String hostName,
                                                  String challenge) {
    if ((hostName == null) || (hostName.length() == 0)) {
      return;
    }

    synchronized (digestAuthChallenge) {
      if ((challenge != null) && (challenge.length() > 0)) {
        digestAuthChallenge.put(hostName, challenge);
        digestAuthNonceCount.put(hostName, new Long(0));
      } else {
        digestAuthChallenge.remove(hostName);
        digestAuthNonceCount.remove(hostName);
      }
    }
  }


  /**
   * HA1 = MD5(username:realm:password), HA2 = MD5(method:uri), response =
   * MD5(HA1:nonce:nc:cnonce:qop:HA2), or MD5(HA1:nonce:HA2) with no qop, all as lowercase hex per
   * Util.toHex. cnonce is derived from nonce and nc, so it repeats for the same pair. On failure
   * the partly built string is returned.
   */
  private static String generateDigestAuth(String command, String uri,
                                           String username, String password,
                                           String challenge, long nc) {
    StringBuffer authString = new StringBuffer();
    try {
      // Each value comes from getSpecifierValue, which gives "" for a missing key, so a missing
      // opaque or qop only drops those fields.
      String realm = getSpecifierValue(challenge, "realm");
      String nonce = getSpecifierValue(challenge, "nonce");
      String opaque = getSpecifierValue(challenge, "opaque");
      String cnonce = null;
      // "auth" is chosen from a list such as "auth,auth-int". With no qop the RFC 2069 form is
      // used: the hash and the header leave out qop, nc and cnonce.
      String qop    = getSpecifierValue(challenge, "qop");
      // Example: qop "auth, auth-int" becomes ",auth,auth-int," which contains ",auth,", so "auth"
      // is used; a lone "auth-int" is kept as it is.
      if (("," + qop.replace(" ", "") + ",").indexOf(",auth,") != -1) {
        qop = "auth";
      }
      // nc as 8 lowercase hex digits: 1 gives "00000001" and 26 gives "0000001a".
      String nonceCount = Long.toHexString(nc);
      while (nonceCount.length() < 8) {
        nonceCount = "0" + nonceCount;
      }

      MessageDigest md = MessageDigest.getInstance("MD5");
      md.update((username + ":" + realm + ":" + password).getBytes("ISO8859_1"));
      // ISO-8859-1 maps each of the 16 digest bytes to one char, so no byte is lost before
      // Util.toHex.
      String HA1 = new String(md.digest(), "ISO8859_1");
      HA1 = Util.toHex(HA1);

      md = MessageDigest.getInstance("MD5");
      md.update((command + ":" + uri).getBytes("ISO8859_1"));
      String HA2 = new String(md.digest(), "ISO8859_1");
      HA2 = Util.toHex(HA2);

      md = MessageDigest.getInstance("MD5");
      md.update((nonce + ":" + nonceCount).getBytes("ISO8859_1"));
      cnonce = new String(md.digest(), "ISO8859_1");
      cnonce = Util.toHex(cnonce);

      md = MessageDigest.getInstance("MD5");
      md.update((HA1 + ":" + nonce + ":" +
                 ((qop.length() > 0) ? nonceCount + ":" + cnonce + ":" + qop + ":" : "") +
                 HA2).getBytes("ISO8859_1"));
      String response = new String(md.digest(), "ISO8859_1");
      response = Util.toHex(response);

      // Built in a fixed order, for example: Digest username="u", realm="r", nonce="n", uri="/a",
      // algorithm=MD5, qop="auth", nc=00000001, cnonce="...", response="...".
      authString.append("Digest ");
      authString.append("username=\"" + username + "\", ");
      authString.append("realm=\"" + realm + "\", ");
      authString.append("nonce=\"" + nonce + "\", ");
      authString.append("uri=\"" + uri + "\", ");
      authString.append("algorithm=MD5, ");
      if (qop.length() > 0) {
        authString.append("qop=\"" + qop + "\", ");
        authString.append("nc=" + nonceCount + ", ");
        authString.append("cnonce=\"" + cnonce + "\", ");
      }
      // opaque is echoed only when the challenge had one.
      if (opaque.length() > 0) {
        authString.append("opaque=\"" + opaque + "\", ");
      }
      authString.append("response=\"" + response + "\"");

    } catch (Exception e) {
      e.printStackTrace();
    }

    return authString.toString();
  }

  /**
   * Takes the first "key=" found; a quoted value runs to the next quote, an unquoted one to the
   * next comma or the end. Example: for `Digest realm="r", nonce="abc", qop=auth` it gives "r",
   * "abc" and "auth". Nothing after "=", an unclosed quote or a null challenge gives "".
   */
  private static String getSpecifierValue(String challenge, String key) {
    String result = EMPTY_STRING;
    try {
      int indexOfKey = challenge.indexOf(key + "=");
      if (indexOfKey != -1) {
        int indexOfBegin = indexOfKey + key.length() + 1;
        int indexOfEnd   = -1;
        if (challenge.length() > indexOfBegin) {
          if (challenge.charAt(indexOfBegin) == '\"') {
            indexOfBegin++;
            indexOfEnd = challenge.indexOf("\"", indexOfBegin);
          } else {
            indexOfEnd = challenge.indexOf(",", indexOfBegin);
            if (indexOfEnd == -1) {
              indexOfEnd = challenge.length();
            }
          }
        }

        if (indexOfEnd != -1) {
          result = challenge.substring(indexOfBegin, indexOfEnd);
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return result;
  }


  /**
   * Writes the opening delimiter to the stream from the last sendRequest; then each part is
   * written with writetParameterPart, or with writeContentPart followed by writeContentStream, and
   * the part flagged last closes the body with "--". The Content-Type carrying this boundary must
   * already have been sent by the caller.
   */
  public void startMultiPart(String boundary) throws IOException {

    this.boundary = boundary;
    IOHandler.write(outs, "--" + boundary + LINE_END);
  }

  /**
   * Same as above, writing to a given stream and setting the charset used for names, values and
   * file names.
   */
  public void startMultiPart(OutputStream outs, String boundary,
                             String encoding)
    throws IOException {

    this.outs     = outs;
    this.boundary = boundary;
    this.encoding = encoding;
    IOHandler.write(outs, "--" + boundary + LINE_END);
  }

  /**
   * Writes one text field and the delimiter after it. Example with boundary B, name "a" and value
   * "1" as the last part: "Content-Disposition: form-data; name=\"a\"\r\n\r\n1\r\n--B--\r\n".
   */
  public void writetParameterPart(String formName, String formValue,
                                  boolean lastBoundary)
    throws IOException {

    if ((encoding != null) && (encoding.length() > 0)
        && (formName != null) && (formName.length() > 0)) {
      try {
        formName = Util.fromUNICODE(formName, encoding);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    if ((encoding != null) && (encoding.length() > 0)
        && (formValue != null) && (formValue.length() > 0)) {
      try {
        formValue = Util.fromUNICODE(formValue, encoding);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    IOHandler.write(outs, CONTENT_DISPOSITION + ": " + FORM_DATA + "; " +
                          "name" + "=" + "\"" + formName + "\"" + LINE_END);
    IOHandler.write(outs, LINE_END);

    IOHandler.write(outs, formValue + LINE_END);

    IOHandler.write(outs, "--" + boundary);
    if (lastBoundary) {
      IOHandler.write(outs, "--");
    }

    IOHandler.write(outs, LINE_END);
  }

  /**
   * Writes only a file part's headers and blank line; writeContentStream must follow to send the
   * data and the delimiter.
   */
  public void writeContentPart(String formName, String fileName,
                               String contentType)
    throws IOException {

    if ((encoding != null) && (encoding.length() > 0)
        && (formName != null) && (formName.length() > 0)) {
      try {
        formName = Util.fromUNICODE(formName, encoding);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    if ((encoding != null) && (encoding.length() > 0)
        && (fileName != null) && (fileName.length() > 0)) {
      try {
        fileName = Util.fromUNICODE(fileName, encoding);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    IOHandler.write(outs,
              CONTENT_DISPOSITION + ": " + FORM_DATA + "; " +
                "name" + "=" + "\"" + formName + "\"" + ";" +
                " filename" + "=" + "\"" + fileName + "\"" +
              LINE_END);
    IOHandler.write(outs, CONTENT_TYPE + ": " + contentType + LINE_END);
    IOHandler.write(outs, LINE_END);
  }

  /**
   * Copies ins to the end byte by byte without closing it, then writes CR LF and the next
   * delimiter, with "--" appended when lastBoundary is set.
   */
  public void writeContentStream(InputStream ins, boolean lastBoundary)
    throws IOException {

    int ch = -1;
    int length = 0;

    while ((ch = ins.read()) != -1) {
      outs.write(ch);
      length++;
    }
    outs.flush();

    IOHandler.write(outs, LINE_END);

    IOHandler.write(outs, "--" + boundary);
    if (lastBoundary) {
      IOHandler.write(outs, "--");
    }

    IOHandler.write(outs, LINE_END);
  }


  public Socket getSocket() { return socket; }
  /**
   * After parseResponse this stream is positioned at the response body.
   */
  public InputStream  getInputStream()  { return ins; }
  public OutputStream getOutputStream() { return outs; }

  /**
   * Always percent-encodes; see the overload below.
   */
  public static String createURLQuery(DataSet paramList, String encoding)
    throws IOException {

    return createURLQuery(paramList, encoding, false);
  }

  /**
   * Joins pairs as "n=v" with "&" in DataSet order; empty names are skipped and null values sent
   * as "". Example: a="x y" and b=null give "a=x+y&b=". With an encoding, Util.fromUNICODE runs
   * first, so URLEncode escapes the converted chars rather than the original ones.
   */
  public static String createURLQuery(DataSet paramList, String encoding,
                                      boolean skipEncode)
    throws IOException {

    StringBuffer query = new StringBuffer();

    if (paramList != null) {
      for (int i = 0; i < paramList.getSize(); i++) {
        String name  = paramList.getKey(i);
        if ((name == null) || (name.length() == 0)) { continue; }
        String value = paramList.getString(i);
        if (value == null) { value = EMPTY_STRING; }

        if (query.length() != 0) {
          query.append("&");
        }

        if ((encoding != null) && (encoding.length() > 0)) {
          name  = Util.fromUNICODE(name, encoding);
          value = Util.fromUNICODE(value, encoding);
        }

        if (!skipEncode) {
          query.append(URLEncode(name) + "=" + URLEncode(value));
        } else {
          query.append(name + "=" + value);
        }
      }
    }

    return query.toString();
  }

  /**
   * Applies to later sendRequest and sendRequestDigestAuth calls on this instance.
   */
  public void skipURLEncode(boolean skip) {
    skipURLEncode = skip;
  }


  /**
   * Closes only the socket; ins and outs keep their references, and a later sendRequest with reuse
   * sees the closed socket and opens a new one. Errors while closing are ignored.
   */
  public void closeRequest() {
    try {
      if (socket != null) {
        socket.close();
      }
    } catch (Exception e) {}
  }

  /**
   * Reads the status line and headers from the current connection; the body is left in
   * getInputStream. The input stream is created only when ins is null, so on a reused connection
   * the same buffered stream, with any bytes it already holds, carries on. Needs a socket from
   * sendRequest.
   */
  public void parseResponse() throws IOException {

    if (ins == null) {
      ins = new BufferedInputStream(socket.getInputStream());
    }

    request = parseResponseLine(ins);

    headers = parseHeader(ins);

    String contentType = getHeader(CONTENT_TYPE);
    // Without a Content-Type the boundary from the earlier message is kept.
    if ((contentType == null) || (contentType.length() == 0)) { return; }

    int indexOfBoundary = contentType.indexOf(BOUNDARY_PARAM);
    if (indexOfBoundary > -1) {
      // Set for multipart responses so parseNextBoundary can walk the body.
      boundary = contentType.substring(indexOfBoundary +
                                       BOUNDARY_PARAM.length());
    }

    return;
  }


  /**
   * Parses a response from streams the caller supplies; they replace this instance's socket and
   * streams.
   */
  public void parseResponse(Socket socket, InputStream ins, OutputStream outs)
    throws IOException {

    this.socket = socket;
    this.ins = ins;
    this.outs = outs;

    request = parseResponseLine(ins);

    headers = parseHeader(ins);

    String contentType = getHeader(CONTENT_TYPE);
    if ((contentType == null) || (contentType.length() == 0)) {
      return;
    }

    int indexOfBoundary = contentType.indexOf(BOUNDARY_PARAM);
    if (indexOfBoundary > -1) {
      boundary = contentType.substring(indexOfBoundary +
                                       BOUNDARY_PARAM.length());
    }

    return;
  }


  /**
   * Example: "HTTP/1.1 404 Not Found" gives version "HTTP/1.1", code "404" and message "Not
   * Found"; runs of spaces in the message become single spaces, and a line with only two tokens
   * gives an empty message.
   */
  private DataSet parseResponseLine(InputStream ins)
    throws IOException {

    DataSet dataset = new DataSet();
    try {
      String line = IOHandler.readLine(ins, "ISO8859_1", maxLengthOfLIne);
      parsedFirstLine = line;

      totalHeaderLength += line.length();
      if ((maxLengthOfHeader > 0)
          && (totalHeaderLength > maxLengthOfHeader)) {
        throw new ExceedLimitException("total header length exceeds the limit of " + maxLengthOfHeader);
      }

      if (debug) {
        System.out.println(line);
      }

      StringTokenizer st = new StringTokenizer(line);
      dataset.setString(RESPONSE_VERSION, st.nextToken());
      dataset.setString(RESPONSE_CODE, st.nextToken());
      StringBuffer messageBUF = new StringBuffer();
      while (st.hasMoreTokens()) {
        if (messageBUF.length() > 0) { messageBUF.append(" "); }
        messageBUF.append(st.nextToken());
      }
      dataset.setString(RESPONSE_MESSAGE, messageBUF.toString());

    } catch (IOException e) {
      throw e;
    }

    return dataset;
  }


  /**
   * Keeps ASCII letters, digits and ". - * _", turns a space into "+" and writes other chars as
   * "%" plus uppercase hex. Example: "a b/é" gives "a+b%2F%E9". A char above 0xFF gives more than
   * two digits, such as "%3042" for U+3042, which is why createURLQuery converts with the charset
   * first.
   */
  public static String URLEncode(String name) {

    StringBuffer encodeData = new StringBuffer();

    for (int i = 0; i < name.length(); i++) {
      char ch = name.charAt(i);

      if (ch == ' ') {
        encodeData.append('+');

      } else if ((ch == '.')
                 || (ch == '-')
                 || (ch == '*')
                 || (ch == '_')

                 || (ch ==  '0')
                 || (ch ==  '1')
                 || (ch ==  '2')
                 || (ch ==  '3')
                 || (ch ==  '4')
                 || (ch ==  '5')
                 || (ch ==  '6')
                 || (ch ==  '7')
                 || (ch ==  '8')
                 || (ch ==  '9')

                 || (ch ==  'a')
                 || (ch ==  'b')
                 || (ch ==  'c')
                 || (ch ==  'd')
                 || (ch ==  'e')
                 || (ch ==  'f')
                 || (ch ==  'g')
                 || (ch ==  'h')
                 || (ch ==  'i')
                 || (ch ==  'j')
                 || (ch ==  'k')
                 || (ch ==  'l')
                 || (ch ==  'm')
                 || (ch ==  'n')
                 || (ch ==  'o')
                 || (ch ==  'p')
                 || (ch ==  'q')
                 || (ch ==  'r')
                 || (ch ==  's')
                 || (ch ==  't')
                 || (ch ==  'u')
                 || (ch ==  'v')
                 || (ch ==  'w')
                 || (ch ==  'x')
                 || (ch ==  'y')
                 || (ch ==  'z')

                 || (ch ==  'A')
                 || (ch ==  'B')
                 || (ch ==  'C')
                 || (ch ==  'D')
                 || (ch ==  'E')
                 || (ch ==  'F')
                 || (ch ==  'G')
                 || (ch ==  'H')
                 || (ch ==  'I')
                 || (ch ==  'J')
                 || (ch ==  'K')
                 || (ch ==  'L')
                 || (ch ==  'M')
                 || (ch ==  'N')
                 || (ch ==  'O')
                 || (ch ==  'P')
                 || (ch ==  'Q')
                 || (ch ==  'R')
                 || (ch ==  'S')
                 || (ch ==  'T')
                 || (ch ==  'U')
                 || (ch ==  'V')
                 || (ch ==  'W')
                 || (ch ==  'X')
                 || (ch ==  'Y')
                 || (ch ==  'Z')) {

        encodeData.append(ch);

      } else {
        String charCode = Integer.toHexString((int) ch);

        // Pads codes below 0x10: a tab gives "%09".
        if (charCode.length() == 1){
          charCode = "0" + charCode;
        }
        encodeData.append("%" + charCode.toUpperCase());
      }
    }

    return encodeData.toString();
  }


  /**
   * "+" outside an escape becomes a space, and "%XX" becomes one char. Example: "a%20b+c" gives "a
   * b c". A bad hex pair is kept as it is: "a%zz" gives "a%zz". A "%" with fewer than two
   * following chars at the end is dropped.
   */
  public static String URLDecode(String name) {

    StringBuffer temp   = new StringBuffer();
    StringBuffer hex    = new StringBuffer();

    boolean percent = false;

    for ( int i = 0; i < name.length(); i++ ) {
      char ch = name.charAt(i);

      if (!percent && (ch == '+')) {
        temp.append(' ');

      } else if (!percent && (ch == '%')){
        percent = true;

      } else if (percent && hex.length() == 0){
        hex.append(ch);

      } else if (percent && hex.length() == 1){
        hex.append(ch);

        try {
          // The result is one char from 0 to 255; "%2B" gives '+', not a space, since only a
          // literal "+" becomes a space.
          int hexAscii = Integer.parseInt(hex.toString() , 16);
          temp.append((char) hexAscii);
        } catch (NumberFormatException e) {
          temp.append("%" + hex);
        }

        hex.delete(0, hex.length());
        percent = false;

      } else {
        temp.append(ch);
      }
    }

    return temp.toString();
  }


  /**
   * Example: formatHTTPDate(0, "GMT") gives "Thu, 1 Jan 1970 00:00:00 GMT"; with divider "-" it
   * gives "Thu, 1-Jan-1970 00:00:00 GMT". An unknown zone ID falls back to GMT, as
   * TimeZone.getTimeZone does.
   */
  public static String formatHTTPDate(long milliSeconds, String standard) {
    return formatHTTPDate(milliSeconds, standard, " ");
  }

  public static String formatHTTPDate(long milliSeconds, String standard,
                                      String devider) {

    // A new formatter on each call, since SimpleDateFormat instances are not safe to share between
    // threads.
    SimpleDateFormat sdf = new SimpleDateFormat("EEE, d" + devider + "MMM" +
                                                devider + "yyyy HH:mm:ss z",
                                                Locale.US);
    sdf.setTimeZone(TimeZone.getTimeZone(standard));

    return sdf.format(new Date(milliSeconds));
  }



  public static long parseHTTPDate(String dateTime) {
    return parseHTTPDate(dateTime, " ");
  }

  /**
   * Parses the same pattern as formatHTTPDate; "Thu, 01 Jan 1970 00:00:10 GMT" gives 10000. Any
   * parse failure, including null input, gives 0.
   */
  public static long parseHTTPDate(String dateTime, String devider) {

    try {
      SimpleDateFormat sdf = new SimpleDateFormat("EEE, d" + devider + "MMM" +
                                                  devider + "yyyy HH:mm:ss z",
                                                  Locale.US);
      Date date = sdf.parse(dateTime);
      return date.getTime();
    } catch (Exception e ) {}
    return 0;
  }


  /**
   * ASCII case-insensitive comparison: only A-Z and a-z are folded, so "Content-Type" equals
   * "content-type". Any null argument gives false.
   */
  public static boolean equals(String str1, String str2){
    if (str1 == null || str2 == null ) { return false; }
    if (str1.length() != str2.length()) { return false; }

    for (int index = 0; index < str1.length(); index++ ) {
      char str1char = str1.charAt(index);
      char str2char = str2.charAt(index);

      if (str1char != str2char) {
        if ((str2char >= 'A') && (str2char <= 'Z')) {
          str2char = (char) (str2char + ('a' - 'A'));
        } else if ((str2char >= 'a') && (str2char <= 'z')) {
          str2char = (char) (str2char - ('a' - 'A'));
        } else {
          return false;
        }

        if (str1char != str2char) { return false; }
      }
    }

    return true;
  }


  /**
   * Tests whether bytes, starting at offset, begin with startString, ignoring ASCII case; an empty
   * or null startString, or length shorter than startString, gives false. The caller must keep
   * offset plus startString's length within the array.
   */
  public static boolean startsWith(String startString, byte[] bytes,
                                   int offset, int length) {

    if ((startString == null) || (startString.length() == 0)) { return false; }
    if (length < startString.length()) { return false; }

    for (int i = 0; i < startString.length(); i++) {

      char ch = startString.charAt(i);
      if (bytes[offset + i] != (byte) ch) {

        if ((ch >= 'A') && (ch <= 'Z')) {
          ch += 'a' - 'A';
        } else if ((ch >= 'a') && (ch <= 'z')) {
          ch -= 'a' - 'A';
        } else {
          return false;
        }

        if (bytes[offset + i] != (byte) ch) {
          return false;
        }
      }
    }

    return true;
  }


  /**
   * Example: 404 gives "Not Found"; a code not in the table, such as 418, gives "".
   */
  public static String getResponseStatusMessage(int code) {
    for (int i = 0; i < RESPONSE_STATUS_MESSAGE.length; i++) {
      if (Util.toInteger(RESPONSE_STATUS_MESSAGE[i][0]) == code) {
        return RESPONSE_STATUS_MESSAGE[i][1];
      }
    }
    return EMPTY_STRING;
  }

  /**
   * The extension is lowercased, so "HTML" and "html" share one entry; a new type replaces the old
   * one.
   */
  public static void registerMimeType(String ext, String mimeType) {
    synchronized (mimeTypes) {
      mimeTypes.put(ext.toLowerCase(), mimeType);
    }
  }

  public static String getMimeType(String fileName) {
    return getMimeType(fileName, null);
  }

  /**
   * Uses the text after the last dot, lowercased: "a.tar.GZ" looks up "gz"; a name with no dot
   * looks up "". With encoding "UTF-8", "x.html" gives "text/html; charset=UTF-8", and the charset
   * is also added to the default type.
   */
  public static String getMimeType(String fileName, String encoding) {
    if ((fileName == null) || (fileName.length() == 0)) {
      return DEFAULT_MIME_TYPE;
    }

    String ext = EMPTY_STRING;
    int indexOfExt = fileName.lastIndexOf(".");
    if (indexOfExt > -1) {
      ext = fileName.substring(indexOfExt + 1);
    }

    String result;

    synchronized (mimeTypes) {
        result = mimeTypes.get(ext.toLowerCase());
      if (result == null) {
        result = DEFAULT_MIME_TYPE;
      }

      if (encoding != null && encoding.length() > 0) {
        result += "; charset=" + encoding;
      }
    }
    return result;
  }

  /**
   * Command-line client for trying requests. The arguments are action (get, get2 or post), "ssl"
   * or anything else, HTTP version, host, port, two user fields, timeout, path, encoding, one more
   * field, and headers as "Name:Value" separated by commas. Optional after that: form pairs
   * "k:v,...", proxy, proxy auth, file to post, client certificate and key files. Debug output is
   * switched on.
   */
  public static void main(String[] args) {
    try {
      String action      = args[0];
      boolean ssl        = args[1].equals("ssl");
      String httpVersion = args[2];
      String serverName  = args[3];
      int serverPort     = Integer.parseInt(args[4]);
      String basicUser   = args[5];
      String basicPass   = args[6];
      int timeout        = Integer.parseInt(args[7]);
      String path        = args[8];
      String encoding    = args[9];
      String others      = args[10];
      String headersSTR  = args[11];
      // Each entry is split at its first colon and trimmed; entries without a colon are skipped.
      String[] tempHeaders  = headersSTR.split(",");
      DataSet headers   = new DataSet();
      for (int i = 0; i < tempHeaders.length; i++) {
        int index = tempHeaders[i].indexOf(":");
        if (index != -1) {
          headers.setString(tempHeaders[i].substring(0, index).trim(), tempHeaders[i].substring(index + 1, tempHeaders[i].length()).trim());
        }
      }

      String dateSTR = formatHTTPDate(System.currentTimeMillis(),
                                      "GMT");
      // Every request carries the current time in GMT as its Date header.
      headers.setString(DATE, dateSTR);

      String query       = args.length > 12 ? args[12] : "";
      String[] tempQuery = query.split(",");
      DataSet postData     = new DataSet();
      for (int i = 0; i < tempQuery.length; i++) {
        int index = tempQuery[i].indexOf(":");
        if (index != -1) {
          postData.setString(tempQuery[i].substring(0, index).trim(), tempQuery[i].substring(index + 1, tempQuery[i].length()).trim());
        }
      }

      String proxyServer = args.length > 13 ? args[13] : "";
      String proxyBasicAuth = args.length > 14 ? args[14] : "";
      String fileName    = args.length > 15 ? args[15] : "";

      String clientCertFile  = args.length > 16 ? args[16] : "";
      String privateKeyFile  = args.length > 17 ? args[17] : "";

      HTTPHandler.debug = true;
      SocketHandler.stdout = true;

     HTTPHandler handler = null;
     InputStream httpIN = null;

     // Sends one request, prints the response body line by line until the server closes the
     // stream, then closes.
     if (action.equals("get")) {
        handler = new HTTPHandler();

        System.out.println("-------------------");
        boolean reuse = false;
        handler.sendRequest(serverName, serverPort,
                           action.toUpperCase(), path, httpVersion,
                           encoding,
                           headers,
                           postData,
                           ssl, timeout,
                           null, false,
                           proxyServer,
                           proxyBasicAuth,
                           clientCertFile,
                           privateKeyFile,
                           reuse);

        handler.parseResponse();

        String line = null;

        System.out.println("----");
        httpIN = handler.getInputStream();
        while ((line = IOHandler.readLine(httpIN, encoding, 0)) != null) {

          System.out.println(line);

        }
        handler.closeRequest();

      } else if (action.equals("get2")) {

        // Sends two requests over one reused connection. The first body is read for exactly
        // Content-Length bytes, so the second status line is the next thing in the stream; httpIN
        // stays valid because a reused connection keeps its input stream.
        handler = new HTTPHandler();

        System.out.println("-------------------1");
        boolean reuse = true;
        handler.sendRequest(serverName, serverPort,
                           "GET", path, httpVersion,
                           encoding,
                           headers, postData, ssl, timeout,
                           null, false,
                           proxyServer,
                           proxyBasicAuth,
                           reuse);

        handler.parseResponse();

        int contentLength = handler.getHeaderInteger(CONTENT_LENGTH);
        int ch = 0;
        int count      = 0;

        System.out.println("----");
        httpIN = handler.getInputStream();
        while ((ch = httpIN.read()) != -1) {
          System.out.print((char) ch);
          if (++count == contentLength) { break; }
        }

        System.out.println("-------------------2");
        reuse = true;
        handler.sendRequest(serverName, serverPort,
                           "GET", "/test1", httpVersion,
                           encoding,
                           headers, postData, ssl, timeout,
                           null, false,
                           proxyServer,
                           proxyBasicAuth,
                           clientCertFile,
                           privateKeyFile,
                           reuse);

        handler.parseResponse();

        System.out.println("----");
        String line = null;
        while ((line = IOHandler.readLine(httpIN, encoding, 0)) != null) {

          System.out.println(line);

        }
        handler.closeRequest();

      } else if (action.equals("post")) {
        // The file's length becomes Content-Length, and the form pairs are moved into the URL, so
        // sendRequest gets no postData and writes no form body; the file bytes are then streamed
        // as the body.
        handler = new HTTPHandler();

        File file = null;
        if (fileName.length() > 0) {
          file = new File(fileName);
          headers.setLong(CONTENT_LENGTH, file.length());
        }

        System.out.println("-------------------");
        boolean reuse = false;

        String queryStr = HTTPHandler.createURLQuery(postData, encoding);
        if (queryStr.length() > 0) {
          String separator = "";
          if (path.indexOf("?") == -1) {
            separator = "?";
          } else {
            separator = "&";
          }
          path += separator + queryStr;
        }

        handler.sendRequest(serverName, serverPort,
                           action.toUpperCase(), path, httpVersion,
                           encoding,
                           headers, null, ssl, timeout,
                           null, false,
                           proxyServer,
                           proxyBasicAuth,
                           clientCertFile,
                           privateKeyFile,
                           reuse);

        if (file != null) {
          int ch = -1;
          InputStream fileIN = null;
          try {
            OutputStream httpOUT = handler.getOutputStream();
            long contentLength = file.length();
            long outputLength = 0;
            fileIN = new BufferedInputStream(new FileInputStream(file));

            while ((ch = fileIN.read()) != -1) {
              System.out.print((char) ch);
              httpOUT.write(ch);
              outputLength++;

              // Stops after the length measured before sending, so the body matches the
              // Content-Length header even if the file grows.
              if (outputLength == contentLength) {
                break;
              }
            }
            httpOUT.flush();

          } catch (Exception e) {
            e.printStackTrace();

          } finally {
            if (fileIN != null) {
              fileIN.close();
            }
          }
        }

        System.out.println("\r\n----");
        handler.parseResponse();
        String line = null;

        httpIN = handler.getInputStream();
        while ((line = IOHandler.readLine(httpIN, encoding, 0)) != null) {

          System.out.println(line);
        }
        handler.closeRequest();
      }


    } catch(Exception e) {
      e.printStackTrace();
    }
  }
}
