/*
 * Stand-in for JDIC's DesktopException (JDIC is served by no registry).
 */
package org.jdesktop.jdic.desktop;

public class DesktopException extends Exception {
	private static final long serialVersionUID = 1L;

	public DesktopException(String message) {
		super(message);
	}
}
