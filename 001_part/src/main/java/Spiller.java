/*
 * Plays songs streamed from the network and draws a player panel with a title, elapsed and total
 * time, and a progress bar with a download bar. A timer calls run, which redraws an offscreen
 * image through oppdaterSpiller and asks the main window to repaint. The foreground pair fg/fgp is
 * the song that is playing, and bg/bgp preloads the next song so it can be swapped in without a
 * fresh download. Player callbacks and the timer share this state, so the methods that change it
 * run under the same lock.
 */
import java.io.IOException;
import java.io.OutputStream;
import java.util.TimerTask;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

class Spiller extends TimerTask implements PlayerListener {
	private Image gfx;

	private Graphics g;

	/**
	 * Saved player options. Bytes 0–3 hold the song uid, byte 4 the source, bit 7 of byte 5 a
	 * playing flag, and bytes 6–9 the start position.
	 */
	private byte[] def;

	private short b;

	private short h;

	private short pbmarg;

	private short pby;

	private volatile NettverkInputStream fg;

	private volatile NettverkInputStream bg;

	private String detaljer;

	private volatile Player fgp;

	private volatile Player bgp;

	private int lengde;

	private int[] bginfo;

	private boolean pause;

	private boolean buffering;

	private boolean ingen;

	/**
	 * Set by pauseAlt; while it is set, run skips drawing and the graphics objects are released.
	 */
	private boolean superpause;

	private boolean sisteav; // for å få pausetegn til å blinke

	/**
	 * Becomes true when fewer than TID_BUFFER_SEK seconds remain; settBgInfo preloads only once
	 * this is set or the foreground has been fully read.
	 */
	private boolean kTid;

	private Nettverk n;

	private HovedVindu hv;

	private Font font;

	private StringBuffer tid;

	private SpillelisteVindu liste;

	private int lagretUid, lagretKilde;

	/**
	 * Set when a foreground player has been realized but not started; oppdaterSpiller starts it
	 * once enough data has been downloaded.
	 */
	private boolean startpls;

	private Lagring s;

	private boolean skjult;

	static final int SANGUID_SSUID = 0;

	static final int SANGUID_KILDE = 1;

	static final byte KILDE_UGYLDIG = 0;
	static final byte KILDE_NETTVERK = 1;
	static final byte KILDE_LOKAL = 2;

	private static final int TID_BUFFER_SEK = 6;

	private static final int FARGE_PB = 0xaaaaaa;

	private static final int FARGE_SPILLERBALL = 0x555555;

	private static final int FARGE_BUFFER = 0x55ff55;

	private static final boolean DEBUG = false;

	Spiller(Lagring s, Nettverk n, LokaleFiler lf) {
		def = s.getOptions(Lagring.OPTIONS_PLAYER);
		this.n = n;
		this.s = s;
		b = h = 0;
		gfx = null;
		g = null;
		fg = bg = null;
		ingen = true;
		superpause = false;
		sisteav = false;
		liste = null;
		bginfo = null;
		kTid = false;
		startpls = false;
		skjult = false;
	}

	/**
	 * Rebuilds the offscreen image whenever the requested size differs from the cached b/h.
	 * pauseAlt zeroes b/h, so the next paint after a superpause always rebuilds.
	 */
	void paint(Graphics g, int bredde, int sph) {
		if (bredde != b || sph != h) {
			initialiserVisning(bredde, sph);
			oppdaterSpiller();
		}
		g.drawImage(gfx, 0, 0, Graphics.TOP | Graphics.LEFT);
	}

	private void initialiserVisning(int bredde, int høyde) {
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		gfx = Image.createImage(bredde, høyde);
		g = gfx.getGraphics();
		g.setFont(font);

		// For example, a 240×80 panel gets a 12 px margin and its bar at y=40.
		pbmarg = (short) (bredde / 20);
		pby = (short) (høyde / 2);

		tid = new StringBuffer();

		b = (short) bredde;
		h = (short) høyde;
	}

