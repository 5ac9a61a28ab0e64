package music.index;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.NoSuchElementException;

import music.message.SearchResultMessage;

import net.CancellationToken;
import net.bandwidth.StreamDataProvider;
import net.ixvatra.SendableMessage;

/** Generalised class for retrieving web-style freetext query results
 * from the database; in a StreamDataProvider compatible format suitable
 * for generating SearchResultMessage value objects
 */
public class IndexSearchStream implements StreamDataProvider, CancellationToken {

	private Connection conn;
	private String req;
	private String[] parts;
	private int sid;
	private int step;
	private LinkedList<SearchItem> item;
	private LinkedList<Integer> alreadyReturned;
	
	protected boolean streamEnd;

	/**
	 * These statements are static, shared across instances and bound to the connection they were
	 * prepared on; a new connection, such as that of a rebuilt database, prepares them again.
	 * They are prepared and used under the lock of IndexSearchStream.class, so that concurrent
	 * searches don't set each other's parameters.
	 */
	private static Connection prepared = null;
	private static PreparedStatement artistTrack = null;	
	private static PreparedStatement singleString = null;
	private static PreparedStatement singleStringAlb = null;
	private static PreparedStatement wordSearch2w = null;
    private static PreparedStatement wordSearch3w = null;
    private static PreparedStatement wordSearch4w = null;
    
    private SearchItem nextItem;

	/** Create a new instance of <code>IndexSearchStream</code> with only
	 * a stream id, for use by subclasses.
	 * @param sid The sid to use.
	 */
	public IndexSearchStream(int sid) {
		this.sid=sid;
		alreadyReturned = new LinkedList<Integer>();
	}
	
	/** Create a new instance of <code>IndexSearchStream</code>
	 * @param conn A connection to a music database
	 * @param req The text to search for, multiple words separated by spaces is acceptable
	 * @param sid The stream id to use in the generated messages
	 */
	public IndexSearchStream(Connection conn, String req,int sid) {
		this(sid);
		this.conn=conn;
		this.req=req;
		// Splitting on single spaces yields empty words for double spaces, which then match
		// anything.
		parts = req.split(" ");
		item = new LinkedList<SearchItem>();
		alreadyReturned = new LinkedList<Integer>();
		streamEnd=false;
		// Each stage runs only after the previous stage's results are used up.
		step=0; // 0=artist-title, 1=single string, 2=multiple words
		nextItem=null;
		synchronized (IndexSearchStream.class) {
			prepareStatements();
		}
	}
	
	private void prepareStatements() {
		try {
			if (prepared != conn) {
				artistTrack = singleString = singleStringAlb = null;
				wordSearch2w = wordSearch3w = wordSearch4w = null;
				prepared = conn;
			}
			if (artistTrack==null) artistTrack = conn.prepareStatement("SELECT Id,Title,Artist,Album FROM Track WHERE Artist LIKE ? AND Title LIKE ? ORDER BY Artist,Title;");
			if (singleString==null) singleString = conn.prepareStatement("SELECT Id,Title,Artist,Album FROM Track WHERE Artist LIKE ? OR Title LIKE ? ORDER BY Artist,Album,Trackno ASC;");
			if (singleStringAlb==null) singleStringAlb = conn.prepareStatement("SELECT Id,Title,Artist,Album FROM Track WHERE Album LIKE ? ORDER BY Artist,Album,Trackno;");
			if (wordSearch2w==null) wordSearch2w = conn.prepareStatement("SELECT Id,Title,Artist,Album FROM Track WHERE (Title LIKE ? OR Artist LIKE ? OR Album LIKE ?) AND (Title LIKE ? OR Artist LIKE ? OR Album LIKE ?) ORDER BY Artist,Album,Trackno ASC;");
			if (wordSearch3w==null) wordSearch3w = conn.prepareStatement("SELECT Id,Title,Artist,Album FROM Track WHERE (Title LIKE ? OR Artist LIKE ? OR Album LIKE ?) AND (Title LIKE ? OR Artist LIKE ? OR Album LIKE ?) AND (Title LIKE ? OR Artist LIKE ? OR Album LIKE ?) ORDER BY Artist,Album,Trackno ASC;");
			if (wordSearch4w==null) wordSearch4w = conn.prepareStatement("SELECT Id,Title,Artist,Album FROM Track WHERE (Title LIKE ? OR Artist LIKE ? OR Album LIKE ?) AND (Title LIKE ? OR Artist LIKE ? OR Album LIKE ?) AND (Title LIKE ? OR Artist LIKE ? OR Album LIKE ?) AND (Title LIKE ? OR Artist LIKE ? OR Album LIKE ?) ORDER BY Artist,Album,Trackno ASC;");
		} catch (SQLException e) {
			streamEnd = true;
		}
	}
	
