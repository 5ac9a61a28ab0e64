/*
 * Builds small MP3 files in a temporary folder with TestServer's helpers, opens them through
 * MusicFile.openFile and checks the details each one reports. The cases weigh ID3v1, ID3v2 and the
 * folder and file names against each other, and cover the ID3v2.3 and v2.4 frame layouts and an
 * extended header. They also check play time and bit rate for constant, variable and free-format
 * frames, and a file that is not music at all.
 */
package music.format.mp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.RandomAccessFile;

import music.format.MusicFile;
import music.format.TrackInfoSet;

import org.junit.Test;

import testsupport.TestServer;

/**
 * The tag and path rules that give a music file its details.
 */
public class MP3FileTest {
	private final File dir;

	/**
	 * JUnit builds a new instance for each test method, so each test writes into a fresh temporary
	 * folder and file names cannot clash between tests.
	 */
	public MP3FileTest() throws Exception {
		dir = TestServer.tempDir();
	}

	@Test
	public void tagsAndPathDecide() throws Exception {
		byte[] v2 = TestServer.id3v2(3, "TIT2", "Song", "TPE1", "Band", "TRCK", "3/12", "TYER",
				"1999", "TCON", "(17)");
		byte[] v1 = TestServer.id3v1("Song (Live)", "Band", "Album1", "1998", 4, 8);
		File f = TestServer.write(new File(dir, "Band - Album1/03 - Song (Live).mp3"), v2,
				TestServer.frames(100), v1);
		MP3File mf = (MP3File) MusicFile.openFile(f.getPath());

		// Index 0 of getFromEachSource holds only what the ID3v1 tag gave; its genre number 8
		// comes back as the genre's name.
		TrackInfoSet fromV1 = mf.getFromEachSource()[0];
		assertEquals("Song (Live)", fromV1.title);
		assertEquals(4, fromV1.trackno);
		assertEquals("Jazz", fromV1.genre);
		assertEquals(1998, fromV1.year);

		// ID3v1 wins where it holds what the path says; elsewhere ID3v2 does
		assertEquals("Song (Live)", mf.getTitle());
		assertEquals("Band", mf.getArtist());
		assertEquals("Album1", mf.getAlbum());
		assertEquals("Rock", mf.getGenre());
		assertEquals(3, mf.getTrackNumber());
		assertEquals(1999, mf.getYear());
		// constant bit rate: play time from the audio bytes, without both tags
		assertEquals(100 * 417 / 16000, mf.getSeconds());
		assertTrue(mf.isCbr());
		assertEquals(128000, mf.getAverageBitsPerSec());
	}

	@Test
	public void version4TagWithBandAsArtist() throws Exception {
		File f = TestServer.write(new File(dir, "x.mp3"), TestServer.id3v2(4, "TPE2", "The Band",
				"TALB", "Live", "TDRC", "2004-05-01", "TIT2", "Intro"), TestServer.frames(50));
		MusicFile mf = MusicFile.openFile(f.getPath());
		assertEquals("The Band", mf.getArtist());
		assertEquals("Live", mf.getAlbum());
		assertEquals(2004, mf.getYear());
		assertEquals("Intro", mf.getTitle());
	}

	@Test
	public void version3TagWithExtendedHeader() throws Exception {
		byte[] tag = TestServer.id3v2(3, "TIT2", "Inside");
		byte[] ext = { 0, 0, 0, 6, 0, 0, 0, 0, 0, 0 }; // its size, 6, leaves out its own 4 bytes
		byte[] withExt = new byte[tag.length + ext.length];
		// The 10-byte tag header goes first, then the 10-byte extended header, then the frames and
		// padding, all shifted by 10.
		System.arraycopy(tag, 0, withExt, 0, 10);
		System.arraycopy(ext, 0, withExt, 10, ext.length);
		System.arraycopy(tag, 10, withExt, 20, tag.length - 10);
		// In ID3v2.3, 0x40 in the flags byte marks an extended header.
		withExt[5] = 0x40;
		// Here the tag is 43 bytes and withExt is 53, so this byte becomes 43; bytes 6 to 8 are
		// already zero because the original body was under 128 bytes.
		withExt[9] = (byte) (withExt.length - 10); // under 128, so the last syncsafe byte alone
		File f = TestServer.write(new File(dir, "ext.mp3"), withExt, TestServer.frames(50));
		// Index 1 holds the ID3v2 result, and its title can only be read past the extended header.
		assertEquals("Inside", ((MP3File) MusicFile.openFile(f.getPath())).getFromEachSource()[1].title);
	}

	@Test
	public void freeFormatFramesGiveNoPlayTimeOrRate() throws Exception {
		byte[] frames = TestServer.frames(100);
		for (int i = 0; i < 100; i++) {
			frames[i * 417 + 2] = 0; // bit rate index 0: free format
		}
		MusicFile mf = MusicFile.openFile(TestServer.write(new File(dir, "free.mp3"), frames).getPath());
		// Every frame header has bit rate index 0, and both values come out as 0.
		assertEquals(0, mf.getSeconds());
		assertEquals(0, mf.getAverageBitsPerSec());
	}

	@Test
	public void pathAloneGivesDetails() throws Exception {
		File f = TestServer.write(new File(dir, "Some Artist - 2003 - Some Album/07 - Some Title.mp3"),
				TestServer.frames(10));
		MusicFile mf = MusicFile.openFile(f.getPath());
		assertEquals("Some Artist", mf.getArtist());
		assertEquals("Some Album", mf.getAlbum());
		assertEquals("Some Title", mf.getTitle());
		assertEquals(7, mf.getTrackNumber());
		assertEquals(2003, mf.getYear());
		// Neither a tag nor any part of the path gives a genre, so it stays null.
		assertNull(mf.getGenre());
	}

	@Test
	public void variableBitRateCountsFrames() throws Exception {
		byte[] frames = TestServer.frames(200);
		// frame 10 at 160 kbit/s (522 bytes) makes the rate variable
		byte[] vbr = new byte[frames.length + 105];
		System.arraycopy(frames, 0, vbr, 0, 10 * 417);
		vbr[10 * 417] = (byte) 0xFF;
		vbr[10 * 417 + 1] = (byte) 0xFB;
		vbr[10 * 417 + 2] = (byte) 0xA0;
		// Frames 11 to 199 follow right after the 522-byte frame; that frame has only its first 3
		// header bytes set, and the rest of it is zeros.
		System.arraycopy(frames, 11 * 417, vbr, 10 * 417 + 522, frames.length - 11 * 417);
		MusicFile mf = MusicFile.openFile(TestServer.write(new File(dir, "vbr.mp3"), vbr).getPath());
		// 200 frames of 1152 samples at 44100 Hz give 230400 / 44100 = 5 seconds in integer
		// arithmetic.
		assertEquals(200 * 1152 / 44100, mf.getSeconds());
		assertTrue(!mf.isCbr());
	}

	@Test
	public void otherFilesAndMissingTags() throws Exception {
		File txt = TestServer.write(new File(dir, "notes.txt"), new byte[200]);
		assertNull(MusicFile.openFile(txt.getPath()));
		RandomAccessFile raf = new RandomAccessFile(txt, "r");
		// The 200 zero bytes have no TAG marker in their last 128, so the result is an empty set,
		// not null.
		assertTrue(ID3v1.loadID3V1Info(raf, 200).isEmpty());
		raf.close();
	}
}
