/*
 * Stand-in for JDIC's SystemTray (JDIC is served by no registry): only the members that the
 * server calls, handing on to java.awt.SystemTray. Where the machine has no tray, it adds nothing.
 */
package org.jdesktop.jdic.tray;

import java.awt.AWTException;
import java.awt.GraphicsEnvironment;

public class SystemTray {
	private static final SystemTray DEFAULT = new SystemTray();

	public static SystemTray getDefaultSystemTray() {
		return DEFAULT;
	}

	static boolean supported() {
		return !GraphicsEnvironment.isHeadless() && java.awt.SystemTray.isSupported();
	}

	public void addTrayIcon(TrayIcon ti) {
		if (supported()) {
			try {
				java.awt.SystemTray.getSystemTray().add(ti.getAwtIcon());
			} catch (AWTException e) {
				// no tray to show it in
			}
		}
	}

	public void removeTrayIcon(TrayIcon ti) {
		if (supported()) {
			java.awt.SystemTray.getSystemTray().remove(ti.getAwtIcon());
		}
	}
}
