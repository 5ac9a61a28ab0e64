/*
 * A wizard page that collects a server port plus login settings in one of two modes and saves them
 * into the options store when the user moves forward. In mode 0 (first radio button) the user
 * gives a username and password. In mode 1 (second radio button) the user gives only a password.
 * The constructor builds the layout through lazy getters, and those getters register each mode's
 * components in one of two lists. Clicking either radio button then enables one list and disables
 * the other. `hiding` checks the input and writes "ServerPort", "CustomAddressMode", "Password"
 * and, in mode 0, "Username". `showing` puts focus on the first empty field of the selected mode.
 */
package ui.gui.options;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.LinkedList;

import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

import ui.gui.GUI;

/**
 * Wizard page placed between "Welcome" and "Network" in the step sequence, listening to its own
 * two radio buttons.
 */
public class WizardAddressStep extends WizardStep implements ActionListener {
	private static final long serialVersionUID = 1L;

	private JPanel amInfo;

	private JLabel addressheader;
	private JLabel addressinfo;

	private JRadioButton autoOption = null;
	private JPanel pnlAuto = null;
	private JLabel autoinfo = null;
	private JLabel autoinfo2;
	private JLabel autoinfo3;
	private JPanel pnlAutoInner = null;
	private JPanel pnlCustom = null;
	private JRadioButton customOption = null;
	/**
	 * Components of the username-and-password section, switched on and off together by
	 * setAutoOption; filled by getPnlAutoInner and getAutoinputspace.
	 */
	private LinkedList<JComponent> innerAuto;
	/**
	 * Components of the password-only section, filled by getPnlCustomInner and getPnlcis; both
	 * lists are complete only after initialize has built both panels.
	 */
	private LinkedList<JComponent> innerCustom;
	/**
	 * Options store that supplies the initial field values and radio state and receives the
	 * validated values in hiding.
	 */
	private OptionsManager is;
	private JTextField tfUserName = null;
	private JPanel autoinputspace = null;
	private JLabel lblUserName = null;
	private JLabel lblPassword = null;
	private JPasswordField tfPassword = null;
	private JPanel pnlCustomInner = null;
	private JLabel custominfo;
	private JLabel custominfo2;
	private JLabel lblPassword2 = null;
	private JPasswordField tfPassword2 = null;
	private JLabel lblPort = null;
	private JTextField tfPort = null;
	private JPanel pnlcis = null;
	/**
	 * 250x90 size given to the two input sub-panels.
	 */
	private Dimension tbdim;
	/**
	 * 90x20 preferred size shared by all field labels so the field columns line up across
	 * sections.
	 */
	private Dimension lbdim;
	private JLabel lblPortInfo = null;


	/**
	 * The lists and dimensions must exist before initialize runs, because the getters it calls add
	 * to the lists and read lbdim; calling initialize earlier would throw a NullPointerException.
	 */
	public WizardAddressStep(GUI gui, OptionsManager is) {
		super(gui);
		this.is = is;
		finish = false;
		tbdim = new Dimension(250, 90);
		lbdim = new Dimension(90, 20);
		innerCustom = new LinkedList<JComponent>();
		innerAuto = new LinkedList<JComponent>();

		initialize();

	}


