package lib.temp;

import java.io.IOException;

/**
 * Byte-at-a-time parser contract. The generator reads the query methods only after parse returns
 * true, and reads leftover text after end returns true.
 */
public interface XStreamInterface {

  /**
   * Root element name and its version attribute, written at the head of each stream.
   */
  public static final String SIGNATURE = "XSTREAM";
  public static final String VERSION = "01.0.0";

  /**
   * Tag-name prefixes that mark variables, repeat blocks and includes.
   */
  public static final String PREFIX_VARIABLE    = "var.";
  public static final String PREFIX_START_REPEAT= "rep.";
  public static final String PREFIX_END_REPEAT  = "/rep.";
  public static final String PREFIX_INCLUDE     = "inc.";
  /**
   * ### Interface ###
   * [Declaration]
   *   - start()
   *   - end()
   * [Operation]
   *   - parse(byte)
   * [Query]
   *   - getNodeDepth()
   *   - getNodeType()
   *   - getListNum()
   *   - getValueNum(int listIndex)
   *   - getNameStart(int listIndex)
   *   - getNameLength(int listIndex)
   *   - getValueStart(int listIndex, int valueIndex)
   *   - getValueLength(int listIndex, int valueIndex)
   *   - getValueType(int listIndex, int valueIndex)
   *   - getNameBytes(int listIndex)
   *   - getValueBytes(int listIndex, int valueIndex)
   */

  public void start() throws IOException;

  public boolean end() throws IOException;

  public boolean parse(byte b) throws IOException;

  public int getNodeDepth();

  public int getNodeType();

  public int getListNum();

  public byte[] getNameBytes(int listIndex);

  public int getNameStart(int listIndex);

  public int getNameLength(int listIndex);

  public int getValueNum(int listIndex);

  public byte[] getValueBytes(int listIndex, int valueIndex);

  public int getValueStart(int listIndex, int valueIndex);

  public int getValueLength(int listIndex, int valueIndex);

  public int getValueType(int listIndex, int valueIndex);

}
