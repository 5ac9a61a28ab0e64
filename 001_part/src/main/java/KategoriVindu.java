/*
 * A browsing window that opens on a three-row menu (artists, albums, songs) and switches `modus`
 * between that menu and three result lists. Choosing an artist or album opens a song list filtered
 * by that name. Each list is fetched from the server on a fresh thread through `run`. The UI side
 * and the loader thread share `opSID`, `opType`, `rvNeste` and `startet`, and the loader uses
 * these to know which request it serves and when to cancel. Loaded lists are cached per mode, with
 * saved display state, and `oppdater` frees a list that has not been shown for `TIMEOUT` calls.
 */
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class KategoriVindu extends ResultatListeVisning implements Runnable {

	/**
	 * The values also serve as `opType` for the loader thread and as `spormodus`, where
	 * `MODUS_FØRSTE` means an unfiltered song list.
	 */
	private static final byte MODUS_FØRSTE = 0, MODUS_ARTIST = 1, MODUS_ALBUM = 2, MODUS_SPOR = 3;
	
	/**
	 * The first constructor allocates this many bytes and fills only bytes 0–2, leaving the rest
	 * zero.
	 */
	private static final int DEF_LENGDE = 10;
	
	/**
	 * Category names sent to the server; in a song search each is followed by a zero byte, the
	 * criterion text and another zero.
	 */
	private static final byte[] klartist = "Artist".getBytes(), klalbum = "Album".getBytes();

	// antall oppdateringer før en ubrukt liste frigjøres
	private static final byte TIMEOUT = 20;

	private LagringsEnhet def; // definisjon

	private String kriterie = ""; // album eller annet

	/**
	 * Volatile because the loader thread reads it to decide whether incoming rows go straight to
	 * the visible list.
	 */
	private volatile byte modus;

	/**
	 * Mode that `Tilbake` returns to from the song list.
	 */
	private byte tilbamodus;

	/**
	 * Last middle mode left; a reload keeps the saved position in `albds`/`artds` only if this
	 * still matches.
	 */
	private byte mellommodus;

	/**
	 * Filter of the current song list: by album or artist name (`kriterie`), or none for
	 * `MODUS_FØRSTE`.
	 */
	private byte spormodus;

	/**
	 * Highlighted row of the first menu, kept within 0..2 by `kmdFørste`.
	 */
	private byte valgt1;

	/**
	 * Display state saved with `getDS` per list and handed back to `setDS` when that list is shown
	 * again.
	 */
	private short[] sangds, albds, artds;

	private byte toa, toa2, tos;

	private Vector kommandoer;
	private Kommando cTilbake;
	private Object cFFNed, cFFOpp;

	private Nettverk n;

	private LokaleFiler l;

	/**
	 * Every load increments `opSID`; a loader thread snapshots it with `opType` and compares them
	 * on each message.
	 */
	private int opSID, opType;

	/**
	 * `rvNeste` is the Vector that the next started loader thread fills.
	 */
	private Vector rvArtister, rvAlbum, rvSanger, rvNeste;

	/**
	 * Set by the first thread to claim a request, so a second `run` for the same request returns
	 * at once.
	 */
	private boolean startet;
	
	private Vector skjulte;
	private Kommando kSpillAv, kLeggTilSiste;
	
	/**
	 * Builds a new window definition: bytes 0–1 come from `intToBytes(kode)`, byte 2 is the type,
	 * and id -1 marks it as not yet stored.
	 */
	KategoriVindu(int kode) {
		byte[] vd = new byte[DEF_LENGDE];
		byte[] tmp = Nettverk.intToBytes(kode);
		vd[0] = tmp[0];
		vd[1] = tmp[1];
		vd[2] = KATALOG;
		def = new LagringsEnhet();
		def.data = vd;
		def.id = -1;
		
		nedersteidx = 0;
		øversteidx = 0;
		valgt = 0;
		kriterie = "";
		modus = MODUS_FØRSTE;
		tilbamodus = MODUS_FØRSTE;

	}

	/**
	 * Restores mode, back mode, scroll position, selection and the criterion from stored data;
	 * byte 9 gives the criterion length and its text starts at byte 10.
	 */
	KategoriVindu(LagringsEnhet spec) {
		def = spec;
		byte[] dat = spec.data;
		modus = dat[3];
		tilbamodus = dat[8];
		øversteidx = (short) Nettverk.kort(dat, 6);
		valgt = (short) Nettverk.kort(dat, 8);
		int klen = Nettverk.unbyte(dat[9]);
		kriterie = new String(dat, 10, klen);
	}

	/**
	 * Attaches the services and drops every cached list and saved position, so each list is
	 * fetched again after a start.
	 */
	void start(HovedVindu hv, Nettverk n, LokaleFiler l, Lagring s) {
		this.hv = hv;
		this.n = n;
		this.l = l;
		this.opSID = 0;
		startet = false;
		// Registers the definition only the first time; the id returned replaces -1.
		if (def.id == -1)
			def.id = s.leggTilVindu(def);
		// trenger vi egentlig gjøre dette?
		resultater = null;
		rvNeste = rvAlbum = rvArtister = rvSanger = null;
		valgt1 = 0;
		artds = albds = sangds = null;
		tilbamodus = MODUS_FØRSTE;
		mellommodus = MODUS_FØRSTE;
		oppdaterKommandoer();

	}
	
	void avslutt() { 
		antiklargjør();
	}

	String getTittel() {
		return "kattegorilla";
	}

	int getType() {
		return KATALOG;
	}

	/**
	 * Only the first menu is drawn here directly into the off-screen graphics; list modes draw
	 * through the result-list code.
	 */
	protected void klargjør(int bredde, int høyde) {
		klargjørRL(bredde, høyde);
		if (modus == MODUS_FØRSTE) {
			tegnFørsteMeny();
		}
	}
	
	/**
	 * Rows are `htittel` pixels tall and the selected one gets a highlight band, e.g. `htittel` 20
	 * and `valgt1` 2 fill y 40..60.
	 */
	private void tegnFørsteMeny() {
		g.setColor(BGFARGE_VANLIG);
		g.fillRect(0, 0, b, h);
		g.setColor(BGFARGE_VALGT);
		int dif = htittel;
		g.fillRect(0, dif * valgt1, b, dif);
		g.setColor(FARGE_TEKST);
		g.drawString("Artister", b / 2, 0, Graphics.TOP | Graphics.HCENTER);
		g.drawString("Albhum", b / 2, dif, Graphics.TOP | Graphics.HCENTER);
		g.drawString("Sanger", b / 2, 2 * dif, Graphics.TOP
				| Graphics.HCENTER);
	}

	
	/**
	 * Keeps only the list that belongs to the current mode and drops the other two.
	 */
	void antiklargjør() {
		antiklargjørRL();
		if (modus != MODUS_ALBUM) {
			rvAlbum = null;
		}
		if (modus != MODUS_ARTIST) {
			rvArtister = null;
		}
		if (modus != MODUS_SPOR) {
			rvSanger = null;
		}
	}

	void lukk() {

	}

	void paintOmråde(Graphics g, int y0) {
		defaultPaint(g, y0);
	}
	
	/**
	 * Rebuilds the visible and hidden command sets for the current mode. Command objects are
	 * created once and reused, because `kommando` matches them by identity. An `IOException` from
	 * loading an image ends the build early and leaves the vectors only partly filled.
	 */
	private void oppdaterKommandoer() {
		if (kommandoer == null)
			kommandoer = new Vector();
		else
			kommandoer.removeAllElements();	
		if (skjulte == null)
			skjulte = new Vector();
		else
			skjulte.removeAllElements();
		try {
			if (modus == MODUS_FØRSTE) {
				skjulte.addElement(Kommando.OKKMD);
			} else {
				Image im = hv.lastBilde("/kmdffned.png");
				if (cFFNed == null)
					cFFNed = new Kommando("Ned", "FF Ned",
							Command.ITEM, 12, '9',im);
				im = hv.lastBilde("/kmdffopp.png");
				if (cFFOpp == null)
					cFFOpp = new Kommando("Opp", "FF Opp",
							Command.ITEM, 13, '7',im);
				if (cTilbake == null)
					cTilbake = new Kommando("Tilbake", "Tilbake", Command.BACK, 30);
			
				skjulte.addElement(cTilbake);
				kommandoer.addElement(cFFNed);
				kommandoer.addElement(cFFOpp);	
				
				if (modus == MODUS_ALBUM || modus == MODUS_ARTIST) {
					skjulte.addElement(Kommando.OKKMD);
				} else if (modus == MODUS_SPOR) {
					
					if (kSpillAv == null) {
						im = hv.lastBilde("/kmdspill.png");
						kSpillAv = new Kommando("Spill", "Legg til og spill av", Command.ITEM, 26, '3',im);
						im=hv.lastBilde("/kmdpned.png");
						kLeggTilSiste = new Kommando("+siste", "Legg til nederst", Command.OK, 20, '1',im);
					}
					kommandoer.addElement(kSpillAv);
					kommandoer.addElement(kLeggTilSiste);
					skjulte.addElement(Kommando.OKKMD);
				}
			}
		} catch (IOException e) {
			// @FIXME kanskje man burde logge denne?
		}
	}

	/**
	 * Must rebuild before notifying the main window, which reads `getKommandoer` and
	 * `getSkjulteKommandoer`.
	 */
	private void settKommandoer() {
		oppdaterKommandoer();
		hv.nyeVinduKommandoer(this);
	}
	
	Vector getKommandoer() {
		return kommandoer;
	}

	Vector getSkjulteKommandoer() {
		return skjulte;
	}
	
	/**
	 * In the first menu every command goes to `kmdFørste`. Otherwise navigation is handled here,
	 * and the fast moves step half a page, e.g. `vis_antall` 9 gives 4 steps.
	 */
	void kommando(Kommando k) {
		if (modus == MODUS_FØRSTE) {
			kmdFørste(k);
		} else if (k == Kommando.OPP) {
			gåOpp();
			hv.oppdaterVindu();
		} else if (k == Kommando.NED) {
			gåNed();
			hv.oppdaterVindu();
		} else if (k == cFFNed) {
			for (int i = 0; i < vis_antall / 2; i++) {
				gåNed();
			}
			hv.oppdaterVindu();	
		} else if (k == cFFOpp) {
			for (int i = 0; i < vis_antall / 2; i++) {
				gåOpp();
			}
			hv.oppdaterVindu();
			
		} else if (modus == MODUS_ARTIST || modus == MODUS_ALBUM) {
			kmdMidten(k, modus);	
		} else if (modus == MODUS_SPOR) {
			kmdSiste(k);
		}
	}

	/**
	 * In the song list, play empties the playlist, adds the selected song and starts it, while
	 * `+siste` or OK appends it. Album rows are ignored. `Tilbake` saves the position and returns
	 * to `tilbamodus`.
	 */
	private void kmdSiste(Kommando k) {
		// spor, men ikke album; OK legger til nederst
		SpillelisteVindu spillelisten = hv.getSpilleliste();
		// Guards `elementAt(valgt)` against an empty list.
		if (resultater.size() > 0) {
			Resultat r = (Resultat) resultater.elementAt(valgt);
			if (k == kSpillAv) {
				if (!r.erAlbum) {
					spillelisten.fjernAlle();
					int p = spillelisten.leggTil(r.uid, r.artist, r.tittel, r.kilde);
					// den bestilte sangen er nå den eneste i lista,
					// og den begynner å spille
					spillelisten.settSpillerSang((short) p); 
					hv.getSpiller().spillNå(r.kilde, r.uid, r.tittel, r.artist,spillelisten, null);
					
					hv.informer("Lagt til i " + spillelisten.getTittel());
					
				}
			} else if (k == kLeggTilSiste || k == Kommando.OKKMD) {
				if (!r.erAlbum) {
					spillelisten.leggTil(r.uid, r.artist, r.tittel, r.kilde);
					hv.informer("Lagt til i " + spillelisten.getTittel());
				
				}
			}
		}
		if (k == cTilbake) {
			// Saved before leaving so `lastSanger` can restore it if the same filter is opened
			// again.
			sangds = getDS(sangds);
			modus = tilbamodus;
			settKommandoer();
			
			
			if (modus == MODUS_ALBUM) {
			
				// tegnALbum:
				lastAlbum();
			} else if (modus == MODUS_ARTIST) {
				
				lastArtister();
			} else {
				tegnFørsteMeny();
			}
			settKommandoer();
			hv.oppdaterVindu();
			
		}
	}
	/**
	 * Saves the position of the artist or album list being handled. OK opens songs filtered by the
	 * selected title, and `Tilbake` returns to the first menu.
	 */
	private void kmdMidten(Kommando k, byte m) {
		// for holde oversikt over g&aring; tilbake
		if (m == MODUS_ALBUM) {
			albds = getDS(albds);
		} else {
			artds = getDS(artds);
		}
		if (k == Kommando.OKKMD && resultater.size() > 0) {
			// Lets `Tilbake` from the songs come back here, and lets the reload keep the position
			// saved above.
			tilbamodus = m;
			mellommodus = m;
			modus = MODUS_SPOR;
			String krit = ((Resultat) resultater.elementAt(valgt)).tittel;
			lastSanger(m, krit);
			settKommandoer();
			hv.oppdaterVindu();
		} else if (k == cTilbake) {
			mellommodus = m;
			modus = MODUS_FØRSTE;
			tegnFørsteMeny();
			settKommandoer();
			hv.oppdaterVindu();
		}
	}

	/**
	 * Up and down move `valgt1` within 0..2 and redraw the menu; OK opens the chosen list with the
	 * first menu as its back target.
	 */
	private void kmdFørste(Kommando k) {
		// FIXME: dette er IKKE optimalt, burde tegnet mer sparsommelig
		if (k == Kommando.OPP) {
			if (valgt1 > 0)
				valgt1--;
			tegnFørsteMeny();
			hv.oppdaterVindu();
		} else if (k == Kommando.NED) {
			if (valgt1 < 2)
				valgt1++;
			tegnFørsteMeny();
			hv.oppdaterVindu();
		} else if (k == Kommando.OKKMD) {
			tilbamodus = MODUS_FØRSTE;
			if (valgt1 == 0) {
				modus = MODUS_ARTIST;
				lastArtister();
				settKommandoer();
				hv.oppdaterVindu();
			} else if (valgt1 == 1) {
				modus = MODUS_ALBUM;
				lastAlbum();
				settKommandoer();
				hv.oppdaterVindu();
			} else if (valgt1 ==2) {
				modus = MODUS_SPOR;
				spormodus = MODUS_FØRSTE;
				lastSanger(MODUS_FØRSTE, null);
				settKommandoer();
				hv.oppdaterVindu();
			}
		}
	}

	/**
	 * Reuses `rvSanger` only when both the filter mode and the criterion are unchanged; otherwise
	 * it clears the list and starts a loader.
	 */
	private void lastSanger(byte sm, String krit) {
		synchronized (this) {
			initialiserVisning();
			if (rvSanger != null && spormodus == sm
					&& (kriterie == null ? krit == null : kriterie.equals(krit))) {
				// redan LASTET! :)
				resultater = rvNeste = rvSanger;
				if (sangds != null)
					setDS(sangds);
				tegnAlle();
			} else {
				// The saved position is dropped only when the filter changed; a list that was
				// merely freed keeps its position.
				if (spormodus != sm || (kriterie == null ? krit != null : !kriterie.equals(krit)))
					sangds = null;
				if (rvSanger != null) {
					rvSanger.removeAllElements();
				} else {
					rvSanger = new Vector();
				}
				kriterie = krit;
				spormodus = sm;
				resultater = rvNeste = rvSanger;
				// Any song loader still running for an older request stops at its next message,
				// because `opSID` no longer matches its snapshot.
				opSID++;
				opType = MODUS_SPOR;
				// Cleared so the new thread's `run` can claim this request.
				startet = false;
				startThread();
			}
		}
		// Resets the countdown so the list survives `TIMEOUT` more `oppdater` calls after it is
		// left.
		tos=TIMEOUT;
	}

	private void lastAlbum() {
		synchronized (this) {
			initialiserVisning();
			if (rvAlbum != null) {
				// redan LASTET! :)
				resultater = rvNeste = rvAlbum;
				if (albds != null) {
					setDS(albds);
				}
				tegnAlle();
			} else {
				if (mellommodus != MODUS_ALBUM) {// har alt en innledelse i mente then...
					albds = null;
				}
				// The same new Vector becomes the shown list, the cache and the loader's
				// destination.
				resultater = rvNeste = rvAlbum = new Vector();
				opSID++;
				opType = MODUS_ALBUM;
				startet = false;
				startThread();
				

			}
		}
		toa2 = TIMEOUT;
	}


	private void lastArtister() {
		synchronized (this) {
			initialiserVisning();
			if (rvArtister != null) {
				// redan LASTET! :)
				resultater = rvNeste = rvArtister;
				if (artds != null)
					setDS(artds);
				tegnAlle();
			} else {
				if (mellommodus != MODUS_ARTIST) {// har alt en innledelse i
													// mente then...
					artds = null;
				}
				// The same new Vector becomes the shown list, the cache and the loader's
				// destination.
				resultater = rvNeste = rvArtister = new Vector();
				opSID++;
				opType = MODUS_ARTIST;
				startet = false;
				startThread();
			}
		}
		toa=TIMEOUT;
	}

	/**
	 * One thread per load; `run` reads the request fields under the object's lock.
	 */
	private void startThread() {
		new Thread(this).start();
	}

	/**
	 * Each counter is decremented only while its list is not shown, because of short-circuit
	 * evaluation. Starting from 20, a list is freed on the 21st call after it was left.
	 */
	protected void oppdater() {
		// frigjør lister som ikke har vært vist på en stund
		if ( modus != MODUS_ARTIST && toa-- == 0) {
			rvArtister = null; 
			System.gc();
		} 
		if ( modus != MODUS_ALBUM && toa2-- == 0) {
			rvAlbum = null;
			System.gc();
		}  
		if ( modus != MODUS_SPOR && tos-- == 0) {
			rvSanger = null;
			System.gc();
		} 
	}

	/**
	 * Copies the request under the lock and marks it taken. For songs, `spormodus` decides whether
	 * `kriterie` is sent as the artist or the album criterion.
	 */
	public void run() {
		int serialide;
		int type;
		Vector dest;
		synchronized (this) {
			if (startet)
				return;
			serialide = this.opSID;
			type = this.opType;
			dest = rvNeste;
			startet = true;
		}
		if (type == MODUS_ALBUM) {
			lastKategori(serialide, type, dest, klalbum);
		} else if (type == MODUS_ARTIST) {
			lastKategori(serialide, type, dest, klartist);
		} else if (type == MODUS_SPOR) {
			String k1=null, k2=null;
			if ( spormodus == MODUS_ALBUM ) {
				k2=kriterie;
			} else if ( spormodus == MODUS_ARTIST ) {
				k1=kriterie;
			}
			lesSanger(serialide, type, dest, k1, k2);
		}
	}
	/**
	 * Sends a search request and streams result records into the shown list or into `dest`. It
	 * sends a cancel message if a newer request of the same type takes over.
	 */
	private void lesSanger(int serialide, int type, Vector dest, String kArtist, String kAlbum) {
		l.erTilgjengelig();
		if (n.erTilkoblet()) {
			System.gc();
			try {
				int nstreamid = n.allokerStream(Melding.SEARCHRSLT);
				
				byte[] kritAlbum = null, kritArtist = null;
				// A 7-byte header with the stream id at byte 6. Each criterion adds name, zero,
				// text and zero, e.g. artist "ABBA" gives 7 + 6 + 4 + 2 = 19.
				int len = 7;
				boolean albk = false, artk = false;
				if (kAlbum != null && kAlbum.length() != 0) {
					kritAlbum = kAlbum.getBytes("UTF-8");
					len += kritAlbum.length;
					len += klalbum.length;
					len += 2;
					albk = true;
				}
				if (kArtist != null && kArtist.length() > 0) {
					kritArtist = kArtist.getBytes("UTF-8");
					len += kritArtist.length;
					len += klartist.length;
					len += 2; 
					artk = true;
				}
				byte[] meld = new byte[len];
				Melding.hode(meld, len, Melding.SEARCHMP3A);
				meld[6] = (byte) nstreamid;
				int p=7;
				if ( artk ) {
					System.arraycopy(klartist, 0, meld, p, klartist.length);
					p += klartist.length;
					meld[p++]=0;
					System.arraycopy(kritArtist, 0, meld, p, kritArtist.length);
					p+=kritArtist.length;
					meld[p++]=0;	
				}
				if ( albk ) {
					System.arraycopy(klalbum, 0, meld, p, klalbum.length);
					p += klalbum.length;
					meld[p++] = 0;
					System.arraycopy(kritAlbum, 0, meld, p, kritAlbum.length);
					p += kritAlbum.length;
					meld[p++] = 0;
				}
				n.sendMelding(meld,0,meld.length);
				byte[] buffer = meld; 
				// The loop ends only once `opSID` has moved on while `opType` equals this type,
				// i.e. a newer request of the same kind has started.
				while (opSID == serialide || opType != type) {
					Melding res = n.nesteIStream(Melding.SEARCHRSLT,
							nstreamid, buffer);
					if (res == null)
						return;
					buffer = res.buffer;
					int lengde = res.lengde;
					p = 7;
					// A message with nothing past the header ends the results. If the cursor is
					// still on the first row and this list is shown, the saved position is
					// restored.
					if ( lengde <= p ) { // @FIXME sjekk om dette burde v&aelig;re < eller <=
						
						if (valgt == 0 && sangds != null && modus == type) {
							setDS(sangds);
							tegnAlle();
							hv.oppdaterVindu();
							
						}
						n.avsluttStream(Melding.SEARCHRSLT, nstreamid);
						return;
					}
					while (p < lengde) {
						// Record layout: byte 0 is the record length, byte 1 the flags, bytes 2–5
						// the uid, then zero-terminated title, artist and album from offset 6. A
						// length of 0 ends the stream and a length below 9 is rejected.
						short rlen = (short) Nettverk.unbyte(buffer[p]);
						
						if ( rlen == 0 ) {
							
							if (valgt == 0 && sangds != null && modus == type) {
								setDS(sangds);
								tegnAlle();
								hv.oppdaterVindu();
								
							}
							n.avsluttStream(Melding.SEARCHRSLT, nstreamid);
							return;
						}
						if ( rlen < 9 ) {
							hv.feil("Serveren sendte noen rare data p\u00e5 oss");
							n.avsluttStream(Melding.SEARCHRSLT, nstreamid);
							throw new IOException("Serveren sendte noen rare data p\u00e5 oss");
						}
						byte flags = buffer[p + 1];
						// Records with flag `0x20` are skipped whole.
						if ( ( flags & 0x20) == 0x20 ) {
							p+=rlen;
							continue;
						}
						
						int uid = Nettverk.bytesToInt(buffer, p + 2);
						
						// <nullterm> tittel
						short p1 = 6;
						int len1 = 0;
						while (p1 < rlen && buffer[p + (p1++)] != 0) {
							len1++;
						}
						String tittel = new String(buffer, p + 6, len1,"UTF-8");
						// <nullterm> artist
						len1 = 0;
						short p2 = p1;
						while (p1 < rlen && buffer[p + (p2++)] != 0) {
							len1++;
						}
						String artist = new String(buffer, p + p1, len1,"UTF-8");
						
						// <nullterm>Album
						p1 = p2;
						len1=0;
						while ( p1 < rlen && buffer[p + (p2++)] != 0 ) {
							len1++;
						}
						String album = new String(buffer, p + p1, len1,"UTF-8");
						
						// gjelder dine ord, s&aring; vis i haupt-liste
						if ( ( modus == type  && kriterie == null && kAlbum == null && kArtist == null ) 
								|| 
								( modus == type && kriterie != null && ( kriterie.equals(kAlbum) || kriterie.equals(kArtist) ) ) ) {
							// Flags `0x80` and `0x40` are passed as two booleans.
							leggTilSang(uid, Spiller.KILDE_NETTVERK, tittel,
									artist, album, (flags & 0x80) == 0x80,
									(flags & 0x40) == 0x40);
						} else {
							leggTilIListe(uid, Spiller.KILDE_NETTVERK, tittel, artist, album, (flags & 0x80) == 0x80,
									(flags & 0x40) == 0x40, new Resultat(), dest);
						}
						
						p += rlen;
					}
				}
				// bestilleren har gitt tabt, stopp strømmen
				Melding.hode(buffer,7,Melding.CANCEL); 
				buffer[6] = (byte) nstreamid;
				n.sendMelding(buffer, 0, 7);
				n.avsluttStream(Melding.SEARCHRSLT, nstreamid);
			} catch (IOException e) {
			}
		}
	}
	
	

	/**
	 * Requests one category list. The name is followed by two bytes left at zero, e.g. "Album"
	 * gives 7 + 5 + 2 = 14 bytes.
	 */
	private void lastKategori(int serialide, int type, Vector dest, byte[] kattenavn) {
		l.erTilgjengelig();
		if (n.erTilkoblet()) {
			try {
				int nstreamid = n.allokerStream(Melding.MLISTRESP);
				byte[] meld = new byte[7
						+ kattenavn.length + 2];
				System.arraycopy(kattenavn, 0, meld, 7,
						kattenavn.length);
				meld[6] = (byte) nstreamid;
				Melding.hode(meld, meld.length, Melding.MLISTREQ);
				n.sendMelding(meld, 0, meld.length);
				byte[] buffer = meld;
				while (opSID == serialide || type != opType) {
					Melding res = n.nesteIStream(Melding.MLISTRESP,
							nstreamid, buffer);
					if (res == null)
						return;
					buffer = res.buffer;
					int lengde = res.lengde;
					// The body after the header holds zero-terminated names, and an empty name
					// ends the list.
					short p = 7;
					if ( lengde == p ) {
						
						if (valgt == 0 && type == modus ) { 
							if ( type == MODUS_ALBUM ) {
								setDS(albds);
								tegnAlle();
								hv.oppdaterVindu();
							}
							if ( type== MODUS_ARTIST ) {
								setDS(artds);
								tegnAlle();
								hv.oppdaterVindu();
							}
						}
						
						n.avsluttStream(Melding.MLISTRESP, nstreamid);
						return;
					}
					while (p < lengde) {
						// This local `l` hides the `LokaleFiler` field inside the loop.
						int l = Nettverk.nullterm(buffer, p);
						if (l == 0) {
							
							if (valgt == 0 && type == modus ) { 
								if ( type == MODUS_ALBUM && albds != null ) {
									setDS(albds);
									tegnAlle();
									hv.oppdaterVindu();
								}
								if ( type== MODUS_ARTIST && artds != null ) {
									setDS(artds);
									tegnAlle();
									hv.oppdaterVindu();
								}
							}
							n.avsluttStream(Melding.MLISTRESP, nstreamid);
							return;
						}
						String v = new String(buffer, p, l, "UTF-8");
						p += l + 1;
						// Names are shown directly when this category is on screen; otherwise they
						// are stored as a `Resultat` holding only `tittel`.
						if (modus == type) {
							leggTilSang(0, Spiller.KILDE_NETTVERK, v, null, null,
									false, false);
						} else {
							Resultat r = new Resultat();
							r.tittel = v;
							dest.addElement(r);
						}
					}
				}
				// bestilleren har gitt tabt, stopp strømmen
				
				Melding.hode(buffer,7,Melding.CANCEL); 
				buffer[6] = (byte) nstreamid;
				n.sendMelding(buffer, 0, 7);
				n.avsluttStream(Melding.MLISTRESP, nstreamid);
			} catch (IOException e) {
				// feil!
			}
		}
	}
}
