/*
 * Swing options tab that edits the server port, address mode, username and password kept in an
 * OptionsManager under the keys ServerPort, CustomAddressMode, Username and Password. Each
 * showing() reloads the fields from the manager and records a snapshot of them. On OK,
 * hiding(false) runs save(), which checks the fields, writes back only when something differs from
 * the snapshot, and then stops and restarts the GUI's networking. User edits to the fields and
 * radio buttons call notifyChange on the manager, and the loading flag keeps programmatic loads
 * from counting as edits. Subpanels and fields are built lazily by getters, once, from
 * initialize().
 */
package ui.gui.options;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import main.FatalStartupException;

import ui.gui.GUI;

/**
 * Panel of resources for network configuration.
 * Authentication data, listen port, etc.
 *
 */
public class NetworkOptionsPane extends JPanel implements OptionsPane, ChangeListener, DocumentListener, ItemListener  {
	private static final long serialVersionUID = 4413229862068688401L;
	private GUI gui;
	private OptionsManager om;
	private JPanel pnlTop;
	private JLabel lblDesc;
	private JLabel lblHeader;
	private JPanel adreManage = null;
	private JLabel lblAMinfo = null;
	private JLabel lblAMinfo2 = null;
	private JRadioButton autoAddr = null;
	private JRadioButton manuAddr = null;
	private JPanel connauth = null;
	private JTextField tfUsername = null;

	private JLabel lblUsername = null;
	private JLabel lblPassword = null;
	private JPasswordField tfPassword = null;
	private JLabel lblCaDesc = null;
	private JLabel lblCaDesc2 = null;
	private JPanel port = null;
	private JLabel portDesc = null;
	private JLabel lblPort;
	private JTextField tfPort;
	/**
	 * Values as last loaded or saved; save() compares the fields against them to decide whether
	 * anything changed and networking must restart.
	 */
	private int initialPort;
	private boolean initialAut;
	private String initialPw;
	private String initialUser;
	/**
	 * Set while showing() fills the fields, so the document and item events those setters fire are
	 * not treated as user edits.
	 */
	private boolean loading;
	/**
	 * Background shared by this panel and each subpanel and radio button, so the tab shows one
	 * uniform color.
	 */
	private final Color BG;

	/**
	 * Constructs a NetworkOptionsPane for the specified gui and option manager with a white background.
	 */
	public NetworkOptionsPane(GUI gui, OptionsManager om) {
		this(gui, om, Color.WHITE);
	}
	
	/**
	 * Constructs a NetworkOptionsPane for the specified gui and option manager with the specified background color
	 */
	public NetworkOptionsPane(GUI gui, OptionsManager om, Color bgc) {
		this.gui=gui;
		this.om = om;
		BG = bgc;
		// initialize() must run after gui and BG are assigned, since every lazy getter it calls
		// reads gui.getText and BG.
		initialize();
	}

	/*
	 * This method initializes this
	 *
	 * @return void
	 */
	private void initialize() {
		// Four subpanels stack in one column, rows 0 to 3: header, address mode, authentication,
		// port. Only the port row has weighty, so it takes all extra height; with the north-west
		// anchors the content stays packed at the top left.
		GridBagConstraints portConstraints = new GridBagConstraints();
		portConstraints.gridx = 0;
		portConstraints.insets = new Insets(10, 10, 10, 10);
		portConstraints.weighty = 2.0D;
		portConstraints.gridy = 3;
		portConstraints.anchor = GridBagConstraints.NORTHWEST;
		GridBagConstraints connauthConstraints = new GridBagConstraints();
		connauthConstraints.gridx = 0;
		connauthConstraints.insets = new Insets(10, 10, 0, 10);
		connauthConstraints.weighty = 0.0D;
		connauthConstraints.gridy = 2;
		connauthConstraints.anchor = GridBagConstraints.NORTHWEST;
		GridBagConstraints adreConstraints = new GridBagConstraints();
		adreConstraints.gridx = 0;
		adreConstraints.insets = new Insets(10, 10, 10, 10);
		adreConstraints.gridy = 1;
		adreConstraints.anchor = GridBagConstraints.NORTHWEST;
		GridBagConstraints topConstraints = new GridBagConstraints();
		topConstraints.gridx = 0;
		// The header row alone fills horizontally, and its weightx of 1 lets the column take the
		// pane's full width.
		topConstraints.fill = GridBagConstraints.HORIZONTAL;
		topConstraints.gridy = 0;
		topConstraints.weightx = 1.0D;
		topConstraints.anchor = GridBagConstraints.NORTHWEST;

		this.setLayout(new GridBagLayout());
		this.setBackground(BG);
		this.add(getPnlTop(), topConstraints);
		this.add(getAdreManage(), adreConstraints);
		this.add(getConnauth(), connauthConstraints);
		this.add(getPort(), portConstraints);
	}

