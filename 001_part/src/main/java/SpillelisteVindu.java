import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

class SpillelisteVindu extends Vindu
{
    private static final int LAGR_LENGDE = 27;
    private static final int FAST_LEN_SPILLELISTE = 9;

    private Image buffer;
    private Graphics g;

    private Vector sanger;

    private short sangpos; //posisjon
    private short scrollpos;
    private short sistepos;
    private short spillerpos;

    private short b;
    private short lsangpos;
    private short lscrollpos;
    private short lspillerpos;

    short h;
    private int klardim;

    private LagringsEnhet lag;
    //brukes til å finne ledig listenummer til navnet.
    private static boolean[] listeNummer = null;
    
    // Argumentet betyr først og fremst om spillelisten er ny. Men i så fall
    // er den også ulastet.
    private boolean erny;
    private boolean last;
    private boolean klar;

    private String navn;
    private RecordStore lager;
    private HovedVindu hv;
    private Kommando cSpill;
    private Kommando cSlett;

    private Lagring s;

    //int-array som gjenbrukes av getSang().
    //Denne trikset er for å unngå unødige new-kall.
    private int[] sangInfo;

    // Kommandoene som vises for vinduet, og OK, som ikke vises.
    private Vector kommandoer;
    private Vector skjulte;

    private boolean dennespiller;

    /**
     * Konstruktør brukt av HovedVindu til å lage en helt ny spilleliste.
     */
    SpillelisteVindu(int posisjon)
    {
	super();
	sanger = new Vector();
	klardim = 0;
	last = false;

	lag = new LagringsEnhet();

	//Nå gjenstår det bare å legge inn info i LagringsEnheten.
	byte[] b = new byte[LAGR_LENGDE];
	// Only the two low-order bytes of posisjon are kept, in the order intToBytes gives them.
	byte[] p = Nettverk.intToBytes(posisjon);
	b[0] = p[0];
	b[1] = p[1];
	//vindustype
	b[2] = SPILLELISTE;
	//scroll
	scrollpos = 0;
	sangpos = 0;
	spillerpos = -1;

	lsangpos = sangpos;
	lscrollpos = scrollpos;
	lspillerpos = spillerpos;

	// getNesteListeNr returns -1 once all ten numbers are taken, so the name then becomes
	// "Spilleliste 0".
	navn = "Spilleliste " + (getNesteListeNr()+1);
	p = navn.getBytes();
	// The name bytes start at offset 12 and their length goes in byte 11, after the player
	// position in bytes 9-10; with LAGR_LENGDE 27 this leaves 15 bytes for the name, so a longer
	// name makes arraycopy throw.
	System.arraycopy(p, 0, b, 12, p.length);

	b[11] = (byte) p.length;

	lag.data = b;
	erny = true;
    }

    /** 
     * Konstruktør som brukes av HovedVindu til å bruke en allerede
     * eksisterende spilleliste.
     */
    SpillelisteVindu(LagringsEnhet spec)
    {
	super();

	klardim = 0;
	lag = spec;

	//scroll
	sangpos = (short) Nettverk.kort(lag.data, 5);
	// The header reads the song position at offset 5, scroll at 7 and player position at 9, as
	// oppdater writes them.
	scrollpos = (short) Nettverk.kort(lag.data, 7);
	spillerpos = (short) Nettverk.kort(lag.data, 9);

	lsangpos = sangpos;
	lscrollpos = scrollpos;
	lspillerpos = spillerpos;

	navn = new String(lag.data, 12, Nettverk.unbyte(lag.data[11]));

	sanger = new Vector();
	last = false;
	erny = false;
    }