	/**
	 * Grid rows of this page are set by gridy, not by add order: row 0 header, row 1 port hint
	 * spanning both columns, row 2 port label and field, row 3 first mode panel, row 4 second mode
	 * panel.
	 */
	@Override
	public void initialize() {
		GridBagConstraints constraints;

		lblPort = new JLabel();
		lblPort.setText(gui.getText("wiz_amport"));
		lblPort.setPreferredSize(lbdim);
		addBorder(lblPort);

		// lbl port info constraints
		GridBagConstraints portInfoConstraints = new GridBagConstraints();
		portInfoConstraints.anchor = GridBagConstraints.WEST;
		portInfoConstraints.gridy = 1;
		portInfoConstraints.gridx = 0;
		portInfoConstraints.ipadx = 5;
		portInfoConstraints.gridwidth = 2;


		// Port field constraints
		GridBagConstraints portFieldConstraints = new GridBagConstraints();
		portFieldConstraints.anchor = GridBagConstraints.WEST;
		portFieldConstraints.gridy = 2;
		portFieldConstraints.gridx = 1;
		portFieldConstraints.ipadx = 0;
		portFieldConstraints.ipady = 5;

		// LBL for port field constraints
		GridBagConstraints portLabelConstraints = new GridBagConstraints();
		portLabelConstraints.anchor = GridBagConstraints.WEST;
		portLabelConstraints.gridy = 2;
		portLabelConstraints.ipady = 5;
		portLabelConstraints.ipadx = 5;
		portLabelConstraints.gridx = 0;

		// constraints for custom am section
		constraints = new GridBagConstraints();
		constraints.gridx = 0;
		constraints.gridy = 4;
		constraints.gridwidth = 2;
		constraints.anchor = GridBagConstraints.WEST;

		GridBagConstraints autoConstraints = new GridBagConstraints();
		autoConstraints.gridx = 0;
		autoConstraints.gridy = 3;
		autoConstraints.gridwidth = 2;
		autoConstraints.anchor = GridBagConstraints.WEST;

		GridBagConstraints amInfoConstraints = new GridBagConstraints();
		amInfoConstraints.gridx = 0;
		amInfoConstraints.gridy = 0;
		amInfoConstraints.gridwidth = 2;
		amInfoConstraints.anchor = GridBagConstraints.WEST;

		setLayout(new GridBagLayout());
		add(getAmInfo(), amInfoConstraints);
		add(getPnlAuto(),autoConstraints);
		add(getPnlCustom(),constraints );
		add(lblPort,portLabelConstraints);
		add(getLblPortInfo(),portInfoConstraints);
		add(getTfPort(),portFieldConstraints );

		// The ButtonGroup keeps at most one radio selected; setAutoOption runs only here, after
		// both panels have filled the lists.
		ButtonGroup bg = new ButtonGroup();
		bg.add(getAutoOption());
		bg.add(getCustomOption());
		// A stored mode of 0 enables the first section; any other value, e.g. 2, enables the
		// second section even though neither radio was marked selected by its getter.
		setAutoOption(is.getInt("CustomAddressMode") == 0);

	}

	/**
	 * True enables every innerAuto component and disables every innerCustom one, false the
	 * reverse; the radios and the port field are in neither list, so they stay usable.
	 */
	private void setAutoOption(boolean b) {
		for (JComponent i : innerAuto) {
			i.setEnabled(b);
		}
		for (JComponent i : innerCustom) {
			i.setEnabled(!b);
		}
	}

	/**
	 * Built once: a header label on top with the explanatory text below it.
	 */
	private JPanel getAmInfo() {
		if (amInfo == null) {
			addressheader = new JLabel();
			addressheader.setText(gui.getText("wiz_amheader"));
			setHeader(addressheader);

			addressinfo = new JLabel();
			addressinfo.setText(gui.getText("wiz_aminfo"));
			addBorder(addressinfo);

			amInfo = new JPanel();
			amInfo.setBackground(BG);
			amInfo.setLayout(new BorderLayout());
			amInfo.add(addressheader, BorderLayout.NORTH);
			amInfo.add(addressinfo, BorderLayout.CENTER);
		}
		return amInfo;
	}


	@Override
	public String getStepName() {
		return "Address";
	}


	/**
	 * The next step is the same in both modes.
	 */
	@Override
	public String getNextStep() {
		return "Network";
	}


	@Override
	public String getPrevStep() {
		return "Welcome";
	}


