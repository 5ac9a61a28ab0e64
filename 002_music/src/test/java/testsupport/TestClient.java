/*
 * Gives tests a client for the server's wire protocol on a loopback socket; each message is a
 * 2-byte little-endian total length, a 4-byte little-endian type and a body. login reads the
 * type-0 challenge and answers it with type 2. read and send handle whole messages, and the static
 * helpers encode ints, join byte arrays and build both login answers.
 */
package testsupport;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.security.MessageDigest;

/**
 * A client on a loopback socket that speaks the wire protocol: length, type and body.
 */
public class TestClient {
	public final Socket socket;
	private final DataInputStream in;
	private final OutputStream out;
	public byte[] challenge;

	public TestClient(int port) throws IOException {
		socket = new Socket("127.0.0.1", port);
		// A 10-second read timeout makes a silent server raise SocketTimeoutException instead of
		// hanging a test.
		socket.setSoTimeout(10000);
		in = new DataInputStream(socket.getInputStream());
		out = socket.getOutputStream();
	}

	/** Connects, reads the challenge and answers it with LAMERESP. */
	public static TestClient login(int port, String password) throws Exception {
		TestClient c = new TestClient(port);
		c.readChallenge();
		c.send(2, cat(lameCode(c.challenge, password), "phone".getBytes("UTF-8")));
		return c;
	}

	public void readChallenge() throws IOException {
		byte[] m = read();
		if (type(m) != 0) {
			throw new IOException("no challenge");
		}
		challenge = new byte[8];
		// The challenge is the 8 bytes after the 6-byte header.
		System.arraycopy(m, 6, challenge, 0, 8);
	}

	/** The next whole message, header included; null when the server closed the connection. */
	public byte[] read() throws IOException {
		int b0 = in.read();
		if (b0 == -1) {
			return null;
		}
		// The length counts the header too; bytes 0x07 and 0x00, for example, give a 7-byte
		// message.
		int len = b0 | (in.readUnsignedByte() << 8);
		byte[] m = new byte[len];
		m[0] = (byte) b0;
		// Only the first two bytes have been read so far; the rest is read into place after them.
		m[1] = (byte) (len >> 8);
		try {
			in.readFully(m, 2, len - 2);
		} catch (EOFException e) {
			return null;
		}
		return m;
	}

	/** The next message that is not of the given type. */
	public byte[] readSkipping(int skipType) throws IOException {
		byte[] m;
		do {
			m = read();
		} while (m != null && type(m) == skipType);
		return m;
	}

	public void send(int type, byte[] body) throws IOException {
		byte[] m = new byte[6 + body.length];
		// The low byte of the total length comes first; the total is 6 header bytes plus the body.
		m[0] = (byte) m.length;
		m[1] = (byte) (m.length >> 8);
		m[2] = (byte) type;
		m[3] = (byte) (type >> 8);
		m[4] = (byte) (type >> 16);
		m[5] = (byte) (type >> 24);
		System.arraycopy(body, 0, m, 6, body.length);
		out.write(m);
		out.flush();
	}

	public void close() throws IOException {
		socket.close();
	}

	public static int type(byte[] m) {
		return int32(m, 2);
	}

	public static int int32(byte[] m, int p) {
		// Little-endian: the byte at p is the lowest.
		return (m[p] & 0xff) | (m[p + 1] & 0xff) << 8 | (m[p + 2] & 0xff) << 16 | (m[p + 3] & 0xff) << 24;
	}

	public static byte[] int32(int v) {
		return new byte[] { (byte) v, (byte) (v >> 8), (byte) (v >> 16), (byte) (v >> 24) };
	}

	public static byte[] cat(byte[]... parts) {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		for (byte[] p : parts) {
			b.write(p, 0, p.length);
		}
		return b.toByteArray();
	}

	/** The LAMERESP code as PROTOCOL.md gives it. */
	public static byte[] lameCode(byte[] challenge, String password) throws IOException {
		byte[] code = new byte[10];
		for (int i = 0; i < 10; i++) {
			// Repeats the 8 challenge bytes to fill 10, so positions 8 and 9 take bytes 0 and 1.
			code[i] = challenge[i % 8];
		}
		byte[] pw = password.getBytes("UTF-8");
		for (int j = 0; j < pw.length; j++) {
			// Each password byte j folds into position j % 10 as code * 31 + byte, keeping the low
			// 8 bits; an 11th password byte comes back round to position 0.
			code[j % 10] = (byte) (code[j % 10] * 31 + pw[j]);
		}
		return code;
	}

	public static byte[] sha256(byte[] challenge, String password) throws Exception {
		MessageDigest md = MessageDigest.getInstance("SHA-256");
		// The digest covers the challenge followed by the UTF-8 password, and is 32 bytes long.
		md.update(challenge);
		md.update(password.getBytes("UTF-8"));
		return md.digest();
	}
}
