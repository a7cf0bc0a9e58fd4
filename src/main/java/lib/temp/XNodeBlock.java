package lib.temp;

import lib.util.Util;

/**
 * Holds one parsed node: its type and depth, a list of name spans, and for each list entry three
 * parallel int sub-lists of value start, length and type. Each sub-list keeps its entry count at
 * [0] and entry k at [k + 1]. For example, a count of 2 means the entries sit at [1] and [2].
 */
public class XNodeBlock {

  private int nodeType; // node type code, -1 if unset
  private int nodeDepth; // -1 if unset

  // Name List
  private int listIndex;
  private int[] nameStartList; // index = listIndex
  private int[] nameLengthList; // index = listIndex

  // Value List
  private Object[] valueStartList; // index = listIndex
  private Object[] valueLengthList; // index = listIndex
  private Object[] valueTypeList; // index = listIndex

  // Constructor
  public XNodeBlock() {
    // Initialize Node Block
    init();
    
    // Initialize Name List
    expandList(0);
  }

  // Initialize Node Block
  public void init() {
    nodeType = -1;
    nodeDepth = -1;
    // listIndex is the last used list slot, so -1 means empty. The arrays are kept, not cleared.
    // addList resets each reused slot before use, and the counts at [0] hide stale sub-list
    // entries.
    listIndex = -1;
  }

  // Set "NodeDepth"
  public void setNodeDepth(int nodeDepth) {
    this.nodeDepth = nodeDepth;
  }

  // Get "NodeDepth"
  public int getNodeDepth() {
    return nodeDepth;
  }

  // Set "NodeType"
  public void setNodeType(int nodeType) {
    this.nodeType = nodeType;
  }

  // Get "NodeType"
  public int getNodeType() {
    return nodeType;
  }


  // ---------- Name List ----------
  // Get "Name List" Num (Equal to Listindex+1)
  public int getListNum() {
    return listIndex + 1;
  }

  // Get "Name Start" (Array Index Range Error = -1)
  public int getNameStart(int listIndex) {
    // Valid list indexes run from 0 to listIndex inclusive; getListNum gives their count.
    if (listIndex < 0 || listIndex > this.listIndex) {
      return -1;
    }
    return nameStartList[listIndex];
  }

  // Get "Name Length" (Array Index Range Error = 0)
  public int getNameLength(int listIndex) {
    if (listIndex < 0 || listIndex > this.listIndex) {
      return 0;
    }
    return nameLengthList[listIndex];
  }

  // Get Value Num (If Out-Of-Range, return=0)
  public int getValueNum(int listIndex) {
    if (listIndex < 0 || listIndex > this.listIndex) {
      return 0;
    }
    if (valueStartList[listIndex] == null) {
      return 0;
    }

    return ((int[])valueStartList[listIndex])[0];
  }

  // Get "Value Start" (Array Index Range Error = -1)
  public int getValueStart(int listIndex, int subIndex) {
    if (listIndex < 0 || listIndex > this.listIndex) {
      return -1;
    }
    if (valueStartList[listIndex] == null) {
      return -1;
    }
    // subIndex must be below the count at [0]; entry subIndex is read from [subIndex + 1].
    if (((int[])valueStartList[listIndex])[0] <= subIndex) {
      return -1;
    }

    return ((int[])valueStartList[listIndex])[subIndex + 1];
  }

  // Get "Value Length" (Array Index Range Error = 0)
  public int getValueLength(int listIndex, int subIndex) {
    if (listIndex < 0 || listIndex > this.listIndex) {
      return 0;
    }
    if (valueLengthList[listIndex] == null) {
      return 0;
    }
    if (((int[])valueLengthList[listIndex])[0] <= subIndex) {
      return 0;
    }

    return ((int[])valueLengthList[listIndex])[subIndex + 1];
  }

  // Get "Value Type" (Array Index Range Error = -1)
  public int getValueType(int listIndex, int subIndex) {
    if (listIndex < 0 || listIndex > this.listIndex) {
      return -1;
    }
    if (valueTypeList[listIndex] == null) {
      return -1;
    }
    if (((int[])valueTypeList[listIndex])[0] <= subIndex) {
      return -1;
    }

    return ((int[])valueTypeList[listIndex])[subIndex + 1];
  }

  // Add "Name List"
  public void addList() {

    // The index grows first and the arrays are expanded to cover it. Only then are the name and
    // sub-list count reset, so data left from an earlier use of the slot is never reported.
    listIndex++;
    expandList(listIndex);
    initNameList(listIndex);
    initSubList(listIndex);
  }

  // Expand Name List/Value Lists
  private void expandList(int index) {

    nameStartList = Util.expand(index, nameStartList, -1);
    nameLengthList = Util.expand(index, nameLengthList, 0);
    valueStartList = Util.expand(index, valueStartList);
    valueLengthList = Util.expand(index, valueLengthList);
    valueTypeList = Util.expand(index, valueTypeList);
  }

  // Get Sub-List Index
  private int getSubListIndex(int index) {

    if (index < 0) {
      return -1;
    }

    if (valueStartList[index] == null) {
      return -1;
    }

    // The newest sub-list entry, i.e. count - 1; -1 when this list entry has no values yet.
    return ((int[])valueStartList[index])[0] - 1;
  }