	/*
	 * This method initializes pnlTop
	 *
	 * @return javax.swing.JPanel
	 */
	private JPanel getPnlTop() {
		// Header text in 25 pt Arial padded 10 px on every side, with the description below it
		// padded on the sides and bottom.
		if (pnlTop == null) {
			lblDesc = new JLabel();
			lblDesc.setText(gui.getText("opt_nedesc"));
			lblHeader = new JLabel();
			lblHeader.setText(gui.getText("opt_neheader"));
			lblHeader.setFont(new Font("Arial", Font.PLAIN, 25));
			addBorder(lblHeader);
			EmptyBorder sides = new EmptyBorder(0,10,10,10);
			lblDesc.setBorder(sides);

			pnlTop = new JPanel();
			pnlTop.setBackground(BG);
			pnlTop.setLayout(new BorderLayout());
			pnlTop.add(lblHeader, BorderLayout.NORTH);
			pnlTop.add(lblDesc, BorderLayout.CENTER);
		}
		return pnlTop;
	}

	/**
	 * Cancel closes without saving; OK closes only if save() accepts the fields.
	 */
	public boolean hiding(boolean isCancel) {
		if(isCancel)
			return true;
		else
			return save();
	}

	/**
	 * Tests the settings of this panel for validity and saves them.
	 * If there is an error, the user is notified and the panel stays shown.
	 *
	 * @return false if the panel should not be closed
	 */
	public boolean save() {
		// check data
		boolean samePort = true;
		// The port must parse as an int: "8080" passes, while "80a" or an empty field shows a
		// warning, focuses the field and keeps the pane open.
		int port;
		try {
			port = Integer.parseInt(tfPort.getText());
		} catch(NumberFormatException e) {
			alert(gui.getText("wiz_amnumport"));
			tfPort.requestFocus();
			return false;
		}
		if(port!=initialPort) {
			samePort = false;
		}
		// With autoAddr selected a username is required and stored; with manuAddr it is neither
		// checked nor written. A password is required in both modes.
		boolean auto = autoAddr.isSelected(); // true if custom address chosen
		if(auto && tfUsername.getText().length()==0) {
			alert(gui.getText("wiz_amemptyuser"));
			tfUsername.requestFocus();
			return false;
		}
		if(tfPassword.getPassword().length==0) {
			alert(gui.getText("wiz_amemptypw"));
			tfPassword.requestFocus();
			return false;
		}
		//save data
		String password = new String(tfPassword.getPassword());
		String user = tfUsername.getText();
		if(initialAut!=auto || !initialPw.equals(password) || !initialUser.equals(user) || port!=initialPort) {
			//Something must have changed, so we need to restart the server socket
			om.setInt("ServerPort", port);
			// Each written value also replaces its snapshot, so a second OK right after a
			// successful save finds no difference and skips the restart.
			initialPort = port;
			
			// autoAddr selected writes 0 and manuAddr writes 1, matching how showing() reads the
			// mode back.
			om.setInt("CustomAddressMode", auto?0:1);
			initialAut = auto;
			
			if(auto) {
				om.setStr("Username", user);
				initialUser = user;
			}
			om.setStr("Password", password);
			initialPw = password;
			
			// quitAll() runs before start(). The 200 ms pause is added only when the port stays
			// the same; a new port restarts at once.
			gui.getNet().quitAll();
			
			//Try to sleep a bit, but ignore interruptions really.
			if(samePort)
				try { Thread.sleep(200); } catch(InterruptedException e) {}
			
			// A failed start is reported with the exception text, but save() still returns true,
			// so the pane may close.
			try {
				gui.getNet().start();
			} catch(FatalStartupException e) {
				alert(gui.getText("opt_nerldfailed")+"\n"+e.toString());
			}
		}
		return true;
	}

