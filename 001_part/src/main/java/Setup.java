/*
 * Drives the start-up screens: a welcome form, the list of saved servers with extra rows for a new
 * server and offline mode, and a recovery list after a failed connection. One listener serves all
 * these screens, so each show method sets mode first and commandAction dispatches on it. Picking a
 * server records the choice in Lagring and passes the Server, or null for offline, to
 * Hoved.notifiserServerValgFerdig. New servers go through ServerSetup, which calls back into
 * serverSetFullført.
 */
import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

/**
* GUI for konfigurering av div.
*/
class Setup implements CommandListener {
	private static final int INIT_SERV_SEL=0;
	private static final int KOBL_FEIL=1;
	private static final int FØRSTE=3;
	private List serv, conn;
	private Server lagrede[];
	private Hoved h;
	private Lagring l;
	private Display d;
	private Command cOK, cAvbryt, cSlett;
	/**
	 * Starts at 0, which is INIT_SERV_SEL, until a show method sets it.
	 */
	private int mode;
	public Setup(Hoved hoved, Lagring lagr) {
		h=hoved;
		l=lagr;
		cOK=new Command("OK", Command.OK, 1);
		cAvbryt=new Command("Avbryt", Command.BACK, 11);
		cSlett=new Command("Slett", Command.ITEM, 12);
		d=Display.getDisplay(hoved);
	}
	/**
	 * Returns null when the image can't be read; List.append accepts a null image, so such rows
	 * show text only.
	 */
	static Image lastBilde(String path) {
		Image im;
		try {
			im=Image.createImage(path);
		} catch(IOException e) { return null; }
		return im;
	}
	public void commandAction(Command command, Displayable displayable) {
		switch(mode) {
			case INIT_SERV_SEL:
				serverSelect(command);
			break;
			case KOBL_FEIL:
				kfNeste(command);
			break;
			case FØRSTE:
				if(command==cOK)
					visServerTilkoblingsListe();
				else
					h.avsluttAlle();
			break;
			default:
			break;
		}
	}
	//startup og init
	void visServerTilkoblingsListe() {
		mode=INIT_SERV_SEL;
		serv=new List("Koble til", Choice.IMPLICIT);
		d.setCurrent(serv);
		Image servImg=lastBilde("/server.png");
		Image offlineImg=lastBilde("/offline.png");
		Image newservImg=lastBilde("/add.png");
		lagrede=l.getServerListe();
		int i;
		// Saved servers take the first rows, so a row index below lagrede.length is also an index
		// into lagrede.
		for(i=0; i<lagrede.length; i++) {
			if(lagrede[i].name!=null)
				serv.append(lagrede[i].name, servImg);
			else
				serv.append("???", servImg);
		}
		//spesialvalg
		if(serv.size()==0) {
			serv.append("Koble til...", newservImg);
			serv.append("Frakoblet modus", offlineImg);
		}
		else {
			serv.append("Ny server", newservImg);
			serv.append("Frakoblet modus", offlineImg);
		}
		// The row of the server used last is preselected; with -1 the last row, offline mode, is
		// chosen instead.
		int dex=l.getForrigeId();
		if(dex!=-1) {
			for(i=0; i<lagrede.length; i++) {
				if(lagrede[i].id==dex) serv.setSelectedIndex(i, true);
			}
		}
		else
			serv.setSelectedIndex(serv.size()-1, true); //offline mode
		serv.setSelectCommand(cOK);
		serv.addCommand(cAvbryt);
		serv.addCommand(cSlett);
		serv.setCommandListener(this);
	}
	private void serverSelect(Command command) {
		final int ant=lagrede.length;
		final int sel=serv.getSelectedIndex();
		if(command==cOK) {
			// Rows after the saved servers: index ant is the new-server row and ant+1 is offline.
			// With no saved servers ant is 0, so "Koble til..." at row 0 opens ServerSetup and row
			// 1 is offline.
			if(sel==ant+1) { //frakoblet modus
				l.registrerTilkobling(-1); //frakoblet sesjon
				h.notifiserServerValgFerdig(null);
			}
			else if(sel==ant) { //ny server
				(new ServerSetup(serv, h, this)).visNyServerDialog();
			}
			else if(sel<ant) {
				//eksisterende server
				l.registrerTilkobling(lagrede[sel].id);
				h.notifiserServerValgFerdig(lagrede[sel]);
			}
		}
		else if(command==cAvbryt) {
			h.avsluttAlle();
		}
		else if(command==cSlett) {
			if(sel<ant) {
				// The list is reloaded and the row removed, which keeps rows and lagrede aligned
				// for later selections.
				l.slettServer(lagrede[sel]);
				lagrede=l.getServerListe();
				serv.delete(sel);
			}
		}
	}
	void serverSetFullført(Server res, boolean koble) {
		if(koble) {
			l.registrerTilkobling(res.id);
			h.notifiserServerValgFerdig(res);
		}
		else
			visServerTilkoblingsListe();
	}
	void visFørsteSkjerm() {
		mode=FØRSTE;
		Form run1=new Form("Velkommen til MP3Client Beta");
		Image logo=lastBilde("/logo.png");
		// Form.append(Image) does not accept null, so a missing logo is skipped.
		if(logo!=null)
			run1.append(logo);
		run1.append("BEGRENSET ALPHA-UTGIVELSE.\nDette er en uferdig versjon av Mobile Client, som brukes i forbindelse med intern testing. Hvis du ikke har uttrykkelig tillatelse fra utgiveren, Nordsoft, må du trykke Avbryt på den neste skjermen, og slette programmet. Uautorisert bruk og distribusjon vil resultere i rettslig forfølgelse.");
		run1.addCommand(cOK);
		run1.setCommandListener(this);
		d.setCurrent(run1);
	}
	Lagring getLagring() { return l; }
	void serverTilkoblingsFeil(IOException e, String tittel) {
		final Alert ale=new Alert(tittel, e.getMessage(), null, AlertType.ERROR);
		mode=KOBL_FEIL;
		conn=new List(tittel, Choice.IMPLICIT);
		conn.append("Koble til en server", lastBilde("/server.png"));
		conn.append("Fortsett i frakoblet modus", lastBilde("/offline.png"));
		conn.append("Avslutt program", null);
		conn.setSelectCommand(cOK);
		conn.addCommand(cAvbryt);
		conn.setCommandListener(this);
		// The alert is shown first, and conn follows when it is dismissed.
		d.setCurrent(ale, conn);
	}
	private void kfNeste(Command command) {
		if(command==cOK) {
		int valg=conn.getSelectedIndex();
			// The cases follow the order of the rows added in serverTilkoblingsFeil.
			switch(valg) {
				case 0:
					visServerTilkoblingsListe();
				break;
				case 1:
					h.notifiserServerValgFerdig(null);
				break;
				case 2:
					h.avsluttAlle();
				break;
			}
		}
		else if(command==cAvbryt) {
			h.avsluttAlle();
		}
	}
}
