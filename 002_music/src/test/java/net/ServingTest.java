/*
 * Starts one TestServer for the whole class on a generated library of three tagged songs and a
 * text file, then drives it as a phone would through TestClient over loopback, building each
 * request body byte by byte. The tests cover both login answers, the authentication timeout, the
 * ten-session limit, simple and advanced search, listings, and streaming with and without info and
 * from an offset. They also cover pause, resume and cancel, rejection of unknown requests, pickup
 * of new files by polling, and the shutdown hook. All tests share the server, so some first wait
 * for sessions left by earlier tests to close.
 */
package net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static testsupport.TestClient.cat;
import static testsupport.TestClient.int32;
import static testsupport.TestClient.type;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import main.ShutdownHook;
import music.index.SearchItem;
import music.message.SearchResultMessage;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import testsupport.TestClient;
import testsupport.TestServer;
import ui.ErrorMessage;
import ui.UI;

/**
 * Phone clients against the server in custom address mode.
 */
public class ServingTest {
	/**
	 * The message types that replies are compared against through TestClient.type.
	 */
	private static final int SEARCHRSLT = 0x80100101, MFSTRMSG = 0x80110101, MINFOMSG = 0x110102,
			MLISTRESP = 0x80120101, MPAUOK = 0x130101, ACCEPTCLI = 0x103;
	private static TestServer server;
	private static File songA, songC;

