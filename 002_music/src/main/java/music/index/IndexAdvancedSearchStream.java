package music.index;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.NoSuchElementException;

/** An extension to IndexSearchStream that matches the track name,
 * artist and album fields separately
 */
public class IndexAdvancedSearchStream extends IndexSearchStream {

	private LinkedList<SearchItem> rec;
	private boolean didSearch;
	/**
	 * The statement is static and shared by all instances, prepared again when the connection
	 * changes; parameters are set per search, under the lock of IndexSearchStream.class.
	 */
	private static PreparedStatement st = null;
	private static Connection prepared = null;
	private static final String sql = "SELECT Id,Title,Artist,Album FROM Track WHERE Title LIKE ? AND Artist LIKE ? AND Album LIKE ? ORDER BY Artist,Album,Trackno ASC;";
	private String art,alb,trc;
	
	/** Create a new instance of <code>IndexAdvancedSearchStream</code>
	 * @param c A connection to a music database
	 * @param trc The track name to search for. Set to null to match everything.
	 * @param art The artists field to search for. Set to null to match everything.
	 * @param alb The album field to search for. Set to null to match everything.
	 * @param sid The sid to use.
	 */
	public IndexAdvancedSearchStream(Connection c,String trc, String art, String alb,int sid) {
		super(sid);
		streamEnd=false;
		didSearch=false;
		rec = new LinkedList<SearchItem>();
		
		// A null criterion is treated as an empty string, which matches everything
		if (trc!=null) this.trc=trc;
		else this.trc="";
		if (art!=null) this.art=art;
		else this.art="";
		if (alb!=null) this.alb=alb;
		else this.alb="";
		
		// A prepare failure ends this stream at once, so getNextRecord returns null.
		synchronized (IndexSearchStream.class) {
			if (st==null || prepared!=c)
				try {
					prepared = c;
					st = c.prepareStatement(sql);
				} catch (SQLException e) {
					streamEnd = true;
				}
		}
	}

	@Override
	public SearchItem getNextRecord() {
		if (!streamEnd) {
			if (didSearch)
				try {
					return rec.removeFirst();
				} catch (NoSuchElementException e) {
					return null;
				}
			else {
				// The search runs lazily on the first call; later calls drain the buffered list.
				didSearch=true;
				synchronized (IndexSearchStream.class) {
					try {
						st.setString(1,"%"+trc+"%");
						st.setString(2,"%"+art+"%");
						st.setString(3,"%"+alb+"%");

						ResultSet rse = st.executeQuery();

						addResultSet(rse,rec,false);

					} catch (SQLException e) {};
				}
				return getNextRecord();
			}
		} else return null;
	}

}
