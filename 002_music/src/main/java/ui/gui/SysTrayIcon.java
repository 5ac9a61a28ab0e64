/*
 * Puts an icon in the system tray with a popup menu for showing the main window or shutting down.
 * begin and end are paired through isActive: begin builds a fresh icon and adds it only when none
 * is shown, and end removes it only when one is. Every listener registered here routes to
 * actionPerformed, where the shut-down item exits the program and any other source, the icon
 * itself or the show item, brings up the main window.
 */
package ui.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import org.jdesktop.jdic.tray.SystemTray;
import org.jdesktop.jdic.tray.TrayIcon;

public class SysTrayIcon implements ActionListener{

	private JMenuItem exi;
	private JMenuItem sho;
	private GUI ui;
	private TrayIcon ti;
	private boolean isActive;
	public SysTrayIcon(GUI gui) {
		ui = gui;
		isActive = false;
	}

	/**
	 * Builds and adds an icon only when none is active, so repeat calls do not add duplicates.
	 */
	public void begin(){
		if(!isActive){
			ti = getTrayIcon();
			SystemTray.getDefaultSystemTray().addTrayIcon(ti);
			isActive = true;
		}
	}
	
	public void end(){
		if(isActive){
		isActive = false;
		SystemTray.getDefaultSystemTray().removeTrayIcon(ti);
		}
	}
	
	private TrayIcon getTrayIcon(){
		ImageIcon trayIco = new ImageIcon("res/birdie-icon.png");
        TrayIcon trayIcon = new TrayIcon(trayIco, ui.getText("windowtitle"));
        trayIcon.addActionListener(this);
        
        JPopupMenu jpop = new JPopupMenu();
        
        sho = new JMenuItem("Show window");
        sho.addActionListener(this);
        exi = new JMenuItem("Shut down server");
        exi.addActionListener(this);
        
        jpop.add(sho);
        jpop.addSeparator();
        jpop.add(exi);
        trayIcon.setPopupMenu(jpop);
        
        return trayIcon;
	}
	
	public void actionPerformed(ActionEvent ea) {
		if(ea.getSource() == exi){
			ui.exitProgram();
		} else {
			ui.showMain();
		}
	}
}
