/*
 * A wizard page that runs inbound and outbound network tests through NetworkTestingThread and
 * shows their progress as rows in a growing grid. The page is the thread's listener: each Begin
 * callback adds a heading row, and each Complete callback puts a pass or fail label beside it and,
 * on failure, adds a box with the error text. Tests start the first time the page is shown; Cancel
 * stops them, and Restart clears the grid and runs them again. outFail and inDone carry state
 * between callbacks, and inboundComplete is what treats a run as finished. The Finish flag is
 * cleared.
 */
package ui.gui.options;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.border.EmptyBorder;

import ui.gui.GUI;

public class WizardNetworkStep extends WizardStep implements NetworkTestListener, ActionListener{
	private static final long serialVersionUID = 1L;
	private OptionsManager is;
	private JLabel lblHdr = null;
	private JPanel pnlTop = null;
	private JLabel lblDesc = null;
	private JLabel lblDesc2;
	private JPanel pnlTesting = null;
	private Font ftest;
	private NetworkTestingThread ntt;
	/**
	 * Last grid row used in the test panel. addTestBegin and addAdditionalInfo move to a new row,
	 * and addTestResult reuses the current one so a result lands beside its heading.
	 */
	private int row;
	/**
	 * Port read at the start of each run and appended to the server-time error text.
	 */
	private int port;
	private JPanel pnlBottom = null;
	private JButton btnCancel = null;
	private JButton btnRestart = null;
	private JLabel lblDesc3;
	/**
	 * Set when the outbound test fails; inboundComplete checks it before showing the all-good
	 * line.
	 */
	private boolean outFail;
	/**
	 * True once inbound results arrive; hiding uses it to decide whether a run is still going.
	 */
	private boolean inDone;

	public WizardNetworkStep(GUI gui, OptionsManager is, InitSetupWizard isw) {
		super(gui);
		this.is=is;
		// Clears the flag that isFinish reports.
		finish=false;
		ftest=new Font("Arial",Font.BOLD, 12);
		initialize();
	}

	@Override
	public String getNextStep() {
		return "Music";
	}

	@Override
	public String getPrevStep() {
		return "Address";
	}

	@Override
	public String getStepName() {
		return "Network";
	}

	/**
	 * This method initializes this
	 * 
	 * @return void
	 */
	public void initialize() {
		// The bottom button panel takes all spare height and anchors south-east, which keeps
		// Cancel and Restart in the lower right corner.
		GridBagConstraints gridBagConstraints2 = new GridBagConstraints();
		gridBagConstraints2.gridx = 0;
		gridBagConstraints2.ipadx = 10;
		gridBagConstraints2.ipady = 10;
		gridBagConstraints2.weighty = 1.0;
		gridBagConstraints2.gridy = 2;
		gridBagConstraints2.anchor = GridBagConstraints.SOUTHEAST;
		GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
		gridBagConstraints1.gridx = 0;
		gridBagConstraints1.ipadx = 10;
		gridBagConstraints1.ipady = 10;
		gridBagConstraints1.gridy = 1;
		gridBagConstraints1.anchor = GridBagConstraints.WEST;
		GridBagConstraints gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		this.setLayout(new GridBagLayout());
		this.add(getPnlTop(), gridBagConstraints);
		this.add(getPnlTesting(), gridBagConstraints1);
		this.add(getPnlBottom(), gridBagConstraints2);
	}

	private JLabel getLblHdr() {
		if(lblHdr == null) {
			lblHdr = new JLabel();
			lblHdr.setText(gui.getText("wiz_neheader"));
			setHeader(lblHdr);
		}
		return lblHdr;
	}

	
	private JPanel getPnlTop() {
		if (pnlTop == null) {
			lblDesc = new JLabel();
			lblDesc.setText(gui.getText("wiz_nedesc"));
			lblDesc2 = new JLabel();
			lblDesc2.setText(gui.getText("wiz_nedesc2"));
			lblDesc3 = new JLabel();
			lblDesc3.setText(gui.getText("wiz_nedesc3"));
			EmptyBorder sides=new EmptyBorder(0,10,0,10);
			lblDesc3.setBorder(sides);
			lblDesc2.setBorder(sides);
			lblDesc.setBorder(sides);
			pnlTop = new JPanel();
			pnlTop.setBackground(BG);
			pnlTop.setLayout(new BoxLayout(getPnlTop(), BoxLayout.Y_AXIS));
			pnlTop.add(getLblHdr(), null);
			pnlTop.add(lblDesc, null);
			pnlTop.add(lblDesc2, null);
			pnlTop.add(lblDesc3, null);
		}
		return pnlTop;
	}