	private synchronized void oppdaterSpiller() {
		if (g == null)
			return;
		if (!skjult) {
			g.setColor(Vindu.BGFARGE_VANLIG);
			g.fillRect(0, 0, b, h);
			g.setColor(0x00000000);
			g.drawRect(0, 0, b - 1, h - 1);

			g.setColor(Vindu.FARGE_TEKST);
		}
		if (ingen) {
			if (!skjult) {
				g.drawString("---", b / 2, 0, Graphics.HCENTER | Graphics.TOP);
				tegnProgress(g, -1, -1, 1);
			}
		} else {
			long t = -1;
			// Playback is deferred until more than 96000 bytes have arrived, and it is not started
			// while paused.
			if ((buffering || startpls) && fg != null && fgp != null) {
				if (fg.getNedlastet() > 96000
						&& fgp.getState() != Player.STARTED && startpls
						&& !pause) {
					kTid = false;
					try {
						fgp.start();
					} catch (MediaException e) {
						ingen = true;
						fg.close();
					}
					startpls = false;
				}
				// The title and length are taken from the stream only after the start decision,
				// and this also ends the "Bufrer..." state.
				if (!startpls && fg.harDetaljer()) {
					detaljer = fg.getDetaljer();
					lengde = fg.getPlaytime();
					kTid = false;
					buffering = false;
				}
			}

			if (!skjult) {
				g.drawString(detaljer, b / 2, 0, Graphics.HCENTER
						| Graphics.TOP);

				g.setColor(Vindu.FARGE_TEKST);
			}

			if (buffering) {
				g.drawString("Bufrer...", pbmarg, h - pbmarg, Graphics.BOTTOM
						| Graphics.LEFT);
			} else {
				// While paused, sisteav flips on every tick, so the time is drawn on every other
				// tick and blinks.
				if (!pause || sisteav && !skjult) {
					tid.setLength(0);
					t = fgp.getMediaTime();
					if (t != -1)
						lagTid(tid, (int) (t / 1000000));
					else
						tid.append("?");
					tid.append(" / ");
					lagTid(tid, lengde);
					g.drawString(tid.toString(), pbmarg, h - pbmarg,
							Graphics.BASELINE | Graphics.LEFT);
				}
				sisteav = !sisteav;
			}
			tegnProgress(g, (int) (t / 1000000), fg.getNedlastetPst(), lengde);
			// When the song is about to end, the next song starts preloading, so its data is ready
			// before END_OF_MEDIA.
			if (t != -1 && (lengde - t / 1000000) < TID_BUFFER_SEK) {
				kTid = true;
				settBgInfo(bginfo);
			}
		}
	}

	/**
	 * Formats seconds as m:ss, or h:mm:ss from one hour up. For example, 125 gives "2:05" and 3725
	 * gives "1:02:05".
	 */
	private void lagTid(StringBuffer tid, int sec) {
		int xmin = (sec / 60) % 60;
		int xhr = (sec / 3600);
		if (xhr > 0) {
			tid.append(xhr);
			tid.append(":");
			if (xmin < 10)
				tid.append("0");
		}
		tid.append(xmin);
		tid.append(":");
		int xsec = sec % 60;
		if (xsec < 10)
			tid.append("0");
		tid.append(xsec);
	}

	/**
	 * The download bar is drawn one pixel below the grey line, and a circle marks the play
	 * position. For example, with b=240, effbredde is 216, so 50 % downloaded reaches x=120.
	 */
	private void tegnProgress(Graphics g, int spiller, int bufferprosent,
			int hele) {
		int effbredde = b - 2 * pbmarg;
		g.setColor(FARGE_PB);
		g.drawLine(pbmarg, pby, effbredde + pbmarg, pby);
		g.setColor(FARGE_BUFFER);
		if (bufferprosent > 0)
			g.drawLine(pbmarg, pby + 1, pbmarg + (effbredde * bufferprosent)
					/ 100, pby + 1);
		g.setColor(FARGE_SPILLERBALL);
		if (spiller > 0)
			g.drawArc(pbmarg + (spiller * effbredde) / hele, pby - pbmarg / 4,
					pbmarg / 2, pbmarg / 2, 0, 360);
	}

	/**
	 * Restores the song saved in the options only the first time it is called (while fg is null).
	 * A saved local source, or no network connection, leaves the player empty.
	 */
	void startAction(HovedVindu vindu) {
		if (fg == null) {
			int uid = Nettverk.bytesToInt(def, SANGUID_SSUID);
			lagretUid = uid;
			int kilde = def[4];
			lagretKilde = kilde;
			// The stored bit marks playing, so a clear bit means the player resumes paused.
			pause = (def[5] & (1 << 7)) != (1 << 7);
			int startpos = Nettverk.bytesToInt(def, 6);
			if (kilde == KILDE_NETTVERK && n.erTilkoblet())
				lastFgNett(uid, startpos, "???");
			else
				ingen = true;
		}
		hv = vindu;
	}

	/**
	 * Replaces any foreground player with a new realized stream. Starting is left to
	 * oppdaterSpiller through startpls. On failure the player is marked empty.
	 */
	private void lastFgNett(int uid, int startpos, String detaljer) {
		this.detaljer = detaljer;
		buffering = true;
		if (fgp != null) {
			fgp.deallocate();
			fgp.close();
		}
		if (fg != null)
			fg.close();
		fg = new NettverkInputStream(uid, startpos, n,
				this);
		try {
			fgp = new DummyPlayer(fg, NettverkInputStream.BPS);
			fgp.addPlayerListener(this);
			fgp.realize();
			startpls = true;
			ingen = false;
			kTid = false;
		} catch (IOException e) {
			ingen = true;
			fg.close();
		} catch (MediaException e) {
			ingen = true;
			fg.close();
		}
	}

