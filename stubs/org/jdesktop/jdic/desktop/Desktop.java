/*
 * Stand-in for JDIC's Desktop (JDIC is served by no registry): opens a file with the desktop's
 * default application through java.awt.Desktop, and fails with DesktopException where the machine
 * has no desktop.
 */
package org.jdesktop.jdic.desktop;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.IOException;

public class Desktop {
	public static void open(File file) throws DesktopException {
		if (file == null || GraphicsEnvironment.isHeadless() || !java.awt.Desktop.isDesktopSupported()
				|| !java.awt.Desktop.getDesktop().isSupported(java.awt.Desktop.Action.OPEN)) {
			throw new DesktopException("No desktop to open " + file);
		}
		try {
			java.awt.Desktop.getDesktop().open(file);
		} catch (IOException e) {
			throw new DesktopException(e.toString());
		}
	}
}