	public void inboundComplete(boolean pass, String error) {
		addTestResult(pass);
		if (!pass) {
			// For "nts_servtime" the port number is appended to the localized text; for example,
			// port 8080 gives that text followed by "8080".
			String ai=(error.equals("nts_servtime"))?(gui.getText(error) + port):gui.getText(error);
			// Extra detail from the thread, when there is any, goes on a new line under the
			// message.
			String det=ntt.getDetailLastIError();
			if (det!=null)
				ai+="\n"+det;
			addAdditionalInfo(ai);
		}
		// The all-good line appears only when inbound passed and the earlier outbound result did
		// not fail.
		if (!outFail && pass)
			addTestBegin("wiz_neallgood");	
		// Ends the run: Cancel is disabled, Restart is enabled, and inDone lets hiding leave
		// without cancelling.
		btnCancel.setEnabled(false);
		btnRestart.setEnabled(true);
		inDone=true;
	}

	public void outboundComplete(boolean pass, String error) {
		// Stored for inboundComplete to read later.
		outFail=!pass;
		addTestResult(pass);
		if (!pass){
			String ai=gui.getText(error);
			String det=ntt.getDetailLastOError();
			if (det!=null)
				ai+="\n"+det;
			addAdditionalInfo(ai);
		}
	}

	private JPanel getPnlTesting() {
		if(pnlTesting == null) {
			pnlTesting = new JPanel();
			addBorder(pnlTesting);
			pnlTesting.setLayout(new GridBagLayout());
			pnlTesting.setBackground(BG);
			row=0;
		}
		return pnlTesting;
	}
	private void addTestBegin(String t){
		JLabel tbeg=new JLabel(gui.getText(t));
		tbeg.setAlignmentX(0);
		tbeg.setFont(ftest);
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = 0;
		// Each heading takes a new row, and weighty grows with the row number, so the newest row
		// gets the largest share of spare height and earlier rows stay packed at the top.
		gbc.gridy = ++row;
		gbc.weightx = 1.0;
		gbc.ipady=10;
		gbc.weighty = row;
		gbc.anchor = GridBagConstraints.NORTHWEST;
		pnlTesting.add(tbeg, gbc);
		pnlTesting.revalidate();
	}
	private void addTestResult(boolean pass){
		String passfail=pass? gui.getText("wiz_netpass"):gui.getText("wiz_netfail");
		JLabel tend=new JLabel(passfail);
		tend.setFont(ftest);
		tend.setForeground(pass? Color.GREEN: Color.RED);
		GridBagConstraints gbc = new GridBagConstraints();
		// Column 1 of the current row, beside the heading added last.
		gbc.gridx = 1;
		gbc.gridy = row;
		gbc.ipady=10;
		gbc.anchor = GridBagConstraints.NORTHEAST;
		pnlTesting.add(tend, gbc);
		pnlTesting.revalidate();
	}
	/**
	 * Adds a read-only, word-wrapped box on a new row spanning both columns, with a fixed
	 * preferred size of 250 by 45 pixels.
	 */
	private void addAdditionalInfo(String info){
		JPanel fixing = new JPanel();
		JTextArea add = new JTextArea();
		add.setEditable(false);
		add.setLineWrap(true);
		add.setWrapStyleWord(true);
		add.setText(info);
		fixing.setLayout(new BorderLayout());
		fixing.setBackground(new Color(199,255,215));
		add.setBackground(new Color(199,255,215));
		addBorder(fixing);
		add.setPreferredSize(new Dimension(250,45));
		fixing.add(add);
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.ipadx = 15;
		gbc.ipady=10;
		gbc.gridy = ++row;
		gbc.weighty = row;
		gbc.gridwidth = 2;
		gbc.anchor = GridBagConstraints.CENTER;
		pnlTesting.add(fixing, gbc);
		pnlTesting.revalidate();
	}
	
