/*
 * Shows one error in a fixed-size modal dialog. It lists the error's creation time, its message
 * looked up as a text key through the GUI, and its detail or a placeholder text. The constructor
 * builds the layout once and fills it only when given an error. setError can later refill the same
 * dialog with another error before it is shown. Headers and values are stacked vertically as label
 * and text-area pairs, with glue at the bottom.
 */
package ui.gui;

import java.awt.Font;
import java.awt.Frame;
import java.util.Date;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.border.EmptyBorder;

import ui.ErrorMessage;

/**
 * This class displays error messages of all sorts.
 * 
 */
public class ErrorInfoDialog extends JDialog {

	private static final long serialVersionUID = 1L;
	private JPanel jContentPane = null;
	private JTextArea errormsg = null;
	private JTextArea errordtl = null;
	private JTextArea time = null;
	private JLabel timehdr;
	private JLabel msghdr;
	private JLabel detailhdr;
	private ErrorMessage e;
	private GUI ui;

	/**
	 * Creates a modal dialog showing the given error, if any
	 */
	public ErrorInfoDialog(Frame owner, GUI gui, ErrorMessage e) {
		super(owner);
		this.e = e;
		this.ui = gui;
		// ui must already be set here, because initialize reads every label text through it.
		initialize();
		setResizable(false);
		setLocationRelativeTo(owner);
		setModal(true);
	}

	/**
	 * This method initializes this
	 * 
	 */
	private void initialize() {
		this.setSize(400, 250);
		this.setContentPane(getJContentPane());
		// A null error leaves the text areas empty until setError is called.
		if(e != null) setError(e);
		setTitle(ui.getText("err_dlgtitle"));
	}
	public void setError(ErrorMessage e) {
		time.setText((new Date(e.getTime())).toString());
		// The message is used as a resource key, so ResourceBundle.getString throws
		// MissingResourceException for a message that is not in the bundle.
		errormsg.setText(ui.getText(e.getMessage()));
		if(e.getDetail() != null) {
			errordtl.setText(e.getDetail());
		} else {
			errordtl.setText(ui.getText("err_none"));
		}
	}

	/**
	 * This method initializes jContentPane
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getJContentPane() {
		if (jContentPane == null) {
			jContentPane = new JPanel();
			jContentPane.setBorder(new EmptyBorder(10,10,10,10));
			BoxLayout bl = new BoxLayout(jContentPane, BoxLayout.PAGE_AXIS);
			jContentPane.setLayout(bl);
			Font bold = new Font("Arial", Font.BOLD, 12);
			
			timehdr = new JLabel(ui.getText("err_time"));
			timehdr.setFont(bold);
			timehdr.setAlignmentX(JComponent.LEFT_ALIGNMENT);
			msghdr = new JLabel(ui.getText("err_message"));
			msghdr.setFont(bold);
			detailhdr = new JLabel(ui.getText("err_details"));
			detailhdr.setFont(bold);
			
			time = getDisplayTextArea();
			errormsg = getDisplayTextArea();
			errordtl = getDisplayTextArea();
			jContentPane.add(timehdr);
			jContentPane.add(time);
			jContentPane.add(msghdr);
			jContentPane.add(errormsg);
			jContentPane.add(detailhdr);
			jContentPane.add(errordtl);
			jContentPane.add(Box.createVerticalGlue());
		}
		return jContentPane;
	}

	/**
	 * Returns a JTextArea that content can be placed into to have it displayed
	 * but not interacted with
	 * @return the JTextArea
	 */
	private JTextArea getDisplayTextArea() {
		JTextArea inert = new JTextArea();
		inert.setEditable(false);
		inert.setBorder(new EmptyBorder(10,10,10,10));
		inert.setLineWrap(true);
		// Giving the area the dialog's own background makes it read as plain text rather than an
		// input field.
		inert.setBackground(getBackground());
		inert.setWrapStyleWord(true);
		inert.setAlignmentX(JComponent.LEFT_ALIGNMENT);
		return inert;
	}

}