	public void showing() {
		// Fields are reloaded from the options on every showing, discarding edits from an earlier
		// cancelled display. Loading them is no edit, so it does not enable Apply.
		loading = true;
		this.tfPort.setText(""+om.getInt("ServerPort"));
		
		// the stored address mode is shown, and either mode can be chosen
		this.autoAddr.setSelected(om.getInt("CustomAddressMode")==0);
		// Both buttons are set explicitly. Any stored value other than 0 selects manuAddr.
		this.manuAddr.setSelected(om.getInt("CustomAddressMode")!=0);
		
		this.tfUsername.setText(om.getStr("Username"));
		this.tfPassword.setText(om.getStr("Password"));
		
		// Snapshot of the stored options shown; save() compares against it so pressing OK with
		// nothing changed does not restart networking.
		initialPort = om.getInt("ServerPort");
		initialPw = om.getStr("Password");
		initialUser = om.getStr("Username");
		// initialAut is true exactly when the stored mode is 0, the same test that selects
		// autoAddr above.
		initialAut = (om.getInt("CustomAddressMode")==0)?true:false; //custom addres used
		loading = false;
		
		// Called directly with null so that the username field's enabled state matches the loaded
		// mode, even when setSelected changed nothing and fired no event.
		stateChanged(null);
		revalidate();
	}
	
	/**
	 * This method initializes adreManage
	 *
	 * @return javax.swing.JPanel
	 */
	private JPanel getAdreManage() {
		if (adreManage == null) {
			lblAMinfo2 = new JLabel();
			lblAMinfo2.setText(gui.getText("opt_neaminfo2"));
			lblAMinfo = new JLabel();
			lblAMinfo.setText(gui.getText("opt_neaminfo"));
			EmptyBorder eb = new EmptyBorder(0,0,10,0);
			lblAMinfo2.setBorder(eb);
			
			adreManage = new JPanel();
			adreManage.setBackground(BG);
			// adreManage is already assigned by this point, so the nested getAdreManage() returns
			// this same panel as the BoxLayout target instead of recursing.
			adreManage.setLayout(new BoxLayout(getAdreManage(), BoxLayout.Y_AXIS));
			adreManage.add(lblAMinfo, null);
			adreManage.add(lblAMinfo2, null);
			adreManage.add(getAutoAddr(), null);
			adreManage.add(getManuAddr(), null);
			
			// The ButtonGroup makes the two radio buttons mutually exclusive. It reads the fields
			// directly, so getAutoAddr and getManuAddr must have run first, which the add calls
			// above ensure.
			ButtonGroup bg = new ButtonGroup();
			bg.add(autoAddr);
			bg.add(manuAddr);
		}
		return adreManage;
	}

	/**
	 * This method initializes autoAddr
	 *
	 * @return javax.swing.JRadioButton
	 */
	private JRadioButton getAutoAddr() {
		if (autoAddr == null) {
			autoAddr = new JRadioButton();
			autoAddr.setText(gui.getText("opt_neamauto"));
			autoAddr.setBackground(BG);
			// Registered as both change and item listener: change events toggle the username
			// field, and item events mark an edit.
			autoAddr.addChangeListener(this);
			autoAddr.addItemListener(this);
			autoAddr.setBorder(new EmptyBorder(5,10,5,10));
		}
		return autoAddr;
	}

	/**
	 * This method initializes manuAddr
	 *
	 * @return javax.swing.JRadioButton
	 */
	private JRadioButton getManuAddr() {
		if (manuAddr == null) {
			manuAddr = new JRadioButton();
			manuAddr.setText(gui.getText("opt_neammanu"));
			manuAddr.setBackground(BG);
			// Same dual registration as autoAddr, so either button's selection updates the
			// username field and counts as an edit.
			manuAddr.addChangeListener(this);
			manuAddr.addItemListener(this);
			manuAddr.setBorder(new EmptyBorder(5,10,5,10));
		}
		return manuAddr;
	}