	public SendableMessage getNextMessage() {
		if (streamEnd) return null;
		// One item is always read ahead, so a result that did not fit is sent first next time.
		if (nextItem==null) nextItem = getNextRecord();
		SearchResultMessage srm = new SearchResultMessage(sid);
		while (true) {
			if (srm.addResult(nextItem)) {
				// A null item is the end marker; after adding it the stream ends.
				if (nextItem==null) streamEnd=true;
				nextItem = getNextRecord();
				if (streamEnd) break;
			} else return srm;
		}
		return srm;
	}

	/** Finish the stream ASAP; getNextMessage will always be null in subsequent calls. */
	public void cancelStream() {
		streamEnd=true;
	}

	public int getStreamId() {
		return sid;
	}

	/** Order to search:
	 * 0) If the search contains '-' after its first character, the part before
	 *    the first '-' is matched against the artist and the rest against the title.
	 * 1) Search for the complete string in artist and title, then in album.
	 * 2) Search for individual words, each word matching title, artist or album;
	 *    words from the fourth on are matched together as one.
	 */
	public SearchItem getNextRecord() {
		if (streamEnd) return null;
		try {
			return item.removeFirst();
		} catch (NoSuchElementException e) {
			// The step counter advances before each stage, so each stage runs at most once.
			synchronized (IndexSearchStream.class) {
				switch(step++) {
					// A '-' at position 0 is not a separator; without one step is bumped and falls
					// into stage 1.
					case 0: if (req.indexOf("-")>0) { item=getArtistTrack(); return getNextRecord(); }
							else { step++; } // fall
					case 1: item=getSingleString(); return getNextRecord();
					case 2: item=getMultipleWordsExact(); return getNextRecord();
					default: return null;
				}
			}
		}
	}
	
	private LinkedList<SearchItem> getMultipleWordsExact() {
		try {
                LinkedList<SearchItem> f = new LinkedList<SearchItem>();
				// A single word was already covered by the whole-string stage.
				if (parts.length<=1) return f;
				if (parts.length==2) {
					String w1=parts[0],w2=parts[1];
					wordSearch2w.setString(1,"%"+w1+"%");
					wordSearch2w.setString(2,"%"+w1+"%");
					wordSearch2w.setString(3,"%"+w1+"%");
					wordSearch2w.setString(4,"%"+w2+"%");
					wordSearch2w.setString(5,"%"+w2+"%");
					wordSearch2w.setString(6,"%"+w2+"%");
					addResultSet(wordSearch2w.executeQuery(),f,false);
				} else if (parts.length==3) {
					String w1=parts[0],w2=parts[1],w3=parts[2];
					wordSearch3w.setString(1,"%"+w1+"%");
					wordSearch3w.setString(2,"%"+w1+"%");
					wordSearch3w.setString(3,"%"+w1+"%");
					wordSearch3w.setString(4,"%"+w2+"%");
					wordSearch3w.setString(5,"%"+w2+"%");
					wordSearch3w.setString(6,"%"+w2+"%");
					wordSearch3w.setString(7,"%"+w3+"%");
					wordSearch3w.setString(8,"%"+w3+"%");
					wordSearch3w.setString(9,"%"+w3+"%");
					addResultSet(wordSearch3w.executeQuery(),f,false);
				} else {
					// Words past the third are rejoined with spaces, e.g. "a b c d e" gives w4 "d
					// e".
					String w1=parts[0],w2=parts[1],w3=parts[2],w4=collateEnd(parts,3," ");
					wordSearch4w.setString(1,"%"+w1+"%");
					wordSearch4w.setString(2,"%"+w1+"%");
					wordSearch4w.setString(3,"%"+w1+"%");
					wordSearch4w.setString(4,"%"+w2+"%");
					wordSearch4w.setString(5,"%"+w2+"%");
					wordSearch4w.setString(6,"%"+w2+"%");
					wordSearch4w.setString(7,"%"+w3+"%");
					wordSearch4w.setString(8,"%"+w3+"%");
					wordSearch4w.setString(9,"%"+w3+"%");
					wordSearch4w.setString(10,"%"+w4+"%");
					wordSearch4w.setString(11,"%"+w4+"%");
					wordSearch4w.setString(12,"%"+w4+"%");
					addResultSet(wordSearch4w.executeQuery(),f,false);
				}
				return f;
		} catch (SQLException e) { return new LinkedList<SearchItem>(); }
	}
	