	void avslutt() {
		if (fgp != null)
			fgp.close();
		if (fg != null)
			fg.close();
		if (bgp != null)
			bgp.close();
		if (bg != null)
			bg.close();
	}

	/**
	 * Starts a song chosen from a playlist. If no list is attached yet and the song matches the
	 * restored one that is still loaded, only the list is attached. If the preloaded bg already
	 * holds this uid, it is promoted instead of downloading again. Otherwise a fresh download
	 * starts at position 0. Songs that are not network songs are not loaded.
	 */
	synchronized void spillNå(byte kilde, int uid, String tittel, String artist,
			SpillelisteVindu spl, OutputStream fil) {
		if (liste == null && uid == lagretUid && kilde == lagretKilde && !ingen) {
			// trengs neste og evt sende den
			liste = spl;
			settBgInfo(liste.getNesteSang());

		} else {
			liste = spl;
			pause = false;
			if (bg != null && bg.uid == uid && kilde == KILDE_NETTVERK) {
				detaljer = genDetalj(artist, tittel);
				buffering = true;
				try {
					if (fg != null) {
						// fg and bg can refer to the same stream after an earlier promotion, and
						// closing it here would kill the player being promoted.
						if(fg != bg) {
							fgp.close();
							fg.close();
						}
					}
					fgp = bgp;
					fg = bg;
					fgp.start();
					kTid = false;
					ingen = false;
					fg.setPause(false);
				} catch (MediaException e) {
					ingen = true;
				}
				settBgInfo(liste.getNesteSang());
			} else {
				if (kilde == KILDE_NETTVERK) {
					lastFgNett(uid, 0, genDetalj(artist, tittel));
					settBgInfo(liste.getNesteSang());
				}
			}
			System.gc();
		}
	}

	void lagringMislyktes(IOException e) {
	}

	void kommando(Kommando k) {

	}

	/**
	 * Closes and nulls both pairs and marks the player empty.
	 */
	void stopp() {
		ingen = true;
		if (fg != null) {
			fgp.close();
			fg.close();
			fgp = null;
			fg = null;
		}
		if (bg != null) {
			bgp.close();
			bg.close();
			bgp = null;
			bg = null;
		}
	}

	/**
	 * Pausing the streams as well as the player stops network reading for both the current and the
	 * preloaded song.
	 */
	void pause() {
		if (pause == false && fg != null
				&& fgp.getState() == Player.STARTED) {
			try {
				fg.setPause(true);
				if (bg != null)
					bg.setPause(true);
				fgp.stop();
			} catch (MediaException e) {
			}
			pause = true;
		}
	}

	void unpause() {
		if (pause == true && fg != null
				&& fgp.getState() != Player.STARTED) {
			if (fg != null)
				fg.setPause(false);
			if (bg != null)
				bg.setPause(false);
			try {
				fgp.start();
			} catch (MediaException e) {
			}
			pause = false;
		}
	}

	/**
	 * Records the next song. The preload is dropped unless the current song is near its end or
	 * fully read. It is rebuilt only when the uid or source differs from the current bg.
	 */
	void settBgInfo(int[] adr) {
		bginfo = adr;
		if ((!kTid || buffering || ingen)
				&& (fg == null || fg.harLastetSiste() == false)) {
			if (bgp != null && bgp != fgp)
				bgp.close();
			if (bg != null && bg != fg)
				bg.close();
			bg = null;
			bgp = null;
		}else if(bginfo != null && (bg == null || bginfo[SANGUID_SSUID] != bg.uid 
				|| bginfo[SANGUID_KILDE] != KILDE_NETTVERK)) {
			if(bg != null) {
				if (bgp != null && bgp != fgp)
					bgp.close();
				if (bg != fg)
					bg.close();
				bg = null;
				bgp = null;
			}
			// Only network songs are preloaded; a failed preload leaves bg null.
			if (bginfo[SANGUID_KILDE] == KILDE_NETTVERK) {
				bg = new NettverkInputStream(bginfo[SANGUID_SSUID], 0, n, this);
				try {
					bgp = new DummyPlayer(bg, NettverkInputStream.BPS);
					bgp.addPlayerListener(this);
					bgp.realize();
				} catch (MediaException e) {
					// Only the preload is dropped; the current song plays on.
					bg.close();
					bg = null;
					bgp = null;
				} catch (IOException e) {
					bg.close();
					bg = null;
					bgp = null;
				}
			}
		}
	}

