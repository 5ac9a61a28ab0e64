package music.index;

import net.bandwidth.Scheduler;

/** Class for retrieving web-style freetext query results from the
 * database; in a StreamDataProvider compatible format suitable
 * for generating SearchResultMessage value objects
 */
public class IndexSearcher {

	/** The default attribute listing category */
	public static final String DEFAULT_CATEGORY = "artist";
	
	private MusicDB mdb;
	
	/** Create a new instance of <code>IndexSearcher</code>
	 * @param mdb A MusicDB on which queries should be used
	 */
	public IndexSearcher(MusicDB mdb) {
		this.mdb = mdb;
	}
	
	/** Return a new IndexSearchStream.
	 * @param str The text to search for, multiple words separated by spaces is acceptable.
	 *        Use - to separate artist and title in one run, e.g. Artist - Title
	 * @param sid The stream id that the created IndexSearchStream should have.
	 * @param sender The Scheduler on which to add the new IndexSearchStream
	 * @return The new IndexSearchStream which can provide messages containing search results
	 */	
	public IndexSearchStream searchSimple(String str, int sid,Scheduler sender) {
		IndexSearchStream isr;
		// A closed database yields a NullIndexSearchResult, still registered so the caller gets a
		// stream.
		if (mdb.isOpen()) 
			 isr = new IndexSearchStream(mdb.getActiveConnection(),str,sid);
		else isr = new NullIndexSearchResult();
		sender.addStream(isr);
		return isr;
	}
	
	/** Return a new IndexSearchStream, using the <code>IndexAdvancedSearchStream</code>
	 * class.
	 * @param title Track name to search for
	 * @param artist Artist name to match
	 * @param album Album name to match
	 * @param sid The stream id that the created IndexSearchStream should have.
	 * @param sender The Scheduler on which to add the new IndexSearchStream
	 * @return The new IndexSearchStream which can provide messages containing search results
	 */
	public IndexSearchStream searchAdvanced(String title, String artist, String album,int sid,Scheduler sender) {
		IndexSearchStream isr;
		if (mdb.isOpen())
			 isr = new IndexAdvancedSearchStream(mdb.getActiveConnection(),title,artist,album,sid);
		else isr = new NullIndexSearchResult();
		sender.addStream(isr);
		return isr;
	}
	
}
