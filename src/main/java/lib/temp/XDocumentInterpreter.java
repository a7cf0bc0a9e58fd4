/*
 * Parses XML pushed one byte at a time, as a state machine that reports a node whenever one is
 * complete. Each parse call appends the byte to buf, dispatches on status to one of the status
 * handlers, and returns true when block holds a finished node. The caller then reads type, depth,
 * names and values through the getters, whose positions all index into the same buf. The block
 * stays valid only until the next parse or end call, both of which clear it, and buf is rewound to
 * its start after most nodes. start must be called before the first byte, and end after the last;
 * end flushes trailing text and rejects unfinished markup or unclosed elements.
 */
package lib.temp;

import java.io.IOException;

import lib.util.Util;

public class XDocumentInterpreter implements XStreamInterface {
	/**
	 * The values below serve three purposes: the state of the machine, the node type of a
	 * delivered block and the type of each sub-value. The 11x group is a reference met in text and
	 * the 12x group the same reference in an attribute value, so one handler serves both and picks
	 * the next state from the current one.
	 */
	public static final int TEXT = 100;
	public static final int REFERENCE_IN_TEXT = 110;
	public static final int CHARACTER_REFERENCE_IN_TEXT = 111;
	public static final int CHARACTER_REFERENCE_RADIX16_IN_TEXT = 112;
	public static final int CHARACTER_REFERENCE_RADIX10_IN_TEXT = 113;
	public static final int ENTITY_REFERENCE_IN_TEXT = 114;
	public static final int REFERENCE_IN_ATTRIBUTE = 120;
	public static final int CHARACTER_REFERENCE_IN_ATTRIBUTE = 121;
	public static final int CHARACTER_REFERENCE_RADIX16_IN_ATTRIBUTE = 122;
	public static final int CHARACTER_REFERENCE_RADIX10_IN_ATTRIBUTE = 123;
	public static final int ENTITY_REFERENCE_IN_ATTRIBUTE = 124;
	public static final int TAG = 200;
	public static final int START_ELEMENT = 210;
	public static final int ATTRIBUTE_NAME = 211;
	public static final int ATTRIBUTE_EQUAL = 212;
	public static final int ATTRIBUTE_QUOT = 213;
	/**
	 * This is only a state: attribute values reach the block as sub-values typed TEXT or as a
	 * reference type.
	 */
	private static final int ATTRIBUTE_VALUE = 214;
	public static final int START_ELEMENT_EMPTY = 215;
	public static final int END_ELEMENT = 220;
	public static final int MARKUP_DECLARATION = 230;
	public static final int COMMENT = 231;
	public static final int CDATA_SECTION = 232;
	public static final int DOCTYPE_DECLARATION = 233;
	public static final int DOCTYPE_DECLARATION_INTERNAL = 234;
	public static final int DOCTYPE_DECLARATION_EXTERNAL = 235;
	public static final int PROCESSING_INSTRUCTION = 240;
	public static final int XML_DECLARATION = 241;
	/**
	 * Bytes of the node being read; every name and value position in block is an index into it,
	 * and getNameBytes and getValueBytes hand out this same array.
	 */
	private byte[] buf;
	/**
	 * Index of the newest byte in buf, -1 when empty. Handlers set it to -1 after a finished node
	 * so the next byte lands at 0, or to 0 when '<' ends text (see parse).
	 */
	private int last;
	private int status;
	/**
	 * True when the previous parse call returned a node; the next call must clear block before
	 * adding to it.
	 */
	private boolean result;
	/**
	 * Start of the element, attribute or end tag name being scanned, -1 while none has begun.
	 */
	private int nameStart;
	/**
	 * Start of the pending run of text or attribute value; inside a reference it points just past
	 * "&" or "&#" until ';' is seen.
	 */
	private int valueStart;
	/**
	 * Position of the opening quote; the value closes only on the same byte, so a single quote can
	 * appear inside a double-quoted value.
	 */
	private int quotStart;
	/**
	 * Number of elements opened by '>' and not yet closed.
	 */
	private int nodeDepth;
	private XNodeBlock block;
	private String encoding;
	/**
	 * Copies of the names of open elements, with the top at nameLast (-1 when empty), so an end
	 * tag can be matched after buf has been rewound and overwritten.
	 */
	private Object[] nameBytesStack;
	private int[] nameLengthStack;
	private int nameLast;
	/**
	 * Resets the machine to read text from an empty buffer, with a new empty block and no open
	 * elements.
	 */
	private void init() {
		last = -1;
		status = TEXT;
		result = false;
		nameStart = -1;
		valueStart = 0;
		quotStart = -1;
		nodeDepth = 0;
		encoding = Util.DEFAULT_ENCODING;
		block = new XNodeBlock();
		nameLast = -1;
	}
	/**
	 * Must run before the first parse: block is only created by init, and the first '<' already
	 * calls into it.
	 */
	public void start() throws IOException {
		init();
	}
	/**
	 * Called after the last byte. Text at the very end has no closing '<', so len counts through
	 * last inclusive. Example "x&amp;y": 'x' and the reference are already sub-values, 'y' sits at
	 * 6 with valueStart 6, so len 1 becomes a third sub-value and end returns true.
	 */
	public boolean end() throws IOException {
		if (status != TEXT) {
			// incomplete data.
			throwIOException("incomplete data.");
		}
		if (nameLast > -1) {
			// end element not found.
			throwIOException("start element is not closed.");
		}
		int len = last - valueStart + 1;
		// A block already handed out is cleared; text pieces collected before a reference are kept.
		if (result) {
			block.init();
		}
		if (len > 0) {
			if (block.getListNum() == 0) {
				block.addList();
				block.setNameList(-1, 0);
			}
			block.addSubList();
			block.setSubListValue(valueStart, len, TEXT);
			block.setNodeType(TEXT);
			block.setNodeDepth(nodeDepth);
		}
		valueStart = 0;
		last = -1;
		// True only when there is a node to read: the trailing text, or pieces collected before a
		// reference.
		if (block.getListNum() > 0) {
			return true;
		}
		return false;
	}
	/**
	 * Stores the byte at buf[last] and runs the handler for the current status; the return value
	 * is also kept in result for the next call.
	 */
	public boolean parse(byte b) throws IOException {
		last++;
		buf = Util.append(buf, last, b);
		// A node returned last time has been read by now, so it can be dropped.
		if (result) {
			// When '<' ended a text run, statusText set last to 0 but left the text in place for
			// the caller, e.g. text "xy" at 0..1 with '<' at 2. Only now is '<' written to buf[0],
			// so the tag starts with '<' as the startsWith checks for comments, CDATA, doctype and
			// the XML declaration expect.
			if (status == TAG) {
				buf[last-1] = '<';
			}
			// An empty element's START_ELEMENT block is kept, since statusStartElementEmpty reads
			// its name from list 0 and rebuilds the block itself.
			if (status != START_ELEMENT_EMPTY) {
				block.init();
			}
		}
		switch (status) {
			case TEXT:
				result = statusText();
				break;
			case REFERENCE_IN_TEXT:
				result = statusReference();
				break;
			case CHARACTER_REFERENCE_IN_TEXT:
				result = statusCharacterReference();
				break;
			case CHARACTER_REFERENCE_RADIX16_IN_TEXT:
				result = statusCharacterReferenceRadix16();
				break;
			case CHARACTER_REFERENCE_RADIX10_IN_TEXT:
				result = statusCharacterReferenceRadix10();
				break;
			case ENTITY_REFERENCE_IN_TEXT:
				result = statusEntityReference();
				break;
			case REFERENCE_IN_ATTRIBUTE:
				result = statusReference();
				break;
			case CHARACTER_REFERENCE_IN_ATTRIBUTE:
				result = statusCharacterReference();
				break;
			case CHARACTER_REFERENCE_RADIX16_IN_ATTRIBUTE:
				result = statusCharacterReferenceRadix16();
				break;
			case CHARACTER_REFERENCE_RADIX10_IN_ATTRIBUTE:
				result = statusCharacterReferenceRadix10();
				break;
			case ENTITY_REFERENCE_IN_ATTRIBUTE:
				result = statusEntityReference();
				break;
			case TAG:
				result = statusTag();
				break;
			case START_ELEMENT:
				result = statusStartElement();
				break;
			case ATTRIBUTE_NAME:
				result = statusAttributeName();
				break;
			case ATTRIBUTE_EQUAL:
				result = statusAttributeEqual();
				break;
			case ATTRIBUTE_QUOT:
				result = statusAttributeQuot();
				break;
			case ATTRIBUTE_VALUE:
				result = statusAttributeValue();
				break;
			case START_ELEMENT_EMPTY:
				result = statusStartElementEmpty();
				break;
			case END_ELEMENT:
				result = statusEndElement();
				break;
			case MARKUP_DECLARATION:
				result = statusMarkupDeclaration();
				break;
			case COMMENT:
				result = statusComment();
				break;
			case CDATA_SECTION:
				result = statusCdataSection();
				break;
			case DOCTYPE_DECLARATION:
				result = statusDoctypeDeclaration();
				break;
			case DOCTYPE_DECLARATION_INTERNAL:
				result = statusDoctypeDeclarationInternal();
				break;
			case DOCTYPE_DECLARATION_EXTERNAL:
				result = statusDoctypeDeclarationExternal();
				break;
			case PROCESSING_INSTRUCTION:
				result = statusProcessingInstruction();
				break;
		}
		return result;
	}
	/**
	 * These read the block built by the last parse or end call that returned true.
	 */
	public int getNodeDepth() {
		return block.getNodeDepth();
	}
	public int getNodeType() {
		return block.getNodeType();
	}
	public int getListNum() {
		return block.getListNum();
	}
	/**
	 * Every name and value lies in buf; the index arguments don't select the array, only the start
	 * and length getters use them.
	 */
	public byte[] getNameBytes(int listIndex) {
		return buf;
	}
	public int getNameStart(int listIndex) {
		return block.getNameStart(listIndex);
	}
	public int getNameLength(int listIndex) {
		return block.getNameLength(listIndex);
	}
	public int getValueNum(int listIndex) {
		return block.getValueNum(listIndex);
	}
	public byte[] getValueBytes(int listIndex, int subIndex) {
		return buf;
	}
	public int getValueStart(int listIndex, int subIndex) {
		return block.getValueStart(listIndex, subIndex);
	}
	public int getValueLength(int listIndex, int subIndex) {
		return block.getValueLength(listIndex, subIndex);
	}
	public int getValueType(int listIndex, int subIndex) {
		return block.getValueType(listIndex, subIndex);
	}
	/**
	 * The default from init until an XML declaration names an encoding.
	 */
	public String getEncoding() {
		return encoding;
	}
	/**
	 * Copies the name out of buf, since buf is rewound and overwritten after the start tag, and
	 * pushes the copy with its length.
	 */
	private void pushNameStack(byte[] src, int srcStart, int length) {
		byte[] nameBytes = null;
		if (nameBytesStack == null || nameBytesStack[nameLast+1] == null) {
			nameBytes = new byte[length];
		} else {
			nameBytes = Util.expand(length-1, nameBytes);
		}
		System.arraycopy(src, srcStart, nameBytes, 0, length);
		nameLast++;
		nameBytesStack = Util.expand(nameLast, nameBytesStack);
		nameLengthStack = Util.expand(nameLast, nameLengthStack);
		nameBytesStack[nameLast] = nameBytes;
		nameLengthStack[nameLast] = length;
	}
	/**
	 * Pops the top name and reports whether it equals the given bytes; the entry is removed even
	 * when they differ. Returns false when nothing is open, e.g. for "</a>" at top level.
	 */
	private boolean popNameStack(byte[] src, int srcStart, int length) {
		if (nameLast == -1) {
			return false;
		}
		// prepare memory for future use.
		byte[] nameBytes = (byte[])nameBytesStack[nameLast];
		int nameLength = nameLengthStack[nameLast];
		nameLengthStack[nameLast] = 0;
		nameLast--;
		if (Util.equalsBytes(src, srcStart, length, nameBytes, 0, nameLength)) {
			return true;
		}
		return false;
	}
	/**
	 * Collects text until '<' or '&'. The run before either one is added as a TEXT sub-value,
	 * either to the last list of a pending start element block or to a new unnamed TEXT list. On
	 * '<' the text is complete and any pending node is returned; on '&' nothing is returned yet,
	 * since more text and references may follow in the same run.
	 */
	private boolean statusText() {
		byte ch = buf[last];
		if (ch == '<') {
			int len = last - valueStart;
			if (len > 0) {
				if (block.getListNum() == 0) {
					block.addList();
					// Name start -1 with length 0 marks a list that has no name.
					block.setNameList(-1, 0);
					block.setNodeType(TEXT);
					block.setNodeDepth(nodeDepth);
				}
				block.addSubList();
				block.setSubListValue(valueStart, len, TEXT);
			}
			valueStart = 0;
			// The tag restarts buf: '<' counts as sitting at 0 and the next byte goes to 1.
			last = 0;
			status = TAG;
			if (block.getListNum() > 0) {
				return true;
			}
			return false;
		} else if (ch == '&') {
			int len = last - valueStart;
			if (len > 0) {
				if (block.getListNum() == 0) {
					block.addList();
					block.setNameList(-1, 0);
					block.setNodeType(TEXT);
					block.setNodeDepth(nodeDepth);
				}
				block.addSubList();
				block.setSubListValue(valueStart, len, TEXT);
			}
			valueStart = 0;
			status = REFERENCE_IN_TEXT;
			return false;
		}
		return false;
	}
	/**
	 * Picks the markup kind from the byte after '<'. Any byte other than '/', '!' or '?' starts an
	 * element; leading whitespace is allowed, and the name begins at the first other byte.
	 */
	private boolean statusTag() throws IOException {
		byte ch = buf[last];
		if (ch == '/') {
			status = END_ELEMENT;
			return false;
		} else if (ch == '!') {
			status = MARKUP_DECLARATION;
			return false;
		} else if (ch == '?') {
			status = PROCESSING_INSTRUCTION;
			return false;
		} else {
			status = START_ELEMENT;
			if (!isWhiteSpace(ch)) {
				if (!checkNameByte(ch)) {
					throwIOException("invalid start element.");
				}
				nameStart = last;
			}
			return false;
		}
	}
	/**
	 * Scans the element name, which ends at whitespace, '/' or '>', and opens a block whose list 0
	 * carries the name. After whitespace, attributes follow. On '/' the block is returned at once,
	 * and the next byte must be '>'. On '>' the element is open but not yet returned: an unnamed
	 * list is added to gather the following text, and the block goes out when statusText meets the
	 * next '<' or when end runs.
	 */
	private boolean statusStartElement() throws IOException {
		byte ch = buf[last];
		if (nameStart == -1) {
			if (isWhiteSpace(ch)) {
				return false;
			} else {
				if (!checkNameByte(ch)) {
					throwIOException("invalid start element.");
				}
				nameStart = last;
				return false;
			}
		} else {
			if (isWhiteSpace(ch) || ch == '/' || ch == '>') {
				int nameLength = last - nameStart;
				block.addList();
				block.setNameList(nameStart, nameLength);
				block.setNodeType(START_ELEMENT);
				block.setNodeDepth(nodeDepth);
				pushNameStack(buf, nameStart, nameLength);
				nameStart = -1;
				if (isWhiteSpace(ch)) {
					status = ATTRIBUTE_NAME;
					return false;
				} else if (ch == '/') {
					status = START_ELEMENT_EMPTY;
					return true;
				} else if (ch == '>') {
					status = TEXT;
					valueStart = last + 1;
					block.addList();
					// Raised only after the start tag's depth was stored, so "<a><b/></a>" gives 0
					// for both a tags and 1 for b's start and end; an empty element never raises
					// it.
					nodeDepth++;
					return false;
				}
				return false;
			} else {
				if (!checkNameByte(ch)) {
					throwIOException("invalid start element.");
				}
				return false;
			}
		}
	}
	/**
	 * Reads the end tag name, lowers the depth and returns an END_ELEMENT node, throwing when the
	 * name doesn't match the innermost open element. A name ended by whitespace is returned at
	 * once while status stays END_ELEMENT, and the later '>' only rewinds buf.
	 */
	private boolean statusEndElement() throws IOException {
		byte ch = buf[last];
		if (nameStart == -1) {
			if (isWhiteSpace(ch)) {
				return false;
			} else if (ch == '>') {
				status = TEXT;
				valueStart = 0;
				last = -1;
				return false;
			} else {
				if (!checkNameByte(ch)) {
					throwIOException("invalid end element.");
				}
				nameStart = last;
				return false;
			}
		} else {
			if (isWhiteSpace(ch) || ch == '>') {
				nodeDepth -= 1;
				int nameLength = last - nameStart;
				block.addList();
				block.setNameList(nameStart, nameLength);
				block.setNodeType(END_ELEMENT);
				block.setNodeDepth(nodeDepth);
				if (!popNameStack(buf, nameStart, nameLength)) {
					throwIOException("invalid end element.");
				}
				nameStart = -1;
				if (ch == '>') {
					status = TEXT;
					valueStart = 0;
					last = -1;
					return true;
				}
				return true;
			} else {
				if (!checkNameByte(ch)) {
					throwIOException("invalid end element.");
				}
				return false;
			}
		}
	}
	/**
	 * Handles the '>' after '/' in a start tag. It reuses the name positions of the START_ELEMENT
	 * block just returned, which are still valid because buf is not rewound inside a tag. It then
	 * replaces the block with an END_ELEMENT at the same depth and pops the name pushed for the
	 * start.
	 */
	private boolean statusStartElementEmpty() throws IOException {
		byte ch = buf[last];
		if (ch != '>') {
			throwIOException("invalid start element.");
		}
		int nameStart = block.getNameStart(0);
		int nameLength = block.getNameLength(0);
		block.init();
		block.addList();
		block.setNameList(nameStart, nameLength);
		block.setNodeType(END_ELEMENT);
		block.setNodeDepth(nodeDepth);
		popNameStack(buf, nameStart, nameLength);
		status = TEXT;
		valueStart = 0;
		last = -1;
		return true;
	}
	/**
	 * Between attributes, '/' or '>' end the start tag as in statusStartElement, and a name byte
	 * begins an attribute name. That name, ended by whitespace or '=', becomes a new list of the
	 * block, whose sub-values later hold the value. The name byte check follows the terminator
	 * test, so '/' or '>' right after a name throws: every attribute needs "=" and a quoted value.
	 */
	private boolean statusAttributeName() throws IOException {
		byte ch = buf[last];
		if (nameStart == -1) {
			if (isWhiteSpace(ch)) {
				return false;
			} else if (ch == '/') {
				status = START_ELEMENT_EMPTY;
				return true;
			} else if (ch == '>') {
				status = TEXT;
				valueStart = last + 1;
				block.addList();
				nodeDepth++;
				return false;
			} else {
				if (!checkNameByte(ch)) {
					throwIOException("invalid attribute.");
				}
				nameStart = last;
				return false;
			}
		} else {
			if (isWhiteSpace(ch) || ch == '=') {
				int nameLength = last - nameStart;
				block.addList();
				block.setNameList(nameStart, nameLength);
				nameStart = -1;
				if (isWhiteSpace(ch)) {
					status = ATTRIBUTE_EQUAL;
					return false;
				} else if (ch == '=') {
					status = ATTRIBUTE_QUOT;
					return false;
				}
			}
			if (!checkNameByte(ch)) {
				throwIOException("invalid attribute.");
			}
			return false;
		}
	}
	/**
	 * Skips whitespace after the attribute name until '='; any other byte throws.
	 */
	private boolean statusAttributeEqual() throws IOException {
		byte ch = buf[last];
		if (isWhiteSpace(ch)) {
			return false;
		} else if (ch == '=') {
			status = ATTRIBUTE_QUOT;
			return false;
		} else {
			throwIOException("invalid attribute.");
			return false;
		}
	}
	/**
	 * Skips whitespace after '=' and takes either quote as the opening delimiter; the value begins
	 * after it.
	 */
	private boolean statusAttributeQuot() throws IOException {
		byte ch = buf[last];
		if (isWhiteSpace(ch)) {
			return false;
		} else if (ch == '"' || ch == '\'') {
			quotStart = last;
			valueStart = last + 1;
			status = ATTRIBUTE_VALUE;
			return false;
		}
		throwIOException("invalid attribute.");
		return false;
	}
	/**
	 * Collects the value until the matching quote. Text before the quote or before '&' becomes a
	 * TEXT sub-value of the attribute's list, so "a&amp;b" yields three sub-values and an empty
	 * value yields none. Other bytes, '<' included, are kept as part of the value.
	 */
	private boolean statusAttributeValue() {
		byte ch = buf[last];
		if (ch == buf[quotStart]) {
			int len = last - valueStart;
			if (len > 0) {
				block.addSubList();
				block.setSubListValue(valueStart, len, TEXT);
			}
			quotStart = -1;
			valueStart = 0;
			status = ATTRIBUTE_NAME;
			return false;
		} else if (ch == '&') {
			int len = last - valueStart;
			if (len > 0) {
				block.addSubList();
				block.setSubListValue(valueStart, len, TEXT);
			}
			valueStart = 0;
			status = REFERENCE_IN_ATTRIBUTE;
			return false;
		}
		return false;
	}
	/**
	 * Reads the byte after '&': '#' starts a character reference, and a name byte starts an entity
	 * reference whose name begins here. The new state keeps its text or attribute flavour.
	 */
	private boolean statusReference() throws IOException {
		byte ch = buf[last];
		if (ch == '#') {
			if (status == REFERENCE_IN_TEXT) {
				status = CHARACTER_REFERENCE_IN_TEXT;
			} else if (status == REFERENCE_IN_ATTRIBUTE) {
				status = CHARACTER_REFERENCE_IN_ATTRIBUTE;
			}
			return false;
		} else if (checkNameByte(ch) && !isWhiteSpace(ch)) {
			valueStart = last;
			if (status == REFERENCE_IN_TEXT) {
				status = ENTITY_REFERENCE_IN_TEXT;
			} else if (status == REFERENCE_IN_ATTRIBUTE) {
				status = ENTITY_REFERENCE_IN_ATTRIBUTE;
			}
			return false;
		}
		throwIOException("invalid entity reference.");
		return false;
	}
	/**
	 * After "&#", 'x' selects hexadecimal and a digit selects decimal. valueStart is left on that
	 * byte, two past '&', which the ';' handlers rely on.
	 */
	private boolean statusCharacterReference() throws IOException {
		byte ch = buf[last];
		if (ch == 'x') {
			valueStart = last;
			if (status == CHARACTER_REFERENCE_IN_TEXT) {
				status = CHARACTER_REFERENCE_RADIX16_IN_TEXT;
			} else if (status == CHARACTER_REFERENCE_IN_ATTRIBUTE) {
				status = CHARACTER_REFERENCE_RADIX16_IN_ATTRIBUTE;
			}
			return false;
		} else if (Character.isDigit((char)ch)) {
			valueStart = last;
			if (status == CHARACTER_REFERENCE_IN_TEXT) {
				status = CHARACTER_REFERENCE_RADIX10_IN_TEXT;
			} else if (status == CHARACTER_REFERENCE_IN_ATTRIBUTE) {
				status = CHARACTER_REFERENCE_RADIX10_IN_ATTRIBUTE;
			}
			return false;
		}
		throwIOException("invalid character reference.");
		return false;
	}
	/**
	 * Accepts name bytes until ';', then stores the whole reference as one sub-value typed with
	 * the current state, for the caller to decode with convertCharReference. In text, a TEXT list
	 * is created when the reference begins the run; in an attribute, the attribute's list already
	 * exists. Scanning then resumes in the surrounding text or value just after ';'.
	 */
	private boolean statusEntityReference() throws IOException {
		byte ch = buf[last];
		if (ch == ';') {
			// Moves back over '&' so the sub-value spans the whole reference, as
			// convertCharReference expects. "&amp;" with '&' at 10: valueStart 11 becomes 10, ';'
			// is at 14, len 5.
			valueStart -= 1;
			int len = last - valueStart + 1;
			if (len > 0) {
				int valueType = ENTITY_REFERENCE_IN_ATTRIBUTE;
				if (status == ENTITY_REFERENCE_IN_TEXT) {
					valueType = ENTITY_REFERENCE_IN_TEXT;
					if (block.getListNum() == 0) {
						block.addList();
						block.setNameList(-1, 0);
						block.setNodeType(TEXT);
						block.setNodeDepth(nodeDepth);
					}
				}
				block.addSubList();
				block.setSubListValue(valueStart, len, valueType);
			}
			valueStart = last + 1;
			if (status == ENTITY_REFERENCE_IN_TEXT) {
				status = TEXT;
			} else if (status == ENTITY_REFERENCE_IN_ATTRIBUTE) {
				status = ATTRIBUTE_VALUE;
			}
			return false;
		} else if (checkNameByte(ch) && !isWhiteSpace(ch)) {
			return false;
		}
		throwIOException("invalid entity reference.");
		return false;
	}
	/**
	 * Accepts hex digits in either case after "&#x" until ';', then stores the reference as
	 * statusEntityReference does.
	 */
	private boolean statusCharacterReferenceRadix16() throws IOException {
		byte ch = buf[last];
		if (ch == ';') {
			// Moves back over "&#" from the 'x'. "&#x41;" with '&' at 10: valueStart 12 becomes
			// 10, ';' is at 15, len 6.
			valueStart -= 2;
			int len = last - valueStart + 1;
			if (len > 0) {
				int valueType = CHARACTER_REFERENCE_RADIX16_IN_ATTRIBUTE;
				if (status == CHARACTER_REFERENCE_RADIX16_IN_TEXT) {
					valueType = CHARACTER_REFERENCE_RADIX16_IN_TEXT;
					if (block.getListNum() == 0) {
						block.addList();
						block.setNameList(-1, 0);
						block.setNodeType(TEXT);
						block.setNodeDepth(nodeDepth);
					}
				}
				block.addSubList();
				block.setSubListValue(valueStart, len, valueType);
			}
			valueStart = last + 1;
			if (status == CHARACTER_REFERENCE_RADIX16_IN_TEXT) {
				status = TEXT;
			} else if (status == CHARACTER_REFERENCE_RADIX16_IN_ATTRIBUTE) {
				status = ATTRIBUTE_VALUE;
			}
			return false;
		} else {
			char ch2 = Character.toLowerCase((char)ch);
			if (Character.isDigit(ch2) || (ch2 >= 'a' && ch2 <= 'f')) {
				return false;
			}
		}
		throwIOException("invalid character reference.");
		return false;
	}
	/**
	 * Accepts decimal digits until ';', then stores the reference as the hex case does.
	 */
	private boolean statusCharacterReferenceRadix10() throws IOException {
		byte ch = buf[last];
		if (ch == ';') {
			// Moves back over "&#" from the first digit. "&#65;" with '&' at 10: valueStart 12
			// becomes 10, len 5.
			valueStart -= 2;
			int len = last - valueStart + 1;
			if (len > 0) {
				int valueType = CHARACTER_REFERENCE_RADIX10_IN_ATTRIBUTE;
				if (status == CHARACTER_REFERENCE_RADIX10_IN_TEXT) {
					valueType = CHARACTER_REFERENCE_RADIX10_IN_TEXT;
					if (block.getListNum() == 0) {
						block.addList();
						block.setNameList(-1, 0);
						block.setNodeType(TEXT);
						block.setNodeDepth(nodeDepth);
					}
				}
				block.addSubList();
				block.setSubListValue(valueStart, len, valueType);
			}
			valueStart = last + 1;
			if (status == CHARACTER_REFERENCE_RADIX10_IN_TEXT) {
				status = TEXT;
			} else if (status == CHARACTER_REFERENCE_RADIX10_IN_ATTRIBUTE) {
				status = ATTRIBUTE_VALUE;
			}
			return false;
		} else if (Character.isDigit((char)ch)) {
			return false;
		}
		throwIOException("invalid character reference.");
		return false;
	}
	/**
	 * Chooses the declaration from the byte after "<!" alone; the full prefix ("<!--",
	 * "<![CDATA[", "<!DOCTYPE") is checked only when the closing sequence arrives.
	 */
	private boolean statusMarkupDeclaration() throws IOException {
		byte ch = buf[last];
		if (ch == '-') {
			status = COMMENT;
			return false;
		} else if (ch == '[') {
			status = CDATA_SECTION;
			return false;
		} else if (ch == 'D') {
			// means "!D"
			status = DOCTYPE_DECLARATION;
			return false;
		}
		throwIOException("invalid markup declaration.");
		return false;
	}
	/**
	 * Waits until buf ends with "-->" and returns the whole comment, markers included, as one
	 * sub-value.
	 */
	private boolean statusComment() throws IOException {
		if (endsWith("-->")) {
			int len = last - valueStart + 1;
			// 7 is the length of "<!---->", the shortest comment. Without this check "<!-->" would
			// count as closed, since its last three bytes are "-->"; here it throws instead.
			if (!startsWith("<!--") || len < 7) {
				throwIOException("invalid comment.");
			}
			if (len > 0) {
				block.addList();
				block.setNameList(-1, 0);
				block.setNodeType(COMMENT);
				block.setNodeDepth(nodeDepth);
				block.addSubList();
				block.setSubListValue(valueStart, len, COMMENT);
			}
			status = TEXT;
			valueStart = 0;
			last = -1;
			if (block.getListNum() > 0) {
				return true;
			}
			return false;
		}
		return false;
	}
	/**
	 * Waits for "]]>" and returns the whole section, markers included, as one sub-value.
	 */
	private boolean statusCdataSection() throws IOException {
		if (endsWith("]]>")) {
			int len = last - valueStart + 1;
			// 12 is the length of "<![CDATA[]]>", the shortest section.
			if (!startsWith("<![CDATA[") || len < 12) {
				throwIOException("invalid cdata section.");
			}
			if (len > 0) {
				block.addList();
				block.setNameList(-1, 0);
				block.setNodeType(CDATA_SECTION);
				block.setNodeDepth(nodeDepth);
				block.addSubList();
				block.setSubListValue(valueStart, len, CDATA_SECTION);
			}
			status = TEXT;
			valueStart = 0;
			last = -1;
			if (block.getListNum() > 0) {
				return true;
			}
			return false;
		}
		return false;
	}
	/**
	 * After "<!D", bytes are kept until '[' opens an internal subset or whitespace follows the
	 * keyword; the keyword itself is not checked here.
	 */
	private boolean statusDoctypeDeclaration() throws IOException {
		byte ch = buf[last];
		if (ch == '[') {
			status = DOCTYPE_DECLARATION_INTERNAL;
		} else if (isWhiteSpace(ch)) {
			status = DOCTYPE_DECLARATION_EXTERNAL;
		}
		return false;
	}
	/**
	 * Ends at "]>" after an internal subset and returns the whole declaration as a
	 * DOCTYPE_DECLARATION sub-value.
	 */
	private boolean statusDoctypeDeclarationInternal() throws IOException {
		if (endsWith("]>")) {
			int len = last - valueStart + 1;
			if (!startsWith("<!DOCTYPE")) {
				throwIOException("invalid doctype declaration.");
			}
			if (len > 0) {
				block.addList();
				block.setNameList(-1, 0);
				block.setNodeType(DOCTYPE_DECLARATION);
				block.setNodeDepth(nodeDepth);
				block.addSubList();
				block.setSubListValue(valueStart, len, DOCTYPE_DECLARATION);
			}
			status = TEXT;
			valueStart = 0;
			last = -1;
			if (block.getListNum() > 0) {
				return true;
			}
			return false;
		}
		return false;
	}
	/**
	 * Without an internal subset the declaration ends at the first '>'. A '[' seen first switches
	 * to the internal form, so a '>' inside the subset does not end it.
	 */
	private boolean statusDoctypeDeclarationExternal() throws IOException {
		byte ch = buf[last];
		if (ch == '[') {
			status = DOCTYPE_DECLARATION_INTERNAL;
			return false;
		} else if (endsWith(">")) {
			int len = last - valueStart + 1;
			if (!startsWith("<!DOCTYPE")) {
				throwIOException("invalid doctype declaration.");
			}
			if (len > 0) {
				block.addList();
				block.setNameList(-1, 0);
				block.setNodeType(DOCTYPE_DECLARATION);
				block.setNodeDepth(nodeDepth);
				block.addSubList();
				block.setSubListValue(valueStart, len, DOCTYPE_DECLARATION);
			}
			status = TEXT;
			valueStart = 0;
			last = -1;
			if (block.getListNum() > 0) {
				return true;
			}
			return false;
		}
		return false;
	}
	/**
	 * Waits for "?>" and returns the whole instruction as one sub-value. One starting with "<?xml"
	 * is returned as XML_DECLARATION, and its pseudo-attributes are scanned for the encoding.
	 */
	private boolean statusProcessingInstruction() throws IOException {
		if (endsWith("?>")) {
			int len = last - valueStart + 1;
			if (startsWith("<?xml")) {
				if (len > 0) {
					block.addList();
					block.setNameList(-1, 0);
					block.setNodeType(XML_DECLARATION);
					block.setNodeDepth(nodeDepth);
					block.addSubList();
					block.setSubListValue(valueStart, len, XML_DECLARATION);
				}
				// Passes only the part between "<?xml" and "?>": for "<?xml v='1'?>", 13 bytes,
				// that is start 5 and length 13-5-2=6.
				parseXmlDeclaration(buf, valueStart+"<?xml".length(), len-"<?xml".length()-"?>".length());
				status = TEXT;
				valueStart = 0;
				last = -1;
				if (block.getListNum() > 0) {
					return true;
				}
				return false;
			} else {
				if (len > 0) {
					block.addList();
					block.setNameList(-1, 0);
					block.setNodeType(PROCESSING_INSTRUCTION);
					block.setNodeDepth(nodeDepth);
					block.addSubList();
					block.setSubListValue(valueStart, len, PROCESSING_INSTRUCTION);
				}
				status = TEXT;
				valueStart = 0;
				last = -1;
				if (block.getListNum() > 0) {
					return true;
				}
				return false;
			}
		}
		return false;
	}
	/**
	 * Scans key=value pairs. A key runs from its first non-whitespace byte to '=' or whitespace,
	 * bytes are then skipped up to an opening quote, and the value ends at the same quote. Only
	 * the key "encoding" is kept, decoded with the platform default charset; a second encoding
	 * pair would replace the first. A value with no closing quote sets nothing.
	 */
	private void parseXmlDeclaration(byte[] buf, int bufStart, int bufLength) throws IOException {
		int keyStart = -1;
		int keyLength = 0;
		int valStart = -1;
		for (int i=bufStart; i<bufStart+bufLength; i++) {
			byte b = buf[i];
			if (keyStart == -1) {
				if (!isWhiteSpace(b)) {
					keyStart = i;
				}
			} else if (keyLength == 0) {
				if (b == '=' || isWhiteSpace(b)) {
					keyLength = i - keyStart;
				}
			} else if (valStart == -1) {
				if (b == '"' || b == '\'') {
					valStart = i;
				}
			} else {
				if (buf[valStart] == b) {
					if (Util.equals("encoding", buf, keyStart, keyLength)) {
						encoding = new String(buf, valStart+1, i-valStart-1);
					}
					keyStart = -1;
					keyLength = 0;
					valStart = -1;
				}
			}
		}
	}
	private static boolean isWhiteSpace(byte ch) {
		if (ch == ' ' || ch == '\r' || ch == '\n' || ch == '\t') {
			return true;
		}
		return false;
	}
	private static boolean checkNameByte(byte nameByte) {
		char ch = (char)nameByte;
		if (ch >= '@') {
			return true;
		} else if (ch <= ',') {
			return false;
		} else if (ch == '/') {
			return false;
		} else if (ch >= ';' && ch <= '?') {
			return false;
		}
		return true;
	}
	/**
	 * Tests the whole buffered node, from 0 through last.
	 */
	private boolean endsWith(String string) {
		return Util.endsWith(string, buf, 0, last+1, 0);
	}
	private boolean startsWith(String string) {
		return Util.startsWith(string, buf, 0, last+1, 0);
	}
	/**
	 * Always throws, adding the buffered bytes of the current node decoded with the declared
	 * encoding. An unknown encoding name makes the String constructor throw
	 * UnsupportedEncodingException, itself an IOException, instead.
	 */
	private void throwIOException(String message) throws IOException {
		if (encoding == null || encoding.length() == 0) {
			encoding = "ISO8859_1";
		}
		throw new IOException(message + " "+ new String(buf, 0, last+1, encoding));
	}
	/**
	 * Decodes one reference as stored in a sub-value, from '&' through ';'. "&#x41;" (len 6)
	 * parses 2 hex digits at off+3, and "&#65;" (len 5) parses 2 digits at off+2; both give 65.
	 * Codes above 255 throw. Input not shaped "&...;" or not one of the five names returns -1.
	 */
	public static int convertCharReference(byte[] buf2, int off, int len) throws IOException {
		if (buf2[off] == '&' && buf2[off+len-1] == ';') {
			if (buf2[off+1] == '#') {
				if (buf2[off+2] == 'x') {
					int code = Util.parseIntegerHex(buf2, off+3, len-3-1);
					if (code > 255) {
						throw new IOException("unsupported character reference number. "+code);
					}
					return code;
				} else {
					int code = Util.parseInteger(buf2, off+2, len-2-1);
					if (code > 255) {
						throw new IOException("unsupported character reference number. "+code);
					}
					return code;
				}
			} else {
				// The name spans from just after '&' to just before ';', which is len-2 bytes.
				if (Util.equals("amp", buf2, off+1, len-1-1)) {
					return '&';
				} else if (Util.equals("apos", buf2, off+1, len-1-1)) {
					return '\'';
				} else if (Util.equals("quot", buf2, off+1, len-1-1)) {
					return '"';
				} else if (Util.equals("lt", buf2, off+1, len-1-1)) {
					return '<';
				} else if (Util.equals("gt", buf2, off+1, len-1-1)) {
					return '>';
				}
			}
		}
		return -1;
	}
}