	/**
	 * Returns true only when the user moves forward and every check passes; on cancel nothing is
	 * saved and false is returned.
	 */
	@Override
	public boolean hiding(boolean isCancel) {
		if (!isCancel) {
			String password, username;
			int port;
			// The port is checked first, so a bad port blocks the step whatever mode is chosen;
			// parseInt rejects "" or "80a" but accepts any int such as "-1" or "70000".
			try {
				port = Integer.parseInt(tfPort.getText());
			} catch (NumberFormatException e) {
				alert(gui.getText("wiz_amnumport"));
				tfPort.requestFocus();
				return false;
			}
			// Password-only mode: only the second password field is checked, and the stored
			// "Username" is left as it was.
			if (!autoOption.isSelected()) {
				// The password field returns a char array, which is turned into a String for the
				// store.
				password = new String(tfPassword2.getPassword());
				if (password.length() > 0) {
					is.setInt("ServerPort", port);
					is.setInt("CustomAddressMode", 1);
					is.setStr("Password", password);
				} else {
					alert(gui.getText("wiz_amemptypw"));
					tfPassword2.requestFocus();
					return false;
				}
			} else {
				// Username is checked before password, so when both are empty the username alert
				// appears and the username field gets focus.
				password = new String(tfPassword.getPassword());
				username = tfUserName.getText();
				if (username.length() > 0) {
					if (password.length() > 0) {
						// Values are written only after every check passes, so a rejected attempt
						// leaves the stored options untouched.
						is.setInt("ServerPort", port);
						is.setStr("Password", password);
						is.setStr("Username", username);
						is.setInt("CustomAddressMode", 0);
					} else {
						alert(gui.getText("wiz_amemptypw"));
						tfPassword.requestFocus();
						return false;
					}
				} else {
					alert(gui.getText("wiz_amemptyuser"));
					tfUserName.requestFocus();
					return false;
				}
			}
		} else {
			return false;
		}
		return true;
	}


	/**
	 * Focuses the first empty field of the selected mode; if all its fields are filled, focus is
	 * left where it is.
	 */
	@Override
	public void showing() {
		if (autoOption.isSelected()) {
			if (tfUserName.getText().equals("")) {
				tfUserName.requestFocus();
			} else if (tfPassword.getPassword().length == 0) {
				tfPassword.requestFocus();
			}
		} else {
			if (tfPassword2.getPassword().length == 0) {
				tfPassword2.requestFocus();
			}
		}
	}

	/**
	 * Built once; it starts selected only when the stored mode is 0, and its clicks go to
	 * actionPerformed.
	 */
	private JRadioButton getAutoOption() {
		if (autoOption == null) {
			autoOption = new JRadioButton();
			autoOption.setText(gui.getText("wis_amautooption"));
			autoOption.setBackground(BG);
			autoOption.setSelected(is.getInt("CustomAddressMode") == 0);
			autoOption.addActionListener(this);
		}
		return autoOption;
	}

	/**
	 * This method initializes pnlAuto
	 *
	 * @return javax.swing.JPanel
	 */
	private JPanel getPnlAuto() {
		// The radio sits above the inner panel; WEST placement keeps the inner panel at its
		// preferred width instead of stretching it.
		if (pnlAuto == null) {
			pnlAuto = new JPanel();
			pnlAuto.setLayout(new BorderLayout());
			pnlAuto.setBackground(BG);
			pnlAuto.add(getAutoOption(), BorderLayout.NORTH);
			pnlAuto.add(getPnlAutoInner(), BorderLayout.WEST);
		}
		return pnlAuto;
	}

