package testsupport;

import cfg.ConfigManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;

import music.MusicManager;

import net.NetServer;
import net.ProtocolSubsystem;

/**
 * Small generated MP3 files, and the server's music subsystem and network server started on them
 * as MP3Server starts them, without the GUI.
 */
public class TestServer {
	public final File dir;
	public final File music;
	public final ConfigManager cfg;
	public final MusicManager mm;
	public final NetServer ns;
	public final int port;

	public TestServer(File dir, String password) throws Exception {
		this.dir = dir;
		music = new File(dir, "music");
		music.mkdirs();
		cfg = new ConfigManager();
		cfg.dbgsetstr("DBPath", new File(dir, "music.db").getPath());
		cfg.dbgsetstr("MusicPath", music.getPath());
		cfg.dbgsetstr("Password", password);
		cfg.dbgsetstr("ServerName", "Test server");
		cfg.dbgsetint("CustomAddressMode", 1);
		cfg.dbgsetint("AuthenticationTimeout", 1500);
		cfg.dbgsetint("FsPollInterval", 300);
		port = freePort();
		cfg.dbgsetint("ServerPort", port);
		mm = new MusicManager(cfg);
		ns = new NetServer(cfg, new ProtocolSubsystem[] { mm });
	}

	public TestServer start() throws Exception {
		mm.initialize();
		ns.start();
		return this;
	}

	public void stop() {
		ns.quitAll();
		mm.stop();
	}

	/** Waits until the index has been brought up to date (a client's connection starts it). */
	public void awaitIndex() throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (!mm.getDatabase().isUpToDate() && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
	}

	public static int freePort() throws IOException {
		ServerSocket s = new ServerSocket(0);
		int p = s.getLocalPort();
		s.close();
		return p;
	}

	public static File tempDir() throws IOException {
		return Files.createTempDirectory("musictest").toFile();
	}

	/** Writes the parts one after another into a new file, making its folders. */
	public static File write(File f, byte[]... parts) throws IOException {
		f.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(f);
		for (byte[] p : parts) {
			out.write(p);
		}
		out.close();
		return f;
	}

	/** n MPEG-1 Layer III frames at 128 kbit/s and 44.1 kHz, 417 bytes each. */
	public static byte[] frames(int n) {
		byte[] b = new byte[n * 417];
		for (int i = 0; i < n; i++) {
			b[i * 417] = (byte) 0xFF;
			b[i * 417 + 1] = (byte) 0xFB;
			b[i * 417 + 2] = (byte) 0x90;
			b[i * 417 + 5] = (byte) i; // some content that differs from frame to frame
		}
		return b;
	}

	/** An ID3v2 tag of the given major version (3 or 4) with text frames: id, value, id, value... */
	public static byte[] id3v2(int version, String... frames) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		for (int i = 0; i < frames.length; i += 2) {
			byte[] text = frames[i + 1].getBytes("ISO-8859-1");
			int size = text.length + 1;
			body.write(frames[i].getBytes("ISO-8859-1"));
			if (version == 4) {
				body.write(syncsafe(size));
			} else {
				body.write(new byte[] { (byte) (size >> 24), (byte) (size >> 16), (byte) (size >> 8),
						(byte) size });
			}
			body.write(new byte[] { 0, 0, 0 }); // flags, ISO-8859-1
			body.write(text);
		}
		body.write(new byte[16]); // padding
		ByteArrayOutputStream tag = new ByteArrayOutputStream();
		tag.write(new byte[] { 'I', 'D', '3', (byte) version, 0, 0 });
		tag.write(syncsafe(body.size()));
		body.writeTo(tag);
		return tag.toByteArray();
	}

	private static byte[] syncsafe(int n) {
		return new byte[] { (byte) ((n >> 21) & 0x7f), (byte) ((n >> 14) & 0x7f),
				(byte) ((n >> 7) & 0x7f), (byte) (n & 0x7f) };
	}

	/** An ID3v1.1 tag. */
	public static byte[] id3v1(String title, String artist, String album, String year, int track,
			int genre) throws IOException {
		byte[] t = new byte[128];
		put(t, 0, "TAG", 3);
		put(t, 3, title, 30);
		put(t, 33, artist, 30);
		put(t, 63, album, 30);
		put(t, 93, year, 4);
		t[126] = (byte) track;
		t[127] = (byte) genre;
		return t;
	}

	private static void put(byte[] t, int pos, String s, int max) throws IOException {
		byte[] b = s.getBytes("ISO-8859-1");
		System.arraycopy(b, 0, t, pos, Math.min(max, b.length));
	}
}
