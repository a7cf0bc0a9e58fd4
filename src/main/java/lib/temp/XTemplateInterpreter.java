/*
 * Splits a template byte stream, fed one byte at a time, into blocks of plain data, $var.name;
 * variables and $rep.name; … $/rep.name; repeat markers. parse runs a state machine keyed by
 * status, and each state handler adds entries to the shared XNodeBlock. A handler returns true
 * when a block is ready, and the caller reads it through the getters before the next parse call
 * clears it. Names and values are start/length pairs into buf, which is refilled from index 0
 * after each finished tag, so they stay valid only until the next byte. Open repeats sit on a name
 * stack that also records where each repeat began, so seekStartRepeat can rewind total; end
 * flushes trailing data and rejects unfinished tags or repeats.
 */
package lib.temp;

import java.io.IOException;

import lib.util.Util;

public class XTemplateInterpreter implements XStreamInterface {

	/**
	 * コメントまたはテンプレート以外のデータです。
	 */
	public final static int DATA = 0;
	/**
	 * $ を検出した状態です。
	 */
	public final static int TEMPLATE_ID = 1;
	/**
	 * $v を検出した状態です。
	 */
	public final static int TEMPLATE_VARIABLE = 10;
	/**
	 * $var. を検出した状態です。
	 */
	public final static int TEMPLATE_VARIABLE_NAME = 11;
	/**
	 * $r を検出した状態です。
	 */
	public final static int TEMPLATE_START_REPEAT = 20;
	/**
	 * $rep. を検出した状態です。
	 */
	public final static int TEMPLATE_START_REPEAT_NAME = 21;
	/**
	 * $/ を検出した状態です。
	 */
	public final static int TEMPLATE_END_REPEAT = 30;
	/**
	 * $/rep. を検出した状態です。
	 */
	public final static int TEMPLATE_END_REPEAT_NAME = 31;
	/**
	 * $i を検出した状態です。(include)
	 */
	public final static int TEMPLATE_INCLUDE = 41;
	/**
	 * $inc. を検出した状態です。(include)
	 */
	public final static int TEMPLATE_INCLUDE_PATH = 42;
	
	/**
	 * Bytes of the current data run or tag; last indexes the newest byte, and every name and value
	 * position held in block points into this array.
	 */
	private byte[] buf;
	private int last;
	private int status;
	/**
	 * True when the previous parse call returned a block, so the next call clears block and
	 * nameOffset before handling its byte.
	 */
	private boolean result;
	
	/**
	 * Stream offset of the repeat start popped by the last $/rep. tag, or -1; read by
	 * seekStartRepeat.
	 */
	private int nameOffset;
	/**
	 * Index in buf of the first name byte after the "var.", "rep." or "/rep." prefix.
	 */
	private int nameStart;
	/**
	 * Index in buf where the current data run or tag identifier begins.
	 */
	private int valueStart;
	
	/**
	 * Number of repeats currently open; stored on each entry so nesting can be read back.
	 */
	private int nodeDepth;
	private XNodeBlock block;
	
	/**
	 * Parallel stacks of open repeat names (copied bytes), their lengths and their start offsets;
	 * nameLast is the top index, -1 when empty.
	 */
	private Object[] nameBytesStack;
	private int[] nameLengthStack;
	private int[] nameOffsetStack;
	private int nameLast;
	/**
	 * Count of every byte handed to parse, used to compute repeat start offsets and rewound by
	 * seekStartRepeat; init does not reset it.
	 */
	private int total;
	
	/**
	 * Resets parsing state for a new stream; block is replaced and the name stack is emptied by
	 * setting nameLast to -1.
	 */
	private void init() {
		last = -1;
		status = DATA;
		result = false;
		nameOffset = -1;
		nameStart = -1;
		valueStart = 0;
		nodeDepth = 0;
		block = new XNodeBlock();
		nameLast = -1;
	}
	
	@Override
	public void start() throws IOException {
		init();
	}

