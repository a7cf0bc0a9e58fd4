/*
 * Fills a byte template from a stream of repeat and variable calls and writes the result to an
 * output stream. Each call is rendered as XML text and fed byte by byte to the
 * XDocumentInterpreter. When that completes a tag, generate acts on it: variable tags store values
 * in a per-depth DataSet stack, and repeat tags drive searchRepeatName. searchRepeatName walks the
 * template with the XTemplateInterpreter from the saved offset last, copying text and variable
 * values until it reaches the requested repeat block, and rewinds to a block's start at its end so
 * the block can be replayed. Calls must run start, then any repeats and variables, then end.
 */
package lib.temp;

import java.io.IOException;
import java.io.OutputStream;

import lib.io.IOHandler;
import lib.util.DataSet;
import lib.util.Util;

/**
 * Fills a template with repeat blocks and variables, writing the result
 * to an output stream.
 */
public class XTemplateGenerator {

  /**
   * Parses the generated stream; the node depth it reports decides which variable scope a value
   * goes into.
   */
  private XDocumentInterpreter xdi;
  /**
   * Parses the template bytes; it keeps its state between searchRepeatName calls, so parsing
   * resumes mid-template.
   */
  private XTemplateInterpreter xti;

  /**
   * The template is bytes[start, start + length); last is the offset within it of the next byte to
   * parse.
   */
  private byte[] bytes;
  private int start;
  private int length;
  private int last;

  /**
   * One DataSet per depth, created on first use by getVariables or initVariables.
   */
  private Object[] variableStack;

  /**
   * Set by start and read by setVariable, so start must run before any variable is set.
   */
  private String encoding;

  private OutputStream outs;

  /**
   * Depth of a stream repeat start with no matching template block, or -1. While set, variables,
   * repeat starts and deeper repeat ends are ignored.
   */
  private int notFoundNameDepth;

  /**
   * Set by end; after that start, startRepeat, endRepeat and setVariable throw.
   */
  private boolean isEnd;

  public XTemplateGenerator(byte[] bytes, int start, int length,
    OutputStream outs) {

    xdi = new XDocumentInterpreter();
    xti = new XTemplateInterpreter();

    this.bytes = bytes;
    this.start = start;
    this.length = length;
    last = 0;

    this.outs = outs;

    // -1 means no unmatched repeat is being skipped.
    notFoundNameDepth = -1;

    isEnd = false;
  }

  public void start(String encoding) throws IOException {
    if (isEnd) {
      throw new IOException("already ended.");
    }
    this.encoding = encoding;

    xdi.start();
    xti.start();

    // The declaration and root tag go through append like every other call, so xdi sees a whole
    // document start.
    append("<?xml version=\"1.0\" encoding=\"" + encoding + "\"?>");
    append("<" + XStreamInterface.SIGNATURE
      + " version=\"" + XStreamInterface.VERSION +"\">");
  }

  public void startRepeat(String name) throws IOException {
    if (isEnd) {
      throw new IOException("already ended.");
    }
    // A null or empty name writes nothing, so the repeat call is silently ignored.
    if (name == null || name.length() == 0) {
      return;
    }

    append("<" + XStreamInterface.PREFIX_START_REPEAT + name + ">");
  }

  public void endRepeat(String name) throws IOException {
    if (isEnd) {
      throw new IOException("already ended.");
    }
    if (name == null || name.length() == 0) {
      return;
    }

    append("</" + XStreamInterface.PREFIX_START_REPEAT + name + ">");
  }

  /**
   * Emits one pass of the named block with no variables set inside it.
   */
  public void addRepeat(String name) throws IOException {

    startRepeat(name);
    endRepeat(name);
  }

  public void setVariable(String name, String value) throws IOException {

    setVariable(name, value, true);
  }

  public void setVariable(String name, String value,
    boolean isSanitize) throws IOException {

    if (isEnd) {
      throw new IOException("already ended.");
    }

    if (isSanitize) {
      // With sanitizing, the value is escaped twice, e.g. "<" becomes "&lt;" and then "&amp;lt;"
      // in the stream.
      value = sanitizeHtml(value);
    }
    // Escaping keeps the value from opening or closing tags in the stream fed to xdi.
    String xml = Util.fromUNICODE(toPredefinedEntities(value), encoding);

    append("<" + XStreamInterface.PREFIX_VARIABLE + name + ">");
    // With a null xml only the empty element is emitted; generate stores nothing for an empty
    // value, so any earlier value stays.
    if (xml != null) {
      append(xml);
    }
    append("</" + XStreamInterface.PREFIX_VARIABLE + name + ">");
  }

