/*
 * Thread run by the JVM at shutdown: it shuts the UI down first, then calls quitAll on the network
 * server, then stops each protocol subsystem in array order.
 */
package main;

import net.NetServer;
import net.ProtocolSubsystem;

import ui.UI;

public class ShutdownHook extends Thread {
	private NetServer ns;
	private ProtocolSubsystem [] ps; 
	private UI ui;
	
	public ShutdownHook(NetServer ns, ProtocolSubsystem [] ps, UI ui) {
		super("Shutdown"); // set thread name
		this.ns = ns; 
		this.ps = ps; 
		this.ui = ui; 
	}
	
	@Override
	public void run() {
		ui.shutdown();
		
		ns.quitAll();
		for(ProtocolSubsystem p : ps) {
			p.stop();
		}
	}
}
