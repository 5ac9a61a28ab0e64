package music.format.mp3;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;

import music.format.TrackInfoSet;

/**
 * Reads the ID3v1 tag: the last 128 bytes of the file, starting with "TAG". Version 1.1 keeps
 * the track number in the last byte of the comment.
 */
public class ID3v1 {
	/** The ID3v1 genre names, indexed by genre number. */
	public static final String[] genres = { "Blues", "Classic Rock", "Country", "Dance", "Disco",
			"Funk", "Grunge", "Hip-Hop", "Jazz", "Metal", "New Age", "Oldies", "Other", "Pop",
			"R&B", "Rap", "Reggae", "Rock", "Techno", "Industrial", "Alternative", "Ska",
			"Death Metal", "Pranks", "Soundtrack", "Euro-Techno", "Ambient", "Trip-Hop", "Vocal",
			"Jazz+Funk", "Fusion", "Trance", "Classical", "Instrumental", "Acid", "House", "Game",
			"Sound Clip", "Gospel", "Noise", "AlternRock", "Bass", "Soul", "Punk", "Space",
			"Meditative", "Instrumental Pop", "Instrumental Rock", "Ethnic", "Gothic", "Darkwave",
			"Techno-Industrial", "Electronic", "Pop-Folk", "Eurodance", "Dream", "Southern Rock",
			"Comedy", "Cult", "Gangsta", "Top 40", "Christian Rap", "Pop/Funk", "Jungle",
			"Native American", "Cabaret", "New Wave", "Psychadelic", "Rave", "Showtunes",
			"Trailer", "Lo-Fi", "Tribal", "Acid Punk", "Acid Jazz", "Polka", "Retro", "Musical",
			"Rock & Roll", "Hard Rock", "Folk", "Folk-Rock", "National Folk", "Swing",
			"Fast Fusion", "Bebob", "Latin", "Revival", "Celtic", "Bluegrass", "Avantgarde",
			"Gothic Rock", "Progressive Rock", "Psychedelic Rock", "Symphonic Rock", "Slow Rock",
			"Big Band", "Chorus", "Easy Listening", "Acoustic", "Humour", "Speech", "Chanson",
			"Opera", "Chamber Music", "Sonata", "Symphony", "Booty Bass", "Primus", "Porn Groove",
			"Satire", "Slow Jam", "Club", "Tango", "Samba", "Folklore", "Ballad", "Power Ballad",
			"Rhythmic Soul", "Freestyle", "Duet", "Punk Rock", "Drum Solo", "A capella",
			"Euro-House", "Dance Hall" };

	private static final int TAG_SIZE = 128;

	/**
	 * @return the tag's values; an empty set when the file has no ID3v1 tag
	 */
	public static TrackInfoSet loadID3V1Info(RandomAccessFile f, int fileSize) throws IOException {
		TrackInfoSet tis = new TrackInfoSet();
		// A file under 128 bytes cannot hold the tag, so it yields the empty set rather than a
		// seek before the start.
		if (fileSize < TAG_SIZE) {
			return tis;
		}
		byte[] tag = new byte[TAG_SIZE];
		f.seek(fileSize - TAG_SIZE);
		f.readFully(tag);
		// Without "TAG" at the start, the last 128 bytes are audio or other data and give nothing.
		if (tag[0] != 'T' || tag[1] != 'A' || tag[2] != 'G') {
			return tis;
		}
		// Layout: title 3-32, artist 33-62, album 63-92, year 93-96, comment 97-126, genre 127.
		tis.title = text(tag, 3, 30);
		tis.artist = text(tag, 33, 30);
		tis.album = text(tag, 63, 30);
		String year = text(tag, 93, 4);
		if (year != null) {
			try {
				// A year that is not a number leaves the year unset instead of failing the whole
				// tag.
				tis.year = Integer.parseInt(year);
			} catch (NumberFormatException e) {
			}
		}
		// ID3v1.1: a zero byte before the comment's last byte, which is then the track number
		if (tag[125] == 0 && tag[126] != 0) {
			// The byte is masked, so track numbers 128 to 255 stay positive.
			tis.trackno = tag[126] & 0xff;
		}
		int genre = tag[127] & 0xff;
		// A genre number past the table, such as 200, leaves the genre unset.
		if (genre < genres.length) {
			tis.genre = genres[genre];
		}
		return tis;
	}

	/** A field up to its first zero byte, without trailing blanks; null when that is empty. */
	private static String text(byte[] tag, int pos, int len) throws UnsupportedEncodingException {
		int l = 0;
		while (l < len && tag[pos + l] != 0) {
			l++;
		}
		// trim also drops leading blanks and control characters, not only trailing ones.
		String s = new String(tag, pos, l, "ISO-8859-1").trim();
		return s.length() == 0 ? null : s;
	}
}