  public void end() throws IOException {

    // The closing root tag has no repeat prefix, so generate ignores it; the search after it runs
    // the template from last to its end, writing what remains.
    append("</" + XStreamInterface.SIGNATURE + ">");

    // Release Repeat
    searchRepeatName(outs, null, -1, 0, -1);

    isEnd = true;
  }

  private void append(String str) throws IOException {

    // Each char is cast to a byte, so only its low eight bits reach xdi.
    int len = str.length();
    for (int i = 0; i < len; i++) {
      generate((byte)str.charAt(i));
    }
  }

  private void generate(byte b) throws IOException {

    // parse returns false until a node is complete; only complete nodes are acted on.
    if (!xdi.parse(b)) {
      return;
    }

    // 210: start tag
    if (xdi.getNodeType() == XDocumentInterpreter.START_ELEMENT) {

      // List entry 0 holds the tag name.
      byte[] namebytes = xdi.getNameBytes(0);
      int nameStart = xdi.getNameStart(0);
      int nameLen = xdi.getNameLength(0);

      if (Util.startsWith(XStreamInterface.PREFIX_VARIABLE,
            namebytes, nameStart, nameLen)) {

        // Inside an unmatched repeat, variables are dropped.
        if (notFoundNameDepth > -1) {
          // Skip generating data
          return;
        }

        // Search "Variables" in XSTREAM
        String name = new String(
          namebytes, nameStart + XStreamInterface.PREFIX_VARIABLE.length(),
          nameLen - XStreamInterface.PREFIX_VARIABLE.length(),
          "ISO8859_1");
        // The value comes from the tag's last list entry and goes into the scope one below the
        // tag's depth, e.g. a var tag at depth 3 writes DataSet 2; empty values are not stored.
        String value = getValueListString(xdi.getListNum() - 1); // "Value" concat String
        if (value != null && value.length() > 0) {
          getVariables(xdi.getNodeDepth() - 1)
            .setString(name, value);
        }
      } else if (Util.startsWith(XStreamInterface.PREFIX_START_REPEAT,
        namebytes, nameStart, nameLen)) {

        // Nested repeat starts inside a skipped block are ignored.
        if (notFoundNameDepth > -1) {
          // Skip generating data
          return;
        }

        // Start Repeat
        boolean rc = searchRepeatName(outs, namebytes,
          nameStart + XStreamInterface.PREFIX_START_REPEAT.length(),
          nameLen - XStreamInterface.PREFIX_START_REPEAT.length(),
          xdi.getNodeDepth() - 1);
        // No matching template block was found, so this depth is recorded and everything up to its
        // end tag is skipped.
        if (!rc) {
          notFoundNameDepth = xdi.getNodeDepth();
        }

      }
    // 220: end tag
    } else if (xdi.getNodeType() == XDocumentInterpreter.END_ELEMENT) {

      byte[] namebytes = xdi.getNameBytes(0);
      int nameStart = xdi.getNameStart(0);
      int nameLen = xdi.getNameLength(0);

      if (Util.startsWith(XStreamInterface.PREFIX_START_REPEAT,
            namebytes, nameStart, nameLen)) {

        // The skip ends at the end tag reported one level below the recorded start, e.g. rep.x
        // starting at depth 2 sets notFoundNameDepth 2, and its end tag at depth 1 clears it and
        // resets the variables there.
        if (notFoundNameDepth > -1
          && notFoundNameDepth - 1 == xdi.getNodeDepth()) {

          // Initialize Variables
          initVariables(xdi.getNodeDepth());

          // Finish skipping...
          notFoundNameDepth = -1;
          return;
        }

        // Deeper repeat ends inside a skipped block are ignored.
        if (notFoundNameDepth > -1) {
          // Skip generating data
          return;
        }

        // Search Repeat Range
        searchRepeatName(outs, namebytes,
          nameStart + XStreamInterface.PREFIX_START_REPEAT.length(),
          nameLen - XStreamInterface.PREFIX_START_REPEAT.length(),
          xdi.getNodeDepth() - 1);

        // Initialize Variables
        initVariables(xdi.getNodeDepth());
      }
    }
  }