    /**
     * Starter vindet.
     */
    void start(HovedVindu hv, Nettverk n, LokaleFiler l, Lagring s)
    {
	if (last == false)
	{
	    sangInfo = new int[2];
	    this.s = s;
	    // hv is still unset on the first start, so building commands with songs here would fail;
	    // passing false only clears the list.
	    oppdaterKommandoer(false);

	    // A new list has no id until now: bytes 3-4 get the next list id, and the window record is
	    // stored to obtain lag.id before the record store is opened by that id.
	    if (erny == true)
	    {
		byte[] d = Nettverk.intToBytes(s.getNesteSpillelisteId());
		lag.data[3] = d[0];
		lag.data[4] = d[1];
		lag.id = s.leggTilVindu(lag);
	    }
	
	    try
	    {
		lager = s.getSpillelisteRS(Nettverk.kort(lag.data, 3));

		//Finner siste posisjon blant de lagrede sangene.
		{
		    sistepos = 0;

		    if (erny == false)
		    {
			// The comparator never returns EQUIVALENT, so two records with the same position keep
			// an arbitrary order; after the loop le holds the record with the highest position.
			RecordEnumeration re = lager.enumerateRecords(null, 
			new RecordComparator(){
			    public int compare(byte[] r1, byte[] r2)
			    { if (Nettverk.kort(r1, 0) > Nettverk.kort(r2, 0))
				return RecordComparator.FOLLOWS;
			    else return RecordComparator.PRECEDES;
			    } }, false);

			LagringsEnhet le = null;
			// A list opened again reads its songs anew.
			sanger.removeAllElements();

			while (re.hasNextElement())
			{
			    le = new LagringsEnhet();
			    le.id = re.nextRecordId();
			    le.data = lager.getRecord(le.id);
			    sanger.addElement(le);
			}

			// An empty store leaves le null and sistepos 0.
			if (le != null)
			    sistepos = (short) Nettverk.kort(le.data, 0);

		    }
		}

		}
	    catch (RecordStoreException e)
	    {
	    }

	    // hv is set only after the record store is read, so a RecordStoreException above still
	    // leaves the window loaded with sistepos possibly 0.
	    this.hv = hv;
	    // With hv set, the commands of the songs read back from a stored list can be built.
	    oppdaterKommandoer(sanger.size() > 0);
	    dennespiller = false;
	    last = true;
	    // Stored now: the next start reads the list back instead of making another one.
	    erny = false;
	    klar = false;
	}
    }


    void avslutt()
    {
	oppdater();

	antiklargjør();
	klar = false;
	last = false;

	try
	{ lager.closeRecordStore(); }
	catch (RecordStoreException e)
	{}
    }


    protected void oppdater()
    {
	// The header is written only when a position changed since the last save, and the l-fields are
	// brought level afterwards so the next call is a no-op.
	if ((lsangpos != sangpos) || (lscrollpos != scrollpos) || 
	    (lspillerpos != spillerpos))
	{
	    byte[] d;

	    d = Nettverk.intToBytes(sangpos);
	    lag.data[5] = d[0];
	    lag.data[6] = d[1];

	    d = Nettverk.intToBytes(scrollpos);
	    lag.data[7] = d[0];
	    lag.data[8] = d[1];

	    d = Nettverk.intToBytes(spillerpos);
	    lag.data[9] = d[0];
	    lag.data[10] = d[1];

	    s.settVindu(lag);

	    lsangpos = sangpos;
	    lscrollpos = scrollpos;
	    lspillerpos = spillerpos;
	}
    }


    void klargjør(int bredde, int høyde)
    {
	// The cache key is width plus height, so a new size with the same sum (e.g. 100x200 after
	// 200x100) keeps the old buffer.
	if (klardim != bredde + høyde)
	{
	    b = (short) bredde;
	    h = (short) høyde;
	    buffer = Image.createImage(bredde, høyde);
	    g = buffer.getGraphics();

	    g.setColor(BGFARGE_VANLIG);
	    g.fillRect(0 , 0, bredde, høyde);

	    klardim = bredde+høyde;
	    listeOppsett(høyde);
	    tegnAlle();

	    klar = true;
	}
    }


    void antiklargjør()
    {
	klar = false;
	buffer = null;
	g = null;
	klardim = 0;
    }


    void paintOmråde(Graphics g, int y0)
    {
	if (buffer != null)
	    g.drawImage(buffer, 0, y0, Graphics.LEFT | Graphics.TOP);
    }


    String getTittel()
    { return navn; }


    int getType()
    { return SPILLELISTE; }


    Vector getKommandoer()
    { return kommandoer; }


    Vector getSkjulteKommandoer()
    { return skjulte; }


