/*
 * Keeps a scrollable, selectable list of album headers and songs drawn into an off-screen image.
 * Entries are appended one by one and drawn at the bottom only until the list fills the image
 * height. Moving the selection redraws just the two affected rows. When the selection leaves the
 * visible range, the image is shifted with copyArea and only the newly exposed rows are painted.
 * over and under hold the pixels of the first and last rows cut off by the edges, and the view
 * state is saved and restored as six shorts across antiklargjørRL and klargjørRL.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/* Den styrer en resultatliste som kan scrolles og velges
 */
public abstract class ResultatListeVisning extends Vindu {
	private static final int MARG_ITEM = 13;
	private static final int DS_LENGTH = 6;
	protected HovedVindu hv;
	protected Vector resultater;
	private short nederste;	// y-koordinaten til listens nedre kant (regnet fra toppen)
	protected short valgt;	// indeks for valgt sang
	protected short øversteidx;// øverste synlige indeks
	protected short nedersteidx;// nederste synlige indeks
	protected short halbum;	// høyden på en albumrad
	protected short htittel;// høyden på en sangrad
	protected Font bold;
	private short over;	// piksler av øverste element skjult over toppen
	private short under;// piksler av nederste element skjult under bunnen
	protected int h;	// Høyde
	protected int b;	// Bredde
	protected Graphics g;
	protected boolean ia;		// inne i et album
	/**
	 * Compared with width + height to decide whether the image must be rebuilt; antiklargjørRL
	 * sets it to 0.
	 */
	protected short klardim;
	protected Image resimg;
	private short[] lagret;	// lagret visningstilstand (se getDS)

	protected void scroll(boolean opp) {
		if (opp) {
			scrollOpp();
		} else {
			scrollNed();
		}
	}

	/**
	 * valgtofff sums row heights from -over to find the old row's y. For example, with over 4 and
	 * two 20-pixel songs between øversteidx and valgt, y is 36; the new row sits one of its own
	 * heights above that. Returns whether anything was redrawn.
	 */
	protected boolean gåOpp() {
		int valgtofff = -over;// Regner fra øverste synlige element
		int valgtoffny = -over;
		boolean forandretNoe = false;
		if (valgt > 0) {
			forandretNoe = true;
			for (int i = øversteidx; i < valgt; i++) {
				valgtofff += høyde((Resultat) resultater.elementAt(i));
			}
			valgt--;
			valgtoffny = valgtofff - høyde((Resultat) resultater.elementAt(valgt));
			// Fjern uthevingen av forrige element
			tegn(valgtofff, valgt + 1);
		} // if valgt > 0

		if (resultater.size() > 0) {// Hvis listen ikke er tom
			// skal listen scrolle?
			if (valgt < øversteidx || (valgt == øversteidx && over != 0)) {
				// Reached when the new selection is above the first visible row, or on it while it
				// is partly hidden.
				scroll(true);
				forandretNoe = true;
			} else if (forandretNoe) {
				// Bare utheving er endret
				tegn(valgtoffny, valgt);
			}
		}
		return forandretNoe;
	}

	protected boolean gåNed() {
		boolean forandretNoe = false;
		int valgtofff = -over;
		int valgtoffny = 0;
		if (valgt + 1 < resultater.size()) {
			forandretNoe = true;
			int i;
			for (i = øversteidx; i < valgt; i++) {
				valgtofff += høyde((Resultat) resultater.elementAt(i));
			}
			valgt++;
			// i equals the old valgt here, so this adds the old row's height.
			valgtoffny = valgtofff + høyde((Resultat) resultater.elementAt(i));
			tegn(valgtofff, valgt - 1);
		}
		if (resultater.size() > 0) {// Hvis listen ikke er tom
			// skal listen scrolle?
			if (valgt > nedersteidx || (valgt == nedersteidx && under != 0)) {
				// Reached when the selection is past the last visible row, or on it while it is
				// partly hidden.
				scroll(false);
				forandretNoe = true;
			} else if (forandretNoe) {
				// Bare utheving er endret
				tegn(valgtoffny, valgt);
			}
		}
		return forandretNoe;
	}

