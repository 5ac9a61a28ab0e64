/*
 * Settings window with a logo on top, a tabbed pane holding an information tab, a music tab and a
 * network tab, and a row of buttons below. It serves as the OptionsManager for those panes: config
 * reads and writes go to ConfigManager, and a pane reporting a change enables Apply. The hidden
 * flag records whether the panes were last told showing or hiding. This way each pane gets one
 * showing call per open and one hiding call per close by OK, Cancel or dispose. Error lists from
 * GUI are handed to the information tab.
 */
package ui.gui;

import cfg.ConfigManager;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JTabbedPane;

import ui.ErrorMessage;
import ui.gui.options.MusicOptionsPane;
import ui.gui.options.NetworkOptionsPane;
import ui.gui.options.OptionsManager;
import ui.gui.options.OptionsPane;

public class MainWindow extends JFrame implements WindowListener, ActionListener, OptionsManager {
	private static final int CONTENT_WIDTH = 530;
	private static final int BUTTONS_HEIGHT = 40;
	private static final int LOGO_HEIGHT = 120;
	private static final int WINDOW_WIDTH = 550;
	private static final int WINDOW_HEIGHT = 640;
	private static final long serialVersionUID = 1L;
	private boolean hidden;
	private JRootPane rootPane = null;
	private JLabel lblLogo = null;
	private JTabbedPane pnlMain = null;
	private JButton btnOK;
	private JButton btnApply;
	private JButton btnCancel;
	private JButton btnExit;
	private JButton btnSearch;
	private GUI gui;
	private JPanel pnlButtons;
	private JPanel pnlIcon;
	/**
	 * Same order as the tabs: 0 information, 1 music, 2 network; setErrors depends on index 0.
	 */
	private OptionsPane[] opt;
	private ConfigManager cfg;

	public MainWindow(GUI gui, ConfigManager cfg) {
		this.gui = gui;
		this.cfg = cfg;
		initialize();
	}

	private void initialize() {
		this.setSize(WINDOW_WIDTH, WINDOW_HEIGHT);
		this.setContentPane(getRootThing());
		this.setTitle(gui.getText("windowtitle"));
		this.setResizable(false);
		this.setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
		this.addWindowListener(this);
		setIconImage(Toolkit.getDefaultToolkit().getImage("res/birdie-icon.png"));
		setLocationByPlatform(true);
		// Runs after getRootThing built the button panel, so btnOK exists; pressing Enter then
		// triggers OK.
		rootPane.setDefaultButton(btnOK);
		// No pane has been shown yet, so the first showWindow will call showing() on each.
		hidden = true;
	}

	private JRootPane getRootThing() {
		if (rootPane == null) {
			rootPane = new JRootPane();
			rootPane.setLayout(new BorderLayout());
			rootPane.add(getPnlIcon(), BorderLayout.NORTH);
			rootPane.add(getPnlMain(), BorderLayout.CENTER);
			rootPane.add(getPnlButtons(), BorderLayout.SOUTH);
		}
		return rootPane;
	}

	private JPanel getPnlIcon() {
		if (pnlIcon == null) {
			pnlIcon = new JPanel();
			pnlIcon.setLayout(new BorderLayout());
			pnlIcon.setPreferredSize(new Dimension(CONTENT_WIDTH, LOGO_HEIGHT));
			ImageIcon ii = new ImageIcon("res/logo.jpg");
			lblLogo = new JLabel(ii);
			pnlIcon.add(lblLogo, BorderLayout.CENTER);
		}
		return pnlIcon;
	}

	private JTabbedPane getPnlMain() {
		if (pnlMain == null) {
			pnlMain = new JTabbedPane();
			createAndAddPanes(pnlMain);
		}
		return pnlMain;
	}

	private void createAndAddPanes(JTabbedPane c) {
		opt = new OptionsPane[3];
		InformationOptionPane ifo = new InformationOptionPane(gui, this, c);
		c.add(ifo);
		MusicOptionsPane muo = new MusicOptionsPane(gui, this, c, getBackground());
		c.add(muo);
		NetworkOptionsPane neo = new NetworkOptionsPane(gui, this, getBackground());
		c.add(neo);
		opt[0] = ifo;
		opt[1] = muo;
		opt[2] = neo;
	}