	@Override
	public boolean end() throws IOException {
		// Ending inside a tag, e.g. after "$var.id" with no ";", is an error.
		if( status != DATA ) {
			throwIOException("incomplete data.");
		}
		if( nameLast > -1 ) {
			throwIOException("start repeat not closed.");
		}
		// データ(コメント、テンプレート以外)をリストに設定
		int size = last - valueStart + 1;
		// Whatever block held is dropped, and only the data after the last tag,
		// buf[valueStart..last], is returned as one DATA list; e.g. "ab" after a tag leaves last 1
		// and valueStart 0, giving size 2.
		block.init();
		if( size > 0 ) {
			block.addList();
			block.setNameList(-1, 0);
			block.addSubList();
			block.setSubListValue(valueStart, size, DATA);
			block.setNodeType(DATA);
			block.setNodeDepth(nodeDepth);
		}
		// Clearing these leaves buf ready to be filled again from index 0.
		valueStart = 0;
		last = -1;
		if( block.getListNum() > 0 ){
			return true;
		}
		return false;
	}

	@Override
	public boolean parse(byte b) throws IOException {
		// total counts the whole stream, while last is the index within buf and restarts after
		// each tag.
		total++;
		last++;
		buf = Util.append(buf, last, b);
		// A block reported last time has already been read by the caller, so it is cleared before
		// this byte can add to it.
		if( result ){
			block.init();
			nameOffset = -1;
		}
		// Each handler looks at buf[last] or the bytes since valueStart and may change status; its
		// return value says whether block now holds entries to hand out.
		switch(status) {
		case DATA :
			result = statusData();
			break;
		case TEMPLATE_ID :
			result = statusTemplateId();
			break;
		case TEMPLATE_VARIABLE :
			result = statusTemplateVariable();
			break;
		case TEMPLATE_VARIABLE_NAME :
			result = statusTemplateVariableName();
			break;
		case TEMPLATE_START_REPEAT :
			result = statusTemplateStartRepeat();
			break;
		case TEMPLATE_START_REPEAT_NAME :
			result = statusTemplateStartRepeatName();
			break;
		case TEMPLATE_END_REPEAT :
			result = statusTemplateEndRepeat();
			break;
		case TEMPLATE_END_REPEAT_NAME :
			result = statusTemplateEndRepeatName();
			break;
		}
		return result;
	}
	
	/**
	 * Collects plain bytes until a '$'; the run buf[valueStart..last-1] then becomes a DATA value,
	 * added to the lists left in block by a repeat start, or to a new DATA list when block is
	 * empty. Example: with valueStart 0, "ab$" puts '$' at index 2, giving size 2.
	 */
	private boolean statusData() {
		if( buf[last] == '$' ) {
			// $ を検出した時点でデータ(コメント、テンプレート以外)をリストに設定
			int size = last - valueStart;
			if(size > 0 ) {
				if(block.getListNum()==0){
					block.addList();
					block.setNameList(-1, 0);
					block.setNodeType(DATA);
					block.setNodeDepth(nodeDepth);
				}
				block.addSubList();
				block.setSubListValue(valueStart, size, DATA);
			}
			// buf restarts at 0 so the tag is gathered from index 0; the recorded data positions
			// must be read before the next byte overwrites them.
			valueStart = 0;
			last = -1;
			status = TEMPLATE_ID;
			// An empty run, e.g. "$" right after a tag, adds nothing, so no empty block is
			// reported.
			if( block.getListNum() > 0 ) {
				return true;
			}else{
				return false;
			}
		}
		return false;
	}
	
	/**
	 * Chooses the tag kind from the byte after '$'. For "$$" the second '$' lands at index 0 and
	 * becomes the start of the next data run, so it is kept as data.
	 */
	private boolean statusTemplateId() throws IOException {
		byte b = buf[last];
		if( b == '$' ) {
			valueStart = last;
			status = DATA;
			return false;
		}
		if( b == 'v' ) {
			valueStart = last;
			status = TEMPLATE_VARIABLE;
			return false;
		}
		if( b == 'r' ) {
			valueStart = last;
			status = TEMPLATE_START_REPEAT;
			return false;
		}
		if( b == '/' ) {
			valueStart = last;
			status = TEMPLATE_END_REPEAT;
			return false;
		}
		throwIOException("invalid template identifier.");
		return false;
	}
	
	/**
	 * Waits until buf[valueStart..last] starts with "var."; "$var." reaches size 4 at the '.', and
	 * nameStart then points just past it. A wrong identifier is rejected only once more than four
	 * bytes are gathered.
	 */
	private boolean statusTemplateVariable() throws IOException {
		int size = last - valueStart + 1;
		if( Util.startsWith("var.", buf, valueStart, size) ) {
			nameStart = last + 1;
			status = TEMPLATE_VARIABLE_NAME;
			return false;
		}
		if( size > "var.".length() ) {
			throwIOException("invalid variable identifier.");
		}
		return false;
	}
	