	/**
	 * If the first row is partly hidden, only that remainder is revealed. Otherwise one song row
	 * is revealed, or a song plus the album header two above it: with htittel 20 and halbum 13
	 * that is 33 pixels. The image moves down by that amount, the exposed rows are drawn at the
	 * top, and the bottom bookkeeping shrinks by the same pixels.
	 */
	private void scrollOpp() {
		short piksler;
		short antall;
		if (over > 0) {
			piksler = over;
			over = 0;
			antall = 0;
		} else {
			piksler = htittel;
			antall = 1;
			if (øversteidx >= 2 && ((Resultat) resultater.elementAt(øversteidx - 2)).erAlbum) {
				piksler += halbum;
				antall++;
			}
		}
		g.copyArea(0, 0, b, h - piksler, 0, piksler,
				   Graphics.TOP | Graphics.LEFT);
		if (antall == 0) {
			tegn(0, øversteidx);
		} else if (antall == 1) {// Tegn ett nytt element øverst
			tegn(0, øversteidx - 1);
			øversteidx--;
		} else {
			tegn(0, øversteidx - 2);
			tegn(halbum, øversteidx - 1);
			øversteidx -= 2;
		}
		// The header height is applied first and separately, because justerNedre drops at most one
		// row per call.
		short a2 = antall;
		if (a2 == 2) {
			justerNedre(halbum);
			a2--;
		}
		if (a2 == 1) {
			justerNedre(htittel);
		} else if (a2 == 0) {
			justerNedre(piksler);
		}
	}

	/**
	 * Mirror of scrollOpp: the image moves up and the rows revealed at the bottom are drawn there,
	 * the header above the song when two are revealed.
	 */
	private void scrollNed() {
		short piksler;
		short antall;
		if (under > 0) {
			piksler = under;
			under = 0;
			antall = 0;
		} else {
			piksler = htittel;
			antall = 1;
			if (nedersteidx + 2 < resultater.size() && ((Resultat) resultater.elementAt(nedersteidx + 1)).erAlbum) {
				piksler += halbum;
				antall++;
			}

		}
		g.copyArea(0, piksler, b, h - piksler, 0, 0,
				   Graphics.TOP | Graphics.LEFT);
		if (antall == 0) {
			// vy = y for toppen av elementet i vinduet
			int vy = h - høyde((Resultat) resultater.elementAt(nedersteidx));
			tegn(vy, nedersteidx);
		} else if (antall == 1) {
			int vy = h - høyde((Resultat) resultater.elementAt(nedersteidx + 1));
			tegn(vy, nedersteidx + 1);
			nedersteidx++;
		} else {
			int vy = h - htittel;
			tegn(vy, nedersteidx + 2);
			vy -= halbum;
			tegn(vy, nedersteidx + 1);
			nedersteidx += 2;
		}
		short a2 = antall;
		if (a2 == 2) {
			justerØvre(halbum);
			a2--;
		}
		if (a2 == 1) {
			justerØvre(htittel);
		} else if (a2 == 0) {
			justerØvre(piksler);
		}
	}

	/**
	 * Adds x hidden pixels at the top; once they cover the first row, the index moves past it.
	 * E.g. over 15 plus 20 on a 20-pixel row gives over 15 and øversteidx one higher.
	 */
	private void justerØvre(short x) {
		Resultat opp = (Resultat) resultater.elementAt(øversteidx);
		short nh = høyde(opp);
		over += x;
		if (over >= nh) {// Scroll
			øversteidx++;
			over -= nh;
		}
	}

	/**
	 * Bottom counterpart of justerØvre: hidden pixels past the last row's height move nedersteidx
	 * up one.
	 */
	private void justerNedre(short piksler) {
		Resultat ned = (Resultat) resultater.elementAt(nedersteidx);
		short nh = høyde(ned);
		under += piksler;
		if (under >= nh) {
			nedersteidx--;
			under -= nh;
		}
	}

	private short høyde(Resultat r) {
		if (r.erAlbum) {
			return halbum;
		} else {
			return htittel;
		}
	}