	public void stateChanged(ChangeEvent event) {
		// The username label and field are enabled only while autoAddr exists and is selected; the
		// null check lets this run while autoAddr is still unbuilt.
		tfUsername.setEnabled(autoAddr!=null && autoAddr.isSelected());
		lblUsername.setEnabled(autoAddr!=null && autoAddr.isSelected());
	}

	/**
	 * The user's edits of the port, username, password or address mode enable Apply.
	 */
	public void itemStateChanged(ItemEvent e) { edited(); }
	public void insertUpdate(DocumentEvent e) { edited(); }
	public void removeUpdate(DocumentEvent e) { edited(); }
	public void changedUpdate(DocumentEvent e) { edited(); }

	/**
	 * Shared by all four listener callbacks; notifyChange is skipped while loading is set.
	 */
	private void edited() {
		if(!loading) om.notifyChange();
	}

	/**
	 * Adds a 10px border to the component
	 */
	private void addBorder(JComponent jc) {
		jc.setBorder(new EmptyBorder(10,10,10,10));
	}

	/**
	 * This method initializes connauth
	 *
	 * @return javax.swing.JPanel
	 */
	private JPanel getConnauth() {
		// Two-column grid: rows 0 and 1 hold description labels spanning both columns, and rows 2
		// and 3 pair a label in column 0 with its field in column 1. Both fields fill their column
		// horizontally, so the username field's ipadx of 15 widens the column for the password
		// field too.
		if (connauth == null) {
			GridBagConstraints passwordFieldConstraints = new GridBagConstraints();
			passwordFieldConstraints.fill = GridBagConstraints.HORIZONTAL;
			passwordFieldConstraints.gridx = 1;
			passwordFieldConstraints.gridy = 3;
			passwordFieldConstraints.ipady = 5;
			passwordFieldConstraints.insets = new Insets(4, 0, 4, 0);
			passwordFieldConstraints.anchor = GridBagConstraints.WEST;
			GridBagConstraints passwordLabelConstraints = new GridBagConstraints();
			passwordLabelConstraints.gridy = 3;
			passwordLabelConstraints.gridx = 0;
			passwordLabelConstraints.ipady = 5;
			passwordLabelConstraints.insets = new Insets(0, 10, 0, 10);
			passwordLabelConstraints.anchor = GridBagConstraints.WEST;
			GridBagConstraints usernameFieldConstraints = new GridBagConstraints();
			usernameFieldConstraints.fill = GridBagConstraints.HORIZONTAL;
			usernameFieldConstraints.gridy = 2;
			usernameFieldConstraints.gridx = 1;
			usernameFieldConstraints.ipady = 5;
			usernameFieldConstraints.ipadx = 15;
			usernameFieldConstraints.insets = new Insets(4, 0, 4, 0);
			usernameFieldConstraints.anchor = GridBagConstraints.WEST;
			GridBagConstraints usernameLabelConstraints = new GridBagConstraints();
			usernameLabelConstraints.gridx = 0;
			usernameLabelConstraints.gridy = 2;
			usernameLabelConstraints.ipady = 5;
			usernameLabelConstraints.insets = new Insets(0, 10, 0, 10);
			usernameLabelConstraints.anchor = GridBagConstraints.WEST;
			GridBagConstraints caDesc2Constraints = new GridBagConstraints();
			caDesc2Constraints.gridx = 0;
			caDesc2Constraints.gridy = 1;
			caDesc2Constraints.gridwidth = 2;
			caDesc2Constraints.anchor = GridBagConstraints.WEST;
			GridBagConstraints caDescConstraints = new GridBagConstraints();
			caDescConstraints.gridx = 0;
			caDescConstraints.gridy = 0;
            caDescConstraints.anchor = GridBagConstraints.WEST;
            caDescConstraints.gridwidth = 2;
			lblCaDesc2 = new JLabel();
			lblCaDesc2.setText(gui.getText("opt_necadesc2"));
			lblCaDesc = new JLabel();
			lblCaDesc.setText(gui.getText("opt_necadesc"));
			lblPassword = new JLabel();
			lblPassword.setText(gui.getText("opt_nepw"));
			lblUsername = new JLabel();
			lblUsername.setText(gui.getText("opt_neun"));

			connauth = new JPanel();
			connauth.setBackground(BG);
			connauth.setLayout(new GridBagLayout());
			connauth.add(lblCaDesc, caDescConstraints);
			connauth.add(lblCaDesc2, caDesc2Constraints);
			connauth.add(lblUsername, usernameLabelConstraints);
			connauth.add(getTfUsername(), usernameFieldConstraints);
			connauth.add(lblPassword, passwordLabelConstraints);
			connauth.add(getTfPassword(), passwordFieldConstraints);
		}
		return connauth;
	}

