/*
 * Keeps a bounded list of error messages that several threads share. Subclasses decide when the
 * reporter is quitting. Each addition happens under the object's lock and wakes any thread waiting
 * on it.
 */
package ui;

import java.util.LinkedList;

public abstract class GenericErrorReporter implements ErrorReport {
	private LinkedList<ErrorMessage> errors;
	private int num_errors;
	
	public GenericErrorReporter() {
		errors = new LinkedList<ErrorMessage>();
		num_errors = 0;
	}
	
	public abstract boolean isQuitting();

	public synchronized ErrorMessage[] getErrors() {
		return errors.toArray(new ErrorMessage[0]);
	}

	public synchronized void addError(String msg, String detail) {
		ErrorMessage add = new ErrorMessage(this, msg, detail);
		errors.add(add);
		// The post-increment compares the count before this add, so at most 100 are held: the
		// 101st add sees 100 >= 100, drops the oldest and restores the count to 100.
		if(num_errors++ >= 100) {
			errors.removeFirst();
			num_errors--;
		}
		// Wakes threads blocked in wait() on this reporter so they can read getErrors() again.
		notifyAll();
	}
	public synchronized void addError(String msg) {
		addError(msg, null);
	}
}
