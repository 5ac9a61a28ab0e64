package music.fscm;

/** Interface to x-platform change monitor */
public interface FilesystemChangeMonitor {

	/** Install a new update monitor and return immediately
	 * @param fscl The FSChangeListener to notify when changes occur
	 */
	public void notifyOnChange(FSChangeListener fscl);
	
	/** Return the path of this instance
	 * @return the path
	 */
	public String getPath();
	
	/** Notify the change monitor to stop updating.
	 */
	public void stop();
	
	/** Return whether or not the monitor is actively monitoring the filesystem */
	public boolean isActive();
}
