import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.StreamConnection;

/**
 * Forbindelsen til serveren. Kobler til og svarer på utfordringen (LAMERESP), og leser så
 * meldingene på én tråd: strømdata legges i køen til sin strøm-id, andre svar gis til den som
 * venter på dem. Bytehjelperne arves fra serverens net.Util.
 */
class Nettverk extends net.Util {
	/** Antall strøm-id-er; én id-rom for alle typer. */
	private static final int ANTALL_SID = 256;
	/** Adresseserveren der en automatisk server slås opp ved navn (e-postadressen). */
	private static final String ADRESSESERVER = "http://address.example/server.php";

	private Setup setup;
	/** Merket til forbindelsen som gjelder nå; null når ingen gjelder. */
	private Object økt;
	private StreamConnection forbindelse;
	private DataInputStream inn;
	private OutputStream ut;
	private volatile boolean tilkoblet;
	/** Køen av meldinger til hver allokerte strøm-id. */
	private Vector[] køer = new Vector[ANTALL_SID];
	private int nesteSid;
	/** De som venter på et svar: type og svaret når det kommer. */
	private Vector ventere = new Vector();

	private static class Venter {
		int type;
		Melding svar;
	}

	Nettverk(Setup setup) {
		this.setup = setup;
	}

	/** Lengden på en 0-terminert streng fra p. */
	static int nullterm(byte[] b, int p) {
		int l = 0;
		while (p + l < b.length && b[p + l] != 0) l++;
		return l;
	}

	/** 16 bits uten fortegn, minst signifikante byte først. */
	static int kort(byte[] b, int off) {
		return unbyte(b[off]) + (unbyte(b[off + 1]) << 8);
	}

	/** 16 bits med fortegn, minst signifikante byte først. */
	static int signedShort(byte[] b, int off) {
		return (short) kort(b, off);
	}

	/** Kobler til server i bakgrunnen; null betyr frakoblet modus. */
	void kobleTil(final Server s) {
		// The previous connection is closed and its token cleared first, so errors from its reader
		// thread are ignored by feil and cannot close the new one.
		avslutt();
		if (s == null) return;
		// A fresh token marks this connection. åpne and feil compare økt against it, so a thread
		// whose connection has been replaced stops without touching the newer one.
		final Object mitt = new Object();
		synchronized (this) {
			økt = mitt;
		}
		new Thread(new Runnable() {
			public void run() {
				kjør(s, mitt);
			}
		}).start();
	}

	boolean erTilkoblet() {
		return tilkoblet;
	}

	private void kjør(Server s, Object mitt) {
		DataInputStream i;
		try {
			i = åpne(s, mitt);
		} catch (IOException e) {
			// Some connection errors carry no message, so the server name is added to give Setup
			// something to show.
			if (e.getMessage() == null) e = new IOException("Ingen svar fra " + s.name);
			feil(mitt, e, "Tilkobling feilet");
			return;
		}
		try {
			for (;;) {
				fordel(les(i));
			}
		} catch (IOException e) {
			feil(mitt, new IOException("Forbindelsen til " + s.name + " ble brutt"), "Frakoblet");
		}
	}

	/** En feil på forbindelsen som gjelder lukker den og går til Setup; andre er alt lukket. */
	private void feil(Object mitt, IOException e, String tittel) {
		synchronized (this) {
			// Only the current connection's failure is reported. A replaced or ended connection
			// was already closed by whoever replaced it.
			if (økt != mitt) return;
		}
		avslutt();
		setup.serverTilkoblingsFeil(e, tittel);
	}

