/*
 * Streams one track from the server as an InputStream. The thread started by the constructor
 * allocates a stream ID and sends the request, then starts a second thread that runs the download
 * loop. That loop fills a ring of ANTALL message slots, while read and skip drain it under the
 * same monitor, each side waiting for the other with wait/notifyAll. Received data can also be
 * copied to an OutputStream. setPause and the loop ask the server to pause once enough slots are
 * full, and close or the end of the loop cancel and release the stream.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

class NettverkInputStream extends java.io.InputStream implements Runnable {
	private static final int BUFFER_TID = 8;
	static final int BPS = 128000;
	static final int BUFFER_BYTES = 128000;
	// Antall buffere
	private static final int ANTALL = 25;
	/**
	 * Pause is only requested from the server when at least this many filled slots lie ahead of
	 * the one being read.
	 */
	private static final int BUFFER_PAUSE_ANTALL_FULLE_BUF = 17;
	private byte[][] buffer;
	/**
	 * Payload length of each slot; slot 0 starts at 0, so the first read moves straight on to slot
	 * 1.
	 */
	private short[] buffelen;
	private Nettverk n;
	private int lesbuffer;// bufferet som leses nå
	private int antall;// antall buffere i sirkelen
	private int posisjon;// posisjon i lesbufferet
	private int nedlastettotalt;
	/**
	 * Bytes received but not yet read or skipped; the download thread raises it and reads lower
	 * it.
	 */
	int bufret;
	int sid;// Stream ID
	private int leste;
	final int uid;// Unik ID (i serverdatabasen)
	final int spos;
	/**
	 * Slot the download thread fills next. The ring is empty when this equals rundAdder(lesbuffer)
	 * and full when it equals lesbuffer, so up to ANTALL - 1 slots beyond the reading slot hold
	 * data.
	 */
	private int nesteskrivbuffer;
	private volatile boolean sisteErLest;
	private volatile boolean avslutt;
	// Lagre streamingen direkte til fil?
	private OutputStream lagring;
	private Spiller sp;
	private boolean pause;
	private int playtime, filesize;
	private String detaljer;
	private boolean start;
	final byte kilde = Spiller.KILDE_NETTVERK;
	private boolean allokert, kansellert;
	/**
	 * A pause request has been sent to the server and not yet withdrawn.
	 */
	private boolean pausereq;

	NettverkInputStream(int uid, int spos, Nettverk n, Spiller notifiser) {
		antall = ANTALL;
		buffer = new byte[antall][];
		buffelen = new short[antall];
		detaljer = null;
		this.uid = uid;
		this.spos = spos;
		sp = notifiser;
		lesbuffer = 0;
		nesteskrivbuffer = 1;
		nedlastettotalt = 0;
		bufret = 0;// Antall i buffere
		posisjon = 0;// posisjon i bufferet
		kansellert = false;
		sisteErLest = false;
		avslutt = false;
		pause = false;
		pausereq = false;
		start = false;
		leste = 0;
		allokert = false;
		lagring = null;
		this.n = n;
		// The new thread's run() sees start still false and performs startupStream.
		new Thread(this).start();
	}

	NettverkInputStream(int uid, int spos, Nettverk n, Spiller notifiser,
						OutputStream lagring) {
		this(uid, spos, n, notifiser);
		this.lagring = lagring;
	}

	public int available() {// Det som er i lokale buffere
		return bufret;
	}

	public int read(byte[] utBuf, int start, int antall) throws
		IOException {
		return internRead(utBuf, start, antall, false);
	}

	/**
	 * Runs the read path without copying; n is cast to int.
	 */
	public long skip(long n) throws IOException {
		return internRead(null, 0, (int) n, true);
	}

	/**
	 * Copies slot by slot. It waits only while nothing has been copied, and it returns as soon as
	 * the next slot is still unfilled, so a call can return fewer bytes than asked. Here start is
	 * the offset into utBuf, not the field.
	 */
	private int internRead(byte[] utBuf, int start, int antall, boolean
		skip) throws IOException {
		synchronized (this) {
			int kopiert = 0;
			// Har buffer nok data igjen?
			do {
				if (kopiert >= antall || avslutt) {
					if (avslutt) {
						return -1;
					} else {
						leste += antall;
						return antall;
					}
				}
				int igjen = antall - kopiert;
				int l;
				if (posisjon == buffelen[lesbuffer]) {
					// Current buffer is used up, get next
					while (nesteskrivbuffer == rundAdder(lesbuffer) && !avslutt) {
						// The last message has arrived and the ring is drained, so end of stream
						// is reported instead of waiting.
						if (sisteErLest) {
							return -1;
						}
						try {
							wait();
						} catch (InterruptedException e) {
						}
					}
					if (avslutt) {
						return -1;
					} else {
						lesbuffer = rundAdder(lesbuffer);
						posisjon = 0;
						// Wakes the download thread, which may be waiting because the ring was
						// full.
						notifyAll();
					}
				}

				int tilgjengelig = buffelen[lesbuffer] - posisjon;
				l = Math.min(igjen, tilgjengelig);

				if (!skip) {
					// Each slot keeps the whole message, so payload bytes begin after
					// HEADER_LENGDE + 1 header bytes.
					System.arraycopy(buffer[lesbuffer],
									 posisjon + Melding.HEADER_LENGDE + 1, utBuf, start + kopiert, l);
				}
				kopiert += l;
				posisjon += l;
				bufret -= l;
			}
			while (nesteskrivbuffer != rundAdder(lesbuffer) || avslutt);
			return kopiert;
		}
	}

	public int read() throws IOException {// dyrt
		byte[] b = new byte[1];
		int r = read(b, 0, 1);
		if (r == -1) {
			return r;
		} else {
			// Masking to 0..255 keeps a 0xFF byte distinct from -1.
			return b[0] & 0xff;
		}
	}

	public void run() {
		if (!start) {
			startupStream(uid, spos, n);
			return;
		}
		for (;;) {
			if (sisteErLest || avslutt) {
				break;
			}
			try {
				int rmer;
				int dif;
				synchronized (this) {
					// dif counts slots from lesbuffer to nesteskrivbuffer. With 3 and 21 it is (46
					// - 3) % 25 = 18, which is at least 17, so a paused stream sends its pause
					// request. With 20 and 5 it is 10, so downloading goes on despite the pause. A
					// value of 0 means the ring is full.
					while (lesbuffer == nesteskrivbuffer || pause) {
						if (avslutt) break;
						rmer = nesteskrivbuffer + antall;
						dif = (rmer - lesbuffer) % antall;
						if (dif == 0) try {
							wait();
						}
						catch (InterruptedException e) {
						} else if (dif < BUFFER_PAUSE_ANTALL_FULLE_BUF) {
							break;
						} else if (pause) {
							// Ber om pause hvis den ikke allerede er startet
							if (!pausereq) {
								pausereq = true;
								byte[] pau = pauseMsg(true);
								n.sendMelding(pau, 0, pau.length);
							}
							break;
						}
					}
				}
				if (!avslutt) {// Forhindre innlesing hvis caller prøver å avslutte
					// Fetched outside the lock, so readers can keep draining the ring meanwhile.
					Melding m = n.nesteIStream(Melding.MFSTRMSG, sid,
											   buffer[nesteskrivbuffer]);
					byte[] lagres = null;
					int lagresantall = 0;
					if (m != null) {
						synchronized (this) {
							// A length of 7 carries no payload and marks the end of the stream.
							if (m.lengde == 7) {
								sisteErLest = true;
								notifyAll();
								sp.notifiserSisteLest();
							} else {
								short datalen = (short)
									(m.lengde - 7);
								//Legg til i sirkelbuffer
								buffer[nesteskrivbuffer] = m.buffer;
								buffelen[nesteskrivbuffer] = datalen;
								nesteskrivbuffer = rundAdder(nesteskrivbuffer);
								bufret += datalen;
								nedlastettotalt += datalen;
								notifyAll();
								lagres = m.buffer;
								lagresantall = datalen;
							}
						}
						try {
							if (lagring != null && lagres != null) {
								// Written outside the lock, from offset 7 where the payload
								// starts.
								lagring.write(lagres, 7, lagresantall);
							}

							if (lagring != null && sisteErLest) {
								lagring.close();
							}
						}
						catch (IOException e) {
							// Signal failure and keep streaming
							lagring = null;
							sp.lagringMislyktes(e);
						}
					} // if (m != null)
					else {
						// Fikk ikke data: the stream or the connection is closed
						close();
					}
				} // if (!avslutt)
			} // try
			catch (IOException e) {
				// Any network error ends the loop, wakes the readers and releases the stream.
				close();
			}
		}
		// Releases the stream; does nothing if close already did it.
		internDealloker();
	}

	private void startupStream(int uid, int spos, Nettverk n) {
		byte[] info = new byte[256];
		try {
			sid = n.allokerStream(Melding.MFSTRMSG);
			allokert = true;
			int lengde;
			// The start position is only sent in the 16-byte form; the 12-byte request ends after
			// the UID.
			if (spos == 0) {
				lengde = 12;
			} else {
				lengde = 16;
			}
			Melding.hode(info, lengde, Melding.RQMSTRM);
			info[6] = (byte) sid;
			info[7] = (byte) 0xC0;
			System.arraycopy(Nettverk.intToBytes(uid), 0,
							 info, 8, 4);
			System.arraycopy(Nettverk.intToBytes(spos), 0,
							 info, 12, 4);

			// Set before the second thread starts, so its run() enters the download loop.
			start = true;
			new Thread(this).start(); // Start streamingen så snart som mulig
			if (avslutt) {
				return;
			}
			Melding infmsg = n.sendOgMottaEn(info, 0, lengde, Melding.MINFOMSG,
											 true);
			if (infmsg == null) {
				close();
				return;
			}
			info = infmsg.buffer;
			if (infmsg.lengde <= 22) {// For kort svar: ukjent UID
				throw new IOException(
					"Server insisted that no such UID exists");
			}
			// Reply layout: playtime at offset 10, file size at 12, then two null-terminated UTF-8
			// strings from offset 19. detaljer becomes the second string, then " - ", then the
			// first.
			playtime = Nettverk.kort(info, 10);
			filesize = Nettverk.bytesToInt(info, 12);
			int p = 19;
			int l = Nettverk.nullterm(info, p);
			StringBuffer det = new StringBuffer();
			String track = new String(info, p, l, "UTF-8");
			p += l + 1;
			l = Nettverk.nullterm(info, p);
			det.append(new String(info, p, l, "UTF-8"));
			det.append(" - ");
			det.append(track);
			detaljer = det.toString();
		}
		catch (IOException e) {
			close();
		}
	}

	private int rundAdder(int i) {// stream looping buffers
		// Next slot index with wrap-around, e.g. 24 becomes 0.
		return (i + 1) % antall;
	}

	/**
	 * The server is only asked at once when 17 or more slots are filled; otherwise the download
	 * loop sends the request later. The monitor is held through each request/reply round trip.
	 */
	void setPause(boolean pau) {
		synchronized (this) {
			if (pau) {
				pause = true;	//Pause asap!

				// Mange fulle buffere? Isåfall: send pauseForesp til server
				int rmer = nesteskrivbuffer + ANTALL;
				int dif = (rmer - lesbuffer) % ANTALL;
				if (dif >= BUFFER_PAUSE_ANTALL_FULLE_BUF) {
					if (!pausereq) {
						try {
							byte[] pauseStart = pauseMsg(true);
							n.sendOgMottaEn(pauseStart, 0, pauseStart.length,
											Melding.MPAUOK, true);
						}
						catch (IOException e) {
						}
						pausereq = true;
					}
				}
			} else {
				pause = false;
				if (pausereq) {
					pausereq = false;
					byte[] pauseStopp = pauseMsg(false);
					try {
						n.sendOgMottaEn(pauseStopp, 0, pauseStopp.length,
										Melding.MPAUOK, true);
					}
					catch (IOException e) {
					}
				}
				// Wakes the download thread if it is waiting while paused.
				notifyAll();
			}
		}
	}

	/**
	 * 8-byte message: header, stream ID in byte 6, then 1 to pause or 0 to resume.
	 */
	private byte[] pauseMsg(boolean paus) {
		byte[] pau = new byte[8];
		Melding.hode(pau, pau.length, Melding.MPAUSE);
		pau[6] = (byte) sid;
		pau[7] = paus ? (byte) 1 : (byte) 0;
		return pau;
	}

	private void internDealloker() {
		try {
			if (allokert) {//Don't send a kansellerStream if !allokert
				// Cleared first, so close followed by the end of run sends nothing twice.
				allokert = false;
				n.avsluttStream(Melding.MFSTRMSG, sid);

				// A cancel goes out only for a stream not fully received, and at most once.
				if (!sisteErLest && !kansellert) {
					kansellert = true;
					byte[] cm = new byte[7];
					Melding.hode(cm, cm.length, Melding.CANCEL);
					cm[6] = (byte) sid; // For stream ID
					n.sendMelding(cm, 0, cm.length);
				}
			}
		}
		catch (IOException e) {
		}
	}

	/**
	 * Sets avslutt and wakes every waiting thread, so reads return -1 and the download loop stops.
	 */
	public void close() {
		internDealloker();
		synchronized (this) {
			avslutt = true;
			notifyAll(); // vekk ventende tråder
		}
		// A download saved to a file is closed too, also when it ends early.
		try {
			if (lagring != null) {
				lagring.close();
			}
		}
		catch (IOException e) {
		}
	}

	boolean erAvsluttet() {
		return avslutt;
	}

	boolean harDetaljer() {
		return detaljer != null;
	}

	String getDetaljer() {
		return detaljer;
	}

	int getFilesize() {
		return filesize;
	}

	int getNedlastetPst() {
		if (filesize > 0) {
			// E.g. 64000 of 128000 bytes gives 50; the result is -1 until the info reply supplies
			// a size.
			return (100 * nedlastettotalt) / filesize;
		} else {
			return -1;
		}
	}

	int getNedlastet() {
		return nedlastettotalt;
	}

	int getPlaytime() {
		return playtime;
	}

	boolean harLastetSiste() {
		return sisteErLest;
	}
}
