/*
 * Search window: the user types a query in a TextBox, and a background thread sends it to the
 * server and turns the reply records into result rows through the inherited leggTilSang. The UI
 * thread and the search thread share søketekst, søkSID, søkStartet and søkFerdig. Each new search
 * raises søkSID, and a thread keeps working only while søkSID still equals the value it read, so
 * an older search stops between records. start must run before searching, since it sets the
 * network, the result vector and the window's stored id. The command list grows from the single
 * search command to the play and append commands once a search has run.
 */
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

class SoekeVindu extends ResultatListeVisning implements Runnable, CommandListener {
	//general
	private final static short DEF_LENGDE=10;
	/**
	 * Window definition kept in Lagring; id -1 means it has not been stored yet.
	 */
	private LagringsEnhet def;
	private Nettverk nettverk;
	private LokaleFiler lokaleFiler;
	private volatile boolean førSøk;
	private Command cOK, cAvbryt;
	private TextBox tbSpm;
	private volatile String søketekst;
	private volatile int søkSID, nstreamid;
	private volatile boolean søkStartet, søkFerdig;
	private String navn;
	//Commands
	private Kommando kÅpneSøk, kLeggTilSiste;
	private Vector kommandoer;
	private Kommando kSpillAv;
	//General
	SoekeVindu(int pos) {
		// Bytes 0 and 1 take the first two bytes of the int encoding of pos and byte 2 takes the
		// window type; the rest stay 0.
		byte[] vd=new byte[DEF_LENGDE];
		byte[] tmp=Nettverk.intToBytes(pos);
		vd[0]=tmp[0]; vd[1]=tmp[1];
		vd[2]=SØK;
		def=new LagringsEnhet();
		def.data=vd;
		def.id=-1;
		cAvbryt=cOK=null;
		navn="Søk";
	}
	SoekeVindu(LagringsEnhet lagringsEnhet) {
		def=lagringsEnhet;
		navn="Søk";
	}
	//Livssyklus
	void start(HovedVindu hv, Nettverk nettverk, LokaleFiler lokaleFiler, Lagring lagring) {
	super.hv=hv;
		this.nettverk=nettverk;
		this.lokaleFiler=lokaleFiler;
		if(def.id==-1) {
			def.id=lagring.leggTilVindu(def);
		}
		førSøk=true;
		ia=false;
		resultater=new Vector();
		klardim=nedersteidx=øversteidx=valgt=0;
	}
	void avslutt() {
		antiklargjør();
	}
	protected void oppdater() {
	}
	//utseende og klippe
	void paintOmråde(Graphics g, int y0) {
		if(førSøk) {
			g.setColor(BGFARGE_VANLIG);
			g.fillRect(0, y0, b, h);
			g.setColor(FARGE_TEKST);
			// The hint is centred vertically between y0 and h: with y0=20 and h=120 the baseline
			// is at 70.
			g.drawString("Trykk \"5\" for å søke...", b/2, y0+(h-y0)/2, Graphics.HCENTER|Graphics.BASELINE);
		}
		else
			defaultPaint(g, y0);
	}
	void lukk() {
	}
	void antiklargjør() {
		System.out.println("antiklargjør()");
		antiklargjørRL();
		tbSpm=null;
	}
	//Info
	String getTittel() { return navn; }
	int getType() { return SØK; }
	//GUI
	void nyttSøk() {
		// The TextBox and its commands are made once and reused; antiklargjør drops tbSpm, so the
		// next call rebuilds them.
		if(tbSpm==null) {
			tbSpm=new TextBox("Søk", "", 255, TextField.NON_PREDICTIVE|TextField.INITIAL_CAPS_WORD);
			cOK=new Command("OK", Command.OK, 1);
			cAvbryt=new Command("Avbryt", Command.CANCEL, 5);
			tbSpm.addCommand(cOK);
			tbSpm.addCommand(cAvbryt);
			tbSpm.setCommandListener(this);
		}
		tbSpm.setString("");
		System.out.println("setCurrent()");
		hv.setCurrent(tbSpm);
		System.out.println("setCurrent() {end}");
	}
	public void commandAction(Command command, Displayable displayable) {
		if(command==cOK) {
			String res=tbSpm.getString();
			utførSøk(res);
			navn=new StringBuffer("Søk: ").append(res).toString();
			System.out.println("return()");
			hv.retur();
			System.out.println("return() {end}");
		}
		else if(command==cAvbryt) {
			hv.retur();
		}
	}
	private void oppdaterKommandoer() {
		Image im;
		try {
			kommandoer=new Vector();
			// Kommando objects are created only once, so the identity checks in kommando() keep
			// matching across rebuilds of the vector.
			if(kÅpneSøk==null) {
				im=hv.lastBilde("/kmdsok.png");
				kÅpneSøk=new Kommando("Søk", "Nytt søk", Command.ITEM, 30, '5', im);
			}
			kommandoer.addElement(kÅpneSøk);
			if(!førSøk) {
				if(kSpillAv==null) {
					im=hv.lastBilde("/kmdspill.png");
					kSpillAv=new Kommando("Spill", "Legg til og spill av", Command.ITEM, 26, '3', im);
					im=hv.lastBilde("/kmdpned.png");
					kLeggTilSiste=new Kommando("+siste", "Legg til nederst", Command.OK, 20, '1', im);
				}
				kommandoer.addElement(kSpillAv);
				kommandoer.addElement(kLeggTilSiste);
			}
		} catch(IOException e) { System.out.println("---kunne ikke laste bilde--- {"+e.getMessage()); }
	}
	Vector getKommandoer() {
		oppdaterKommandoer();
		return kommandoer;
	}
	Vector getSkjulteKommandoer() { return null; }
	void kommando(Kommando kommando) {
		if(kommando==kÅpneSøk)
			nyttSøk();
		else if(resultater.size()>0) {
			SpillelisteVindu spillelisten=hv.getSpilleliste();
			Resultat r=(Resultat)resultater.elementAt(valgt);
			if(kommando==Kommando.OPP) {
				gåOpp();
				hv.oppdaterVindu();
			}
			else if(kommando==Kommando.NED) {
				gåNed();
				hv.oppdaterVindu();
			}
			else if(kommando==kSpillAv) {
				if(!r.erAlbum) {
					spillelisten.fjernAlle();
					int p=spillelisten.leggTil(r.uid, r.artist, r.tittel, r.kilde);
					spillelisten.settSpillerSang((short)p);
					hv.getSpiller().spillNå(r.kilde, r.uid, r.tittel, r.artist, spillelisten, null);
					hv.informer(new StringBuffer("Lagt til i ").append(spillelisten.getTittel()).toString());
				}
			}
			else if(kommando==kLeggTilSiste) {
				if(!r.erAlbum) {
					spillelisten.leggTil(r.uid, r.artist, r.tittel, r.kilde);
					hv.informer(new StringBuffer("Lagt til i ").append(spillelisten.getTittel()).toString());
				}
			}
		}
	}
	//resten
	private void utførSøk(String q) {
		//stopp gammelt søk
		førSøk=false;
		resultater.removeAllElements();
		resultater=new Vector();
		initialiserVisning();
		// The previous search is cancelled on the server only if its thread has claimed the query
		// and not yet finished; the 7-byte message carries that stream id at offset 6.
		if(søkStartet && !søkFerdig && nettverk.erTilkoblet()) {
			byte[] canc=new byte[7];
			Melding.hode(canc, canc.length, Melding.CANCEL);
			canc[6]=(byte)nstreamid;
			try { nettverk.sendMelding(canc, 0, canc.length); } catch(IOException e) { }
		}
		//start nytt søk
		synchronized(this) {
			// Raising søkSID under the lock makes any older thread drop out of its loops and leave
			// the new result list alone.
			søketekst=q;
			søkSID++;
			søkStartet=false;
			søkFerdig=false;
		}
		hv.nyeVinduKommandoer(this);
		hv.oppdaterVindu();
		new Thread(this).start();
	}
	public void run() {
		String q;
		int serialid;
		synchronized(this) {
			// If two searches start in quick succession, both threads may read the latest query;
			// the first one claims it and the other returns here.
			if(søkStartet) return;
			q=søketekst;
			serialid=søkSID;
			søkStartet=true;
		}
		System.gc();
		lokaleFiler.erTilgjengelig();
		if(nettverk.erTilkoblet() && søkSID==serialid) {
			try {
				nstreamid=nettverk.allokerStream(Melding.SEARCHRSLT);
				byte[] query=q.getBytes("UTF-8");
				byte[] meld=new byte[7+query.length];
				System.arraycopy(query, 0, meld, 7, query.length);
				meld[6]=(byte)nstreamid;
				Melding.hode(meld, meld.length, Melding.SEARCHMP3);
				nettverk.sendMelding(meld, 0, meld.length);
				// meld is passed as the buffer argument of the first read; after that, the buffer
				// of the last reply is passed instead.
				byte[] buffer=meld;
				while(søkSID==serialid) { //mens vi fremdeles gjenstår...
					Melding res=nettverk.nesteIStream(Melding.SEARCHRSLT, nstreamid, buffer);
					if(res==null) { //vi er frakoblet
						if(resultater.size()==0)
							visIngen();
						søkFerdig=true;
						return;
					}
					buffer=res.buffer;
					final int lengde=res.lengde;
					if(lengde==7) { //vi har fått slutt p. fra avsender (AVSLUTTET_STREAM)
						nettverk.avsluttStream(Melding.SEARCHRSLT, nstreamid);
						if(resultater.size()==0)
							visIngen();
						søkFerdig=true;
						return;
					}
					// The payload from byte 7 is a run of records. The first byte of each record
					// is its own length, read unsigned, so one record holds at most 255 bytes.
					// A newer search stops this one between records, so its results don't reach the
					// new list.
					for(short p=7; p<lengde && søkSID==serialid; ) {
						final short rlen=(short)Nettverk.unbyte(buffer[p]);
						if(rlen==0) { //indikasjon på "ferdig sendt"
							nettverk.avsluttStream(Melding.SEARCHRSLT, nstreamid);
							if(resultater.size()==0)
								visIngen();
							søkFerdig=true;
							return;
						}
						// A record needs at least 9 bytes and must end inside both the reply and
						// the buffer; otherwise the IOException goes to the catch below, and the
						// end of run finishes the search.
						if(rlen<5+4 || p+rlen>lengde || p+rlen>buffer.length) { //feil i subbuffer-deling
							hv.feil("Serveren sendte noen rare data på oss");
							throw new IOException();
						}
						final byte flags=buffer[p+1];
						if((flags & 0x20)==0x20) { p+=rlen; continue; } //gruppesøk hoppes over
						final int uid=Nettverk.bytesToInt(buffer, p+2);
						// From offset 6 a record holds three zero-terminated strings: title,
						// artist and album. For rlen=12 with bytes A,0,B,0,C,0 at offsets 6 to 11,
						// the title is 1 byte at 6, the artist 1 byte at 8 and the album 1 byte at
						// 10. A string with no terminator is cut at rlen.
						short p1=6;
						int len=0;
						while(p1<rlen && buffer[p+(p1++)]!=0) len++;
						String tittel=new String(buffer, p+6, len, "UTF-8");
						len=0;
						short p2=p1;
						while(p2<rlen && buffer[p+(p2++)]!=0) len++;
						String artist=new String(buffer, p+p1, len, "UTF-8"); 
						p1=p2;
						len=0;
						while(p2<rlen && buffer[p+(p2++)]!=0) len++;
						String album=new String(buffer, p+p1, len, "UTF-8");
						System.out.println(new StringBuffer("| sang, artist=").append(artist)
									.append(",sang=").append(tittel)
									.append(",flag1=").append((flags&0x80)==0x80)
									.append(",flag2=").append((flags&0x40)==0x40)
									.toString());
						leggTilSang(uid, Spiller.KILDE_NETTVERK, tittel, artist, album, (flags&0x80)==0x80, (flags&0x40)==0x40);
						p+=rlen; //neste melding
					}
				}
			} catch(IOException e) { }
		}
		System.out.println("og hit...");
		// This also runs when the network is down, when the search was replaced by a newer one, or
		// after an IOException; a replaced search leaves the newer one's flag and list alone.
		if(søkSID==serialid) {
			søkFerdig=true;
			if(resultater.size()==0)
				visIngen();
		}
	}
	/**
	 * Draws the message onto g at the centre of the area, then asks the main window to repaint.
	 */
	private void visIngen() {
		g.setColor(FARGE_TEKST);
		g.setFont(Vindu.fon);
		g.drawString("Ingen sanger funnet", b/2, h/2 ,	Graphics.BASELINE|Graphics.HCENTER);
		hv.oppdaterVindu();
	}
	void klargjør(int bredde, int høyde) {
		klargjørRL(bredde, høyde);
	}
}