	/**
	 * Ends a variable at ';' with the name buf[nameStart..last-1]. For "$var.id;", 'v' is at 0,
	 * nameStart is 4 and ';' is at 6, giving size 2; the entry is returned at once.
	 */
	private boolean statusTemplateVariableName() throws IOException {
		byte b = buf[last];
		// セミコロンを検出
		if( b == ';' ) {
			// 変数名をリストに設定
			int size = last - nameStart;
			block.addList();
			block.setNameList(nameStart, size);
			block.setNodeType(TEMPLATE_VARIABLE);
			block.setNodeDepth(nodeDepth);
			nameStart = 0;
			valueStart = 0;
			last = -1;
			status = DATA;
			return true;
		}
		if( checkNameByte(b) == false ) {
			throwIOException("invalid name. "+(char)b);
			return false;
		}
		return false;
	}

	/**
	 * Same prefix check as statusTemplateVariable, applied to "rep.".
	 */
	private boolean statusTemplateStartRepeat() throws IOException {
		int size = last - valueStart + 1;
		// rep. を検出
		if( Util.startsWith("rep.", buf, valueStart, size) ) {
			nameStart = last + 1;
			status = TEMPLATE_START_REPEAT_NAME;
			return false;
		}
		if( size > "rep.".length() ) {
			// rep. ではなかった場合はここに来る
			throwIOException("invalid start repeat identifier.");
		}
		return false;
	}
	
	/**
	 * A repeat start is not returned at once; its entry stays in block and the data after ';'
	 * joins it, so both are reported at the next '$'.
	 */
	private boolean statusTemplateStartRepeatName() throws IOException {
		byte b = buf[last];
		// セミコロンを検出
		if( b == ';' ) {
			// 繰り返し名をリストに設定
			int size = last - nameStart;
			block.addList();
			block.setNameList(nameStart, size);
			block.setNodeType(TEMPLATE_START_REPEAT);
			block.setNodeDepth(nodeDepth);
			// 繰り返し名、繰り返し開始場所をスタックに設定
			int offset = total - ( 1 + "rep.".length() + size + 1);
			// The name is copied because buf is overwritten once later tags are read.
			pushNameStack(buf, nameStart, size, offset);
			nodeDepth++;
			block.addList();
			nameStart = 0;
			// The data after ';' continues in the same buffer, so valueStart skips past the tag
			// instead of resetting buf.
			valueStart = last + 1;
			status = DATA;
			return false;
		}
		if( checkNameByte(b) == false ) {
			throwIOException("invalid name.");
			return false;
		}
		return false;
	}

	/**
	 * Matches "/rep." the same way; "$/" enters here with valueStart at the '/'.
	 */
	private boolean statusTemplateEndRepeat() throws IOException {
		int size = last - valueStart + 1;
		// /rep. を検出
		if( Util.startsWith("/rep.", buf, valueStart, size) ) {
			nameStart = last + 1;
			status = TEMPLATE_END_REPEAT_NAME;
			return false;
		}
		if( size > "/rep.".length() ) {
			// /rep. ではなかった場合はここに来る
			throwIOException("invalid end repeat identifier.");
		}
		return false;
	}

	private boolean statusTemplateEndRepeatName() throws IOException {
		byte b = buf[last];
		// セミコロンを検出
		if( b == ';' ) {
			// Depth drops before the entry is stored, so the start and end tags of one repeat
			// carry the same depth.
			nodeDepth--;
			// 繰り返し終了名をリストに設定
			int size = last - nameStart;
			block.addList();
			block.setNameList(nameStart, size);
			block.setNodeType(TEMPLATE_END_REPEAT);
			block.setNodeDepth(nodeDepth);
			// 繰り返し終了名をスタックの繰り返し開始名と比較
			if( popNameStack(buf, nameStart, size) == false ) {
				throwIOException("invalid end repeat identifier.");
			}
			nameStart = 0;
			valueStart = 0;
			last = -1;
			status = DATA;
			return true;
		}
		return false;
	}
	
	@Override
	public int getNodeDepth() {
		return block.getNodeDepth();
	}

	@Override
	public int getNodeType() {
		return block.getNodeType();
	}

	@Override
	public int getListNum() {
		return block.getListNum();
	}

