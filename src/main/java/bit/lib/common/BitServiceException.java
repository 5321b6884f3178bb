/*
 * Service error whose base message is "<exception> error #<code>", with an optional description
 * that replaces it in getMessage.
 */
package bit.lib.common;

public class BitServiceException extends Exception {

	private static final long serialVersionUID = -992257221432258243L;

	private int code = 0;
	private String description = "";

	public BitServiceException(String description, String exception, int code) {
		super(exception + " error #" + code);
		this.code = code;
		this.description = description;
	}

	public int getCode() {
		return code;
	}

	@Override
	public String getMessage() {
		// An empty description falls back to the base message; getFullMessage always joins the
		// two.
		return description.isEmpty() ? super.getMessage() : description;
	}

	public String getFullMessage() {
		return super.getMessage() + ": " + description;
	}
}