    void kommando(Kommando k)
    {
	if (k == Kommando.OPP)
	{
	    if (sangpos > 0)
	    {
		sangpos--;

		// The old row is redrawn first to clear its highlight, then either the view scrolls or the
		// new row is drawn highlighted.
		tegnSang(sangpos+1);

		if (sangpos < scrollpos)
		    scroll(false);
		else
		    tegnSang(sangpos);

		hv.oppdaterVindu();
	    }
	}
	else if (k == Kommando.NED)
	{
	    if (sangpos < sanger.size()-1)
	    {
		sangpos++;

		tegnSang(sangpos-1);

		if (sangpos >= (scrollpos + vis_antall) )
		    scroll(true);
		else
		    tegnSang(sangpos);

		hv.oppdaterVindu();
	    }
	}
	else if (k == cSlett)
	{
	    // Removing a song above the playing one shifts it up one index, so the player index
	    // follows before the delete.
	    if (sangpos < spillerpos)
		spillerpos--;

	    slettSang(sangpos);
	    // Deleting the playing last row leaves the player on the row before it.
	    if (spillerpos >= sanger.size())
		spillerpos--;

	    hv.oppdaterVindu();
	}
	else if (k == cSpill || k == Kommando.OKKMD)
	{
	    hv.settSpilleliste(this);
	    spillNå(sangpos);
	    spillerpos = sangpos;
	    hv.oppdaterVindu();
	}
    }


    /**
     * Setter spillerpos og oppdaterer vinduet.
     */
    void settSpillerSang(short plass)
    {
	spillerpos = plass;
	hv.oppdaterVindu();
    }


    private void oppdaterKommandoer(boolean harNoenSanger)
    {
	Image im;

	if (harNoenSanger == true)
	{
	    if (cSlett == null)
	    {
		try
		{
		    im = hv.lastBilde("/kmdminus.png");
		    cSlett = new Kommando("Slett", 
				 "Fjern sang", Command.ITEM, 10, '2', im);

		    im = hv.lastBilde("/kmdspill.png");
		    cSpill = new Kommando("Spill", 
			 "Spill av", Command.OK, 9, '1', im);
		} catch (IOException e)
		{}
	    }

	    kommandoer = new Vector();
	    kommandoer.addElement(cSlett);
	    kommandoer.addElement(cSpill);
	    skjulte = new Vector();
	    skjulte.addElement(Kommando.OKKMD);
	}
	else
	{
	    kommandoer = new Vector();
	    skjulte = null;
	}
    }


    /**
     * Returnerer laveste ledige nummer mellom 0 og 9, eller -1.
     */
    private static int getNesteListeNr()
    {
	if (listeNummer == null)
	    listeNummer = new boolean[10];

	for (int i=0; i<listeNummer.length; i++)
	{
	    if (listeNummer[i] == false)
	    {
		listeNummer[i] = true;
		return i;
	    }
	}

	return -1;
    }


    void lukk()
    { avslutt(); }


    /**
     * Sletter sang.
     */
    void slettSang(int nrFraToppen)
    {
	LagringsEnhet lesa =
	    (LagringsEnhet) sanger.elementAt(nrFraToppen);

	sanger.removeElementAt(nrFraToppen);

	// Only deleting the last, selected song moves the selection up; otherwise the next song slides
	// into the same index.
	if (nrFraToppen ==  sanger.size() && sangpos == nrFraToppen
		&& sanger.size() > 0)
	{
	    //merk at sangpos bare endres ved prenesiell forflytning eller sletting
	    //av siste sang.
	    sangpos--;
	    tegnSang(sangpos);
	}

	try
	{
	    lager.deleteRecord(lesa.id);
	}
	catch (RecordStoreException e)
	{}

	if (nrFraToppen >= scrollpos &&
		nrFraToppen <  (scrollpos+vis_antall) )
	{
	    int y_slettes = (nrFraToppen - scrollpos) * enkelt_høyde;
	    // Rows below the deleted one are copied up one row height; the bottom row is then redrawn
	    // or filled with the background.
	    g.copyArea(0, y_slettes + enkelt_høyde,  b,
				    h - y_slettes - enkelt_høyde,
			    0, y_slettes, Graphics.LEFT | Graphics.TOP);


	    if (scrollpos + vis_antall - 1 < sanger.size())
	    {
		tegnSang(scrollpos + vis_antall - 1);
	    }
	    else
	    {
		g.setColor(BGFARGE_VANLIG);
		g.fillRect(0, h-enkelt_høyde, b, enkelt_høyde);
	    }

	    if (sanger.size() == 0)
	    {
		oppdaterKommandoer(false);
		hv.nyeVinduKommandoer(this);
	    }
	    else if (sangpos == nrFraToppen)
		tegnSang(sangpos);

	    hv.oppdaterVindu();
	}

	oppdaterAntall();
    }