  /**
   * Returns true once the template repeat start matching name at searchNodeDepth is reached,
   * having written everything before it; returns false when the enclosing block ends (last rewound
   * by seekStartRepeat) or the template runs out. On a stream repeat end this writes the rest of
   * the block body and rewinds, so the next startRepeat replays it.
   */
  private boolean searchRepeatName(OutputStream outs, byte[] name,
    int start, int length, int searchNodeDepth) throws IOException {

    String lastName = null;
    // lastName and searchDepth mark a non-matching template block being skipped; while set, text,
    // variables and further starts are not written.
    int searchDepth = -1;

    // Search Repeat from "START"~"END"
    for (int i = this.start + last; i < this.start + this.length; i++) {

      // last follows every byte read, as an offset from start, so a later call resumes here.
      last = i - this.start;

      if (!xti.parse(bytes[i])) {
        continue;
      }

      // 0: text, 10: variable, 20: repeat start, 30: repeat end
      if (xti.getNodeType() == XTemplateInterpreter.DATA) {
        if (lastName == null) {

          // Write CharData/CDATA
          for (int j = 0; j < xti.getValueNum(0); j++) {
            if (xti.getValueLength(0, j) > 0) {
              IOHandler.write(outs, xti.getValueBytes(0, j),
                xti.getValueStart(0, j), xti.getValueLength(0, j));
            }
          }
        }
      } else if (xti.getNodeType() == XTemplateInterpreter.TEMPLATE_VARIABLE) {
        if (lastName == null) {

          String variableName = new String(xti.getNameBytes(0),
            xti.getNameStart(0), xti.getNameLength(0), "ISO8859_1");

          // Write Variable
          for (int j = xti.getNodeDepth(); j >= 0; j--) {
            // Lookup runs from the template node's depth down to 0 and the first non-empty value
            // wins: at depth 2 it checks DataSet 2, then 1, then 0. An unset variable writes
            // nothing.
            String value = getVariables(j).getString(variableName);
            if (value != null && value.length() > 0) {
              IOHandler.write(outs, value);
              break;
            }
          }
        }
      } else if (xti.getNodeType() == XTemplateInterpreter.TEMPLATE_START_REPEAT) {
        if (lastName == null) {

          String xstreamName = new String(xti.getNameBytes(0),
            xti.getNameStart(0), xti.getNameLength(0), "ISO8859_1");

          // Check Repeat Name
          if (Util.equals(xstreamName, name, start, length)
            && xti.getNodeDepth() == searchNodeDepth) {
            // When the repeat start carries more than one list, the values of its last list are
            // written before the body.
            if (xti.getListNum() > 1) {

              // Write Variable
              int index = xti.getListNum() - 1;
              for (int j = 0; j < xti.getValueNum(index); j++) {
                if (xti.getValueLength(index, j) > 0) {
                  IOHandler.write(outs, xti.getValueBytes(index, j),
                    xti.getValueStart(index, j), xti.getValueLength(index, j));
                }
              }
            }
            // Moves past the byte that completed this node, since last still points at it and the
            // next call would parse it again.
            last++;
            return true;
          }

          // A different name, or the same name at another depth, is skipped until its end tag at
          // the same depth.
          lastName = xstreamName;
          searchDepth = xti.getNodeDepth();
        }
      } else if (xti.getNodeType() == XTemplateInterpreter.TEMPLATE_END_REPEAT) {
        String xstreamName = new String(xti.getNameBytes(0),
          xti.getNameStart(0), xti.getNameLength(0), "ISO8859_1");

        // An end with no block being skipped closes the block around the search position, so last
        // is rewound to that block's start for the next repetition.
        if (lastName == null) {

          // Unmatched "START" directive (Set PC)
          last = xti.seekStartRepeat();
          return false;
        } else if (lastName.equals(xstreamName)
          && searchDepth == xti.getNodeDepth()) {
          // The skipped block is closed; writing resumes.
          lastName = null;
          searchDepth = -1;
        }

        // An end below searchNodeDepth means the search has left the requested level without a
        // match.
        if (xti.getNodeDepth() < searchNodeDepth) {
          // Unmatched "START" directive (Set PC)
          last = xti.seekStartRepeat();
          return false;
        }
      }
    }
    // After a full scan last equals length, so later calls skip the loop; if xti.end() then
    // reports a pending DATA node, its trailing text is written.
    last++;

    // Write Rest Of CharData/CDATA
    if (xti.end() && xti.getNodeType() == XTemplateInterpreter.DATA) {
      // Write CharData/CDATA
      for (int j = 0; j < xti.getValueNum(0); j++) {
        if (xti.getValueLength(0, j) > 0) {
          IOHandler.write(outs, xti.getValueBytes(0, j),
            xti.getValueStart(0, j), xti.getValueLength(0, j));
        }
      }
    }

    return false;
  }

  /**
   * Reuses the DataSet at depth, creating it if absent, and empties it so the next repetition
   * starts with no variables.
   */
  private void initVariables(int depth) {

    variableStack = Util.expand(depth, variableStack);

    DataSet var = null;
    if (variableStack[depth] == null) {
      var = new DataSet();
      variableStack[depth] = var;
    } else {
      var = (DataSet)variableStack[depth];
    }

    var.clear();
  }

