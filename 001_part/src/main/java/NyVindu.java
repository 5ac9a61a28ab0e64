/*
 * Window of type NY titled "NY" whose lifecycle and drawing methods do nothing; it returns null
 * for both command lists.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

class NyVindu extends Vindu {
	void antiklargjør() {
	}

	void avslutt() {
	}

	String getTittel() {
		return "NY";
	}

	void klargjør(int b, int h) {
	}

	void paintOmråde(Graphics g, int y_offset) {
	}

	void start(HovedVindu hv, Nettverk n, LokaleFiler l, Lagring s) {
	}

	int getType() {
		return NY;
	}

	void lukk() {
	}

	void kommando(Kommando k) {
	}

	protected void oppdater() {
	}

	Vector getKommandoer() {
		return null;
	}

	Vector getSkjulteKommandoer() {
		return null;
	}

}
