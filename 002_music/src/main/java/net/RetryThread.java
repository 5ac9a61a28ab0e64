package net;

/**
 * Tries registration again up to RETRY_TIMES times, waiting RETRY_WAIT ms before each try, and
 * stops early when the server quits.
 */
public class RetryThread extends Thread {
	/** Retry wait in ms */
	private static final long RETRY_WAIT = 72000L;

	/** Retry times */
	private static final long RETRY_TIMES = 3;

	/** Parent object */
	private NetServer ns;

	private AddressServer as;

	/** retry wait */
	private long retryWait;

	private int port;

	public RetryThread(NetServer ns, AddressServer as, int port) {
		super("AddressServer Retry thread");
		this.ns = ns;
		this.as = as;

		this.retryWait = RETRY_WAIT;

		this.port = port;
	}

	/** Main body */
	@Override
	public void run() {
		synchronized (ns) {
			// Retry for RETRY_TIMES times
			for (int count = 0; count++ < RETRY_TIMES;) {
				// Idea: count the elapsed time; if less than RETRY_WAIT,
				// that means the wait has aborted
				long start = System.currentTimeMillis();
				// Wait for RETRY_WAIT ms or until notify
				try {
					// wait releases the lock on ns, so takedown can take the lock and notify.
					ns.wait(this.retryWait);
				} catch (InterruptedException e) {
				}
				long elaps = System.currentTimeMillis() - start;

				// Port closing request ? :-)
				if (ns.isQuitting())
					return;

				// Check upper condition
				if (elaps < RETRY_WAIT) {
					count--;
					continue;
				}

				// Retry
				if (as.registerServer(port)) {
					return;
				}
			}
			return;
		}
	}
}