	/**
	 * This method initializes pnlAutoInner
	 *
	 * @return javax.swing.JPanel
	 */
	private JPanel getPnlAutoInner() {
		// Three info lines in rows 0 to 2 and the input grid in row 3, all left-aligned; the
		// 30-pixel left border indents them under the radio.
		if (pnlAutoInner == null) {
			GridBagConstraints inputSpaceConstraints = new GridBagConstraints();
			inputSpaceConstraints.gridx = 0;
			inputSpaceConstraints.gridy = 3;
			inputSpaceConstraints.anchor = GridBagConstraints.WEST;

			GridBagConstraints autoInfo3Constraints = new GridBagConstraints();
			autoInfo3Constraints.gridx = 0;
			autoInfo3Constraints.gridy = 2;
			autoInfo3Constraints.anchor = GridBagConstraints.WEST;

			GridBagConstraints autoInfo2Constraints = new GridBagConstraints();
			autoInfo2Constraints.gridx = 0;
			autoInfo2Constraints.gridy = 1;
			autoInfo2Constraints.anchor = GridBagConstraints.WEST;

			GridBagConstraints autoInfoConstraints = new GridBagConstraints();
			autoInfoConstraints.gridx = 0;
			autoInfoConstraints.gridy = 0;
			autoInfoConstraints.anchor = GridBagConstraints.WEST;

			autoinfo = new JLabel();
			autoinfo.setText(gui.getText("wiz_amautoinfo"));
			// Info labels go into innerAuto too, so the whole section greys out when the other
			// mode is chosen.
			innerAuto.add(autoinfo);

			autoinfo2 = new JLabel();
			autoinfo2.setText(gui.getText("wiz_amautoinfo2"));
			innerAuto.add(autoinfo2);

			autoinfo3 = new JLabel();
			autoinfo3.setText(gui.getText("wiz_amautoinfo3"));
			innerAuto.add(autoinfo3);

			pnlAutoInner = new JPanel();
			pnlAutoInner.setBackground(BG);
			pnlAutoInner.setBorder(new EmptyBorder(10, 30, 10, 20));
			pnlAutoInner.setLayout(new GridBagLayout());
			pnlAutoInner.add(autoinfo, autoInfoConstraints);
			pnlAutoInner.add(autoinfo2, autoInfo2Constraints);
			pnlAutoInner.add(autoinfo3, autoInfo3Constraints);
			pnlAutoInner.add(getAutoinputspace(), inputSpaceConstraints);
		}
		return pnlAutoInner;
	}

	/**
	 * This method initializes pnlCustom
	 *
	 * @return javax.swing.JPanel
	 */
	private JPanel getPnlCustom() {
		if (pnlCustom == null) {
			pnlCustom = new JPanel();
			pnlCustom.setLayout(new BorderLayout());
			pnlCustom.setBackground(BG);
			pnlCustom.add(getCustomOption(), BorderLayout.NORTH);
			pnlCustom.add(getPnlCustomInner(), BorderLayout.WEST);
		}
		return pnlCustom;
	}

	/**
	 * This method initializes Custom Address
	 *
	 * @return javax.swing.JRadioButton
	 */
	private JRadioButton getCustomOption() {
		if (customOption == null) {
			customOption = new JRadioButton();
			customOption.setText(gui.getText("wiz_amcustomoption"));
			customOption.setBackground(BG);
			customOption.setSelected(is.getInt("CustomAddressMode") == 1);
			customOption.addActionListener(this);
		}
		return customOption;
	}

	/**
	 * This method initializes tfUserName
	 *
	 * @return javax.swing.JTextField
	 */
	private JTextField getTfUserName() {
		// 12 columns wide; the minimum size is set to the preferred size so GridBagLayout does not
		// shrink the field to nothing when space is short.
		if (tfUserName == null) {
			tfUserName = new JTextField(12);
			tfUserName.setMinimumSize(tfUserName.getPreferredSize());
			// Prefilled from the stored username; neither password field is prefilled.
			tfUserName.setText(is.getStr("Username"));
		}
		return tfUserName;
	}

