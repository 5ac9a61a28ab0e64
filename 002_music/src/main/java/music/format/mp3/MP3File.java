/*
 * Reads an MP3 file's metadata from three sources, the ID3v1 tag, the ID3v2 tag and the directory
 * and file names, and merges them field by field into the main TrackInfoSet that the getters
 * return. The constructor does all tag reading and path parsing at once. The MPEG frame scan that
 * yields play time and bitrate is lazy and runs at most once, from getSeconds or isCbr. That scan
 * relies on realDataBegin and size from construction and on whether resultsV1 found a tag. Path
 * parsing splits names on " - " or "-" and treats standalone numbers as track numbers (under four
 * characters) or years (four characters).
 */
package music.format.mp3;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

import main.Main;

import music.format.MusicFile;
import music.format.TrackInfoSet;

public class MP3File extends MusicFile {

	private String path;

	/**
	 * Per-source results: resultsV1 and resultsV2 come from the tags, guessByPath from the path,
	 * and main holds the merged values the getters return.
	 */
	protected TrackInfoSet main, resultsV1, resultsV2, guessByPath;

	private File f;
	
	/**
	 * Byte offset of the first MPEG data after the ID3v2 tag, as reported by ID3v2; the frame scan
	 * skips this many bytes.
	 */
	private int realDataBegin;
	private int size;
	private int playtimeSec;
	/**
	 * Set as soon as the frame scan starts, so the scan never runs twice, even after a read
	 * failure.
	 */
	private boolean mpDecoded;
	
	/**
	 * Bitrate in bits per second once the scan has found a constant rate; -1 until then, and for
	 * variable-rate files.
	 */
	private int constantbitrate;

	/**
	 * Indexed by the 4-bit bitrate field of a frame header; -1 marks indices 0 (free format) and
	 * 15 (invalid).
	 */
	private static final int[] bitrate = { -1, 32000, 40000, 48000, 56000,
			64000, 80000, 96000, 112000, 128000, 160000, 192000, 224000,
			256000, 320000, -1 };

	/**
	 * Indexed by the 2-bit sample rate field; index 3 is reserved.
	 */
	private static final int[] samplerate = { 44100, 48000, 32000, -1 };

	public MP3File(String path) throws IOException {
		this.path = path;

		mpDecoded = false;
		constantbitrate = -1;

		loadTrackInfo();
	}

	private void loadTrackInfo() throws IOException {
		f = new File(path);
		if (f.exists()) {
			RandomAccessFile fis = new RandomAccessFile(f, "r");
			try {
				size = (int) (fis.length());

				// ID3v1 is read first because the ID3v2 loader is told whether a v1 tag was found.
				resultsV1 = ID3v1.loadID3V1Info(fis, size);

				ID3v2 info2 = new ID3v2();
				resultsV2 = info2.loadID3V2Info(fis, size, !resultsV1.isEmpty());
				realDataBegin = info2.getAssumedMPDataPos();
			} finally {
				fis.close();
			}

			// Path parsing is best effort. Any exception, such as substring(0, -1) on a file name
			// without a dot, leaves an empty guess instead of failing construction.
			try {
				guessByPath = tryParsePathname(f);
			} catch (Exception e) {
				guessByPath = new TrackInfoSet();
				Main.inform("tryParsePathname failed with exception: " + e);
			}

			finalDecision(resultsV2, resultsV1, guessByPath);
		} else {
			throw new IOException("Music file not found");
		}
	}

	/**
	 * Each field is merged on its own, so the merged title and artist may come from different
	 * sources.
	 */
	private void finalDecision(TrackInfoSet infoV2, TrackInfoSet infoV1,
			TrackInfoSet infoPath) {
		main = new TrackInfoSet();
		main.title = strDecision(infoV2.title, infoV1.title, infoPath.title);
		main.artist = strDecision(infoV2.artist, infoV1.artist,
				infoPath.artist);
		main.album = strDecision(infoV2.album, infoV1.album, infoPath.album);
		main.genre = strDecision(infoV2.genre, infoV1.genre, infoPath.genre);
		main.trackno = intDecision(infoV2.trackno, infoV1.trackno,
				infoPath.trackno);
		main.year = intDecision(infoV2.year, infoV1.year, infoPath.year);
		main.playtime = intDecision(infoV2.playtime, infoV1.playtime,
				infoPath.playtime);
	}

