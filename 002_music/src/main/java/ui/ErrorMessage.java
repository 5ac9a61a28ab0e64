/*
 * Holds one reported error: the reporter that raised it, a message, an optional detail and its
 * creation time; toString gives only the message.
 */
package ui;

public class ErrorMessage {
	private String message;
	private String detail;
	private ErrorReport source;
	private long time;

	public ErrorMessage(ErrorReport source, String message, String detail) {
		this.message = message;
		this.source = source;
		// Stamped in epoch milliseconds when the object is built, not when it is shown.
		time = System.currentTimeMillis();
		this.detail = detail;
	}

	public String getMessage() {
		return message;
	}

	public ErrorReport getSource() {
		return source;
	}

	public long getTime() {
		return time;
	}

	public String getDetail() {
		return detail;
	}

	public String toString() {
		return message;
	}
}