	/** Åpner forbindelsen og svarer på utfordringen; kaster IOException om serveren nekter. */
	private DataInputStream åpne(Server s, Object mitt) throws IOException {
		String adresse = s.type == Server.TYPE_AUTO ? slåOpp(s.name) : s.name + ":" + s.port;
		StreamConnection f;
		try {
			f = (StreamConnection) Connector.open("socket://" + adresse);
		} catch (IOException e) {
			throw new IOException("Kunne ikke koble til " + adresse);
		} catch (IllegalArgumentException e) {
			throw new IOException("Ugyldig adresse: " + adresse);
		}
		DataInputStream i = f.openDataInputStream();
		synchronized (this) {
			// This check runs under the lock so an avslutt() or new kobleTil between opening and
			// storing cannot leave a socket that nobody will close.
			if (økt != mitt) {
				// en nyere tilkobling eller avslutt() har tatt over
				i.close();
				f.close();
				throw new IOException("Avbrutt");
			}
			forbindelse = f;
			inn = i;
			ut = f.openOutputStream();
		}
		Melding utfordring = les(i);
		// The reply is built from the 8 bytes that follow the header, so a shorter challenge is
		// refused.
		if (utfordring.type != Melding.CHALLENGE || utfordring.lengde < 14) {
			throw new IOException("Serveren svarte ikke som ventet");
		}
		byte[] kode = new byte[10];
		for (int k = 0; k < kode.length; k++) {
			// The 10 bytes repeat challenge bytes 0-7 and then 0-1 again.
			kode[k] = utfordring.buffer[Melding.HEADER_LENGDE + k % 8];
		}
		byte[] pw = s.password.getBytes("UTF-8");
		for (int j = 0; j < pw.length; j++) {
			// Each password byte j is mixed into position j % 10 as old * 31 + byte, wrapping in 8
			// bits. A 12-byte password therefore mixes into positions 0 and 1 twice.
			kode[j % 10] = (byte) (kode[j % 10] * 31 + pw[j]);
		}
		byte[] navn = setup.getLagring().getKlientNavn().getBytes("UTF-8");
		byte[] svar = new byte[Melding.HEADER_LENGDE + kode.length + navn.length];
		Melding.hode(svar, svar.length, Melding.LAMERESP);
		System.arraycopy(kode, 0, svar, Melding.HEADER_LENGDE, kode.length);
		System.arraycopy(navn, 0, svar, Melding.HEADER_LENGDE + kode.length, navn.length);
		sendMelding(svar, 0, svar.length);
		Melding godtatt;
		try {
			godtatt = les(i);
		} catch (IOException e) {
			throw new IOException("Serveren godtok ikke passordet");
		}
		if (godtatt.type != Melding.ACCEPTCLI) {
			throw new IOException("Serveren godtok ikke passordet");
		}
		synchronized (this) {
			// The connection counts as up only if it is still the current one when the server
			// accepts.
			tilkoblet = økt == mitt;
		}
		return i;
	}