	@BeforeClass
	public static void startServer() throws Exception {
		server = new TestServer(TestServer.tempDir(), "secret");
		File album = new File(server.music, "Artist One - 2001 - First Album");
		songA = TestServer.write(new File(album, "01 - Song A.mp3"), TestServer.id3v2(3, "TIT2",
				"Song A", "TPE1", "Artist One", "TALB", "First Album", "TRCK", "1"),
				TestServer.frames(60));
		TestServer.write(new File(album, "02 - Song B.mp3"), TestServer.id3v2(3, "TIT2", "Song B",
				"TPE1", "Artist One", "TALB", "First Album", "TRCK", "2"), TestServer.frames(60));
		// 30000 frames of 417 bytes come to 12,510,000 bytes.
		songC = TestServer.write(new File(server.music, "Artist Two/Other Album/Song C.mp3"),
				TestServer.id3v2(4, "TIT2", "Song C", "TPE1", "Artist Two", "TALB", "Other Album"),
				TestServer.frames(30000)); // more than the server sends before a pause takes effect
		// Not an MP3 file, so it never appears as a hit or in a listing.
		TestServer.write(new File(server.music, "notes.txt"), "not music".getBytes());
		server.start();
		// the first client's connection brings the index up to date
		TestClient.login(server.port, "secret").close();
		server.awaitIndex();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	private static TestClient login() throws Exception {
		TestClient c = TestClient.login(server.port, "secret");
		assertEquals(ACCEPTCLI, type(c.read()));
		return c;
	}

	/** Reads a SEARCHRSLT stream to its end: {uid, title, artist, album} a hit. */
	private static List<String[]> hits(TestClient c, int sid) throws Exception {
		List<String[]> res = new ArrayList<String[]>();
		// One result stream can span several messages, and each message's records start at byte 7,
		// after 2 length bytes, 4 type bytes and the sid byte.
		while (true) {
			byte[] m = c.read();
			assertEquals(SEARCHRSLT, type(m));
			assertEquals(sid, m[6]);
			int p = 7;
			while (p < m.length) {
				// A record is its length byte, the uid as a little-endian int32 at p+2, and
				// NUL-separated text from p+6; a record length of 0 ends the whole stream.
				int len = m[p] & 0xff;
				if (len == 0) {
					return res;
				}
				// The -1 limit keeps trailing empty fields, so a hit with an empty album still
				// gives four entries.
				String[] f = new String(m, p + 6, len - 6, "UTF-8").split("\0", -1);
				res.add(new String[] { "" + int32(m, p + 2), f[0], f[1], f[2] });
				p += len;
			}
		}
	}

	private static String titles(List<String[]> hits) {
		StringBuilder b = new StringBuilder();
		for (String[] h : hits) {
			b.append(h[1]).append(';');
		}
		return b.toString();
	}

	private static int uidOf(String title) throws Exception {
		TestClient c = login();
		// Searches on sid 9 in a session of its own, so these hits cannot mix with the caller's
		// messages.
		c.send(0x100001, cat(new byte[] { 9 }, title.getBytes("UTF-8")));
		int uid = Integer.parseInt(hits(c, 9).get(0)[0]);
		c.close();
		return uid;
	}

	private static boolean refused(TestClient c) throws Exception {
		// TestClient.read returns null once the server has closed the socket.
		return c.read() == null;
	}

	@Test
	public void passwordsAreChecked() throws Exception {
		TestClient wrong = TestClient.login(server.port, "wrong");
		assertTrue(refused(wrong));
		boolean recorded = false;
		// Polls for up to about one second.
		for (int i = 0; i < 100 && !recorded; i++) {
			Thread.sleep(10); // the error is recorded just after the connection is closed
			for (ErrorMessage e : server.ns.getErrors()) {
				recorded |= e.getMessage().equals("connrefused");
			}
		}
		assertTrue(recorded);

		TestClient hashed = new TestClient(server.port);
		hashed.readChallenge();
		// Login type 1 answers with the SHA-256 of the challenge and the password, followed by the
		// client id that the session then reports.
		hashed.send(1, cat(TestClient.sha256(hashed.challenge, "secret"), "desktop".getBytes()));
		assertEquals(ACCEPTCLI, type(hashed.read()));
		boolean named = false;
		for (UserSession us : server.ns.getConnections()) {
			named |= us.getClientId().equals("desktop");
		}
		assertTrue(named);
		hashed.close();

		TestClient wrongHash = new TestClient(server.port);
		wrongHash.readChallenge();
		wrongHash.send(1, cat(TestClient.sha256(wrongHash.challenge, "wrong"), "x".getBytes()));
		assertTrue(refused(wrongHash));
	}

	@Test
	public void silentClientIsCutOff() throws Exception {
		TestClient c = new TestClient(server.port);
		c.readChallenge();
		long start = System.currentTimeMillis();
		assertTrue(refused(c));
		// TestServer sets AuthenticationTimeout to 1500 ms; the check only requires at least one
		// second to pass before the server closes the connection.
		assertTrue(System.currentTimeMillis() - start >= 1000);
	}

	@Test
	public void atMostTenSessions() throws Exception {
		// Waits up to 2 seconds for sessions left by earlier tests, which would otherwise count
		// toward the ten.
		for (int i = 0; i < 200 && server.ns.getConnections().length > 0; i++) {
			Thread.sleep(10); // sessions of earlier tests are still closing
		}
		List<TestClient> cs = new ArrayList<TestClient>();
		while (server.ns.getConnections().length < 10) {
			cs.add(login());
		}
		TestClient eleventh = new TestClient(server.port);
		// The eleventh connection is closed before it receives even a challenge.
		assertNull(eleventh.read());
		cs.get(0).close();
		// Gives the server time to drop the closed session before a new login is tried.
		Thread.sleep(300);
		TestClient again = login();
		again.close();
		for (TestClient c : cs) {
			c.close();
		}
	}

	@Test
	public void simpleSearch() throws Exception {
		TestClient c = login();
		c.send(0x100001, cat(new byte[] { 4 }, "Artist One".getBytes("UTF-8")));
		List<String[]> h = hits(c, 4);
		// Only the two songs by Artist One match, and they come in this order.
		assertEquals("Song A;Song B;", titles(h));
		assertEquals("First Album", h.get(0)[3]);

		// Only Artist Two contains two, so Song C is the only match.
		c.send(0x100001, cat(new byte[] { 5 }, "two - song".getBytes("UTF-8")));
		assertEquals("Song C;", titles(hits(c, 5)));
		c.close();

		// a record over 255 bytes with its header drops fields until its length fits its byte
		String title = new String(new char[200]).replace('\0', 't');
		String artist = new String(new char[50]).replace('\0', 'a');
		SearchResultMessage srm = new SearchResultMessage(1);
		srm.addResult(new SearchItem(title, artist, "Album", 1, false, false, false));
		// A single record follows the 7-byte header, so its length byte must equal the count of
		// all bytes after the header.
		assertEquals(srm.getLength() - 7, srm.getBytes()[7] & 0xff);
	}

	@Test
	public void searchAfterRebuild() throws Exception {
		// After rebuildDatabase, both simple and field searches must still find the songs.
		server.mm.rebuildDatabase();
		TestClient c = login();
		c.send(0x100001, cat(new byte[] { 4 }, "Artist".getBytes("UTF-8")));
		assertEquals("Song A;Song B;Song C;", titles(hits(c, 4)));
		// Advanced search takes NUL-separated field and value pairs after the sid.
		c.send(0x100002, cat(new byte[] { 5 }, "Track\0Song C\0".getBytes("UTF-8")));
		assertEquals("Song C;", titles(hits(c, 5)));
		c.close();
	}

	@Test
	public void advancedSearch() throws Exception {
		TestClient c = login();
		// Both pairs must hold: Artist One together with a track title containing B leaves only
		// Song B.
		c.send(0x100002, cat(new byte[] { 6 }, "Artist\0Artist One\0Track\0B\0".getBytes("UTF-8")));
		assertEquals("Song B;", titles(hits(c, 6)));
		// Field names and values match regardless of case, and a value can match part of a field.
		c.send(0x100002, cat(new byte[] { 7 }, "ALBUM\0other\0".getBytes("UTF-8")));
		assertEquals("Song C;", titles(hits(c, 7)));
		c.close();
	}

	private static List<String> listing(TestClient c, int sid, String category) throws Exception {
		// A listing request carries the sid and a NUL-terminated category, which may be followed
		// by NUL-separated field and value pairs.
		c.send(0x120001, cat(new byte[] { (byte) sid }, (category + "\0").getBytes("UTF-8")));
		List<String> names = new ArrayList<String>();
		while (true) {
			byte[] m = c.read();
			assertEquals(MLISTRESP, type(m));
			// Names start at byte 7; an empty piece, which a trailing NUL always gives, ends the
			// reading.
			for (String n : new String(m, 7, m.length - 7, "UTF-8").split("\0", -1)) {
				if (n.isEmpty()) {
					return names;
				}
				names.add(n);
			}
		}
	}

	@Test
	public void listings() throws Exception {
		TestClient c = login();
		assertEquals("[Artist One, Artist Two]", listing(c, 1, "Artist").toString());
		assertEquals("[First Album, Other Album]", listing(c, 2, "Album").toString());
		// criteria after the category
		assertEquals("[Other Album]", listing(c, 4, "Album\0Artist\0Artist Two").toString());
		c.send(0x120001, cat(new byte[] { 3 }, "Genre\0".getBytes()));
		// No song has a genre, so the reply holds only its 7 header bytes.
		assertEquals(7, c.read().length);
		c.close();
	}

	/** Reads stream data of the sid until its end; other messages are kept in others. */
	private static byte[] streamData(TestClient c, int sid, List<byte[]> others) throws Exception {
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		while (true) {
			byte[] m = c.read();
			if (type(m) != MFSTRMSG) {
				others.add(m);
				continue;
			}
			assertEquals(sid, m[6]);
			// A 7-byte stream message, with no data after the sid, marks the end of the stream.
			if (m.length == 7) {
				return data.toByteArray();
			}
			data.write(m, 7, m.length - 7);
		}
	}

	@Test
	public void streamWithInfoFromStartAndOffset() throws Exception {
		int uid = uidOf("Song A");
		TestClient c = login();
		// Stream request: the sid, the flag byte 0xC0 and the uid; with this flag the test also
		// expects an MINFOMSG.
		c.send(0x110001, cat(new byte[] { 2, (byte) 0xC0 }, int32(uid)));
		List<byte[]> others = new ArrayList<byte[]>();
		assertArrayEquals(Files.readAllBytes(songA.toPath()), streamData(c, 2, others));
		// The info message may arrive before the data or between data messages, so it is taken
		// from others if it was already read.
		byte[] info = others.size() > 0 ? others.get(0) : c.read();
		assertEquals(MINFOMSG, type(info));
		// Info layout as read here: the uid at byte 6, the file length at byte 12, and the
		// NUL-separated title, artist and album from byte 19.
		assertEquals(uid, int32(info, 6));
		assertEquals(songA.length(), int32(info, 12));
		String[] f = new String(info, 19, info.length - 19, "UTF-8").split("\0");
		assertEquals("Song A", f[0]);
		assertEquals("Artist One", f[1]);
		assertEquals("First Album", f[2]);

		// Flag 0x80 with a trailing int32 of 1000 must give the file from byte 1000: 1000 bytes
		// fewer, starting with the file's byte 1000.
		c.send(0x110001, cat(new byte[] { 3, (byte) 0x80 }, int32(uid), int32(1000)));
		byte[] all = Files.readAllBytes(songA.toPath());
		byte[] rest = streamData(c, 3, others);
		assertEquals(all.length - 1000, rest.length);
		assertEquals(all[1000], rest[0]);

		// an unknown uid: the short info, and a cancel that leaves the session working
		c.send(0x110001, cat(new byte[] { 4, (byte) 0xC0 }, int32(999999)));
		// The unknown uid gets a 10-byte info message; type 5 with the sid then cancels.
		assertEquals(10, c.read().length);
		c.send(5, new byte[] { 4 });
		c.send(0x100001, cat(new byte[] { 5 }, "Song A".getBytes("UTF-8")));
		assertEquals("Song A", hits(c, 5).get(0)[1]);
		c.close();
	}

	@Test
	public void pauseAndResume() throws Exception {
		int uid = uidOf("Song C");
		TestClient c = login();
		// Song C is large enough that its stream is still running when the pause arrives.
		c.send(0x110001, cat(new byte[] { 8, (byte) 0x80 }, int32(uid)));
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		byte[] m = c.read();
		data.write(m, 7, m.length - 7);
		// Pause request: the sid and 1; resume sends the sid and 0.
		c.send(0x130001, new byte[] { 8, 1 });
		// Data sent before the acknowledgement is kept, so the whole file can be compared at the
		// end.
		while (type(m = c.read()) != MPAUOK) {
			data.write(m, 7, m.length - 7);
		}
		// A 500 ms timeout turns silence into a SocketTimeoutException, which is the expected
		// outcome here.
		c.socket.setSoTimeout(500);
		try {
			// at most the message that was under way when the pause came
			m = c.read();
			data.write(m, 7, m.length - 7);
			c.read();
			throw new AssertionError("data after the pause");
		} catch (java.net.SocketTimeoutException e) {
			// paused
		}
		c.socket.setSoTimeout(10000);
		c.send(0x130001, new byte[] { 8, 0 });
		assertEquals(MPAUOK, type(c.read()));
		List<byte[]> others = new ArrayList<byte[]>();
		data.write(streamData(c, 8, others));
		// All pieces together must equal the file, so nothing was lost or repeated across the
		// pause.
		assertArrayEquals(Files.readAllBytes(songC.toPath()), data.toByteArray());
		c.close();
	}

	@Test
	public void cancelStopsTheStream() throws Exception {
		int uid = uidOf("Song C");
		TestClient c = login();
		c.send(0x110001, cat(new byte[] { 11, (byte) 0x80 }, int32(uid)));
		c.read();
		c.send(0x130001, new byte[] { 11, 1 });
		// Skips any stream data in flight and reads the answer to the pause.
		c.readSkipping(MFSTRMSG);
		c.send(5, new byte[] { 11 });
		// resuming a cancelled stream only answers
		c.send(0x130001, new byte[] { 11, 0 });
		assertEquals(MPAUOK, type(c.readSkipping(MFSTRMSG)));
		c.send(0x100001, cat(new byte[] { 12 }, "Song C".getBytes()));
		byte[] m;
		// Stream data already under way may still arrive, but never a 7-byte end message.
		while (type(m = c.read()) == MFSTRMSG) {
			assertTrue(m.length > 7);
		}
		assertEquals(SEARCHRSLT, type(m));
		c.close();
	}

	@Test
	public void cancelsReachEveryStreamOfTheirSidAmongMany() throws Exception {
		int uid = uidOf("Song C");
		TestClient c = login();
		// paused streams on sids 20 to 29, then two on sid 30: more than the session keeps
		int[] sids = { 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, -21, -22, 30, 30, -30 };
		for (int sid : sids) {
			if (sid < 0) {
				c.send(5, new byte[] { (byte) -sid });
			} else {
				c.send(0x110001, cat(new byte[] { (byte) sid, (byte) 0x80 }, int32(uid)));
				c.send(0x130001, new byte[] { (byte) sid, 1 });
			}
		}
		// resuming sid 30 only answers, as both its streams were cancelled
		c.send(0x130001, new byte[] { 30, 0 });
		c.send(0x100001, cat(new byte[] { 31 }, "Artist One".getBytes("UTF-8")));
		// 12 pause answers plus the answer to the resume make 13; all other messages are passed
		// over.
		for (int acks = 0; acks < 13;) {
			if (type(c.read()) == MPAUOK) {
				acks++;
			}
		}
		assertEquals("Song A;Song B;", titles(hits(c, 31)));
		c.close();
	}

	@Test
	public void unknownRequestIsRejected() throws Exception {
		TestClient c = login();
		// Type 2 is the login answer; after login it is not a valid request, and the server
		// replies with type 0x104.
		c.send(2, new byte[12]);
		assertEquals(0x104, type(c.read()));
		c.close();
	}

	@Test
	public void newFilesAreFoundByPolling() throws Exception {
		TestClient c = login();
		File d = new File(server.music, "Late");
		TestServer.write(new File(d, "Late Song.mp3"), TestServer.id3v2(3, "TIT2", "Late Song"),
				TestServer.frames(45));
		// Moves the music folder's modification time 5 seconds ahead of now.
		server.music.setLastModified(System.currentTimeMillis() + 5000);
		List<String[]> h = new ArrayList<String[]>();
		// TestServer polls the file system every 300 ms; the search repeats for up to about 10
		// seconds.
		for (int i = 0; i < 100 && h.isEmpty(); i++) {
			Thread.sleep(100);
			c.send(0x100001, cat(new byte[] { 13 }, "Late Song".getBytes()));
			h = hits(c, 13);
		}
		assertEquals("Late Song;", titles(h));
		c.close();
	}

	@Test
	public void shutdownHookClosesSessionsAndDatabase() throws Exception {
		// A separate server, so that closing its sessions and database does not disturb the shared
		// one.
		TestServer other = new TestServer(TestServer.tempDir(), "pw").start();
		TestClient c = TestClient.login(other.port, "pw");
		assertNotNull(c.read());
		// A UI whose methods do nothing, which is all ShutdownHook needs here.
		UI ui = new UI() {
			public void initialize() {
			}

			public void doInitialSetup() {
			}

			public void basicMessage(String title, String message) {
			}

			public void beginMain() {
			}

			public void status(int status) {
			}

			public void shutdown() {
			}
		};
		new ShutdownHook(other.ns, new ProtocolSubsystem[] { other.mm }, ui).run();
		assertNull(c.read());
		assertTrue(!other.mm.getDatabase().isOpen());
	}
}