	/**
	 * Merges one text field and favours v2. A usable v2 value wins unless v1 differs from it and
	 * contains the path's guess as a substring. Without v2 it falls back to v1, then to the path,
	 * then to null. Example: v2 "Song", v1 "Song (Live)" and path "Song" give "Song (Live)".
	 */
	private String strDecision(String fromV2, String fromV1, String fromPath) {
		if (!discard(fromV2)) {
			if (fromV2.equals(fromV1)) {
				return fromV2; // conc
			} else if (discard(fromV1) || discard(fromPath)) {
				return fromV2; // too little info
			} else {
				if (fromV1.indexOf(fromPath) != -1) {
					// v1 contains the path's guess, so prefer it
					return fromV1;
				} else {
					return fromV2; // trust v2's
				}
			}
		} else {
			if (!discard(fromV1)) {
				return fromV1; // v1 is good enough
			} else {
				if (!discard(fromPath)) {
					return fromPath; // path
				}
			}
		}

		return null;

	}

	/**
	 * Numeric form of strDecision, where a negative value means unknown: v2 wins unless v1 and the
	 * path agree on another value. Example: v2 3, v1 4, path 4 gives 4, while v2 3, v1 4, path 5
	 * gives 3.
	 */
	private int intDecision(int fromV2, int fromV1, int fromPath) {
		if (fromV2 >= 0) {
			if (fromV2 == fromV1) {
				return fromV2; // conc
			} else {
				if (fromV1 < 0 || fromPath < 0) {
					return fromV2; // no enough info
				} else {
					if (fromV1 == fromPath) {
						return fromV1;
					} else {
						return fromV2; // trust v2's first
					}
				}
			}
		} else {
			if (fromV1 >= 0) {
				return fromV1; // v1 is good enough
			} else {
				if (fromPath >= 0) {
					return fromPath; // path
				}
			}
		}

		return -1;

	}
	
	/**
	 * Null, empty and whitespace-only strings count as missing.
	 */
	private boolean discard(String t) {
		return t == null || t.trim().equals("");
	}

