/*
 * Mutable holder for tag fields; null or -1 marks a field that was not found, and isEmpty reports
 * that no field was.
 */
package music.format;

public class TrackInfoSet{
	public String album=null,artist=null,title=null,genre=null;
	public int trackno=-1;
	public int year=-1;
	// seconds
	public int playtime=-1;
	
	public boolean isEmpty(){
		return (album==null&&artist==null&&title==null&&
				genre==null&&trackno==-1&&year==-1&&playtime==-1);
	}
}
