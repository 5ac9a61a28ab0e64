package music.index;

/** Convenience class for updating the database in a separate thread
 */
class IndexUpdaterThread extends Thread {

	private MusicDB mdb;
    
    /** Creates a new instance of IndexUpdaterThread */
    public IndexUpdaterThread(MusicDB mdb) {
    	super("Index Updater");
    	this.mdb = mdb;
    }
    
    @Override
    public void run() {
    	// Runs the whole index update on this thread; it ends when updateIndex returns.
    	mdb.updateIndex();
	}
    
}
