/*
 * Base panel for the wizard pages. It holds the GUI used for localized text, the background
 * colour, and the Next, Back, Finish and Cancel flags, which subclasses clear in their
 * constructors. Pages name each other through getStepName, getNextStep and getPrevStep. showing
 * and hiding are hooks around display, and hiding's default result lets the page be left.
 */
package ui.gui.options;

import java.awt.Color;
import java.awt.Font;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import ui.gui.GUI;

public abstract class WizardStep extends JPanel{
	protected GUI gui;
	protected boolean next = true;
	protected boolean back = true;
	protected boolean finish = true;
	protected boolean cancel = true;
	protected Color BG;
	
	/**
	 * The background defaults to white.
	 */
	public WizardStep(GUI gui) {
		this(gui, Color.WHITE);
	}
	
	public WizardStep(GUI gui, Color bg) {
		super();
		this.gui = gui;
		this.BG=bg;
		// The page itself gets a 10-pixel empty border on every side.
		addBorder(this);
		this.setBackground(BG);
	}
	
	/**
	 * Not called here; each subclass calls it at the end of its own constructor, after setting its
	 * fields.
	 */
	public abstract void initialize();
	
	/**
	 * Headers use 25-point plain Arial with the same 10-pixel padding.
	 */
	protected void setHeader(JLabel hdr){
		hdr.setFont(new Font("Arial",Font.PLAIN, 25));
		addBorder(hdr);
	}
	
	protected void addBorder(JComponent c){
		c.setBorder(new EmptyBorder(10,10,10,10));
	}
	
	public abstract String getStepName();
	public abstract String getNextStep();
	public abstract String getPrevStep();
	public void showing(){}
	public boolean hiding(boolean isCancel){
		return true;
	}
	
	public boolean isBack() {
		return back;
	}
	public boolean isCancel() {
		return cancel;
	}
	public boolean isFinish() {
		return finish;
	}
	public boolean isNext() {
		return next;
	}
	
	public void alert(String msg){
		JOptionPane.showMessageDialog(this, msg, gui.getText("wiz_windowtitle"), JOptionPane.WARNING_MESSAGE);
	}
}