	private LinkedList<SearchItem> getSingleString() {
		LinkedList<SearchItem> f = new LinkedList<SearchItem>();
		try {
			singleString.setString(1,"%"+req+"%");
			singleString.setString(2,"%"+req+"%");
			addResultSet(singleString.executeQuery(),f,false);
			singleStringAlb.setString(1,"%"+req+"%");
			// Album matches ignore the already-returned list, so tracks found by artist or title
			// may repeat here.
			addResultSet(singleStringAlb.executeQuery(),f,true);
			return f;
		} catch (SQLException e) { return f; }
	}
	
	private LinkedList<SearchItem> getArtistTrack() {
		LinkedList<SearchItem> found = new LinkedList<SearchItem>();
		// Only the first part is the artist; the rest is rejoined with '-', e.g. "A-B-C" gives
		// title "B-C".
		String p[] = req.split("-");
		if (p.length>=2) 
			try {
				artistTrack.setString(1,"%"+p[0].trim()+"%");
                String r = collateEnd(p,1,"-");
				artistTrack.setString(2,"%"+r.trim()+"%");
				addResultSet(artistTrack.executeQuery(),found,false);
			} catch (SQLException e) {}

		return found;
	}

	private String collateEnd(String[] p, int start, String combinator) {
		String res = "";
		for (int j=start;j<p.length;j++)
			res+=p[j]+combinator;
		// Removes the trailing combinator; an empty range gives "".
		if (res.length()>0) return res.substring(0,res.length()-combinator.length());
		else return "";
	}
	
	protected void addResultSet(ResultSet res, LinkedList<SearchItem> found,boolean ignoreFoundList) {
		// aBegin and aEnd
		try {
			SearchItem prev,first;
			int numEqual = 0;
			String foundAlb = "";
			boolean isSame=false;
			first=prev=null;
			while (res.next()) {
				int id = res.getInt(1);
				// Tracks returned by an earlier stage are skipped unless told otherwise.
				if (alreadyReturned.contains(id) && !ignoreFoundList) continue;
				SearchItem it = new SearchItem(res.getString(2),res.getString(3),res.getString(4),id,
						                       false,false,false);
				found.addLast(it);
				if (valid(it.album) && (it.album.toLowerCase().equals(foundAlb))) {
					if (isSame) {
						prev = it;
					} else {
						numEqual++;
						// After four consecutive rows share an album (case-insensitive), the first
						// is marked aBegin and the run is followed.
						if (numEqual==3) {
							first.aBegin=true;
							isSame = true;
							prev = it;
						}
					}
				} else {
					first = it;
					// A null album cannot match later rows, since valid() rejects it.
					if (it.album==null) foundAlb = null; else foundAlb = it.album.toLowerCase();
					numEqual=0;
					if (isSame) {
						// The last row of a marked run receives aEnd when a different album
						// appears.
						prev.aEnd=true;
						isSame=false;
					}
				}
				alreadyReturned.addLast(id);
			}
			// Closes a run that lasts to the end of the result set.
			if (isSame) {
				prev.aEnd = true;
			}
		} catch (SQLException e) {}
	}
	
	private boolean valid(String s) {
		return !(s==null || s.trim().equals(""));
	}

	public boolean done() {
		return streamEnd;
	}
}
