package ui.gui;

import ui.ErrorReport;

/**
 * This class is responsible for monitoring an ErrorReport object for any new errors and notifying
 * the GUI when they are found.
 * 
 */
public class ErrorReportMonitor extends Thread {
	/**
	 * Polls one reporter and pushes its errors to the GUI each time the reporter notifies.
	 */
	private ErrorReport toMon;
	private GUI toNotify;
	public ErrorReportMonitor(ErrorReport toMon, GUI toNotify) {
		super("Error report monitor");
		this.toMon = toMon;
		this.toNotify = toNotify;
		// A daemon thread, so it never keeps the JVM alive at exit.
		setDaemon(true);
	}
	public void run() {
		// isQuitting is checked only after a wake-up, so the loop ends only once the reporter
		// notifies again.
		while(!toMon.isQuitting()) {
			synchronized(toMon) {
				// Sends the full snapshot; GUI.putMessages skips entries it already holds. Taken
				// under the reporter's lock, so an error added before the wait is not missed.
				toNotify.putMessages(toMon.getErrors());
				try {
					// Waits on the reporter's own monitor, which GenericErrorReporter.addError
					// signals with notifyAll.
					toMon.wait();
				} catch (InterruptedException e) {
				}
			}
		}
	}
}
