package music.fscm;

/** Trivial dummy implementation which does not inspect the filesystem;
 * it waits for the given interval and then issues a callback to a
 * FSChangeListener, unless it has been stopped in the meantime.
 */
public class FalseFilesystemChangeMonitor implements FilesystemChangeMonitor, Runnable {
	private int wait;
	private FSChangeListener fscl;
	private String path;
	/**
	 * Both flags are read by the waiting thread and other callers, hence volatile.
	 */
	private volatile boolean isactive;
	private volatile boolean stopped;

	/** Create a new instance of FalseFilesystemChangeMonitor
	 * @param wait The rescan rate in ms
	 * @param path The path this monitor reports
	 */
	public FalseFilesystemChangeMonitor(int wait,String path) {
		this.wait=wait;
		this.path = path;
		isactive=false;
		stopped=false;
	}

	public void notifyOnChange(FSChangeListener fscl) {
		this.fscl=fscl;
		// Each call starts a new daemon thread, so it never keeps the JVM alive.
		Thread waiting = new Thread(this,"FalseFSCM Filesystem Monitor");
		waiting.setDaemon(true);
		waiting.start();
	}

	public void run() {
		isactive=true;
		synchronized(this) {
			try {

				// Returns early if stop() calls notifyAll; the stopped flag then suppresses the
				// callback.
				wait(wait);
			} catch (InterruptedException e) {};
		}
		isactive=false;
		if (!stopped)
			fscl.fsChangeDetected(this);
	}
	
	public String getPath() {
		return path;
	}

	public synchronized void stop() {
		stopped=true;
		notifyAll();
	}
	
	public void addPath(String fs) {
		// Paths are joined with ";", e.g. "a" then addPath("b") gives "a;b".
		path+=";"+fs;
	}

	public boolean isActive() {
		return isactive;
	}

}