	/** Slår opp adressen (vert:port) som serveren med dette navnet sist registrerte. */
	private static String slåOpp(String navn) throws IOException {
		StringBuffer url = new StringBuffer(ADRESSESERVER).append("?lookup=");
		byte[] b = navn.getBytes("UTF-8");
		for (int i = 0; i < b.length; i++) {
			char c = (char) unbyte(b[i]);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
					|| c == '.' || c == '-' || c == '_') {
				url.append(c);
			} else {
				// 0x100 | c always gives three hex digits, and the first is dropped. For example,
				// 0x0A becomes "10a", which becomes "%0A".
				url.append('%').append(Integer.toHexString(0x100 | c).substring(1).toUpperCase());
			}
		}
		String svar;
		try {
			HttpConnection h = (HttpConnection) Connector.open(url.toString());
			try {
				InputStream i = h.openInputStream();
				StringBuffer sb = new StringBuffer();
				// The reply is capped at 256 characters, and each byte becomes one char.
				for (int c; (c = i.read()) != -1 && sb.length() < 256;) sb.append((char) c);
				i.close();
				svar = sb.toString();
			} finally {
				h.close();
			}
		} catch (IOException e) {
			throw new IOException("Fant ikke adresseserveren");
		}
		if (!svar.startsWith("addr=")) {
			throw new IOException("Adresseserveren kjenner ikke " + navn);
		}
		// 5 is the length of "addr=".
		return svar.substring(5).trim();
	}

	/** Leser en hel melding, hode medregnet. */
	private Melding les(DataInputStream inn) throws IOException {
		// The length is 16 bits, least significant byte first, and counts the whole message
		// including these two bytes.
		int lengde = unbyte(inn.readByte()) + (unbyte(inn.readByte()) << 8);
		if (lengde < Melding.HEADER_LENGDE || lengde > Melding.MAX_LENGDE) {
			throw new IOException("Ugyldig melding fra serveren");
		}
		byte[] b = new byte[lengde];
		// The length bytes are put back so the buffer holds the message exactly as sent.
		b[0] = (byte) lengde;
		b[1] = (byte) (lengde >> 8);
		inn.readFully(b, 2, lengde - 2);
		return new Melding(b, lengde);
	}

	/** Strømdata til sin strøms kø, andre meldinger til den første som venter på typen. */
	private synchronized void fordel(Melding m) {
		// Messages for a stream id that is not allocated, or was already ended, are dropped.
		if (m.sid >= 0) {
			if (køer[m.sid] != null) køer[m.sid].addElement(m);
		} else {
			for (int i = 0; i < ventere.size(); i++) {
				Venter v = (Venter) ventere.elementAt(i);
				// Only the first waiter of the matching type gets the reply. A reply with no
				// waiter is dropped.
				if (v.type == m.type) {
					v.svar = m;
					ventere.removeElementAt(i);
					break;
				}
			}
		}
		// This wakes both nesteIStream and sendOgMottaEn, which recheck their own conditions.
		notifyAll();
	}

	/** Gir en ledig strøm-id; id-ene deles ut på rundgang, så en frigitt id ikke brukes straks igjen. */
	synchronized int allokerStream(int type) throws IOException {
		for (int i = 0; i < ANTALL_SID; i++) {
			// For example, with nesteSid 255 and id 255 free, 255 is returned and nesteSid wraps
			// to 0.
			int sid = (nesteSid + i) % ANTALL_SID;
			if (køer[sid] == null) {
				køer[sid] = new Vector();
				nesteSid = (sid + 1) % ANTALL_SID;
				return sid;
			}
		}
		throw new IOException("Ingen ledige strømmer");
	}

	synchronized void avsluttStream(int type, int sid) {
		// Dropping the queue discards unread messages and makes a waiting nesteIStream return
		// null.
		køer[sid] = null;
		notifyAll();
	}

	/** Venter på strømmens neste melding; null når strømmen eller forbindelsen er lukket. */
	synchronized Melding nesteIStream(int type, int sid, byte[] buffer) {
		while (køer[sid] != null && køer[sid].isEmpty() && tilkoblet) {
			try {
				wait();
			} catch (InterruptedException e) {
			}
		}
		// Messages already queued are still handed out after the connection is lost.
		if (køer[sid] == null || køer[sid].isEmpty()) return null;
		Melding m = (Melding) køer[sid].elementAt(0);
		køer[sid].removeElementAt(0);
		return m;
	}

	void sendMelding(byte[] data, int off, int len) throws IOException {
		// Copying ut to a local keeps a concurrent lukk() from nulling it mid-call. Locking on the
		// stream keeps messages from different threads from interleaving.
		OutputStream o = ut;
		if (o == null) throw new IOException("Ikke tilkoblet");
		synchronized (o) {
			o.write(data, off, len);
			o.flush();
		}
	}

	/** Sender, og venter med vent på neste svar av svarType; null når forbindelsen lukkes. */
	Melding sendOgMottaEn(byte[] data, int off, int len, int svarType, boolean vent)
			throws IOException {
		if (!vent) {
			sendMelding(data, off, len);
			return null;
		}
		Venter v = new Venter();
		v.type = svarType;
		synchronized (this) {
			// The waiter is registered before sending so that a reply arriving quickly still finds
			// it.
			ventere.addElement(v);
		}
		try {
			sendMelding(data, off, len);
		} catch (IOException e) {
			synchronized (this) {
				ventere.removeElement(v);
			}
			throw e;
		}
		synchronized (this) {
			while (v.svar == null && tilkoblet) {
				try {
					wait();
				} catch (InterruptedException e) {
				}
			}
			// The waiter is removed here too in case the wait ended because the connection was
			// lost.
			ventere.removeElement(v);
			return v.svar;
		}
	}

	/** Lukker forbindelsen og vekker alle som venter. */
	synchronized void avslutt() {
		// økt is cleared before closing, so the reader's resulting IOException is ignored by feil.
		økt = null;
		lukk();
	}

	private synchronized void lukk() {
		// tilkoblet is set false before notifyAll so every waiter sees the closed state and
		// returns null.
		tilkoblet = false;
		if (forbindelse != null) {
			try {
				inn.close();
			} catch (IOException e) {
			}
			try {
				ut.close();
			} catch (IOException e) {
			}
			try {
				forbindelse.close();
			} catch (IOException e) {
			}
		}
		forbindelse = null;
		inn = null;
		ut = null;
		notifyAll();
	}
}
