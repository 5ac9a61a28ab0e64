/*
 * Stands in for a music file that has no data. Its tag getters return the defaults of an empty
 * TrackInfoSet, that is null strings and -1 numbers. The bitrate is -1, the size 0 and the File
 * null. getInputStream always throws, so a MusicStream built on it is finished as soon as it is
 * constructed.
 */
package music.format;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;

public class NullMusicFile extends MusicFile{
	private TrackInfoSet main=new TrackInfoSet();

	public String getAlbum() {
		return main.album;
	}

	public String getArtist() {
		return main.artist;
	}

	public int getAverageBitsPerSec() {
		return -1;
	}

	public String getGenre() {
		return main.genre;
	}

	public int getSeconds() {
		return main.playtime;
	}

	public String getTitle() {
		return main.title;
	}

	public int getYear() {
		return main.year;
	}

	public int getTrackNumber() {
		return main.trackno;
	}

	public int getFileSize() {
		return 0;
	}

	public InputStream getInputStream() throws FileNotFoundException {
		throw new FileNotFoundException("File not found");
	}
	
	public boolean isCbr() {
		return false;
	}

	public File getFile() {
		return null;
	}
}
