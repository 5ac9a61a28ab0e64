import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

/**
 * Denne er laget for &aring; endre hvordan Kommandoene presenteres, blant 
 * annet ved &aring; gj&oslash;re mulig &aring; legge til fake opp/ned for &aring; 
 * navigere i skjermen. 
 */
public class Kommando extends Command { 

	/**
	 * Up and down steps for moving within the screen, told apart by erOpp and erNed.
	 */
	static final Kommando OPP = new Kommando(true), NED=new Kommando(false);
	
	static final Kommando OKKMD = new Kommando("OK", "OK", Command.OK, 1, 'O', null);
	
	
	private char tall;
	private Image img;
	private boolean opp;
	private boolean ned;
	private boolean skjult;
	
	Kommando(boolean erOpp) {
		super("Opp/ned", Command.ITEM, 100);
		opp = erOpp;
		ned = !erOpp;
	}
	
	/**
	 * Visible label is prefixed with the key, e.g. tall '9' and "Ned" give "9)Ned" and "9) FF
	 * Ned".
	 */
	Kommando(String kort, String lang, int type, int prio, char tall, Image img) {
		super(new StringBuffer(String.valueOf(tall)).append(")").append(kort).toString(), 
			  new StringBuffer(String.valueOf(tall)).append(") ").append(lang).toString(), type, prio);
		this.tall = tall;
		this.img = img;
	}
	
	/**
	 * Lager en skjult kommando uten tall og bilde.
	 */
	public Kommando(String kortTekst, String langTekst, int type, int prio) {
		super(kortTekst, langTekst, type, prio);
		skjult = true;
	}

	char getKnapp() {
		return tall;
	}
	
	Image getBilde() {
		return img;
	}
	
	boolean erOpp() {
		return opp;
	}
	boolean erNed() {
		return ned;
	}	
	
	boolean erSkjult() {
		return skjult;
	}
	
}