	private JPanel getPnlButtons() {
		if (pnlButtons == null) {
			pnlButtons = new JPanel();
			FlowLayout flo = new FlowLayout();
			flo.setAlignment(FlowLayout.RIGHT);
			pnlButtons.setLayout(flo);
			pnlButtons.setPreferredSize(new Dimension(CONTENT_WIDTH, BUTTONS_HEIGHT));
			btnOK = new JButton(gui.getText("btn_ok"));
			btnApply = new JButton(gui.getText("btn_apply"));
			btnCancel = new JButton(gui.getText("btn_cancel"));
			btnExit = new JButton(gui.getText("btn_exit"));
			btnSearch = new JButton(gui.getText("btn_search"));
			// notifyChange enables Apply, and notifySaved disables it again after a successful OK
			// or Apply.
			btnApply.setEnabled(false);
			btnOK.addActionListener(this);
			btnCancel.addActionListener(this);
			btnApply.addActionListener(this);
			btnExit.addActionListener(this);
			btnSearch.addActionListener(this);
			pnlButtons.add(btnSearch);
			pnlButtons.add(btnExit);
			pnlButtons.add(new JLabel("  -  "));
			pnlButtons.add(btnOK);
			pnlButtons.add(btnApply);
			pnlButtons.add(btnCancel);
		}
		return pnlButtons;
	}

	public void windowActivated(WindowEvent e) {
	}

	public void windowClosed(WindowEvent e) {
	}

	public void windowClosing(WindowEvent e) {
		gui.hideAllSubW();
	}

	public void windowDeactivated(WindowEvent e) {
	}

	public void windowDeiconified(WindowEvent e) {
	}

	public void windowIconified(WindowEvent e) {
	}

	public void windowOpened(WindowEvent e) {
	}

	public void actionPerformed(ActionEvent ae) {
		Object src = ae.getSource();
		if (src == btnOK) {
			// OK leaves the window open when hiding(false) returns false, whereas Cancel hides
			// whatever hiding returns.
			if(!hiding(false)) return;
			this.setVisible(false);
			notifySaved();
		} else if (src == btnCancel) {
			hiding(true);
			this.setVisible(false);
		} else if (src == btnApply) {
			// Saves the panes in tab order and stops at the first failure, leaving Apply enabled;
			// panes before that one stay saved.
			for(OptionsPane op : opt) {
				if(!op.save()) return;
			}
			notifySaved();
		} else if (src == btnExit) {
			gui.exitProgram();
		} else if (src == btnSearch) {
			gui.showSearch();
		}
	}
	
	public void showWindow() {
	  setVisible(true);
	  this.toFront();
	  // Runs after the frame becomes visible; the hidden guard makes repeated opens call the panes
	  // only once.
	  showing();
  }
	
	public void setErrors(Vector<ErrorMessage> errors) {
		if(opt[0] instanceof InformationOptionPane)
			((InformationOptionPane)opt[0]).setErrors(errors);
	}
	
	protected boolean hiding(boolean isCancel) {
		// When already hidden, a cancel counts as success but OK gets false, so actionPerformed
		// returns early and does not hide again.
		if(hidden) return isCancel;
		else {
			for(OptionsPane op : opt) {
				// A refusing pane ends the loop and leaves hidden false, so later panes get no
				// hiding call and the next close asks all of them again.
				if(!op.hiding(isCancel)) return false;
			}
			hidden = true;
		}
		return true;
	}

	protected void showing() {
		if(!hidden) return;
		else {
			for(OptionsPane op : opt) {
				op.showing();
			}
			hidden = false;
		}
	}
	public void dispose() {
		// Gives the panes a cancel-style hide before the frame is released; nothing is called if
		// they are already hidden.
		hiding(true);
		super.dispose();
	}
	public int getInt(String string) {
	  return cfg.getint(string);
	}
	public String getStr(String string) {
	  return cfg.getstr(string);
  }
	public void setInt(String n, int v) {
		cfg.setint(n, v);
	}
	public void setStr(String n, String v) {
		cfg.setstr(n, v);
	}
	public void notifyChange() {
		btnApply.setEnabled(true);
	}
	
	private void notifySaved() {
		btnApply.setEnabled(false);
	}
}