	/**
	 * Clears the image and sets an empty view; nedersteidx stays -1 until the first row is drawn.
	 */
	protected void initialiserVisning() {
		g.setColor(BGFARGE_VANLIG);
		g.fillRect(0, 0, b, h);
		øversteidx = 0;
		nedersteidx = -1;
		nederste = 0;
		valgt = 0;
		under = 0;
		over = 0;
	}

	/**
	 * Reuses dsbuf when it has room for six values, else allocates; the order matches setDS.
	 */
	protected short[] getDS(short[] dsbuf) {
		short[] ds = dsbuf;
		if (dsbuf == null || dsbuf.length < DS_LENGTH) {
			ds = new short[DS_LENGTH];
		}
		ds[0] = øversteidx; ds[1] = nedersteidx; ds[2] = nederste;
		ds[3] = valgt; ds[4] = over; ds[5] = under;
		return ds;
	}

	protected void setDS(short[] ds) {
		øversteidx = ds[0];
		nedersteidx = ds[1];
		nederste = ds[2];
		valgt = ds[3];
		over = ds[4];
		under = ds[5];
	}

	/**
	 * Starts -over pixels above the top, so a partly hidden first row lines up.
	 */
	protected void tegnAlle() {
		int off = -over;
		for (int i = øversteidx; i <= nedersteidx; i++) {
			off += tegn(off, i);
		}
	}

	/**
	 * While nederste is above the image bottom, the new row is drawn and its overflow becomes
	 * under. E.g. with h 100 and nederste 90, a 20-pixel song gives nederste 110 and under 10.
	 */
	protected void leggTilSang(int id, int kilde, String tittel, String artist,
							   String album, boolean erFørste, boolean erSiste) {
		Resultat rsang = new Resultat();
		leggTilIListe(id, kilde, tittel, artist, album, erFørste, erSiste, rsang, resultater);
		if (nederste < h) {
			// Legge til på skjermen
			leggTilPåSkjermen(rsang);// rsang er size()-1
			hv.oppdaterVindu();
			if (nederste > h) {
				under = (short) (nederste - h);
			}
		}
		oppdaterAntall();
	}

	// Nå får ikke startalbum noe uid
	protected boolean leggTilIListe(int id, int kilde, String tittel, String artist,
									String album, boolean erFørste, boolean erSiste, Resultat rsang, Vector dest) {
		// ia carries album membership across calls: erFørste adds a header row and opens an album,
		// each song added while it is open gets erIA, and the song with erSiste closes it. The
		// return value tells whether an album is still open.
		if (erFørste) { // album
			Resultat a_beg = new Resultat();
			a_beg.artist = artist;
			a_beg.tittel = album;
			a_beg.erAlbum = true;
			ia = true;
			dest.addElement(a_beg);
			if (nederste < h) {
				leggTilPåSkjermen(a_beg);
				hv.oppdaterVindu();
				if (nederste > h) {
					under = (short) (nederste - h);
				}
			}
		}
		rsang.uid = id;
		rsang.kilde = (byte) kilde;
		rsang.artist = artist;
		rsang.tittel = tittel;
		rsang.erSisteIA = erSiste;
		if (ia) {
			rsang.erIA = true;
			ia = !erSiste;
		} else {
			rsang.erIA = false;
		}
		dest.addElement(rsang);
		return ia;
	}

	/**
	 * Draws the last appended entry at the current bottom and moves nederste down by its height.
	 */
	private void leggTilPåSkjermen(Resultat sang) {
		int y_start = nederste;
		this.nedersteidx = (short) (resultater.size() - 1);
		if (sang.erAlbum) {
			nederste += halbum;
			tegnAlbum(y_start, nedersteidx, sang);
		} else {
			nederste += htittel;
			tegnSang(y_start, nedersteidx, sang);
		}
	}

	/**
	 * Returns the drawn height, so callers can step down the list.
	 */
	private int tegn(int ystart, int idx) {
		Resultat r = (Resultat) resultater.elementAt(idx);
		if (r.erAlbum) { // Album
			tegnAlbum(ystart, idx, r);
			return halbum;
		} else {// Sang
			tegnSang(ystart, idx, r);
			return htittel;
		}
	}