	/** Tries to parse the whole path.
	 * */
	private TrackInfoSet tryParsePathname(File musicFile) {
		TrackInfoSet res = new TrackInfoSet();
		
		// Underscores become spaces before splitting, so "Artist_-_Album" splits like "Artist -
		// Album".
		String dirname = fixInitial(musicFile.getParentFile().getName());
		String filename = fixInitial(musicFile.getName());
		
		// 1. Gather information about dir name
		String[] dirparts1 = dirname.split(" - ");
		// Falls back to a bare hyphen only when " - " gave a single part.
		if (dirparts1.length == 1) dirparts1 = dirname.split("-");
		
		String dirart = null;
		String diralb = null;
		String diryear = null;
		
		if (dirparts1.length > 1) {
			// Probably something like artist - year - album
			// RULE PROB: 1 album only? Collections of albums could exist...
			
			int n = findNum(dirparts1);
			// Only a four-character numeric part counts as the year; otherwise n is reset so that
			// no part is skipped as a year.
			if (n != -1 && dirparts1[n].length() == 4) diryear = dirparts1[n];
			else n = -1;

			
			int i = 0;
			// When the year comes first, the first name starts at the second part.
			if (n == 0) i = 1;
			  
			String[] parts = dirparts1[i].split(" ");
			int q = findNum(parts);
			// A four-character number inside the name, as in "Artist 1999", also gives the year
			// unless one was already found. Other numbers stay in the name.
			if (q != -1 && parts[q].length() == 4) {
				if (diryear == null) diryear = parts[q];
				else q = -1; // no more numbers...
			} else {
				q = -1; // no year or super-band.
			}
			
			// Example: "Album - 2001" has two parts and a year, so the first part becomes the
			// album. "Artist - 1999 - Album" takes "Artist", skips index 1 as the year and takes
			// "Album" from index 2.
			if (dirparts1.length <= 2 && n != -1) {
				// only one name besides the year: take it as the album
				diralb = reassemble(parts, q);
			} else { // artist followed by album
				dirart = reassemble(parts, q);
				i++;
				// Steps over the year part when it sits between artist and album.
				if (n == i) i++;
				
				parts = dirparts1[i].split(" ");
				q = findNum(parts);
				if (q != -1 && parts[q].length() == 4) {
					if (diryear == null) diryear = parts[q];
					else q = -1; // no more numbers...
				} else {
					q = -1; // no year or super-band.
				}
				
				diralb = reassemble(parts, q);
			}
			
		} else {
		// no dash: a name together with a year is taken as the artist
		
			String[] parts = dirparts1[0].split(" ");
			// Without a four-character number, the single directory name gives neither artist nor
			// year.
			int q = findNum(parts);
			if (q != -1 && parts[q].length() == 4) {
				if (diryear == null) diryear = parts[q];
				dirart = reassemble(parts, q);
			} 
		}
		// end of directory information
		
		String[] fnparts = filename.substring(0, filename.lastIndexOf(".")).split(" - ");
		if (fnparts.length == 1) fnparts = filename.substring(0, filename.lastIndexOf(".")).split("-");
		
		if (fnparts.length == 1) { // only title, or trackno & title
			// Splits on dots and spaces, so "07 Title" yields track 7 and title "Title"; only a
			// leading number under four characters is taken.
			String[] parts = fnparts[0].split("[\\. ]");
			if (parts.length == 1) parts = fnparts[0].split(".");
			int p = findNum(parts);
			if (p != -1 && parts[p].length() < 4 && p <= 0) {
				res.trackno = parseInt(parts[p]);
				res.title = reassemble(parts, p);
			} else {
				res.title = fnparts[0];
			}
			
			res.year = parseInt(diryear);
			res.album = diralb;
			res.artist = dirart;
			
		} else if (fnparts.length == 2) { // trackno & title, or track & artis
			// Example: "03 - Title" gives track 3 and title "Title", and the directory supplies
			// year, album and artist.
			int n = findNum(fnparts);
			if (n != -1 && fnparts[n].length() < 4) {
				res.trackno = parseInt(fnparts[n]);
				if (n == 0) res.title = fnparts[1]; // it may have more '-'
				else res.title = fnparts[0];
				res.year = parseInt(diryear);
				res.album = diralb;
				res.artist = dirart;
			} else {
				// a track number, if any, is inside one of the parts
				String[] artnum = extractNumber(fnparts[0], false);
				// Neither part is a bare number, but one may start a part. "Artist - 05 Title"
				// gives artist "Artist", track 5 and title "Title". A number in the first part is
				// tried first, and the artist comes from the file name, not the directory.
				if (artnum == null) {
					String[] trknum = extractNumber(fnparts[1], false);
					if (trknum == null) {
						res.artist = fnparts[0];
						res.title = fnparts[1];
					} else {
						res.trackno = parseInt(trknum[0]);
						res.artist = fnparts[0];
						res.title = trknum[1];
					}
				} else {
					res.trackno = parseInt(artnum[0]);
					res.artist = artnum[1];
					res.title = fnparts[1];
				}
				
				res.year = parseInt(diryear);
				res.album = diralb;
			}
			
			
		} else if (fnparts.length == 3 || fnparts.length == 4) {
			// strip standalone numbers: short ones are track numbers, four-digit ones years
			int dex = findNum(fnparts);
			int adjustedlen = fnparts.length;
			
			// Removes standalone numbers of up to four characters one at a time, shrinking
			// fnparts. Short ones set the track number; four-character ones set the year if it
			// matches the directory's year or none is known. Example: "Artist - Album - 07 -
			// Title" leaves three parts and track 7.
			while (dex != -1 && fnparts[dex].length() <= 4) {

				adjustedlen--;
				String[] fnparts2 = fnparts;
				fnparts = new String[adjustedlen];
				int i = 0;
				for (int r=0; r<fnparts2.length; r++) 
					if (r != dex) fnparts[i++] = fnparts2[r];
				
				if (fnparts2[dex].length() < 4)
					res.trackno = parseInt(fnparts2[dex]);
				if (fnparts2[dex].length() == 4 && (diryear == null || fnparts2[dex].equals(diryear)))
					res.year = parseInt(fnparts2[dex]);
				
				dex = findNum(fnparts);
			} 
			
			// A part of two characters or fewer is replaced by the directory's artist or album
			// through choiceSimple.
			if (adjustedlen >= 3) {
				res.artist = choiceSimple(fnparts[0], dirart);
				res.album = choiceSimple(fnparts[1], diralb);
				res.title = fnparts[2];
			} 
			
			// Two names remain: the first is read as the artist and the second as the title, and
			// either may carry a track number.
			if (adjustedlen == 2) {
				boolean numberFound = false;
				
				String[] artnum = extractNumber(fnparts[0], false);
				if (artnum == null) {
					res.artist = choiceSimple(fnparts[0], dirart);
				} else {
					res.artist = artnum[1];
					res.trackno = parseInt(artnum[0]);
					numberFound = true;
				}
				

				String[] trknum = extractNumber(fnparts[1], false);
				if (trknum != null && !numberFound) {
					res.title = trknum[1];
					res.trackno = parseInt(trknum[0]);
				} else { 
					// if 2 numbers, the file name is really weird: final word is track title
					res.title = fnparts[1];
				}
			}
			
		}
		
		return res;
	}
	