  /**
   * Never returns null; a missing DataSet is created after Util.expand reaches index depth.
   */
  private DataSet getVariables(int depth) {

    variableStack = Util.expand(depth, variableStack);

    DataSet var = null;
    if (variableStack[depth] == null) {
      var = new DataSet();
      variableStack[depth] = var;
    } else {
      var = (DataSet)variableStack[depth];
    }

    return var;
  }

  /**
   * Joins all non-empty values of one list entry: when convertCharReference gives a code other
   * than -1, that code is appended as one char, otherwise the bytes are decoded as ISO-8859-1.
   */
  private String getValueListString(int listIndex) throws IOException {

    StringBuffer valueBuffer = new StringBuffer();
    for (int valueIndex = 0; valueIndex < xdi.getValueNum(listIndex); valueIndex++) {

      if (xdi.getValueLength(listIndex, valueIndex) <= 0) {
        continue;
      }

      if (valueBuffer == null) {
        valueBuffer = new StringBuffer();
      }

      int charRef = XDocumentInterpreter.convertCharReference(
        xdi.getValueBytes(listIndex, valueIndex),
        xdi.getValueStart(listIndex, valueIndex),
        xdi.getValueLength(listIndex, valueIndex));
      if (charRef == -1) {
        valueBuffer.append(new String(
          xdi.getValueBytes(listIndex, valueIndex), xdi.getValueStart(listIndex, valueIndex),
          xdi.getValueLength(listIndex, valueIndex), "ISO8859_1"));
      } else {
        valueBuffer.append((char)charRef);
      }
    }

    if (valueBuffer == null) {
      return null;
    }
    return valueBuffer.toString();
  }

  public static String toPredefinedEntities(String text) {
    if (text == null || text.length() == 0) {
      return text;
    }

    // A buffer is made only at the first special char, so text with none is returned as the same
    // instance; last records that char's index.
    StringBuffer buffer = null;
    int last = -1;

    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);

      if (c == '&') {
        if (buffer == null) {
          buffer = new StringBuffer();
        }
        buffer.append("&amp;");
        if (last == -1) {
          last = i;
        }
      } else if (c == '"') {
        if (buffer == null) {
          buffer = new StringBuffer();
        }
        buffer.append("&quot;");
        if (last == -1) {
          last = i;
        }
      } else if (c == '<') {
        if (buffer == null) {
          buffer = new StringBuffer();
        }
        buffer.append("&lt;");
        if (last == -1) {
          last = i;
        }
      } else if (c == '>') {
        if (buffer == null) {
          buffer = new StringBuffer();
        }
        buffer.append("&gt;");
        if (last == -1) {
          last = i;
        }
      } else if (c == '\'') {
        if (buffer == null) {
          buffer = new StringBuffer();
        }
        buffer.append("&apos;");
        if (last == -1) {
          last = i;
        }
      } else if (buffer != null) {
        buffer.append(c);
      }
    }

    if (buffer == null) {
      return text;
    }
    // The unescaped prefix before the first special char is added once at the end. For example,
    // "ab<c" gives last = 2 and buffer "&lt;c", so the result is "ab&lt;c". With last 0 there is
    // no prefix.
    if (last > 0) {
      buffer.insert(0, text.substring(0, last));
    }
    return buffer.toString();
  }

  /**
   * Same as toPredefinedEntities, but writes the apostrophe as "&#39;".
   */
  public static String sanitizeHtml(String text) {
    // Null or empty text is returned as is. For example, "it's" becomes "it&#39;s", with prefix
    // "it" added from last = 2.
    if (text == null || text.length() == 0) {
      return text;
    }

    StringBuffer buffer = null;
    int last = -1;

    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);

      if (c == '&') {
        if (buffer == null) {
          buffer = new StringBuffer();
        }
        buffer.append("&amp;");
        if (last == -1) {
          last = i;
        }
      } else if (c == '"') {
        if (buffer == null) {
          buffer = new StringBuffer();
        }
        buffer.append("&quot;");
        if (last == -1) {
          last = i;
        }
      } else if (c == '<') {
        if (buffer == null) {
          buffer = new StringBuffer();
        }
        buffer.append("&lt;");
        if (last == -1) {
          last = i;
        }
      } else if (c == '>') {
        if (buffer == null) {
          buffer = new StringBuffer();
        }
        buffer.append("&gt;");
        if (last == -1) {
          last = i;
        }
      } else if (c == '\'') {
        if (buffer == null) {
          buffer = new StringBuffer();
        }
        buffer.append("&#39;");
        if (last == -1) {
          last = i;
        }
      } else if (buffer != null) {
        buffer.append(c);
      }
    }

    if (buffer == null) {
      return text;
    }
    // Same prefix step as toPredefinedEntities: text before the first escaped char is added once,
    // at the front.
    if (last > 0) {
      buffer.insert(0, text.substring(0, last));
    }
    return buffer.toString();
  }
}