	/**
	 * This method initializes tfUsername
	 *
	 * @return javax.swing.JTextField
	 */
	private JTextField getTfUsername() {
		if (tfUsername == null) {
			tfUsername = new JTextField();
			// Every text change in the username, password or port field reaches edited() through
			// these document listeners.
			tfUsername.getDocument().addDocumentListener(this);
		}
		return tfUsername;
	}

	/**
	 * This method initializes tfPassword
	 *
	 * @return javax.swing.JPasswordField
	 */
	private JPasswordField getTfPassword() {
		if (tfPassword == null) {
			tfPassword = new JPasswordField();
			tfPassword.getDocument().addDocumentListener(this);
		}
		return tfPassword;
	}

	/**
	 * This method initializes port
	 *
	 * @return javax.swing.JPanel
	 */
	private JPanel getPort() {
		// The description spans both columns in row 0; row 1 pairs the port label with its field,
		// both anchored north-west.
		if (port == null) {
			GridBagConstraints portDescConstraints = new GridBagConstraints();
			portDescConstraints.gridy = 0;
			portDescConstraints.gridx = 0;
			portDescConstraints.weightx = 1.0D;
			portDescConstraints.fill = GridBagConstraints.HORIZONTAL;
			portDescConstraints.gridwidth = 2;
			GridBagConstraints portLabelConstraints = new GridBagConstraints();
			portLabelConstraints.gridy = 1;
			portLabelConstraints.gridx = 0;
			portLabelConstraints.insets = new Insets(10, 10, 5, 10);
			portLabelConstraints.weighty = 1.0D;
			portLabelConstraints.anchor = GridBagConstraints.NORTHWEST;
			GridBagConstraints portFieldConstraints = new GridBagConstraints();
			portFieldConstraints.gridy = 1;
			portFieldConstraints.gridx = 1;
			portFieldConstraints.insets = new Insets(10, 10, 5, 10);
			portFieldConstraints.weighty = 1.0D;
			portFieldConstraints.anchor = GridBagConstraints.NORTHWEST;
			portDesc = new JLabel();
			portDesc.setText(gui.getText("opt_nepodesc"));
			lblPort = new JLabel();
			lblPort.setText(gui.getText("opt_nepo"));
			port = new JPanel();
			port.setLayout(new GridBagLayout());
			port.setBackground(BG);
			port.add(portDesc, portDescConstraints);
			port.add(lblPort, portLabelConstraints);
			port.add(getTfPort(), portFieldConstraints);
		}
		return port;
	}

	/**
	 * This method initializes tfPort
	 *
	 * @return javax.swing.JTextField
	 */
	private JTextField getTfPort() {
		if (tfPort == null) {
			tfPort = new JTextField();
			tfPort.getDocument().addDocumentListener(this);
			// The port field has no fill, so this 50 by 20 preferred size sets its size in the
			// grid.
			tfPort.setPreferredSize(new Dimension(50, 20));
		}
		return tfPort;
	}

	/**
	 * Overrides Component.getName to return the localized tab title that OptionsPane asks for,
	 * instead of a Swing component name.
	 */
	@Override
	public String getName() { return gui.getText("opt_nettab"); }

	/**
	 * Shows a modal warning dialog over this pane, titled with the options window text; save()
	 * uses it for each rejected field and for a failed restart.
	 */
	public void alert(String msg) { JOptionPane.showMessageDialog(this, msg, gui.getText("opt_windowtitle"), JOptionPane.WARNING_MESSAGE); }
}