	private String choiceSimple(String probable, String other) {
		if (probable.trim().length() <= 2) return other;
		else return probable;
	}
	
	/**
	 * Returns -1 for null or unparsable input. Before parsing, "(7)" and "[7]" lose their first
	 * and last characters and "12." loses its dots.
	 */
	private int parseInt(String num) {
		try {
			if (num == null)
				return -1;
			else if (num.startsWith("(") || num.startsWith("["))
				return Integer.parseInt(num.substring(1, num.length()-1));
			else return Integer.parseInt(num.replace(".", ""));
		} catch (NumberFormatException e) {
			return -1;
		}
	}
	
	/**
	 * Splits on spaces and hyphens and returns the first bare number with the rest rejoined, as
	 * {"05", "Title"} for "05 Title". Returns null if no number is found or its length breaks the
	 * rule: under four characters for a track, exactly four for a year.
	 */
	private String[] extractNumber(String string, boolean isYear) {
		String[] parts = string.split("[- ]");
		int p = findNum(parts);
		if (p == -1 || (!isYear && parts[p].length() >= 4) || (isYear && parts[p].length() != 4)) return null;
		return new String[] {parts[p], reassemble(parts, p)};
	}
	
	/**
	 * Joins the parts with single spaces, leaving out index exclude; -1 keeps every part.
	 */
	private String reassemble(String[] parts, int exclude) {
		String da = "";
		for (int j=0; j<parts.length; j++) {
			if (j != exclude) da += (parts[j]+" ");
		}
		
		// Drops the space added after the last part; an empty result stays "".
		if (da.length()>=1) da = da.substring(0, da.length()-1);
		
		return da;
	}
	
	/**
	 * Index of the first part that is digits with an optional trailing dot, or digits in square
	 * brackets or parentheses; -1 if none.
	 */
	private int findNum(String[] test) {
		for (int i=0; i<test.length; i++) {
			if (test[i].matches("^[0-9]+\\.?$")) return i;
			else if (test[i].matches("^\\[[0-9]+\\]$")) return i;
			else if (test[i].matches("^\\([0-9]+\\)$")) return i;
		}
		return -1;
	}
	
	private String fixInitial(String s) {
		return s.replace('_', ' ');

	}


	@Override
	public String getAlbum() {
		return main.album;
	}

	@Override
	public String getArtist() {
		return main.artist;
	}

	@Override
	public int getAverageBitsPerSec() {
		if (constantbitrate != -1) {
			return constantbitrate;
		}
		
		// A play time of 0 (no frames found) or -1 (a read error) gives no rate.
		int seconds = getSeconds();
		if (seconds <= 0) return 0;
		// Otherwise returns the whole file size, tags included, divided by the play time. The long
		// cast stops size*8 from overflowing int for files above about 268 MB. Example: 5,000,000
		// bytes over 250 s gives 160000.
		return (int)((long)size*8/seconds);
	}

	@Override
	public int getSeconds() {
		// A play time from the tags avoids the frame scan entirely.
		if (main.playtime != -1) {
			return main.playtime;
		}
		
		loadMPEGInfo();
		
		return playtimeSec;
	}

	@Override
	public String getTitle() {
		return main.title;
	}

	@Override
	public int getYear() {
		return main.year;
	}

	@Override
	public String getGenre() {
		return main.genre;
	}

	@Override
	public int getTrackNumber() {
		return main.trackno;
	}

	@Override
	public int getFileSize() {
		return size;
	}
	
	/**
	 * Order: ID3v1, ID3v2, path guess, merged result.
	 */
	public TrackInfoSet[] getFromEachSource() {
		return new TrackInfoSet[]{resultsV1, resultsV2, guessByPath, main};
	}