	/**
	 * This method initializes autoinputspace
	 *
	 * @return javax.swing.JPanel
	 */
	private JPanel getAutoinputspace() {
		// A 2x2 grid with labels in column 0 and fields in column 1, username on row 0 and
		// password on row 1.
		if (autoinputspace == null) {
			GridBagConstraints tfPasswordConstraints = new GridBagConstraints();
			tfPasswordConstraints.gridx = 1;
			tfPasswordConstraints.gridy = 1;
			tfPasswordConstraints.anchor = GridBagConstraints.WEST;

			GridBagConstraints lblPasswordConstraints = new GridBagConstraints();
			lblPasswordConstraints.gridy = 1;
			lblPasswordConstraints.gridx = 0;
			lblPasswordConstraints.ipadx = 5;
			lblPasswordConstraints.ipady = 5;
			lblPasswordConstraints.anchor = GridBagConstraints.WEST;

			GridBagConstraints tfUserNameConstraints = new GridBagConstraints();
			tfUserNameConstraints.gridx = 1;
			tfUserNameConstraints.gridy = 0;
			tfUserNameConstraints.anchor = GridBagConstraints.WEST;

			GridBagConstraints lblUserNameConstraints = new GridBagConstraints();
			lblUserNameConstraints.gridx = 0;
			lblUserNameConstraints.gridy = 0;
			lblUserNameConstraints.ipadx = 5;
			lblUserNameConstraints.anchor = GridBagConstraints.WEST;

			lblPassword = new JLabel();
			lblPassword.setText(gui.getText("wiz_ampassword"));
			lblPassword.setPreferredSize(lbdim);
			innerAuto.add(lblPassword);

			lblUserName = new JLabel();
			lblUserName.setText(gui.getText("wiz_amusername"));
			lblUserName.setPreferredSize(lbdim);
			innerAuto.add(lblUserName);

			autoinputspace = new JPanel();
			autoinputspace.setLayout(new GridBagLayout());
			autoinputspace.setBackground(BG);
			autoinputspace.setSize(tbdim);
			addBorder(autoinputspace);

			autoinputspace.add(lblUserName, lblUserNameConstraints);
			autoinputspace.add(getTfUserName(), tfUserNameConstraints);
			autoinputspace.add(lblPassword, lblPasswordConstraints);
			autoinputspace.add(getTfPassword(), tfPasswordConstraints);

			// for enabling/disabling gui
			innerAuto.add(getTfUserName());
			innerAuto.add(getTfPassword());
		}
		return autoinputspace;
	}

	/**
	 * This method initializes tfPassword
	 *
	 * @return javax.swing.JPasswordField
	 */
	private JPasswordField getTfPassword() {
		if (tfPassword == null) {
			tfPassword = new JPasswordField(12);
			tfPassword.setMinimumSize(tfPassword.getPreferredSize());
		}
		return tfPassword;
	}

	/**
	 * This method initializes pnlCustomInner
	 *
	 * @return javax.swing.JPanel
	 */
	private JPanel getPnlCustomInner() {
		// Info lines in rows 0 and 1 and the password grid in row 3; row 2 holds nothing, and
		// GridBagLayout gives an empty row no height.
		if (pnlCustomInner == null) {
			GridBagConstraints cisConstraints = new GridBagConstraints();
			cisConstraints.gridy = 3;
			cisConstraints.gridx = 0;
			cisConstraints.anchor = GridBagConstraints.WEST;

			GridBagConstraints custominfo2Constraints = new GridBagConstraints();
			custominfo2Constraints.gridx = 0;
			custominfo2Constraints.gridy = 1;
			custominfo2Constraints.anchor = GridBagConstraints.WEST;

			GridBagConstraints custominfoConstraints = new GridBagConstraints();
			custominfoConstraints.gridx = 0;
			custominfoConstraints.gridy = 0;
			custominfoConstraints.anchor = GridBagConstraints.WEST;

			pnlCustomInner = new JPanel();
			custominfo = new JLabel();
			custominfo.setText(gui.getText("wiz_amcustominfo"));
			custominfo2 = new JLabel();
			custominfo2.setText(gui.getText("wiz_amcustominfo2"));

			innerCustom.add(custominfo);
			innerCustom.add(custominfo2);

			pnlCustomInner.setBorder(new EmptyBorder(10, 30, 10, 20));
			pnlCustomInner.setBackground(BG);
			pnlCustomInner.setLayout(new GridBagLayout());
			pnlCustomInner.add(custominfo, custominfoConstraints);
			pnlCustomInner.add(custominfo2, custominfo2Constraints);
			pnlCustomInner.add(getPnlcis(), cisConstraints);
			// getPnlcis, called just above, has already created this field, so the getter returns
			// the same instance shown in the panel.
			innerCustom.add(getTfPassword2());
		}
		return pnlCustomInner;
	}

