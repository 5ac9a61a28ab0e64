/*
 * Collects the settings for a saved server in two steps: a list that picks automatic or manual
 * addressing, then a form whose fields depend on that pick. Both constructors only store the
 * return screen and the Setup and create the commands, so visNyServerDialog is the entry point.
 * The form builders and oppdaterServer share the instance fields tfsn, tfpw and cb, plus tfport
 * for manual servers. On OK or Koble til, the values become a new Server, which is stored and
 * handed back to Setup.serverSetFullført.
 */
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

/**
* GUI for opprettelse og konfigurering av servere.
*/
class ServerSetup implements CommandListener {
	private static final int STANDARD_PORT=9888;
	/**
	 * Server being edited, or null when creating one; null makes oppdaterServer add the server
	 * instead of replacing it.
	 */
	private Server v;
	/**
	 * Screen that Avbryt returns to; tilbakeScreen is the one that Tilbake returns to from the
	 * form.
	 */
	private Displayable tilb;
	private Display d;
	private TextField tfsn, tfpw;
	private ChoiceGroup cb;
	private TextField tfport;
	private Displayable tilbakeScreen;
	private List nyServ;
	private Form info;
	private boolean auto;
	private Setup set;
	//GUI
	private Command cOK, cTilbake, cAvbryt, cKoble;
	ServerSetup(Displayable tilb, Hoved hoved, Setup set) {
		this.tilb=tilb;
		this.set=set;
		init(hoved);
	}
	ServerSetup(Displayable got, Server server, Hoved hoved, Setup set) {
		tilb=got;
		this.set=set;
		v=server;
		init(hoved);
	}
	private void init(Hoved hoved) {
		cOK=new Command("OK", Command.OK, 2);
		cTilbake=new Command("Tilbake", Command.BACK, 5);
		cAvbryt=new Command("Avbryt", Command.CANCEL, 10);
		cKoble=new Command("Koble til", Command.ITEM, 1);
		d=Display.getDisplay(hoved);
	}
	void visNyServerDialog() {
		nyServ=new List("Ny server", Choice.IMPLICIT);
		nyServ.append("Automatisk", Setup.lastBilde("/auto.png"));
		nyServ.append("Manuell adresse", Setup.lastBilde("/manual.png"));
		nyServ.setSelectCommand(cOK);
		nyServ.addCommand(cTilbake);
		nyServ.addCommand(cAvbryt);
		nyServ.setCommandListener(this);
		d.setCurrent(nyServ);
	}
	private void visServerSkjema(Displayable tilbake, boolean auto) {
		this.auto=auto;
		tilbakeScreen=tilbake;
		if(auto) {
			info=skjemaAuto();
		}
		else {
			info=skjemaManu();
		}
		d.setCurrent(info);
	}
	private Form skjemaAuto() {
		Form fA=new Form("Sett opp server");
		tfsn=new TextField("E-post adresse", "", 100, TextField.NON_PREDICTIVE|TextField.EMAILADDR);
		fA.append(tfsn);
		standardFelter(fA);
		return fA;
	}
	private Form skjemaManu() {
		Form fA=new Form("Sett opp server");
		tfsn=new TextField("Server adresse", "localhost", 100, TextField.NON_PREDICTIVE);
		tfport=new TextField("Server port", ""+STANDARD_PORT, 5, TextField.NUMERIC);
		fA.append(tfsn);
		fA.append(tfport);
		standardFelter(fA);
		return fA;
	}
	public void standardFelter(Form form) {
		tfpw=new TextField("Passord", "PASSORD", 100, TextField.NON_PREDICTIVE|TextField.PASSWORD);
		cb=new ChoiceGroup("Valg", Choice.MULTIPLE);
		cb.append("Koble til med en gang programmet starter", null);
		form.append(tfpw);
		form.append(cb);
		form.addCommand(cOK);
		form.addCommand(cAvbryt);
		// visServerSkjema sets tilbakeScreen to the choice list, so Tilbake is offered on either
		// form.
		if(tilbakeScreen!=null)
			form.addCommand(cTilbake);
		form.addCommand(cKoble);
		form.setCommandListener(this);
	}
	//abstrakt
	public void commandAction(Command command, Displayable source) {
		if(source==nyServ) {
			if(command==cOK) {
				// Row 0 is Automatisk, so choosing it gives the e-mail form, and row 1 gives the
				// host and port form.
				visServerSkjema(nyServ, (nyServ.getSelectedIndex()==0));
			}
			else
				d.setCurrent(tilb);
		}
		else if(source==info) {
			if(command==cOK) {
				// Passing false saves and goes back to the server list; Koble til passes true, so
				// Setup connects at once.
				set.serverSetFullført(oppdaterServer(), false);
			}
			else if(command==cKoble) {
				set.serverSetFullført(oppdaterServer(), true);
			}
			else if(command==cAvbryt) {
				d.setCurrent(tilb);
			}
			else if(command==cTilbake) {
				d.setCurrent(tilbakeScreen);
			}
		}
	}
	private Server oppdaterServer() {
		Server serv=new Server();
		serv.type=(auto?Server.TYPE_AUTO:Server.TYPE_MANUELL);
		serv.name=tfsn.getString();
		if(!auto) {
		String p=tfport.getString();
			// An empty port field becomes 0, since Integer.parseInt throws on an empty string;
			// automatic servers keep the default port 0.
			if(p.equals("")) p="0";
			serv.port=Integer.parseInt(p);
		}
		serv.password=tfpw.getString();
		if(v==null)
			set.getLagring().leggTilServer(serv);
		else
			set.getLagring().settServer(v.id, serv);
		// cb holds one option, so a one-slot array receives its selected flag.
		final boolean[] va=new boolean[1];
		cb.getSelectedFlags(va);
		if(va[0]) set.getLagring().settAutoTilkobling(serv.id);
		return serv;
	}
}