	private void loadMPEGInfo() {
		if (!mpDecoded) {
			mpDecoded = true;

			FileInputStream fis = null;
			BufferedInputStream is = null;

			try {
				fis = new FileInputStream(path);
				is = new BufferedInputStream(fis);

				int pos = 0;

				// pos can exclude the mp headers but no the ID3v1 footer
				int skippage = 0;
				boolean isvariable = false;
				int cbrFrames = 0;
				int initBitrate = 0;
				
				if (realDataBegin > 0) {
					// skip initial tagsize ID3v2 and discard playtime
					// calculation due to msec loss (not important anyway)
					skippage = (int)is.skip(realDataBegin);
					// pos counts consumed bytes so the loop stops four bytes before the recorded
					// file size.
					pos = skippage;
				}

				int frames = 0;
				int seconds = 0;
				int sample;
				int samplert = 1;

				int framesize;
				int rateidx;
				int rate;
				int padding;

				// Reads byte by byte looking for a frame sync: 0xFF followed by a byte with its
				// top four bits set. The post-increment counts the byte read just below.
				while ((pos++) + 4 < size) {
					int r = is.read();

					if (r == 0xff) {
						int s = is.read();
						pos++;
						if (s > 0 && (s & 0xf0) == 0xf0) {
							// syncing ok
							int t = is.read();
							is.read();
							pos += 2;
							// A bitrate nibble of 15 is invalid and 0 (free format) gives no frame
							// size, so such a header is treated as a false sync.
							if ((t & 0xf0) != 0xf0 && (t & 0xf0) != 0) {
								// Third header byte: bits 7-4 are the bitrate index, bits 3-2 the
								// sample rate index and bit 1 the padding flag. The fourth byte is
								// read and not used.
								rateidx = (t >> 4);
								rate = bitrate[rateidx];
								sample = samplerate[(t & 0x0C) >> 2];
								padding = (t & 0x02) >> 1;

								if (sample > 0) {
									// MPEG-1 Layer III frame length in bytes. For 128000 bps at
									// 44100 Hz, 144*128000/44100 is 417, plus one with padding.
									framesize = (144 * rate / sample)
											+ padding;
									int skipped = 0;
									// The four header bytes are already consumed, so only the rest
									// is skipped; skip may return fewer bytes than asked, hence
									// the loop.
									while (skipped < framesize - 4) {
										int skipthis = (int)is
												.skip(framesize - 4 - skipped);
										if (skipthis >= 0) {
											skipped += skipthis;
										} else {
											break;
										}
									}
									pos += skipped;
									frames++;
									samplert = sample;
									
									// After a bitrate change has been seen, frames are only
									// counted.
									if (isvariable) continue;
									
									if (cbrFrames != 0) {
										// already seen a frame, great 
										if (rate == initBitrate) {
											// The first frame sets initBitrate. When 40 further
											// frames match it, 41 in a row, the file is taken as
											// constant bitrate and the scan stops early.
											if (cbrFrames++ == 40) {
												// constant bitrate: playtime follows from the data size
												int lmostsize = size - skippage;
												if (!resultsV1.isEmpty()) lmostsize -= 128;
												
												// The 128-byte ID3v1 tag, when present, is removed
												// from the data size first. Example: 4,000,000 data
												// bytes at 128000 bps are 16000 bytes per second,
												// giving 250 s.
												seconds = lmostsize / (rate / 8); 
												playtimeSec = seconds;
												constantbitrate = rate; // no need to skip
												
												return;
											}
										} else {
											isvariable = true;
										}
									} else {
										initBitrate = rate;
										cbrFrames++;
									}
							
								}
							}
						}
					}
				}

				if (frames == 0) {
					playtimeSec = 0;
				} else {
					// Each frame holds 1152 samples, so 10000 frames at 44100 Hz give
					// 11520000/44100 = 261 s after integer division.
					playtimeSec = (frames * 1152 / samplert);
				}
			} catch (IOException e) {
				// -1 marks a read error.
				playtimeSec = -1;
			} finally {
				try {
					if (is != null)
						is.close();
				} catch (IOException e) {
				}
			}
		}
	}

	@Override
	public InputStream getInputStream() {
		try {
			// Opens a new stream on every call; the caller must close it. Returns null when the
			// file cannot be opened.
			return new FileInputStream(path);
		} catch (FileNotFoundException e) {
			return null;
		}
	}
	
	@Override
	public boolean isCbr() {
		// The scan is what sets constantbitrate, so it must run before the check.
		loadMPEGInfo();
		return constantbitrate != -1;
	}

	@Override
	public File getFile() {
		return f;
	}
}