	/**
	 * Both byte getters ignore their indices and return buf; the start/length pairs from block
	 * index into it.
	 */
	@Override
	public byte[] getNameBytes(int index) {
		return buf;
	}

	@Override
	public int getNameStart(int index) {
		return block.getNameStart(index);
	}

	@Override
	public int getNameLength(int index) {
		return block.getNameLength(index);
	}

	@Override
	public int getValueNum(int index) {
		return block.getValueNum(index);
	}

	@Override
	public byte[] getValueBytes(int listIndex, int valueIndex) {
		return buf;
	}

	@Override
	public int getValueStart(int listIndex, int valueIndex) {
		return block.getValueStart(listIndex,valueIndex);
	}

	@Override
	public int getValueLength(int listIndex, int valueIndex) {
		return block.getValueLength(listIndex,valueIndex);
	}
	
	@Override
	public int getValueType(int listIndex, int valueIndex) {
		return block.getValueType(listIndex,valueIndex);
	}

	/**
	 * 繰り返し終了を検出していた場合、読み込み位置を繰り返し開始した場所に戻します。
	 * @return 繰り返し開始位置のオフセット。繰り返し終了を検出していない場合、 -1
	 */
	public int seekStartRepeat() {
		// nameOffset stays set from the $/rep. tag only until the next parse call clears it, so
		// this must run before the next byte. Only total changes here; buf, the name stack and
		// nodeDepth are left as they are.
		if( nameOffset > -1 ) {
			total = nameOffset;
		}
		return nameOffset;
	}

	/**
	 * Pushes a copy of the repeat name together with its length and start offset; the three stacks
	 * share the index nameLast.
	 */
	private void pushNameStack(byte[] srcBytes, int srcStart, int length, int offset) {
		byte[] nameBytes = null;
		if( nameBytesStack != null && nameBytesStack[nameLast + 1] != null ) {
			nameBytes = Util.expand(length - 1, nameBytes);
		}else{
			nameBytes = new byte[length];
		}
		System.arraycopy(srcBytes, srcStart, nameBytes, 0, length);
		nameLast++;
		nameBytesStack = Util.expand(nameLast, nameBytesStack);
		nameLengthStack = Util.expand(nameLast, nameLengthStack);
		nameOffsetStack = Util.expand(nameLast, nameOffsetStack);
		nameBytesStack[nameLast] = nameBytes;
		nameLengthStack[nameLast] = length;
		nameOffsetStack[nameLast] = offset;
	}
	
	/**
	 * Pops the innermost repeat and compares its name with the given bytes. nameOffset takes the
	 * popped offset whether or not the names match; an empty stack gives false.
	 */
	private boolean popNameStack(byte[] srcBytes, int srcStart, int length) {
		if( nameLast == -1 ) {
			return false;
		}
		byte[] nameBytes = (byte[])nameBytesStack[nameLast];
		int nameLength = nameLengthStack[nameLast];
		nameLengthStack[nameLast] = 0;
		nameOffset = nameOffsetStack[nameLast];
		nameOffsetStack[nameLast] = 0;
		nameLast--;
		if( Util.equalsBytes(srcBytes, srcStart, length, nameBytes, 0, nameLength) ) {
			return true;
		}
		return false;
	}

	/**
	 * スペース、タブ、CR、LF に相当する文字かどうかチェックします。
	 * @param checkByte チェックする文字のバイト値
	 * @return スペース、タブ、CR、LF の場合、 true
	 */
	private static boolean isWhiteSpace(byte checkByte) {
		if ((checkByte == ' ') || (checkByte == '\r') || (checkByte == '\n') || (checkByte == '\t')) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 名前で使用できる文字かどうかチェックします。
	 * @param checkByte チェックする文字のバイト値
	 * @return 名前で使用できる文字の場合、 true ; 使用できない場合、 false
	 */
	private static boolean checkNameByte(byte checkByte) {
		char checkChar = (char)checkByte;
		// ';' is handled by the callers before this check, so it ends a name rather than being
		// tested here.
		if( isWhiteSpace(checkByte) ) {
			return false;
		}
		if( checkChar == '$' ) {
			return false;
		}
		if( checkChar == '.' ) {
			return false;
		}
		return true;
	}

	private void throwIOException( String mes) throws IOException {
		// The message carries the bytes gathered so far, decoded as ISO-8859-1 so that each byte
		// maps to one char.
		throw new IOException(mes+" "+new String(buf,0,last+1,"ISO8859_1"));
	}

}