  // Set "Name List" (Current Index)
  public void setNameList(int start, int length) {

    // Writes to the newest list entry, so addList must come first.
    setNameList(listIndex, start, length);
  }

  // Set "Name List"
  private void setNameList(int index, int start, int length) {

    nameStartList[index] = start;
    nameLengthList[index] = length;
  }

  // Initialize "Name List"
  private void initNameList(int index) {

    nameStartList[index] = -1;
    nameLengthList[index] = 0;
  }


  // ---------- Value List ----------
  // Add Sub-List (Current Index)
  public void addSubList() {

    addSubList(listIndex);
  }

  // Add Sub-List
  private void addSubList(int index) {

    addValueStartSubList(index);
    addValueLengthSubList(index);
    addValueTypeSubList(index);
  }

  // Add "Value Start" Sub-List
  private void addValueStartSubList(int index) {

    int[] subList = null;
    if (valueStartList[index] != null) {
      subList = (int[])valueStartList[index];
    } else {
      // A new start sub-list is requested with fill -1, which also lands in the count slot; it is
      // set to 0 below before counting.
      subList = Util.expand(0, subList, -1);
      valueStartList[index] = subList;
    }

    // Element [0] holds the Sub-List entry count
    if (subList[0] == -1) {
      subList[0] = 0;
    }

    // Only the count grows here; setSubListValue writes the value into [count].
    subList[0]++;
  }

  // Add "Value Length" Sub-List
  private void addValueLengthSubList(int index) {

    int[] subList = null;
    if (valueLengthList[index] != null) {
      subList = (int[])valueLengthList[index];
    } else {
      subList = Util.expand(0, subList, 0);
      valueLengthList[index] = subList;
    }

    // Element [0] holds the Sub-List entry count
    if (subList[0] == -1) {
      subList[0] = 0;
    }

    subList[0]++;
  }

  // Add "Value Type" Sub-List
  private void addValueTypeSubList(int index) {

    int[] subList = null;
    if (valueTypeList[index] != null) {
      subList = (int[])valueTypeList[index];
    } else {
      subList = Util.expand(0, subList, -1);
      valueTypeList[index] = subList;
    }

    // Element [0] holds the Sub-List entry count
    if (subList[0] == -1) {
      subList[0] = 0;
    }

    subList[0]++;
  }

  // Set "Value List"
  public void setSubListValue(int valueStart, int valueLength, int valueType) {

    // Targets the entry added by the latest addSubList, so each value needs its own addSubList
    // first.
    setSubListValue(listIndex, getSubListIndex(listIndex),
      valueStart, valueLength, valueType);
  }

  // Set "Value List"
  private void setSubListValue(int index, int subIndex,
    int valueStart, int valueLength, int valueType) {

    setValueStartSubList(index, subIndex, valueStart);
    setValueLengthSubList(index, subIndex, valueLength);
    setValueTypeSubList(index, subIndex, valueType);
  }

  // Set "Value Start" Sub-List
  private void setValueStartSubList(int index, int subIndex, int valueStart) {

    int[] subList = null;
    if (valueStartList[index] != null) {
      subList = (int[])valueStartList[index];
    }

    // Expand Sub-List
    subList = Util.expand(subIndex + 1, subList, -1);
    // The result of Util.expand is stored back, since the sub-list may be a new array.
    valueStartList[index] = subList;

    subList[subIndex+1] = valueStart;
  }

  // Set "Value Length" Sub-List
  private void setValueLengthSubList(int index, int subIndex, int valueLength) {

    int[] subList = null;
    if (valueLengthList[index] != null) {
      subList = (int[])valueLengthList[index];
    }

    // Expand Sub-List
    subList = Util.expand(subIndex + 1, subList, 0);
    valueLengthList[index] = subList;

    subList[subIndex + 1] = valueLength;
  }

  // Set "Value Type" Sub-List
  private void setValueTypeSubList(int index, int subIndex, int valueType) {

    int[] subList = null;
    if (valueTypeList[index] != null) {
      subList = (int[])valueTypeList[index];
    }

    // Expand Sub-List
    subList = Util.expand(subIndex + 1, subList, -1);
    valueTypeList[index] = subList;

    subList[subIndex + 1] = valueType;
  }

  // Initialize Sub-List
  private void initSubList(int index) {

    initValueStartSubList(index);
    initValueLengthSubList(index);
    initValueTypeSubList(index);
  }

  // Initialize "Value Start" Sub-List
  private void initValueStartSubList(int index) {

    // Slots that never had values are left alone; their count is created by the first addSubList.
    if (valueStartList == null) {
      return;
    }

    if (valueStartList[index] == null) {
      return;
    }

    ((int[])valueStartList[index])[0] = 0;
  }

  // Initialize "Value Length" Sub-List
  private void initValueLengthSubList(int index) {

    if (valueLengthList == null) {
      return;
    }

    if (valueLengthList[index] == null) {
      return;
    }

    ((int[])valueLengthList[index])[0] = 0;
  }

  // Initialize "Value Type" Sub-List
  private void initValueTypeSubList(int index) {

    if (valueTypeList == null) {
      return;
    }

    if (valueTypeList[index] == null) {
      return;
    }

    ((int[])valueTypeList[index])[0] = 0;
  }

}
