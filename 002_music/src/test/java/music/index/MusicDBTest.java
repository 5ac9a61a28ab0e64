/*
 * Runs the music subsystem without its network server and checks the Track table after changing
 * the music folders. Dropping a folder whose path begins with a kept folder's path must remove
 * only the dropped folder's tracks. A folder written with a trailing separator must give one row
 * per file, however many updates run.
 */
package music.index;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.Test;

import testsupport.TestServer;

/**
 * Removing a music folder in the main window's Music tab.
 */
public class MusicDBTest {
	@Test
	public void removedFolderLosesItsTracksWhenAKeptFolderIsItsPrefix() throws Exception {
		TestServer server = new TestServer(TestServer.tempDir(), "secret");
		// music2 sits beside music, so the kept folder's path is a string prefix of the removed
		// folder's path.
		File music2 = new File(server.dir, "music2");
		TestServer.write(new File(server.music, "Kept.mp3"), TestServer.frames(20));
		TestServer.write(new File(music2, "Removed.mp3"), TestServer.frames(20));
		server.cfg.dbgsetstr("MusicPath", server.music.getPath() + ";" + music2.getPath());
		server.mm.initialize();
		MusicDB db = server.mm.getDatabase();
		db.requestIndexUpdate();
		// requestIndexUpdate runs in the background; awaitIndex polls every 20 ms, for up to 20
		// seconds, until the database reports itself up to date.
		server.awaitIndex();
		assertEquals(1, tracks(db, "Removed.mp3"));

		db.changePaths(new String[] { server.music.getAbsolutePath() });
		assertEquals(0, tracks(db, "Removed.mp3"));
		assertEquals(1, tracks(db, "Kept.mp3"));
		server.mm.stop();
	}

	@Test
	public void aFolderGivenWithATrailingSeparatorIsIndexedOnce() throws Exception {
		TestServer server = new TestServer(TestServer.tempDir(), "secret");
		TestServer.write(new File(server.music, "Once.mp3"), TestServer.frames(20));
		server.cfg.dbgsetstr("MusicPath", server.music.getPath() + File.separator);
		server.mm.initialize();
		MusicDB db = server.mm.getDatabase();
		db.updateIndex();
		db.updateIndex();
		assertEquals(1, tracks(db, "Once.mp3"));
		server.mm.stop();
	}

	/**
	 * Counts Track rows by bare file name; the files in these tests have distinct names, so the
	 * count is how many times a file was indexed.
	 */
	private static int tracks(MusicDB db, String filename) throws Exception {
		PreparedStatement ps = db.getActiveConnection().prepareStatement(
				"SELECT COUNT(*) FROM Track WHERE Filename=?");
		ps.setString(1, filename);
		ResultSet rs = ps.executeQuery();
		rs.next();
		int n = rs.getInt(1);
		ps.close();
		return n;
	}
}
