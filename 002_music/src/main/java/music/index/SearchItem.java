package music.index;

/**
 <p>Search result record.</p>
 <p>This record presents information about an item in the index database. If the item is a
 folder, then the field {@link #isdir} is set to <tt>true</tt>. If the item is a file, then
 the fields {@link #artist}, {@link #title} and {@link #album} define a record for the file.
 The field {@link #uid} contains the identification number of the item in the index database.
 The field {@link #aBegin} is <tt>true</tt> when the item is the first in a series.
 The field {@link #aEnd} is <tt>true</tt> when the item is the last one in a series of items.</p> 
**/
public class SearchItem {
	
	public String title;
	public String artist;
	public String album;
	public int uid;
	public boolean aBegin;
	public boolean isdir;
	public boolean aEnd;

	/**
	 * Group of SearchItem fields is packaged into one <tt>byte</tt>.
	 * @return <tt>byte</tt> representation of the class's flags
	 */
	public byte getFlagsByte(){
		// Bit layout: 0x80 is begin, 0x40 is end, 0x20 is directory, and the lower five bits are
		// always 0. A beginning directory gives 0xA0.
		byte re = 0x0;
		// 0x80 does not fit in a signed byte, but += narrows it, so the result reads as -128 when
		// the flag is set.
		if(this.aBegin){ re+=0x80; }
		if(this.aEnd){ re+=0x40; }
		if(this.isdir){ re+=0x20; }
		return re;
	}
	
	public SearchItem(String title, String artist, String album,int uid,
				boolean begin, boolean end, boolean isdir){
		this.title=title; this.artist=artist;this.album=album;
		this.uid=uid; this.aBegin=begin; this.aEnd=end;
		this.isdir=isdir;
	}
	
	@Override
	public String toString(){
		return "[Artist="+this.artist+"] [Album="+this.album+"] [Track="+this.title+"]";
	}
}