    /**
     * Legger til sang innenfor generell posnr-range, men utenfor posnr-range
     * basert på par. pFraToppen, pga. ikke nok plass.
     */
    void leggTilEtter(int pFraToppen,  int uid, String artist, String navn, int kid)
    {
	LagringsEnhet etter;
	LagringsEnhet neste;

	// Inserting after the last song is a plain append.
	if (pFraToppen == sanger.size()-1)
	{
	    leggTil(uid, artist, navn, kid);
	    return;
	}

	if (pFraToppen <= spillerpos)
	{
	    spillerpos++;
	    //Gir spilleren info om neste sang, om denne listen spilles.
	    if (dennespiller == true)
		hv.getSpiller().settBgInfo(getSang(spillerpos+1));
	}

	LagringsEnhet før = (LagringsEnhet) sanger.elementAt(pFraToppen);
	int posdescf = Nettverk.kort(før.data, 0);

	etter = (LagringsEnhet) sanger.elementAt(pFraToppen+1);
	int posdesce = Nettverk.kort(etter.data, 0);

	//Kolliderer to sanger?
	if (posdescf + 1 >= posdesce)
	{
	    //Ja.

	    lagreSang(uid, artist, navn, kid, posdesce, pFraToppen+1);

	    int plass = posdesce;

	    // Each song in an unbroken run takes the next song's key until a gap larger than 1 is
	    // found or the end is reached.
	    while (plass < sistepos)
	    {
		neste = (LagringsEnhet) sanger.elementAt(sanger.indexOf(etter)+1);
		int p2 = Nettverk.kort(neste.data, 0);

		if (p2 - plass > 1) break; //ledig plass funnet
		else
		{
		    byte[] tmp = Nettverk.intToBytes(p2);
		    etter.data[0] = tmp[0];
		    etter.data[1] = tmp[1];
		    lagreSang(etter);

		    plass = p2;
		    etter = neste;
		}
	    }

	    if (plass < sistepos)
	    {
		// The last song of the run takes the first free key after its old one.
		int p = plass+1;
		byte[] tmp = Nettverk.intToBytes(p);

		etter.data[0] = tmp[0];
		etter.data[1] = tmp[1];

		lagreSang(etter);
		oppdaterAntall();
		return;
	    }

	    //Sistepos skal oppdateres.
	    byte[] id = Nettverk.intToBytes(++sistepos);
	    etter.data[0] = id[0];
	    etter.data[1] = id[1];
	    lagreSang(etter);
	}
	else //etteren har mange ledige heltallsnumre.
	{
	    // The new key lies a third of the way into the gap, at least 1 past the song before; e.g.
	    // neighbours at 10 and 20 give 13.
	    int plass = posdescf + Math.max(1, (posdesce-posdescf)/3);

	    lagreSang(uid, artist, navn, kid, plass, pFraToppen+1);
	}

	if (klar == true && ( (vis_antall + scrollpos) > pFraToppen+1) )
	{
	    tegnNy(pFraToppen+1);
	    hv.oppdaterVindu();
	}

	oppdaterAntall();
    }


