/*
 * Defines the read-only view of a music file that the rest of the code works with: tag fields,
 * playtime, bitrate, size and a byte stream of its contents. openFile chooses a concrete reader
 * from the path's extension.
 */
package music.format;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import music.format.mp3.MP3File;

public abstract class MusicFile{
	
	public abstract String getArtist();
	
	public abstract String getTitle();

	public abstract String getAlbum();

	public abstract String getGenre();

	public abstract int getTrackNumber();

	public abstract int getYear();

	public abstract int getSeconds();

	public abstract int getAverageBitsPerSec();
	
	public abstract boolean isCbr();

	public abstract int getFileSize();
	
	public abstract InputStream getInputStream() throws FileNotFoundException;

	public abstract File getFile();
	
	public static MusicFile openFile(String path) throws IOException, InvalidFormatException{
		// The check is case-sensitive, so "song.mp3" opens as an MP3File while "song.MP3" or any
		// other extension returns null.
		if(path.endsWith(".mp3"))
			return new MP3File(path);
		return null;
	}
	
}
