/*
 * Runs Nettverk against a TestServer in the same JVM, started once for the class with the password
 * "secret" and two tagged MP3 files, so every call goes over real sockets. Because kobleTil
 * connects on its own thread, connect polls erTilkoblet for up to 5 s (500 × 10 ms). The tests
 * check that a wrong password and an unknown automatic server both end in
 * Setup.serverTilkoblingsFeil, and that an automatic server is found through the address server.
 * They also check that a search returns titles and that reading a song returns the file's exact
 * bytes.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.timeout;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import net.AddressServer;
import net.AddressServerTest;

import standin.OutsideServers;
import testsupport.TestServer;

/**
 * The phone client's network class against the real server in the same JVM (custom mode).
 */
public class NettverkTest {
	private static TestServer server;
	private static File song;

	@BeforeClass
	public static void startServer() throws Exception {
		server = new TestServer(TestServer.tempDir(), "secret");
		// Song A has 300 frames and Song B 30. Song A is the one later downloaded and compared
		// byte for byte.
		song = TestServer.write(new File(server.music, "Artist One/Song A.mp3"), TestServer.id3v2(3,
				"TIT2", "Song A", "TPE1", "Artist One", "TALB", "First Album", "TRCK", "1"),
				TestServer.frames(300));
		TestServer.write(new File(server.music, "Artist One/Song B.mp3"), TestServer.id3v2(3, "TIT2",
				"Song B", "TPE1", "Artist One", "TALB", "First Album", "TRCK", "2"), TestServer.frames(30));
		server.start();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	private static Setup setup() {
		Setup s = mock(Setup.class);
		Lagring l = mock(Lagring.class);
		// Nettverk sends this client name in its LAMERESP answer.
		when(l.getKlientNavn()).thenReturn("phone");
		when(s.getLagring()).thenReturn(l);
		return s;
	}

	private static Nettverk connect(Setup s, String password) throws Exception {
		Server serv = new Server();
		serv.type = Server.TYPE_MANUELL;
		serv.name = "127.0.0.1";
		serv.port = server.port;
		serv.password = password;
		return connect(s, serv);
	}

	private static Nettverk connect(Setup s, Server serv) throws Exception {
		Nettverk n = new Nettverk(s);
		n.kobleTil(serv);
		// connect returns even when the connection never comes up, so the failure tests check
		// Setup rather than waiting here.
		for (int i = 0; i < 500 && !n.erTilkoblet(); i++) {
			Thread.sleep(10);
		}
		return n;
	}

	/** Titles of a search, read through allokerStream and nesteIStream; the uid of the first. */
	private static String search(Nettverk n, String q, int[] uid) throws Exception {
		// The stream id is allocated before the request is sent, because fordel drops stream data
		// whose id has no queue.
		int sid = n.allokerStream(Melding.SEARCHRSLT);
		byte[] text = q.getBytes("UTF-8");
		// The request holds the header, the stream id at byte 6 and the query text from byte 7.
		byte[] m = new byte[7 + text.length];
		Melding.hode(m, m.length, Melding.SEARCHMP3);
		m[6] = (byte) sid;
		System.arraycopy(text, 0, m, 7, text.length);
		n.sendMelding(m, 0, m.length);
		StringBuilder titles = new StringBuilder();
		while (true) {
			Melding r = n.nesteIStream(Melding.SEARCHRSLT, sid, null);
			assertEquals(sid, r.sid);
			// Each result starts with its own length byte, which p skips by. A zero length byte
			// ends the results. The uid is read at p + 2, and the title is a zero-terminated
			// string at p + 6.
			for (int p = 7; p < r.lengde; p += Nettverk.unbyte(r.buffer[p])) {
				if (r.buffer[p] == 0) {
					n.avsluttStream(Melding.SEARCHRSLT, sid);
					// Once the stream is freed its queue is gone, so nesteIStream returns null at
					// once instead of waiting.
					assertNull(n.nesteIStream(Melding.SEARCHRSLT, sid, null));
					return titles.toString();
				}
				if (titles.length() == 0) {
					uid[0] = Nettverk.bytesToInt(r.buffer, p + 2);
				}
				titles.append(new String(r.buffer, p + 6, Nettverk.nullterm(r.buffer, p + 6), "UTF-8"));
				titles.append(';');
			}
		}
	}

	@Test
	public void wrongPasswordGoesToSetup() throws Exception {
		Setup s = setup();
		Nettverk n = connect(s, "wrong");
		verify(s, timeout(5000)).serverTilkoblingsFeil(any(IOException.class), anyString());
		assertTrue(!n.erTilkoblet());
	}

	@Test
	public void automaticServerIsFoundThroughTheAddressServer() throws Exception {
		OutsideServers outside = new OutsideServers(0);
		// Routes HTTP through a proxy to OutsideServers, so that Nettverk's address lookup reaches
		// it. The proxy properties are cleared in finally.
		AddressServerTest.proxyTo(outside.getPort());
		try {
			server.cfg.dbgsetstr("Username", "me@example.com");
			new AddressServer(server.cfg).registerServer(server.port);
			Server auto = new Server();
			auto.type = Server.TYPE_AUTO;
			auto.name = "me@example.com";
			auto.password = "secret";
			Nettverk n = connect(setup(), auto);
			assertTrue(n.erTilkoblet());
			n.avslutt();

			// The address server knows no address for this name, so the lookup fails and kjør
			// reports it through Setup.
			auto.name = "nobody@example.com";
			Setup s = setup();
			n = connect(s, auto);
			verify(s, timeout(5000)).serverTilkoblingsFeil(any(IOException.class), anyString());
			assertTrue(!n.erTilkoblet());
		} finally {
			outside.stop();
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
		}
	}

	@Test(timeout = 30000)
	public void searchAndSongWithDetails() throws Exception {
		Setup s = setup();
		Nettverk n = connect(s, "secret");
		assertTrue(n.erTilkoblet());
		// Search results depend on the music index, so the test waits for indexing to finish.
		server.awaitIndex();
		int[] uid = new int[1];
		assertEquals("Song A;Song B;", search(n, "Artist One", uid));

		Spiller sp = mock(Spiller.class);
		ByteArrayOutputStream saved = new ByteArrayOutputStream();
		NettverkInputStream in = new NettverkInputStream(uid[0], 0, n, sp, saved);
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		byte[] b = new byte[3000];
		for (int r; (r = in.read(b, 0, b.length)) != -1;) {
			data.write(b, 0, r);
		}
		assertArrayEquals(Files.readAllBytes(song.toPath()), data.toByteArray());
		// The extra output stream passed to the constructor receives the same bytes the reader
		// returned.
		assertArrayEquals(data.toByteArray(), saved.toByteArray());
		assertEquals("Artist One - Song A", in.getDetaljer());
		assertEquals(song.length(), in.getFilesize());
		verify(sp).notifiserSisteLest();
		// a song the server doesn't know ends the reading at once
		assertEquals(-1, new NettverkInputStream(uid[0] + 1000, 0, n, sp).read());
		// avslutt closes the connection at once, so erTilkoblet is already false on the next line.
		n.avslutt();
		assertTrue(!n.erTilkoblet());
	}
}