	/**
	 * Stops playback, drops the preload and frees all drawing resources. A second call does
	 * nothing until fortsett is called.
	 */
	void pauseAlt() {
		if (!superpause) {
			superpause = true;
			if (fgp != null && fgp.getState() != Player.UNREALIZED) {
				try {
					fgp.stop();
					if (bgp != null) {
						bgp.deallocate();
						bgp = null;
					}
					if (bg != null) {
						bg.close();
						bg = null;
					}
				} catch (MediaException e) {
				}
			}
			if (fg != null)
				fg.setPause(true);
			if (bg != null)
				bg.setPause(true);

			font = null;
			gfx = null;
			g = null;
			tid = null;

			h = 0;
			b = 0;
		}
	}

	/**
	 * Resumes playback only if the song was playing before, then rebuilds the preload.
	 */
	void fortsett() {
		if (superpause) {
			if (fgp != null && fgp.getState() != Player.UNREALIZED
					&& pause == false && !ingen) {
				try {
					fgp.start();
					settBgInfo(bginfo);
				} catch (MediaException e) {
				}
			}
			if (fg != null)
				fg.setPause(false);
			if (bg != null)
				bg.setPause(false);
			superpause = false;
		}
	}

	public void run() {
		if (!superpause) {
			oppdaterSpiller();
			if (hv != null) {
				hv.repaintSpiller();
			}
		}
	}

	void settSkjult(boolean c) {
		skjult = c;
	}

	/**
	 * Joins artist and title with " - ", falls back to whichever one is non-null, and returns ""
	 * if both are null.
	 */
	private static String genDetalj(String artist, String tittel) {
		if (artist == null) {
			if (tittel == null)
				return "";
			else
				return tittel;
		} else {
			if (tittel == null)
				return artist;
			else
				return artist + " - " + tittel;
		}
	}

	/**
	 * Synchronized with the timer's oppdaterSpiller, which must not see the players nulled midway.
	 */
	public synchronized void playerUpdate(Player pl, String event, Object eventData) {
		// End of media closes the foreground and advances the playlist. An error is handled only
		// when it comes from the foreground player; errors from the preload are ignored here.
		if (event == PlayerListener.END_OF_MEDIA) {
			ingen = true;
			fgp.close();
			fg.close();
			fgp = null;
			fg = null;
			spillNeste();
		} else if (event == PlayerListener.ERROR && pl == fgp) {
			ingen = true;
			if (fgp != null)
				fgp.close();
			if (fg != null)
				fg.close();
			fgp = null;
			fg = null;
		}
	}

	/**
	 * Advances the playlist after a song ends. If the preloaded stream matches the next uid it
	 * becomes the foreground; otherwise both pairs are closed and the next network song is loaded
	 * from 0. With no list, or no next song, the player is left empty.
	 */
	private void spillNeste() {
		int[] neste;
		if (liste != null && (neste = liste.avanserSpiller()) != null) {
			// neste sang er allerede lastet i bakgrunnen
			if(bginfo != null && bgp != null && bg != null 
					&& bg.uid == neste[SANGUID_SSUID] && KILDE_NETTVERK == neste[SANGUID_KILDE]) {
				
				buffering = true;
				if (fg != null) {
						fgp.close();
						fg.close();
				}
				fgp = bgp;
				fg = bg;
				fg.setPause(false);
				bg = null;
				bgp = null;
				try {
					fgp.start();
					kTid = false;
					ingen = false;
				} catch (MediaException e) {
					ingen = true;
				}
				settBgInfo(liste.getNesteSang());
				System.gc();
				return;
			}
			buffering = true;
			if (fg != null) {
				fgp.close();
				fg.close();
			}
			if (bg != null) {
				bgp.close();
				bg.close();
				bg = null;
				bgp = null;
			}
			if(neste[SANGUID_KILDE] == KILDE_NETTVERK) {
				lastFgNett(neste[SANGUID_SSUID], 0, "???");
			}
			kTid = false;
			bg = null;
			settBgInfo(liste.getNesteSang());
		} else {
			ingen = true;
			if (bgp != null)
				bgp.close();
			if (bg != null)
				bg.close();
			bgp = null;
			bg = null;
		}
		System.gc();
	}

	/**
	 * Called once the foreground stream has been fully read, which lets settBgInfo start the
	 * preload. A new preload stays paused if playback is paused.
	 */
	void notifiserSisteLest() {
		settBgInfo(liste.getNesteSang());
		if (bg != null && pause) {
			bg.setPause(true);
		}
	}

	/**
	 * Returns the new pause state. It stays unchanged when unpause or pause does nothing, for
	 * example when there is no foreground.
	 */
	boolean togglePause() {
		if (pause)
			unpause();
		else
			pause();
		return pause;
	}

	boolean stoppet() {
		return ingen;
	}

}
