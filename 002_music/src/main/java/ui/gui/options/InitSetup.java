/*
 * Runs the first-time setup wizard and blocks the calling thread until the wizard reports an
 * outcome, and also serves as the wizard's OptionsManager by forwarding get and set calls to the
 * ConfigManager. doInitialSetup shows the wizard and waits on this object; setSetupComplete,
 * called by the wizard, records the outcome and wakes the waiter. On success it marks setup done
 * and stores the absolute form of the initial database path; on cancel doInitialSetup throws
 * SetupCanceledException.
 */
package ui.gui.options;

import cfg.ConfigManager;

import java.io.File;

import ui.SetupCanceledException;
import ui.gui.GUI;

public class InitSetup implements OptionsManager {

	private GUI gui;
	private ConfigManager cfg;
	private volatile boolean setupComplete;
	private volatile boolean setupSuccess;
	public InitSetup(GUI gui, ConfigManager cfg){
		this.gui = gui;
		this.cfg = cfg;
	}

	public void doInitialSetup() throws SetupCanceledException {
		// Reset so a repeated call waits for a new outcome instead of returning at once.
		setupComplete = false;
		InitSetupWizard isw = new InitSetupWizard(this,gui);
		isw.setVisible(true);
		// Loop guards against spurious wakeups and interrupts; the flags are checked under the
		// lock that setSetupComplete holds while it sets them, so no notifyAll is missed.
		synchronized(this){
			while(!setupComplete){
				try {
					this.wait();
				} catch (InterruptedException e) { /* noop */ }
			}
		}
		isw.dispose();
		if(!setupSuccess)
			throw new SetupCanceledException("Setup cancelled");
	}

	public synchronized void setSetupComplete(boolean setupSuccess) {
		if(setupSuccess){
			cfg.setint("InitialSetup",1);
			File defa = new File(cfg.getSetupString("InitialDBPath"));
			cfg.setstr("DBPath",defa.getAbsolutePath());
			gui.basicMessage("DEBUG", "Storing database in "+defa.getAbsolutePath()+". (now you know)");
		}
		setupComplete = true;
		this.setupSuccess = setupSuccess;
		notifyAll();
	}

	public int getInt(String string) {
		return cfg.getint(string);
	}

	public void setInt(String n, int v) {
		cfg.setint(n,v);
	}
	
	public void setStr(String n, String v) {
		cfg.setstr(n, v);
	}

	public String getStr(String string) {
		return cfg.getstr(string);
	}

	public void notifyChange() { /**no impl */}

}