    /**
     * Legger til sang på slutten av spillelisten, etter gitt format.
     * Returnerer sangens plass i listen.
     */
    int leggTil(int uid, String artist, String navn, int kid)
    {
	int np;

	// Above 20000 keys grow by 1 instead of 10, so the short stays below 32767 for longer.
	if (sistepos > 20000)
	{
	    // The post-increment stores the song at the old sistepos, so its key equals the last
	    // song's key.
	    np = sistepos++;
	}
	else
	{
	    np = sistepos+10;
	    sistepos = (short) np;
	}

	lagreSang(uid, artist, navn, kid, np, sanger.size());
	int pp = sanger.size()-1;
	System.out.println("pp=" + pp);
	oppdaterAntall();

	if (klar == true)
	{
	    if ( (vis_antall + scrollpos) > pp)
	    {
		tegnNy(pp);
		oppdaterKommandoer(true);
		if (hv.getAktiv() == this)
		{
		    hv.nyeVinduKommandoer(this);
		    hv.oppdaterVindu();
		}
	    }
	}

	//"null"-parametrene skal konverteres av lagreSang().
	return sanger.size()-1;
    }


    private void lagreSang(LagringsEnhet etter)
    {
	try
	{
	    lager.setRecord(etter.id, etter.data, 0, etter.data.length);
	}
	catch (RecordStoreException e)
	{
	    if (hv != null) hv.feil("Feil under lagring. Sanger kan ha forsvunnet.");
	}
    }


    private void lagreSang(int uid, String artist, String navn, 
						    int kid, int pdsc, int indeks)
    {
	byte[] entr = getSangBytes(uid, artist, navn, kid, pdsc);

	try
	{
	    LagringsEnhet sang = new LagringsEnhet();
	    sang.data = entr;
	    sang.id = lager.addRecord(entr, 0, entr.length);
	    sanger.insertElementAt(sang, indeks);
	}
	catch (RecordStoreException e)
	{
	    if (hv != null) hv.feil("Kunne ikke legge til sangen \"" + navn +
								"\". ");
	}
    }


    /**
     * Null-parametre blir tomme strenger.
     */
    private byte[] getSangBytes(int uid, String artist, String navn, 
						    int kid, int pdsc)
    {
	if (artist == null) artist = "";
	if (navn == null) navn = "";

	byte[] a = artist.getBytes();
	byte[] n = navn.getBytes();
	// Record layout: key (2 bytes), uid (4), source id (1), title length, title, artist length,
	// artist; 9 bytes plus both strings.
	byte[] entr = new byte[9 + n.length + a.length];

	//entr.length må regnes ut først pga. de faste verdiene.		
	System.arraycopy(n, 0, entr, 8, n.length);

	//tittel
	entr[7] = (byte) n.length;
	System.arraycopy(a, 0, entr, 9+n.length, a.length);

	//artist
	entr[8+n.length] = (byte) a.length;

	//fra-toppen-posisjon
	byte[] p = Nettverk.intToBytes(pdsc);
	entr[0] = p[0];
	entr[1] = p[1];

	p = Nettverk.intToBytes(uid);
	for (int i=0; i<4; i++)
	    entr[i+2] = p[i];

	entr[6] = (byte) kid;
	return entr;
    }

    
    /**
     * Denne kommandoen skal ikke tegne i onsynlige områder, og derfor
     * ser innsettingene i vektoren ikke på scrollen m.m.
     */
    private void tegnNy(int posisjon)
    {
	//Flytter den synlige sluttelementene, hvis mulig da
	if (posisjon <= scrollpos+vis_antall-2)
	{
	int p_vin = (posisjon - scrollpos)*enkelt_høyde;
	g.copyArea(0, p_vin + enkelt_høyde,b,
				    h - p_vin - enkelt_høyde*2, 0, 
				    p_vin + enkelt_høyde, Graphics.LEFT |
							    Graphics.TOP);
	}

	tegnSang(posisjon);
    }

    private void tegnSang(int p)
    {
	// Rows outside the view are skipped; the second test allows p = scrollpos + vis_antall, one
	// row past the view.
	if (p < scrollpos) return;
	if (p - scrollpos > vis_antall) return;

	LagringsEnhet le = (LagringsEnhet) sanger.elementAt(p);
	int ltit = Nettverk.unbyte(le.data[7]);
	String tittel = new String(le.data, 8, ltit);
	String artist = new String(le.data, 
	    ltit+9, Nettverk.unbyte(le.data[8+ltit]));

	int bg;

	if (p == sangpos)
	    bg = BGFARGE_VALGT;
	else
	    bg = BGFARGE_VANLIG;

	g.setColor(bg);
	int y = (p - scrollpos) * enkelt_høyde;
	g.fillRect(0, y, b, enkelt_høyde);


	if (p == spillerpos)
	{
	    g.setColor(FARGE_STREKER);
	    g.drawRect(0, y, b-1, enkelt_høyde-1);
	}

	g.setColor(FARGE_TEKST);
	StringBuffer labe = new StringBuffer();
	labe.append(artist).append("-").append(tittel);

	g.setFont(fon);
	g.drawString(labe.toString(), b/2, y, 
	    Graphics.HCENTER | Graphics.TOP);
    }


