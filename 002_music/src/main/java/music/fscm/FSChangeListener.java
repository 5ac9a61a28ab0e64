package music.fscm;

/** Receives notifications of filesystem changes
 * 
 */
public interface FSChangeListener {

	/** Callback for receiving notification of changes to a filesystem
	 * @param fscm The FilesystemChangeMonitor which is issuing the callback
	 */
	public void fsChangeDetected(FilesystemChangeMonitor fscm);
}