	/**
	 * Header row: frame on the left, top and right edges, with the title in bold and centred.
	 */
	private void tegnAlbum(int y_start, int indeks, Resultat album) {
		int bg;// Gi fargemarkering
		if (indeks == this.valgt) {
			bg = BGFARGE_VALGT;
		} else {
			bg = BGFARGE_VANLIG;
		}
		g.setColor(bg);
		g.fillRect(0, y_start, b, halbum);
		g.setColor(FARGE_STREKER);
		g.fillRect(0, y_start, 2, halbum);
		g.fillRect(0, y_start, b, 2);
		g.fillRect(b - 2, y_start, 2, halbum);
		g.setColor(FARGE_T_ALBUM);
		g.setFont(bold);
		g.drawString(album.tittel, b / 2, y_start, Graphics.TOP | Graphics.HCENTER);
	}

	private void tegnSang(int y_start, int indeks, Resultat sang) {
		int bg;// Gi fargemarkering
		if (indeks == this.valgt) {
			bg = BGFARGE_VALGT;
		} else {
			bg = BGFARGE_VANLIG;
		}
		g.setColor(bg);//background
		g.fillRect(0, y_start, b, htittel);
		g.setColor(FARGE_STREKER);
		// Songs inside an album continue its side lines, and the last one closes it with a bottom
		// line.
		if (sang.erIA) {
			g.fillRect(0, y_start, 2, htittel);
			g.fillRect(b - 2, y_start, 2, htittel);
		}
		if (sang.erSisteIA) { // Kun dersom !sang.erAlbum
			g.fillRect(0, y_start + htittel - 2, b, 2);
		}
		StringBuffer info = new StringBuffer();
		if (sang.artist != null) {
			info.append(sang.artist);
			info.append(" - ");
		}
		info.append(sang.tittel);
		g.setColor(FARGE_TEKST);
		g.setFont(fon);
		g.drawString(info.toString(), MARG_ITEM, y_start, Graphics.TOP |
					 Graphics.LEFT);
	}

	private void oppdaterAntall() {
	}


	/**
	 * Rebuilds the image and fonts only when width + height differs from klardim. halbum is two
	 * thirds of the line height (20 gives 13), and a state saved by antiklargjørRL is restored
	 * once and then discarded.
	 */
	protected void klargjørRL(int bredde, int høyde) {
		h = høyde;
		b = bredde;
		listeOppsett(høyde);
		if (klardim != bredde + høyde) {// Lag bildet på nytt
			resimg = Image.createImage(bredde, høyde);
			g = resimg.getGraphics();
			g.setFont(Vindu.fon);
			halbum = (short) (2 * Vindu.enkelt_høyde / 3);
			htittel = Vindu.enkelt_høyde;
			// Lag bold fon
			bold = Font.getFont(Vindu.fon.getFace(), Font.STYLE_BOLD, Vindu.fon.getSize());
			initialiserVisning();
			if (lagret != null) {
				setDS(lagret);
			}
			lagret = null;
		}
	}

	/**
	 * Drops the image and fonts, clears the shared Vindu.fon, and saves the view state for the
	 * next klargjørRL.
	 */
	protected void antiklargjørRL() {
		g = null;// Frigjør minne
		resimg = null;
		bold = null;
		Vindu.fon = null;
		klardim = 0;
		lagret = getDS(lagret);
	}

	/**
	 * Paints nothing until klargjørRL has built the image.
	 */
	protected void defaultPaint(Graphics g, int y0) {
		if (resimg != null) {
			g.drawImage(resimg, 0, y0, Graphics.LEFT | Graphics.TOP);
		}
	}

	/**
	 * One list row: an album header (erAlbum) or a song, where erIA and erSisteIA mark songs
	 * inside an album and the last of them.
	 */
	protected class Resultat {
		int uid;
		String tittel, artist;
		boolean erAlbum, erIA, erSisteIA;
		byte kilde;
	}
}
