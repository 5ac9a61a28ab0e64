/*
 * First wizard page. It shows a localized title above a wrapped, read-only intro text. Back and
 * Finish are turned off, Next leads to "Address", and getPrevStep returns null because no page
 * comes before it.
 */
package ui.gui.options;

import java.awt.BorderLayout;

import javax.swing.JLabel;
import javax.swing.JTextArea;

import ui.gui.GUI;

public class WizardWelcomeStep extends WizardStep {
	private static final long serialVersionUID = 1L;
	private JLabel textintro;
	private JTextArea intromsg;

	public WizardWelcomeStep(GUI gui) {
		super(gui);
		// Clears the flags that isBack and isFinish report.
		back=false;
		finish=false;
		initialize();
	}

	@Override
	public void initialize() {
		textintro = new JLabel();
		setHeader(textintro);
		textintro.setText(gui.getText("wiz_introtitle"));
		// BorderLayout places the title in the north and lets the intro text fill the rest of the
		// page.
		this.setLayout(new BorderLayout());
		this.add(textintro, BorderLayout.NORTH);
		this.add(getIntromsg(), BorderLayout.CENTER);
	}

	/**
	 * This method initializes intromsg
	 *
	 * @return javax.swing.JTextArea
	 */
	private JTextArea getIntromsg() {
		// Built on first use: word-wrapped, not editable, and padded by addBorder.
		if(intromsg == null) {
			intromsg = new JTextArea();
			intromsg.setEditable(false);
			intromsg.setLineWrap(true);
			intromsg.setWrapStyleWord(true);
			intromsg.setText(gui.getText("wiz_introtext"));
			addBorder(intromsg);
		}
		return intromsg;
	}

	@Override
	public String getStepName() {
		return "Welcome";
	}

	@Override
	public String getNextStep() {
		return "Address";
	}

	@Override
	public String getPrevStep() {
		return null;
	}


}
