/*
 * Base class for the screens. It holds the shared colour constants and the abstract lifecycle,
 * drawing and command hooks that each screen implements. listeOppsett sizes list rows from the
 * available height and caches the result for that height.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

abstract class Vindu {
	static final int SPILLELISTE = 0, SØK = 1, KATALOG = 3, NY = 4;

	static final int BGFARGE_VALGT = 0x3366ff, BGFARGE_VANLIG = 0xeef5ff,
			FARGE_STREKER = 0x11cc11, FARGE_T_ALBUM = 0x9999ff,
			FARGE_TEKST = 0x000000, FARGE_TEKST2 = 0x6666ee;

	protected static short enkelt_høyde, vis_antall;

	static Font fon;

	private static int initFor = 0;

	abstract void start(HovedVindu vindu, Nettverk n, LokaleFiler lf, Lagring s);

	abstract void klargjør(int bredde, int høyde);

	abstract void antiklargjør();

	abstract void paintOmråde(Graphics g, int wh);

	abstract void avslutt();

	abstract void lukk();

	protected abstract void oppdater();

	abstract void kommando(Kommando k);

	abstract Vector getKommandoer();

	abstract Vector getSkjulteKommandoer();

	abstract String getTittel();

	abstract int getType(); // hvilket vindu

	/**
	 * Resets the cached height so that the next listeOppsett call recalculates the sizes.
	 */
	Vindu() {
		initFor = 0;
	}

	/**
	 * Fits about one row per 20 px, with at least 6 rows. When fewer than 6 would fit, the small
	 * font is used instead. For example, height 100 gives 6 rows of 16 px, and height 320 gives 16
	 * rows of 20 px.
	 */
	protected static void listeOppsett(int høyde) {
		if (initFor != høyde) {
			vis_antall = (short) (høyde / 20);
			if (vis_antall < 6) {
				vis_antall = 6;
				fon = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
						Font.SIZE_SMALL);
			} else {
				fon = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
						Font.SIZE_MEDIUM);
			}
			enkelt_høyde = (short) (høyde / vis_antall);
			initFor = høyde;
		}
	}
}
