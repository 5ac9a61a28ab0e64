/*
 * Frame that walks the user through setup as a series of named WizardStep panels, swapping the
 * centre panel on Back and Next. The steps are built once into a map keyed by name; each step
 * supplies its neighbours' names and which buttons it allows, and setButtons applies those flags.
 * Leaving a step goes through its hiding method, which can veto a forward move. Finish reports
 * success to InitSetup only if the current step accepts, while Cancel or closing the window asks
 * for confirmation and then reports failure.
 */
package ui.gui.options;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.HashMap;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;

import ui.gui.GUI;

public class InitSetupWizard extends JFrame implements WindowListener, ActionListener {

	private static final long serialVersionUID = 1L;
	private InitSetup is;
	private GUI gui;

	private JPanel main = null;
	private JPanel buttons = null;

	private JButton next = null;

	private JButton back = null;

	private JButton cancel = null;

	private JPanel buttonRow = null;

	private JButton finish = null;

	private JLabel image = null;
	/**
	 * Step name to step panel, filled on the first getStep call.
	 */
	private HashMap<String, WizardStep> steps;
	/**
	 * Step shown in the centre; showing and hiding are called on it as it enters and leaves.
	 */
	private WizardStep current;

	public InitSetupWizard(InitSetup is, GUI gui) {
		super();
		this.is = is;
		this.gui = gui;
		initialize();
		this.setLocationByPlatform(true);
	}

	/**
	 * This method initializes this
	 * 
	 */
	private void initialize() {
		this.setSize(new Dimension(600, 520));
		this.setContentPane(getMain());
		this.setTitle(gui.getText("wiz_windowtitle"));
		this.setResizable(false);
		this.addWindowListener(this);
		// Closing runs windowClosing, which asks for confirmation; the frame stays open and
		// InitSetup disposes it once an outcome is recorded.
		this.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		this.setIconImage(Toolkit.getDefaultToolkit().getImage("res/birdie-icon.jpg"));
	}

	/**
	 * This method initializes main
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getMain() {
		if (main == null) {
			image = new JLabel();
			image.setIcon(new ImageIcon("res/wiz-side.jpg"));
			main = new JPanel();
			main.setLayout(new BorderLayout());
			main.add(getButtons(), BorderLayout.SOUTH);
			main.add(image, BorderLayout.WEST);
			current = getStep("Welcome");
			main.add(current, BorderLayout.CENTER);
			current.showing();
			// Relies on getButtons having run above, since setButtons uses the button fields
			// directly.
			setButtons(current);
		}
		return main;
	}

	/**
	 * This method initializes buttons	
	 * 	
	 * @return javax.swing.JPanel	
	 */
	private JPanel getButtons() {
		if (buttons == null) {
			buttons = new JPanel();
			buttons.setLayout(new BorderLayout());
			buttons.add(getButtonRow(), BorderLayout.EAST);
			buttons.setBorder(new EmptyBorder(10, 10, 10, 10));
		}
		return buttons;
	}

	/**
	 * This method initializes next	
	 * 	
	 * @return javax.swing.JButton	
	 */
	private JButton getNext() {
		if (next == null) {
			next = new JButton();
			next.setText(gui.getText("wiz_btnnext"));
			next.addActionListener(this);
		}
		return next;
	}

	/**
	 * This method initializes back	
	 * 	
	 * @return javax.swing.JButton	
	 */
	private JButton getBack() {
		if (back == null) {
			back = new JButton();
			back.setText(gui.getText("wiz_btnback"));
			back.addActionListener(this);
		}
		return back;
	}

	/**
	 * This method initializes cancel	
	 * 	
	 * @return javax.swing.JButton	
	 */
	private JButton getCancel() {
		if (cancel == null) {
			cancel = new JButton();
			cancel.setText(gui.getText("wiz_btncancel"));
			cancel.addActionListener(this);
		}
		return cancel;
	}

