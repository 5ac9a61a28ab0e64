package ui.gui.options;

/**
 * Callback for NetworkTestingThread; each outbound or inbound begin is followed by its matching
 * complete unless cancelled.
 */
public interface NetworkTestListener {
	/**
	 * Executed on EDT.
	 */
	public void outboundComplete(boolean pass, String lastOError);
	/**
	 * Executed on EDT.
	 */
	public void inboundComplete(boolean pass, String lastIError);

	/**
	 * Executed on EDT.
	 */
	public void outboundBegin();
	/**
	 * Executed on EDT.
	 */
	public void inboundBegin();
}
