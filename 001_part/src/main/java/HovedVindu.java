/*
 * Draws and drives a phone screen made of four bands: a player strip at the top, a title bar, the
 * area of the current window from a ring of windows with side tabs naming its neighbours, and a
 * row of round command buttons at the bottom. init loads the window definitions from Lagring, or
 * makes three default windows, and picks the current window and its neighbours. It then sizes
 * everything and starts a Timer, while vis blocks until init has set basinit. Left and right keys
 * move around the ring and start a sliding effect, and informer shows a short message over the
 * player strip. Both effects are stepped by utførOppdatering on a 100 ms timer task that is
 * cancelled once effekt is back to F_INGEN. Key presses only highlight a button; the action runs
 * on release.
 */
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

class HovedVindu
    extends Canvas
    implements CommandListener
{
    private static final int ALLE=-1;

    /**
     * Bits combined in effekt: F_VENSTRE and F_HØYRE give the slide direction, F_INFORMER the
     * message overlay, and F_INGEN means no effect is running.
     */
    private static final short F_INGEN=0,F_VENSTRE=1,F_HØYRE=2,F_INFORMER=4;
    /**
     * Each band size is a percent of screen height with a pixel minimum; on a 160 pixel high
     * screen the player strip is max(40,30)=40.
     */
    private static final short SPILLER_H_PST=25,SPILLER_H_MIN=30;
    private static final short SIDE_H_PST=30,SIDE_H_MIN=85;
    private static final short SIDE_B_PST=6,SIDE_B_MIN=15;
    /**
     * Sample text used to fit the tab font: klargjørSider keeps the first font, largest first,
     * whose width for this string is under four fifths of the tab height.
     */
    private static final String LANG_SIDE_STRING="langlanglang";

    /**
     * Values of klikkside; INGEN (-1) means no tab is highlighted.
     */
    private static final short HØYRE=0,VENSTRE=1,INGEN=-1;
    private static final short KOMMANDO_Y_BUNN=4,KOMMANDO_H=16,KOMMANDO_H2=KOMMANDO_H/2,KOMMANDO_MELLOMROM=4,KOMMANDO_B=25;
    private static final int KOMMANDO_BG2=0xAAAAEE,KOMMANDO_BG=0xDDDDFF,KOMMANDO_BGKLIKK=0x000000;
    /**
     * ANTALL_STD_VISES is the number of standard commands drawn as buttons (play/pause and next);
     * window command buttons are numbered from this value upwards.
     */
    private static final int ANTALL_STD_VISES=2,OPPDATERING_INTERVALL=30000;
    private static final int SPILLER_REFRESH=1000,EFFEKT_INTERVALL=100;
    /**
     * The slide advances 20 percent per timer step, so one switch takes five 100 ms steps.
     */
    private static final short BYTTE_STEG_PST=20;
    /**
     * Number of timer steps the message stays up, about two seconds at EFFEKT_INTERVALL.
     */
    private static final int INFORMER_EFFEKT_LENGDE=20;
    private static final int INFORMER_BG=0xFFDDDD;

    private static final int OVERSKRIFT_HØYDE=18,BGFARGE_OVER=0xFFDDDD;

    private Display d;
    private Displayable helper;
    private Lagring s;
    private Hoved h;
    private Spiller p;
    private LokaleFiler lf;
    
    private Vector vinduer;
    /**
     * dette is the index of the current window; ldette is the last index written to storage,
     * compared in utførOppdatering.
     */
    private int dette,ldette;
    private int effekt;
    /**
     * Slide progress in percent, 0 to 100, always a multiple of BYTTE_STEG_PST.
     */
    private int bytte_effekt_mengde;
    private Vindu bytte_fra; //Bildet som kommer fra (motsatt side)
    /**
     * Effect timer task; it exists only while some effect bit is set.
     */
    private Oppdatering effektOppdat;
    private String infomelding;

    private int bredde,høyde;
    /**
     * sb and sh are the width and height of a side tab as drawn on screen; sp is its top y so that
     * it is vertically centred.
     */
    private int sb,sh,sp;
    private Vindu venstre,midten,høyre;
    private Font sidefont,liten;
    private Image vside,hside;
    private Nettverk n;
    /**
     * Set true at the end of init's synchronized block; vis waits on it, and avslutt and
     * sizeChanged only touch windows when it is set.
     */
    private boolean basinit;
    private Vector vinduKommandoer;
    private Kommando[] standardKommandoer;
    /**
     * klikk is the highlighted button slot in tegnKommandoer's numbering, or -1; klikkside is the
     * highlighted tab.
     */
    private int klikk,klikkside;
    private Timer oppdateringsTimer;
    private boolean avsluttet,skjult;
    private SpillelisteVindu vsl;
    /**
     * sph is the player strip height; vh is the window area height below the title bar.
     */
    private int vh,sph;
    /**
     * Hidden commands of the current window: registered as menu commands but never drawn as
     * buttons.
     */
    private Vector skjulteVK;
    private Hashtable bilder;
    private int info_effekt_igjen;

    /**
     * Only stores references; init must run before the canvas is shown or gets keys, because the
     * window ring and commands are created there.
     */
    HovedVindu(Lagring s,Nettverk n,Spiller p,Hoved h,Setup set,LokaleFiler lf) {
	super();
	d=Display.getDisplay(h);
	this.s=s;
	this.h=h;
	this.p=p;
	this.n=n;
	this.lf=lf;
	basinit=false;
    }

    /**
     * The slide branch is tested before the info branch, so during a slide the message is not
     * drawn until the slide ends.
     */
    protected void paint(Graphics g) {
	if (effekt==F_INGEN)
	    tegnNormal(g);
	else if ((effekt&(F_VENSTRE|F_HØYRE))!=0) 
	    tegnBytte(g);
	else if ((effekt&F_INFORMER)!=0) {
	    tegnNormal(g);
	    tegnInfoMelding(g);
	}
    }

    private void tegnNormal(Graphics g) {
	Vindu v=midten;
	int cy=g.getClipY();
	int ch=g.getClipHeight();
	// Clip tests keep partial repaints cheap: the player is drawn only when the clip starts above
	// the strip, as with repaintSpiller.
	if (cy<sph)
	    p.paint(g,bredde,sph); //Tegn spiller
	g.setColor(BGFARGE_OVER);
	g.fillRect(0,sph,bredde,OVERSKRIFT_HØYDE);
	g.setFont(sidefont);
	g.setColor(Vindu.FARGE_TEKST2);
	g.drawString(midten.getTittel(),bredde/2,sph,g.HCENTER|g.TOP);
    
	// Window area and tabs only when the clip reaches below the player strip.
	if (cy+ch>sph) {
	    v.paintOmråde(g,sph+OVERSKRIFT_HØYDE);
	    tegnSideKnapper(g);
	}

	if (cy+ch>høyde-KOMMANDO_Y_BUNN-KOMMANDO_H) {
	    tegnKommandoer(g);
	}
    }

    /**
     * Draws the old and new windows side by side, shifted by v_off. With bredde 200 and progress
     * 40, a left slide gives v_off=80-200=-120, so the new window sits at -120 and the old one at
     * 80. A right slide gives v_off=-80, putting the old window at -80 and the new at 120. At 100
     * the new window is at 0 either way.
     */
    private void tegnBytte(Graphics g) {
	int v_off=0;
	Vindu v,h;
	if ((effekt&F_VENSTRE)==F_VENSTRE) {
	    v=midten;
	    h=bytte_fra;
	    v_off=(bytte_effekt_mengde*bredde)/100-bredde;
	} else {
	    v=bytte_fra;
	    h=midten;
	    v_off=-(bytte_effekt_mengde*bredde)/100;
	}

	int cy=g.getClipY();
	int ch=g.getClipHeight();
	if (cy<sph)
	    p.paint(g,bredde,sph); //Tegn spiller
	g.setColor(BGFARGE_OVER);
	g.fillRect(0,sph,bredde,OVERSKRIFT_HØYDE);
	g.setFont(sidefont);
	g.setColor(Vindu.FARGE_TEKST2);
	// If the clip covers only the player strip, nothing further is drawn; the title bar has
	// already been cleared.
	if (cy+ch<=sph) return;
	g.translate(v_off,0);
	g.setColor(Vindu.FARGE_TEKST2);
	g.drawString(v.getTittel(),bredde/2,sph,g.HCENTER|g.TOP);
	v.paintOmråde(g,sph+OVERSKRIFT_HØYDE);
	g.translate(bredde,0); //Vindu 2
	g.setColor(Vindu.FARGE_TEKST2);
	g.drawString(h.getTittel(),bredde/2,sph,g.HCENTER|g.TOP);
	g.setColor(0x000000); //Sort
	// Thin black separator just left of the second window, in translated coordinates.
	g.drawLine(-1,sph,-1,høyde);
	h.paintOmråde(g,sph+OVERSKRIFT_HØYDE);
	// Undoes both translations so the tabs are drawn in screen coordinates.
	g.translate(-v_off-bredde,0); //Tilbake til normalt
	tegnSideKnapper(g);
    }

    /**
     * Centres the message in the player strip on a background 2 pixels wider than the text on each
     * side.
     */
    private void tegnInfoMelding(Graphics g) {
	g.setFont(sidefont);
	int h=sidefont.getHeight();
	int b=sidefont.stringWidth(infomelding);
	g.setColor(INFORMER_BG);
	g.fillRect((bredde-b-4)/2,(sph-h)/2,b+4,h);
	g.setColor(Vindu.FARGE_TEKST);
	g.drawString(infomelding,bredde/2,(sph-h)/2,g.HCENTER|g.TOP);
    }

    /**
     * Right-aligns as many buttons as fit: the count drops while the leftover width is negative,
     * so the last window commands are dropped first. Drawing starts at the leftover width with the
     * highest slot leftmost, and ends with play/pause at slot 1 and next at slot 0. For example,
     * with bredde 176 and three window commands, ktall is 5 and the first button is at
     * x=176-29*5-4=27.
     */
    private void tegnKommandoer(Graphics g) {
	int ktopp=høyde-KOMMANDO_Y_BUNN-KOMMANDO_H;
	int ktall=vinduKommandoer.size()+ANTALL_STD_VISES;
	int ktbredde=bredde-(KOMMANDO_B+KOMMANDO_MELLOMROM)*ktall-KOMMANDO_MELLOMROM;
	while (ktbredde<0) {
	    ktbredde+=KOMMANDO_B+KOMMANDO_MELLOMROM;
	    ktall--;
	}
	int i=ktbredde;
	int j=ktall-1;

	for (;j>=ANTALL_STD_VISES;j--) {
	    // Slot j shows window command j-ANTALL_STD_VISES, the same numbering keyPressed uses for
	    // klikk.
	    Kommando k=(Kommando)vinduKommandoer.elementAt(j-ANTALL_STD_VISES);

	    tegnEnKommandoHer(g,ktopp,i,j,k);
	    i+=KOMMANDO_B+KOMMANDO_MELLOMROM;
	}

	tegnEnKommandoHer(g,ktopp,i,j,standardKommandoer[3]);
	i+=KOMMANDO_B+KOMMANDO_MELLOMROM;
	j--;

	tegnEnKommandoHer(g,ktopp,i,j,standardKommandoer[2]);
    }

    /**
     * A pill made of a rectangle and a right circle in KOMMANDO_BG2, with the key character in a
     * left circle; a highlighted slot swaps the circle and text colours. Any image is
     * right-aligned to the button's right edge.
     */
    private void tegnEnKommandoHer(Graphics g,int ktopp,int i,int j,Kommando k) {
	g.setColor(KOMMANDO_BG2);
	g.fillRect(i+KOMMANDO_H2,ktopp+1,KOMMANDO_H2+1,KOMMANDO_H-1);
	g.fillArc(i+KOMMANDO_B-KOMMANDO_H,ktopp,KOMMANDO_H,KOMMANDO_H,0,360);
	if (klikk==j)
	    g.setColor(KOMMANDO_BGKLIKK);
	else
	    g.setColor(KOMMANDO_BG);
	g.fillArc(i,ktopp,KOMMANDO_H,KOMMANDO_H,0,360);
	if (klikk==j)
	    g.setColor(KOMMANDO_BG);
	else
	    g.setColor(KOMMANDO_BGKLIKK);
	g.setFont(liten);
	g.drawChar(k.getKnapp(),i+KOMMANDO_H2,ktopp+KOMMANDO_H-5,Graphics.BASELINE|Graphics.HCENTER);
	if (k.getBilde()!=null)
	    g.drawImage(k.getBilde(),i+KOMMANDO_B,ktopp,g.TOP|g.RIGHT);
    }

    private void tegnSideKnapper(Graphics g) {
	// Tab images are built sh wide and sb tall, so rotating them makes them sb wide and sh tall;
	// the right tab is anchored to the screen's right edge.
	g.drawRegion(vside,0,0,sh,sb,Sprite.TRANS_ROT90,0,sp,g.TOP|g.LEFT);
	g.drawRegion(hside,0,0,sh,sb,Sprite.TRANS_ROT270,bredde,sp,g.TOP|g.RIGHT);

	if (klikkside==VENSTRE) {
	    g.setColor(0x000000);
	    g.drawRect(0,sp,sb,sh);
	} else if (klikkside==HØYRE) {
	    g.setColor(0x000000);
	    g.drawRect(bredde-sb,sp,sb,sh);
	}
    }

    /**
     * Draws the neighbour's title on an unrotated strip; tegnSideKnapper rotates it when drawing.
     */
    private Image lagside(Vindu v) {
	Image siden=Image.createImage(sh,sb); //Etter 90bytte
	Graphics g=siden.getGraphics();
	g.setColor(0xAAFFAA);
	g.fillRect(0,0,sh,sb);
	g.setColor(Vindu.FARGE_TEKST);
	g.setFont(sidefont);
	g.drawString(v.getTittel(),0+sh/2,0,g.HCENTER|g.TOP);
	return siden;
    }

    /**
     * On a 160 pixel high screen: sh=max(85,48)=85, sp=37, sb=max(15,9)=15. If no font fits, the
     * small font from the last pass is kept.
     */
    private void klargjørSider() {
	sh=Math.max(SIDE_H_MIN,(høyde*SIDE_H_PST)/100);
	sp=(høyde-sh)/2;
	sb=Math.max(SIDE_B_MIN,(høyde*SIDE_B_PST)/100);
	int[] fontStørrelser=new int[] { Font.SIZE_LARGE,Font.SIZE_MEDIUM,Font.SIZE_SMALL };
	for (int i=0;i<fontStørrelser.length;i++) {
	    sidefont=Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_PLAIN,fontStørrelser[i]);
	    if (sidefont.stringWidth(LANG_SIDE_STRING)<(sh*4)/5) break;
	}
    }

    void init() {
	effekt=F_INGEN;
	avsluttet=false;
	helper=null;
	skjult=false;
	klikk=-1;klikkside=-1;
	int ant;
	// The block is synchronized so that vis, waiting on this object, sees basinit and is woken by
	// notifyAll.
	synchronized (this) {
	    vinduer=new Vector();
	    vinduKommandoer=new Vector();
	    skjulteVK=null;
	    liten=Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_PLAIN,Font.SIZE_SMALL);
	    standardKommandoer=new Kommando[4];
	    standardKommandoer[0]=new Kommando("Avslutt","Avslutt program",Command.EXIT,50,'0',null);
	    standardKommandoer[1]=new Kommando("Minimer","Minimer program",Command.ITEM,49,'#',null);
	    Image kpp=null,knxt=null;
	    bilder=new Hashtable();
	    // A missing image leaves null, and the button is then drawn without an image.
	    try {
		kpp=lastBilde("/kmdplaypause.png");
		knxt=lastBilde("/kmdff.png");
	    } catch (IOException e) { }
	    // Only slots 3 and 2 are drawn as buttons; exit and minimise appear only as menu commands.
	    standardKommandoer[3]=new Kommando("Spill/pause","Spill av/pause",Command.ITEM,30,'4',kpp);
	    standardKommandoer[2]=new Kommando("Neste","Neste sang",Command.ITEM,35,'6',knxt);
	
	    addCommand(standardKommandoer[0]);
	    addCommand(standardKommandoer[1]);
	    addCommand(standardKommandoer[3]);
	    addCommand(standardKommandoer[2]);

	    oppdateringsTimer=new Timer();
	    // Window refresh every 30 s and player refresh every second, both on the same Timer that
	    // effect tasks later join.
	    oppdateringsTimer.schedule(new Oppdatering(this),OPPDATERING_INTERVALL,OPPDATERING_INTERVALL);
	    oppdateringsTimer.schedule(p,SPILLER_REFRESH,SPILLER_REFRESH);
	
	    SpillelisteVindu lage=null;
	
	    // The stored index is used directly and must be below the number of windows.
	    dette=s.getVinduIndeks();ldette=dette;
	    // The stored windows come back in their stored order; byte 2 of a definition is its type.
	    LagringsEnhet def;
	    while ((def=s.nesteVinduDefinisjon())!=null) {
		// lage keeps the last play list window read.
		if (def.data[2]==Vindu.SPILLELISTE) { lage=new SpillelisteVindu(def);vinduer.addElement(lage); }
		else if (def.data[2]==Vindu.SØK) vinduer.addElement(new SoekeVindu(def));
		else if (def.data[2]==Vindu.KATALOG) vinduer.addElement(new KategoriVindu(def));
	    }
	    ant=vinduer.size();
	    // Defaults when storage has no windows: play list, search and catalogue at indices 0, 1
	    // and 2, with the play list current at index 0.
	    if (ant == 0) { //Hvis ingen vinduer har lest fra fil..
		lage=new SpillelisteVindu(ant++);vinduer.addElement(lage);
		vinduer.addElement(new SoekeVindu(ant++));
		vinduer.addElement(new KategoriVindu(ant++));
	    }

	    ((Vindu)vinduer.elementAt(dette)).start(this,n,lf,s); //Alltid klar vindu dette
	    effekt=F_INGEN;
	    bredde=getWidth();
	    høyde=getHeight();
	    sidefont=null;
	    sb=0;
	    klargjørSider();
	
	    velgVinduer(dette);
	
	    venstre.start(this,n,lf,s);høyre.start(this,n,lf,s);
	    lagSiderOgKommandoer();
	    // klargjør gets the full width and the height left under the player strip and title bar.
	    sph=Math.max((høyde*SPILLER_H_PST)/100,SPILLER_H_MIN);
	    vh=høyde-sph-OVERSKRIFT_HØYDE;
	    midten.klargjør(bredde,vh); //Hovedvindu, start..
	    venstre.klargjør(bredde,vh); høyre.klargjør(bredde,vh);
	    setCommandListener(this);
	    settSpilleliste(lage);
	
	    basinit=true;
	    notifyAll();
	}

	// Starting the remaining windows after the synchronized block lets vis return before they are
	// ready.
	for (int i=0;i<ant;i++) { //basinit først
	    Vindu t=(Vindu)vinduer.elementAt(i);
	    if (t!=venstre && t!=høyre && i!=dette) //Sjekk referanse!
		t.start(this,n,lf,s);
	}
	// The player is started only after every window has been started.
	p.startAction(this);
    }

    private void settNyttVindu(int valgt) {
	velgVinduer(valgt);
	lagSiderOgKommandoer();
    }

    /**
     * The ring wraps: with three windows and valgt 0, the left neighbour is (0-1+3)%3=2 and the
     * right one is 1.
     */
    private void velgVinduer(int valgt) {
	venstre=(Vindu)vinduer.elementAt((valgt-1+vinduer.size())%vinduer.size());
	høyre=(Vindu)vinduer.elementAt((valgt+1)%vinduer.size());
	midten=(Vindu)vinduer.elementAt(valgt);
	dette=valgt;
    }

    private void lagSiderOgKommandoer() {
	vside=lagside(venstre);
	hside=lagside(høyre);
	nyeVinduKommandoer(midten);
    }

    /**
     * Unregisters the old window's visible and hidden commands, then registers the new window's.
     * This must run whenever midten changes, since keyReleased looks keys up in vinduKommandoer.
     */
    void nyeVinduKommandoer(Vindu nyMidten) {
	int a=vinduKommandoer.size();
	for (int i=0;i<a;i++) //Fjern de "gamle" (nåværende) som ikke er aktuell
	    removeCommand((Kommando)vinduKommandoer.elementAt(i));
	if (skjulteVK!=null) {
	    a=skjulteVK.size();
	    for (int i=0;i<a;i++)
		removeCommand((Kommando)skjulteVK.elementAt(i));
	}
	vinduKommandoer=nyMidten.getKommandoer();
	skjulteVK=nyMidten.getSkjulteKommandoer();
	a=vinduKommandoer.size(); //Legg til nye (fra vindukommandoer)
	for (int i=0;i<a;i++)
	    addCommand((Kommando)vinduKommandoer.elementAt(i));
	if (skjulteVK!=null) {
	    a=skjulteVK.size();
	    for (int i=0;i<a;i++)
		addCommand((Kommando)skjulteVK.elementAt(i));
	}
    }

    void vis() {
	synchronized (this) {
	    while (!basinit)
		try { wait(); } catch (InterruptedException e) { }
	}
	d.setCurrent(this);
    }

    /**
     * The avsluttet flag makes repeat calls do nothing. If init never finished, only the flags are
     * set and h.avsluttAlle is called.
     */
    void avslutt() {
	if (!avsluttet) {
	    if (basinit) {
		oppdateringsTimer.cancel();
		if (effektOppdat!=null)
		    effektOppdat.cancel();

		int vs=vinduer.size();
		for (int i=0;i<vs;i++)
		    ((Vindu)vinduer.elementAt(i)).avslutt();
		System.out.println("AK'et alle (fjern meg)");
		p.avslutt();
	    }

	    basinit=false;
	    avsluttet=true;
	    h.avsluttAlle();
	}
    }

    void reset() {
    }

    /**
     * Shows an error alert, then returns to this canvas; the icon is null if the image cannot be
     * loaded.
     */
    void feil(String meld) {
	Image er=null;
	try { er=lastBilde("/error.png"); } catch (IOException e) { }
	Alert feil1=new Alert("MP3Client program feil",meld,er,AlertType.ERROR);
	d.setCurrent(feil1,this);
    }

    protected void sizeChanged(int w,int h) {
	// This may arrive before init; then only the size and tab metrics are stored, and windows and
	// tab images wait until basinit is set.
	bredde=w;høyde=h;
	if (basinit) {
	    sph=Math.max((høyde*SPILLER_H_PST)/100,SPILLER_H_MIN);
	    vh=høyde-sph-OVERSKRIFT_HØYDE;
	    venstre.klargjør(w,vh);
	    midten.klargjør(w,vh);
	    høyre.klargjør(w,vh);
	}
	klargjørSider();
	// The side images are made again at the new sh and sb, which tegnSideKnapper draws them at.
	if (basinit) { vside=lagside(venstre); hside=lagside(høyre); }
	repaint();
    }


    /**
     * Pressing only highlights a tab or button and repaints it; the action happens in keyReleased.
     * Window commands are searched first, so they shadow a standard command with the same key.
     */
    protected void keyPressed(int kc) {
	if (getGameAction(kc)==Canvas.LEFT) {
	    klikkside=VENSTRE;
	    oppdaterVindu();
	} else if (getGameAction(kc)==Canvas.RIGHT) {
	    klikkside=HØYRE;
	    oppdaterVindu();
	} else {
	    Enumeration e=vinduKommandoer.elements();
	    for (short i=ANTALL_STD_VISES;e.hasMoreElements();i++) {
		Kommando k=(Kommando)e.nextElement();
		if (k.getKnapp()==kc) {
		    klikk=i;
		    oppdaterKommandoer();
		    return;
		}
	    }
	    // Only play/pause and next are checked here, mapped to slots 1 and 0 as drawn.
	    for (short i=ANTALL_STD_VISES;i<standardKommandoer.length;i++) {
		if (standardKommandoer[i].getKnapp()==kc) {
		    klikk=i-ANTALL_STD_VISES;
		    oppdaterKommandoer();
		    return;
		}
	    }
	}
    }

    protected void keyReleased(int kc) {
	klikk=-1;klikkside=-1;
	int gakc=getGameAction(kc);
	if (gakc==Canvas.LEFT) {
	    // The new window is chosen before the effect starts, so startVenstreF takes bytte_fra from
	    // the new right neighbour, which is the old current window.
	    settNyttVindu((dette+vinduer.size()-1)%vinduer.size());
	    startVenstreF();
	    oppdaterVindu();
	} else if (gakc==Canvas.RIGHT) {
	    settNyttVindu((dette+1)%vinduer.size());
	    startHøyreF();
	    oppdaterVindu();
	} else if (gakc==Canvas.UP) {
	    midten.kommando(Kommando.OPP);	    
	} else if (gakc==Canvas.DOWN) {
	    midten.kommando(Kommando.NED);
	} else { //Kommando
	    Enumeration e=vinduKommandoer.elements();
	    while (e.hasMoreElements()) {
		Kommando k=(Kommando)e.nextElement();
		if (k.getKnapp()==kc) {
		    midten.kommando(k);
		    oppdaterKommandoer();
		    return;
		}
	    }
	    // All four standard commands are tried here, so '0' and '#' act on release without a
	    // highlight on press.
	    for (int i=0;i<standardKommandoer.length;i++) {
		if (standardKommandoer[i].getKnapp()==kc) {
		    commandAction(standardKommandoer[i],this);
		    oppdaterKommandoer();
		    return;
		}
	    }
	    // FIRE is reached only when no command key matched; it runs the hidden command whose key
	    // is 'O'.
	    if (gakc==Canvas.FIRE && skjulteVK!=null) {
		e=skjulteVK.elements();
		while (e.hasMoreElements()) {
		    Kommando k=(Kommando)e.nextElement();
		    if (k.getKnapp()=='O') {
			midten.kommando(k);
			oppdaterKommandoer();
			return;
		    }
		}		
	    }
	}
    }

    /**
     * Held up or down keys keep scrolling the current window.
     */
    protected void keyRepeated(int kc) {    
	if (getGameAction(kc)==Canvas.UP) {
	    midten.kommando(Kommando.OPP);	    
	} else if (getGameAction(kc)==Canvas.DOWN) {
	    midten.kommando(Kommando.NED);
	}
    }

    /**
     * Commands are matched by identity against the standard array. Next acts only when a play list
     * is set, it has a next song and the player is not stopped.
     */
    public void commandAction(Command c,Displayable src) {
	if (c==standardKommandoer[0]) { //Avslutt
	    avslutt();
	} else if (c==standardKommandoer[1]) { //Minimer
	    // Under MIDP 2, a null current displayable asks for the application to be moved to the
	    // background.
	    d.setCurrent(null);
	} else if (c==standardKommandoer[3]) { //Start/pause
	    p.togglePause();
	} else if (c==standardKommandoer[2]) { //Neste
	    if (vsl!=null && vsl.getNesteSang()!=null && !p.stoppet()) {
		vsl.avanserSpiller();
		vsl.spillNå(vsl.getSpillerIdx());
		oppdaterVindu();
	    }
	} else {
	    // Any other Kommando from the menu, hidden ones included, goes to the current window.
	    if (c instanceof Kommando) {
		midten.kommando((Kommando)c);
		return;
	    }
	}
    }

    private void oppdaterKommandoer() {
	repaint(0,høyde-KOMMANDO_H-KOMMANDO_Y_BUNN,bredde,KOMMANDO_H);
    }

    void oppdaterVindu() {
	repaint(0,sph,bredde,høyde-sph);
    }

    void repaintSpiller() {
	repaint(0,0,bredde,sph);
    }

    /**
     * The previous play list window is marked unused before the new one is given to the player.
     */
    void settSpilleliste(SpillelisteVindu s) {
	if (vsl!=null) vsl.settIkkeIBruk();
	s.settSpiller();
	vsl=s;
    }

    SpillelisteVindu getSpilleliste() {
	return vsl;
    }

    /**
     * A new effect task is scheduled only if no effect is running; otherwise the running task
     * serves. Each call restarts the 20-step countdown.
     */
    void informer(String info) {
	infomelding=info;
	if (effekt==F_INGEN) {
	    effektOppdat=new Oppdatering(this);
	    oppdateringsTimer.scheduleAtFixedRate(effektOppdat,EFFEKT_INTERVALL,EFFEKT_INTERVALL);
	}
	effekt|=F_INFORMER;
	info_effekt_igjen=INFORMER_EFFEKT_LENGDE;
	repaintSpiller();
    }

    void setCurrent(Displayable disp) {
	helper=disp;
	d.setCurrent(disp);
    }

    Spiller getSpiller() { return p; }

    /**
     * Returns to this canvas only if the screen shown through setCurrent is still the current one.
     */
    void retur() {
	if (d.getCurrent()==helper) {
	    d.setCurrent(this);
	    helper=null;
	}
    }

    protected void hideNotify() {
	p.settSkjult(true);
    }

    protected void showNotify() {
	p.settSkjult(false);
    }

    /**
     * Runs only when no helper screen is shown and the canvas is not already paused. It releases
     * window resources and the image cache, and unpause prepares the windows again with the stored
     * sizes.
     */
    protected void pause() {
	if (helper==null && !skjult) {
	    midten.antiklargjør();
	    venstre.antiklargjør();
	    høyre.antiklargjør();
	    skjult=true;
	    bilder.clear();
	}
    }

    protected void unpause() {
	if (skjult) {
	    skjult=false;
	    midten.klargjør(bredde,vh);
	    venstre.klargjør(bredde,vh);
	    høyre.klargjør(bredde,vh);
	}
    }

    //TIMER
    void utførOppdatering() {
	// Without effects: refreshes the current window and writes the window index to storage only
	// when it changed.
	if (effekt==F_INGEN) {
	    if (midten != null) midten.oppdater(); //Vindu aktivt. Last nytt innhold, nye elementer mm.
	    if (ldette!=dette) {
		s.setVinduIndeks(dette);
		ldette=dette;
	    }
	} else if ((effekt&(F_VENSTRE|F_HØYRE))!=0) { //Bytte vinduer..
	    bytte_effekt_mengde+=BYTTE_STEG_PST;
	    // Progress reaches exactly 100 because it always starts at a multiple of 20, for example
	    // 100-40=60 after a reversal.
	    if (bytte_effekt_mengde==100) {
		// Any info flag is kept, and the timer keeps running for it.
		effekt&=~(F_VENSTRE|F_HØYRE); //Nullstill venstre og høyre flagg
		if (effekt==F_INGEN) effektOppdat.cancel();
	    }
	    oppdaterVindu();
	} else if ((effekt&F_INFORMER)==F_INFORMER) {
	    if (--info_effekt_igjen==0) {
		effekt&=~F_INFORMER; //Fjern informasjonsvelde
		if (effekt==F_INGEN) effektOppdat.cancel();
	    }	    
	    repaintSpiller();
	}
    }

    Vindu getAktiv() {
	return midten;
    }

    /**
     * Reversing mid-slide mirrors progress, so a left slide 40 percent done continues as a right
     * slide at 60 from the same view. If only the message was running, the slide starts at 0 on
     * the existing task.
     */
    private void startHøyreF() {
	int effekt_var=effekt;
	effekt&=~F_VENSTRE;
	effekt|=F_HØYRE;
	bytte_fra=venstre;
	if (effekt_var==F_INGEN) {
	    bytte_effekt_mengde=0;
	    effektOppdat=new Oppdatering(this);
	    oppdateringsTimer.scheduleAtFixedRate(effektOppdat,EFFEKT_INTERVALL,EFFEKT_INTERVALL);
	} else if ((effekt_var&F_VENSTRE)==F_VENSTRE) {
	    bytte_effekt_mengde=100-bytte_effekt_mengde;
	} else bytte_effekt_mengde=0;
    }

    private void startVenstreF() {
	int effekt_var=effekt;
	effekt&=~F_HØYRE;
	effekt|=F_VENSTRE;
	bytte_fra=høyre;
	if (effekt_var==F_INGEN) {
	    bytte_effekt_mengde=0;
	    effektOppdat=new Oppdatering(this);
	    oppdateringsTimer.scheduleAtFixedRate(effektOppdat,EFFEKT_INTERVALL,EFFEKT_INTERVALL);
	} else if ((effekt_var&F_HØYRE)==F_HØYRE) {
	    bytte_effekt_mengde=100-bytte_effekt_mengde;
	} else bytte_effekt_mengde=0;
    }

    /**
     * Caches each image by path; if createImage throws IOException, nothing is cached and the
     * exception reaches the caller.
     */
    Image lastBilde(String path) throws IOException {
	Image lagret=(Image)bilder.get(path);
	if (lagret==null) {
	    lagret=Image.createImage(path);
	    bilder.put(path,lagret);
	}
	return lagret;
    }

}