    private void tegnAlle()
    {
	int ende = Math.min(scrollpos + vis_antall, sanger.size());

	for (int i=scrollpos; i<ende; i++)
	    tegnNy(i);
    }


    /**
     * Ruller listen én linje opp eller ned.
     */
    private void scroll(boolean ned)
    {
	int ydif;

	if (ned)
	{
	    ydif = enkelt_høyde;
	    scrollpos++;
	}
	else
	{
	    ydif = 0;
	    scrollpos--;
	}

	// Scrolling down copies the area up by one row and draws the new bottom row; scrolling up
	// copies it down and draws the new top row.
	g.copyArea(0, ydif, b, h-enkelt_høyde, 0, enkelt_høyde-ydif, 
					    Graphics.LEFT | Graphics.TOP);

	if (ned) tegnSang(scrollpos+vis_antall-1);
	else tegnSang(scrollpos);
    }


    private void oppdaterAntall()
    {
    }


    /**
     * Returneres null, spilles ikke neste sang.
     */
    int[] getNesteSang()
    {
	// null marks that no song follows the playing one, including when the list is empty.
	if (spillerpos > sanger.size()-2) return null;
	return getSang(spillerpos+1);
    }


    /**
     * Går én sang frem, med grafisk respons.
     * @return nr. til sangen, eller null
     */
    int[] avanserSpiller()
    {
	int[] n = getNesteSang();

	if (n != null)
	{
	    // The old playing row is drawn before the index moves, then the new one is drawn with the
	    // player frame.
	    tegnSang(spillerpos++);
	    tegnSang(spillerpos);
	
	    if (hv.getAktiv() == this)
		hv.oppdaterVindu();
	}

	return n;
    }


    /**
     * The returned array is shared by every call, so a caller must copy it before calling again.
     */
    private int[] getSang(int index)
    {
	LagringsEnhet sang = (LagringsEnhet) sanger.elementAt(index);

	sangInfo[Spiller.SANGUID_SSUID] = Nettverk.bytesToInt(sang.data, 2);
	sangInfo[Spiller.SANGUID_KILDE] = Nettverk.unbyte(sang.data[6]);

	return sangInfo;
    }


    void spillNå(int idx)
    {
	LagringsEnhet sang = (LagringsEnhet) sanger.elementAt(idx);
	
	// The previous player row is redrawn so its frame is removed.
	short p = spillerpos;
	spillerpos = (short) idx;

	tegnSang(p);
	tegnSang(spillerpos);

	if (hv.getAktiv() == this)
	    hv.oppdaterVindu();
	
	byte[] d = sang.data;
	int uid = Nettverk.bytesToInt(d, 2);
	int src = Nettverk.unbyte(d[6]);
	int ltit = Nettverk.unbyte(d[7]);

	String tittel = new String(d, 8, ltit);
	String artist = new String(d, 
	    ltit + 9, Nettverk.unbyte(d[8+ltit]));

	hv.getSpiller().spillNå((byte) src, uid, tittel, artist, this, null);
    }


    void settSpiller()
    { dennespiller = true; }


    void settIkkeIBruk()
    { dennespiller = false; }


    int getSpillerIdx()
    { return spillerpos; }


    void fjernAlle()
    {
	sanger = new Vector();
	g.setColor(BGFARGE_VANLIG);
	g.fillRect(0, 0, b, h);

	if (hv.getAktiv() == this) hv.oppdaterVindu();

	try
	{
	    RecordEnumeration re = lager.enumerateRecords(null, null, false);
	    while (re.hasNextElement())
		lager.deleteRecord(re.nextRecordId());
	}
	catch (RecordStoreException e)
	{}
    }
}
