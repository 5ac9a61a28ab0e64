package ui.gui;

import cfg.ConfigManager;

import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.JOptionPane;

import main.FatalStartupException;

import music.MusicManager;

import net.NetServer;
import net.UserSession;

import ui.ErrorMessage;
import ui.SetupCanceledException;
import ui.UI;
import ui.gui.options.InitSetup;

/**
 * A basic GUI to the world.  Allows starting of searches and access to configuration, and that's all.
 * 
 */
public class GUI implements UI {
	/**
	 * Swing front end: main window, tray icon, splash screen and an error list gathered from the
	 * music and network managers.
	 */
	private ResourceBundle msg;
	private MainWindow mw;
	public MusicManager mm;
	private NetServer n;
	private SysTrayIcon si;
	private boolean mainWinOpen;
	private ConfigManager cfg;
	private ErrorInfoDialog ei;
	/**
	 * Error history merged from all reporters, capped at 1000 entries; the list shown in the
	 * window is indexed in the same order.
	 */
	private Vector<ErrorMessage> errors;
	private SearchTesterDialog src;
	private SplashFrame splash;
	
	public GUI(ConfigManager cfg,ResourceBundle msg, NetServer n, MusicManager mm) {
		this.msg = msg;
		this.mm = mm;
		this.n = n;
		this.cfg = cfg;
		mainWinOpen = false;
	}
	
	public void doInitialSetup() throws SetupCanceledException {
		// Do initial configuration here
		InitSetup isu = new InitSetup(this,cfg);
		isu.doInitialSetup(); // Throws SetupCanceledException on cancel
	}
	
	public void initialize() throws FatalStartupException {
		// The main window is created first because the error dialog uses it as owner and the
		// monitor threads push errors into it.
		mw = new MainWindow(this, cfg);
		mainWinOpen = true;
		si = new SysTrayIcon(this);
		ei = new ErrorInfoDialog(mw, this, null);
		this.initiateErrorMonitorThreads();
		splash = new SplashFrame(getText("spl_title"));
	}
	
	private void initiateErrorMonitorThreads() {
		// The vector must exist before the threads start, since they call putMessages at once.
		errors = new Vector<ErrorMessage>();
		// mm and n are used as ErrorReport sources, so both managers must implement ErrorReport.
		ErrorReportMonitor erm = new ErrorReportMonitor(mm, this);
		ErrorReportMonitor ern = new ErrorReportMonitor(n, this);
		erm.start();
		ern.start();
	}
	
	public void basicMessage(String title, String message) {
		JOptionPane.showMessageDialog(null, message, title, JOptionPane.INFORMATION_MESSAGE);
	}
	
	public void beginMain() {
		/*
		 * Begin main portion of UI
		 */
		if(cfg.getint("QuietStart") == 0)
			mw.showWindow();
		si.begin();
		// The splash is closed only after the window and tray icon are up.
		splash.dispose();
	}
	
	public void status(int status) {
		/*
		 * Update the current status of some operation
		 */
		if(splash != null) {
			if(cfg.getint("QuietStart") == 0) {
				splash.setVisible(true);
			}
			String smsg;
			switch(status) {
			case UI.INDEF:
				smsg = getText("spl_loading");
				break;
			case UI.MUSIC:
				smsg = getText("spl_music");
				break;
			case UI.NETWORK:
				smsg = getText("spl_network");
				break;
			default:
				// Unknown status codes, such as CANCELED, close the splash instead of showing
				// text.
				splash.dispose();
				return;
			}
			splash.setText(smsg);
		}
	}
	public void shutdown() {
		/*
		 * Close down the UI
		 */
		// Tell the systray icon to go away
		si.end();

		// Make the main window disappear
		mw.setVisible(false);
		
		// Dispose of the main window
		if(mainWinOpen) {
			if(mw != null) {
				mainWinOpen = false;
				mw.dispose();
			}
		}
	}
	
	public String getText(String index) {
		// Throws MissingResourceException for an unknown key.
		return msg.getString(index);
	}
	
	public void showMain() {
		mw.showWindow();
	}
	
	/**
	 * Stops the network and music first, then closes the UI.
	 */
	public void exitProgram() {
		n.quitAll();
		mm.stop();
		shutdown();
	}
	/**
	 * Returns a list of active connections to other instances.
	 * @return the connection list
	 */
	public UserSession[] getConnections() {
		return n.getConnections();
	}
	/**
	 * Displays the search dialog
	 */
	public void showSearch() {
		// Reopens the dialog after it was disposed; a dialog that is only hidden is reused.
		if(src == null || !src.isDisplayable()) {
			src = new SearchTesterDialog(mw, this, mm);
		}
		mm.requestUpdate();
		src.setVisible(true);
		src.toFront();
	}
	public void hideAllSubW() {
		
	}
	/**
	 * Tells the Error Info dialog to show the given error
	 * @param index the index of the error
	 */
	public void showErrorDetails(int index) {
		// The index comes from the error list in InformationOptionPane, which is built from this
		// same vector in the same order.
		ei.setError(errors.get(index));
		ei.setVisible(true);
	}

	/**
	 * Stores error messages for later retrieval
	 * @param newErrors the errors to add
	 */
	public synchronized void putMessages(ErrorMessage[] newErrors) {
		boolean isChanged = false;
		for(ErrorMessage em : newErrors) {
			// contains relies on identity equality of ErrorMessage, so the same snapshot objects
			// are not added twice.
			if(!errors.contains(em)) {
				errors.add(em);
				isChanged = true;
			}
		}
		// Trims the oldest entries before the window is updated, so the window's rows stay in step
		// with this vector.
		while(errors.size() > 1000) {
			errors.remove(0);
		}
		if(isChanged) {
			mw.setErrors(errors);
		}
	}
	public MusicManager getMm() {
		return mm;
	}
	public NetServer getNet() {
		return n;
	}
}
