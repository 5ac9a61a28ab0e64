import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * Hoved-MIDletten fra hvilke alt starter
 */
public class Hoved extends MIDlet implements CommandListener {
  private Nettverk n;
  private HovedVindu m;
  private Setup s;
  private LokaleFiler lf;
  private Lagring lagr;
  private boolean pauset;
  private boolean avslutt;

  public Hoved() {
    // Oppretter modulene
    try {
      avslutt = false;
      pauset = false;
      lagr = new Lagring();
      s = new Setup(this, lagr);
      n = new Nettverk(s);
      lf = new LokaleFiler(lagr);
      Spiller p = new Spiller(lagr, n, lf);
      m = new HovedVindu(lagr, n, p, this, s, lf);

      // Start relevante instanser
      if (lagr.erFørste()) {
        // Foerste gang programmet kjoeres vises oppstartsskjermen
        s.visFørsteSkjerm();
        m.init();
      } else {
        // Kobler til automatisk hvis en server er satt som standard
        if (lagr.alltidTilkoble() != null) {
          m.init();
          // The main window is initialised before connecting, because connecting resets and shows
          // it.
          notifiserServerValgFerdig(lagr.alltidTilkoble());
        } else {
          // Ellers viser vi standard servervalgsiden
          s.visServerTilkoblingsListe();
          m.init();
        }
      }
      // Ferdig oppstart
      lf.start();
    } catch (FatalStartup e) {
      // Oppstarten feilet
      Alert al = new Alert("Fatal error","Could not start (" + 
          e.toString() + ")", null, AlertType.ERROR); 
      al.setCommandListener(this);
      Display.getDisplay(this).setCurrent(al); 
    }
  }
 
  protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
    avsluttIntern();
  }

  protected void pauseApp() {
    if (!pauset) {
      // The flag prevents pausing twice when the platform sends repeated pause calls.
      m.pause();
    }
    pauset = true;
  }

  protected void startApp() throws MIDletStateChangeException {
    if (pauset) {
      // Only a real pause is followed by unpause; the first startApp finds the flag false and
      // skips it.
      m.unpause();
    }
    pauset = false;
  }

  void notifiserServerValgFerdig(Server s) {
    // Kobler opp til valgt server
    n.kobleTil(s);
    // Nullstiller hovedvinduet
    m.reset();
    // Viser hovedvinduet
    m.vis();

  }

  // Kalles for aa avslutte applikasjonen ("endelig")
  void avsluttAlle() {
    // The avslutt flag is never set in this class, so this branch is the one taken here.
    if (!avslutt) {
      avsluttIntern();
      // Ber plattformen avslutte
      notifyDestroyed();
    } else {
      // Tvunget avslutning
      System.exit(0);
    }
  }

  private void avsluttIntern() {
    // Modules are shut down in this order: window, network, local files, then storage.
    m.avslutt();
    n.avslutt();
    lf.avslutt();
    lagr.avslutt();
  }

  public void commandAction(Command c, Displayable d) {
    // Kalles fra feilvarselet ved oppstart
    avsluttAlle();
  }

}