	/**
	 * This method initializes tfPassword2
	 *
	 * @return javax.swing.JPasswordField
	 */
	private JPasswordField getTfPassword2() {
		// Same 12-column field with a fixed minimum size as the first password field.
		if (tfPassword2 == null) {
			tfPassword2 = new JPasswordField(12);
			tfPassword2.setMinimumSize(tfPassword2.getPreferredSize());
		}
		return tfPassword2;
	}

	/**
	 * This method initializes tfPort
	 *
	 * @return javax.swing.JTextField
	 */
	private JTextField getTfPort() {
		// Five columns wide, prefilled with the stored port as text; it belongs to neither list,
		// so it stays enabled in both modes.
		if (tfPort == null) {
			tfPort = new JTextField(5);
			tfPort.setMinimumSize(tfPort.getPreferredSize());
			tfPort.setText(is.getInt("ServerPort") + "");
		}
		return tfPort;
	}

	/**
	 * This method initializes pnlcis
	 *
	 * @return javax.swing.JPanel
	 */
	private JPanel getPnlcis() {
		// One row with the password label in column 0 and the field in column 1.
		if (pnlcis == null) {
			lblPassword2 = new JLabel();
			lblPassword2.setText(gui.getText("wiz_ampassword"));
			lblPassword2.setPreferredSize(lbdim);
			innerCustom.add(lblPassword2);

			GridBagConstraints tfPassword2Constraints = new GridBagConstraints();
			tfPassword2Constraints.gridx = 1;
			tfPassword2Constraints.gridy = 1;
			tfPassword2Constraints.anchor = GridBagConstraints.WEST;

			GridBagConstraints lblPassword2Constraints = new GridBagConstraints();
			lblPassword2Constraints.gridy = 1;
			lblPassword2Constraints.gridx = 0;
			lblPassword2Constraints.ipadx = 5;
			lblPassword2Constraints.ipady = 5;
			// Weight 1.0 gives the label column any extra width of this panel, keeping the field
			// pushed against it on the left.
			lblPassword2Constraints.weightx = 1.0D;
			lblPassword2Constraints.anchor = GridBagConstraints.WEST;

			pnlcis = new JPanel();
			pnlcis.setBackground(BG);
			addBorder(pnlcis);
			pnlcis.setSize(tbdim);
			pnlcis.setLayout(new GridBagLayout());
			pnlcis.add(lblPassword2, lblPassword2Constraints);
			pnlcis.add(getTfPassword2(), tfPassword2Constraints);
		}
		return pnlcis;
	}


	/**
	 * Both radios route here; the enabled state is taken from autoOption in both cases, so
	 * clicking the already selected radio gives the same result again.
	 */
	@Override
	public void actionPerformed(ActionEvent ae) {
		Object src = ae.getSource();
		if (src == autoOption || src == customOption) {
			setAutoOption(autoOption.isSelected());
		}
	}

	/**
	 * This method initializes lblPortInfo
	 *
	 * @return javax.swing.JLabel
	 */
	private JLabel getLblPortInfo() {
		// Hint shown above the port field with 10-pixel side padding; like the port field, it
		// belongs to neither list and stays enabled.
		if (lblPortInfo == null) {
			lblPortInfo = new JLabel();
			lblPortInfo.setText(gui.getText("wiz_amportinfo"));
			lblPortInfo.setBorder(new EmptyBorder(0, 10, 0, 10));
		}
		return lblPortInfo;
	}
}
