package music.format;

/**
 * Thrown when a music file's contents do not fit its format.
 */
public class InvalidFormatException extends Exception {
	/**
	 * A fixed serialVersionUID keeps serialized instances readable across builds of this class.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * The message alone describes the fault; no cause is attached.
	 */
	public InvalidFormatException(String message) {
		super(message);
	}
}