	/**
	 * This method initializes buttonRow
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getButtonRow() {
		if (buttonRow == null) {
			buttonRow = new JPanel();
			buttonRow.setLayout(new FlowLayout());
			buttonRow.add(getBack(), null);
			buttonRow.add(getNext(), null);
			buttonRow.add(getFinish(), null);
			buttonRow.add(getCancel(), null);
		}
		return buttonRow;
	}

	/**
	 * This method initializes finish	
	 * 	
	 * @return javax.swing.JButton	
	 */
	private JButton getFinish() {
		if (finish == null) {
			finish = new JButton();
			finish.setText(gui.getText("wiz_btnfinish"));
			finish.addActionListener(this);
		}
		return finish;
	}

	/**
	 * Enables each button per the step's flags; Enter goes to Next when allowed, else to Finish,
	 * and if neither is allowed the previous default button stays.
	 */
	void setButtons(WizardStep ws){
		next.setEnabled(ws.isNext());
		back.setEnabled(ws.isBack());
		cancel.setEnabled(ws.isCancel());
		finish.setEnabled(ws.isFinish());
		if(ws.isNext())
			this.getRootPane().setDefaultButton(next);
		else if(ws.isFinish())
			this.getRootPane().setDefaultButton(finish);
	}

	/**
	 * Builds all four steps on first use, keyed by their own getStepName; an unknown name returns
	 * null, which setCurrent checks.
	 */
	private WizardStep getStep(String stepName){
		if(steps == null){
			steps = new HashMap<String, WizardStep>();
			WizardWelcomeStep s1 = new WizardWelcomeStep(gui);
			steps.put(s1.getStepName(), s1);
			WizardAddressStep s2 = new WizardAddressStep(gui,is);
			steps.put(s2.getStepName(), s2);
			WizardNetworkStep s3 = new WizardNetworkStep(gui,is,this);
			steps.put(s3.getStepName(), s3);
			WizardMusicStep s4 = new WizardMusicStep(gui,is,this);
			steps.put(s4.getStepName(), s4);
		}

		return steps.get(stepName);
	}

	/**
	 * On Yes the current step is told it is being left by cancel, then InitSetup is told setup
	 * failed; returns whether the user confirmed.
	 */
	private boolean cancelSetup() {
		int t = JOptionPane.showConfirmDialog(this, gui.getText("wiz_exitmsg"), gui.getText("wiz_windowtitle"), JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE);
		if(t == JOptionPane.YES_OPTION){
			current.hiding(true);
			is.setSetupComplete(false);
			return true;
		}
		else
			return false;
	}

	public void windowActivated(WindowEvent arg0) { }

	public void windowClosed(WindowEvent arg0) { }

	public void windowClosing(WindowEvent arg0) {
		cancelSetup();
	}

	public void windowDeactivated(WindowEvent arg0) { }

	public void windowDeiconified(WindowEvent arg0) { }

	public void windowIconified(WindowEvent arg0) { }

	public void windowOpened(WindowEvent arg0) { }

	public void actionPerformed(ActionEvent ea) {
		Object src = ea.getSource();
		if(src == next){
			String nnext = current.getNextStep();
			setCurrent(nnext,false);
		} else if(src == back){
			String nprev = current.getPrevStep();
			setCurrent(nprev,true);
		} else if(src == cancel){
			cancelSetup();
		} else if(src == finish){
			// Finish completes only if the current step accepts leaving; otherwise the wizard
			// stays on it.
			if(current.hiding(false)){
				is.setSetupComplete(true);
			}
		}
	}

	private void setCurrent(String newname, boolean isCancel) {
		// Moves only to a known step name. hiding is called first in either direction, but on Back
		// the trailing isCancel makes its answer irrelevant, so e.g. Back from a step with invalid
		// input still moves while Next would stay.
		if(newname!=null && getStep(newname)!=null && (current.hiding(isCancel) || isCancel)){
			main.remove(current);
			current = getStep(newname);
			main.add(current, BorderLayout.CENTER);
			current.showing();
			setButtons(current);
			// Toggling visibility forces the newly added panel to be laid out and repainted.
			current.setVisible(false);
			current.setVisible(true);
		}
	}

}
