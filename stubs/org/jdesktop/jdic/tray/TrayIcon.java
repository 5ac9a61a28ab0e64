/*
 * Stand-in for JDIC's TrayIcon (JDIC is served by no registry): only the members that the server
 * calls, handing on to java.awt.TrayIcon. The Swing popup menu shows where the icon is clicked
 * for a popup; activating the icon sends its action listeners an event. Where the machine has no
 * tray, there is no icon and its listeners and menu do nothing.
 */
package org.jdesktop.jdic.tray;

import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.ImageIcon;
import javax.swing.JPopupMenu;

public class TrayIcon {
	private java.awt.TrayIcon awt;
	private JPopupMenu popup;

	public TrayIcon(ImageIcon icon, String caption) {
		if (!SystemTray.supported()) {
			return;
		}
		awt = new java.awt.TrayIcon(icon.getImage(), caption);
		awt.setImageAutoSize(true);
		awt.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				showPopup(e);
			}

			public void mouseReleased(MouseEvent e) {
				showPopup(e);
			}
		});
	}

	private void showPopup(MouseEvent e) {
		if (popup != null && e.isPopupTrigger()) {
			popup.setLocation(e.getX(), e.getY());
			popup.setInvoker(popup);
			popup.setVisible(true);
		}
	}

	public void addActionListener(ActionListener l) {
		if (awt != null) {
			awt.addActionListener(l);
		}
	}

	public void setPopupMenu(JPopupMenu menu) {
		popup = menu;
	}

	java.awt.TrayIcon getAwtIcon() {
		return awt;
	}
}
