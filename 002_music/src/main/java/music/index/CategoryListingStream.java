package music.index;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedList;

import music.message.CategoryListingMessage;

import net.CancellationToken;
import net.bandwidth.StreamDataProvider;
import net.ixvatra.SendableMessage;

/** A StreamDataProvider which generates CategoryListingMessages listing
 * the distinct artists or albums of matching tracks.
 */
public class CategoryListingStream implements CancellationToken,StreamDataProvider {

	/** Attribute list category of Artist */
	public static final int CATEGORY_ARTIST = 0;
	/** Attribute list category of Album */
	public static final int CATEGORY_ALBUM = 1;
	
	/**
	 * Both filters use LIKE with surrounding "%", so each term is a substring match.
	 */
	public static final String sql_artist = "SELECT DISTINCT Artist FROM Track " +
	                                         "WHERE Artist LIKE ? AND Album LIKE ? ORDER BY Artist;";
	public static final String sql_album = "SELECT DISTINCT Album FROM Track " +
	                                        "WHERE Artist LIKE ? AND Album LIKE ? ORDER BY Album;";
	
	public static final String sql_artist_all = "SELECT DISTINCT Artist FROM Track ORDER BY Artist;";
	public static final String sql_album_all = "SELECT DISTINCT Album FROM Track ORDER BY Album;";
	
	private int sid;
	private boolean canceled;
	
	private LinkedList<String> result;
	
	/** Create a new CategoryListingStream
	 * @param sid The stream id to return in the generated CategoryListingMessage
	 * @param artist Only the categories of matching tracks will be returned
	 * @param album Only the categories of matching tracks will be returned
	 * @param category The category field to return - either CategoryListingStream.CATEGORY_ARTIST
	 * or CategoryListingStream.CATEGORY_ALBUM
	 * @param c The database connection to use
	 */
	public CategoryListingStream(int sid,String artist, String album, int category,Connection c) {
		this.sid=sid;
		canceled=false;
		
		// The query runs eagerly in the constructor, so results are fixed at creation time.
		doSearch(c,artist,album,category);
	}
	
	private void doSearch(Connection c, String artist, String album, int category) {
		try {
			
			result = new LinkedList<String>();
			PreparedStatement st;
			// If both null, return everything
			if ((artist==null) && (album==null)) {
				// An unknown category leaves result empty, so the stream yields only the
				// terminator.
				if (category==CategoryListingStream.CATEGORY_ARTIST)
					st = c.prepareStatement(sql_artist_all);
				else if (category==CategoryListingStream.CATEGORY_ALBUM)
					st = c.prepareStatement(sql_album_all);
				else
					return; // refuse to return category we don't understand
			} 
			else {
				// With one filter given, a null other filter becomes "%%", matching any non-null
				// value.
				if (artist==null) artist="";
				if (album==null) album="";
				if (category==CategoryListingStream.CATEGORY_ARTIST) 
					st = c.prepareStatement(sql_artist);
				else if (category==CategoryListingStream.CATEGORY_ALBUM) 
					st = c.prepareStatement(sql_album);
				else return;
				st.setString(1,"%"+artist+"%");
				st.setString(2,"%"+album+"%");
			}
			
			ResultSet rs = st.executeQuery();
			while (rs.next()) {
				String s = rs.getString(1);
				// Null and empty values are dropped because "" is reserved as the end-of-listing
				// marker.
				if (s!=null && !(s.equals(""))) result.addLast(s);
			}
			// Closing the statement closes its result set too.
			st.close();
	
			return;
		} catch (SQLException e) {
			// On SQL failure the list stays as filled so far and the stream still terminates
			// normally.
			return;
		}
	}
	
	public void cancelStream() {
		canceled=true;
	}

	public int getStreamId() {
		return sid;
	}

	public SendableMessage getNextMessage() {
		if (!canceled) {
			CategoryListingMessage clm = new CategoryListingMessage(sid);
			while (!result.isEmpty()) {
				// When the message is full, the item stays queued and goes into the next message.
				if (clm.addListing(result.getFirst()))
					result.removeFirst();
				else
					return clm;
			}
			// Write terminating empty string
			if (clm.addListing("")) {
				// The stream is done only once the terminator fits; otherwise the next call sends
				// it.
				canceled=true;
			}
			return clm;
		}
		return null;
	}

	public boolean done() {
		return canceled;
	}

}
