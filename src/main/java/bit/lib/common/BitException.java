/*
 * Exception carrying a numeric code whose message comes from a fixed table.
 */
package bit.lib.common;

public class BitException extends Exception {

	private static final long serialVersionUID = 5952708112815483938L;
	
	public final static int UNDEFINIED_TYPE = 1;
	public final static int COMMAND_NOT_EXECUTED = 2;
	public final static int UNDO_NOT_AVAILABLE = 3;
	public final static int REDO_NOT_AVAILABLE = 4;
	public final static int UNDEFINED_SHAPE_TYPE = 5;
	public final static int INDEX_OUT_OF_MODEL_LIST = 6;
	
	private static final String[] MESSAGES = new String[]{ 
		"undefinied",
		"Undefinied type",
		"Command isn't done yet",
		"Undo is not available",
		"Redo is not available",
		"Undefinied shape type",
		"Index is out of model list"
	};
	
	private int mCode;
	
	public BitException(int code) {
		// Codes outside 1 to 6, such as 0 or 7, get table entry 0; getCode still returns the code
		// that was passed.
		super((code > 0) && (code < MESSAGES.length) ? MESSAGES[code] : MESSAGES[0]);
		mCode = code;
	}
	
	public int getCode() {
		return mCode;
	}
}
