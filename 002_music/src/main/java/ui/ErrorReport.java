package ui;

/**
 * A source of errors that the GUI polls; implementations notify waiters on themselves when an
 * error is added.
 */
public interface ErrorReport {
	/**
	 * Gets the list of errors currently held by this reporter
	 * @return the errors
	 */
	public ErrorMessage[] getErrors();
	
	/**
	 * ErrorReportMonitor stops watching this reporter once this returns true.
	 */
	public boolean isQuitting();
}