	public void inboundBegin() {
		addTestBegin("wiz_neinbeg");
	}

	public void outboundBegin() {
		addTestBegin("wiz_neoutbeg");
	}

	/**
	 * Tests start only on the first showing; coming back to the page later keeps the earlier
	 * results.
	 */
	public void showing() {
		if (ntt==null)
			startTests();
	}
	public boolean hiding(boolean cancel) {
		// A run is cancelled on leaving only when inbound has not finished and the thread was not
		// already cancelled; the method returns true, so it never keeps the user on the page.
		if (!inDone && ntt!=null && !ntt.isCanceled())
			cancelTests();
		return true;
	}

	private void startTests(){
		// Clears the rows from any previous run. Row 0 then gets a spacer 250 pixels wide that
		// holds the panel's width, so the first heading goes to row 1.
		pnlTesting.removeAll();
		inDone=false;
		row=0;
		JPanel fixing = new JPanel();
		JTextArea inner = new JTextArea();
		inner.setPreferredSize(new Dimension(250,2));
		fixing.setBorder(new EmptyBorder(0,10,0,10));
		fixing.setBackground(BG);
		fixing.setLayout(new BorderLayout());
		fixing.add(inner);
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.ipadx = 15;
		gbc.gridy = row;
		gbc.weightx = 1.0;
		gbc.gridwidth = 2;
		gbc.anchor = GridBagConstraints.CENTER;
		pnlTesting.add(fixing, gbc);
		pnlTesting.revalidate();
		// Port and test URL are read from the options on each run, so a restart picks up values
		// changed in earlier steps.
		port=is.getInt("ServerPort");
		ntt=new NetworkTestingThread(this,is.getStr("TestingServerBaseURL"),port);
		ntt.runTests();
		btnCancel.setEnabled(true);
		btnRestart.setEnabled(false);
	}
	/**
	 * Adds a cancelled line and swaps the button states so the user can only restart.
	 */
	private void cancelTests() {
		if (ntt!=null)
			ntt.cancelTests();
		addTestBegin("wiz_netestcanceled");
		btnCancel.setEnabled(false);
		btnRestart.setEnabled(true);
	}
	
	/**
	 * This method initializes pnlBottom	
	 * 	
	 * @return javax.swing.JPanel	
	 */
	private JPanel getPnlBottom() {
		if (pnlBottom == null) {
			pnlBottom = new JPanel();
			pnlBottom.setLayout(new FlowLayout());
			pnlBottom.setBackground(BG);
			pnlBottom.add(getBtnCancel(), null);
			pnlBottom.add(getBtnRestart(), null);
		}
		return pnlBottom;
	}

	/**
	 * This method initializes btnCancel	
	 * 	
	 * @return javax.swing.JButton	
	 */
	private JButton getBtnCancel() {
		if (btnCancel == null) {
			btnCancel = new JButton();
			btnCancel.setText(gui.getText("wiz_necancel"));
			btnCancel.addActionListener(this);
		}
		return btnCancel;
	}

	/**
	 * This method initializes btnRestart	
	 * 	
	 * @return javax.swing.JButton	
	 */
	private JButton getBtnRestart() {
		if (btnRestart == null) {
			btnRestart = new JButton();
			btnRestart.setText(gui.getText("wiz_nerestart"));
			btnRestart.addActionListener(this);
		}
		return btnRestart;
	}

	public void actionPerformed(ActionEvent ae) {
		Object source=ae.getSource();
		if (source==btnCancel)
			cancelTests();
		else if (source==btnRestart)
			startTests();
	}

}
