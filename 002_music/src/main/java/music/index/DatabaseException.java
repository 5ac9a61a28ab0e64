package music.index;

/** Encapsulates an exception thrown when a music database operation fails
 */
public class DatabaseException extends Exception {

	/**
	 * Fixed serial version for Exception's Serializable contract.
	 */
	private static final long serialVersionUID = 1L;

	/** Create a new <code>DatabaseException</code> with a given message
	 * @param message A message describing the reason for the exception
	 */
	public DatabaseException(String message) {
		super(message);
	}
		
	/** Create a new <code>DatabaseException</code> with a given
	 * message and cause
	 * @param message A message describing the reason for the exception
	 * @param cause The exception that caused this exception to be thrown
	 */
	public DatabaseException(String message, Exception cause) {
		super(message,cause);
	}
}
