/*
 * Checked exception raised when the initial setup is canceled; each constructor passes its message
 * and cause straight to Exception.
 */
package ui;

public class SetupCanceledException extends Exception {
	private static final long serialVersionUID = -496578760063179059L;

	public SetupCanceledException() {

	}

	public SetupCanceledException(String message) {
		super(message);

	}

	public SetupCanceledException(Throwable cause) {
		super(cause);

	}

	public SetupCanceledException(String message, Throwable cause) {
		super(message, cause);

	}

}
