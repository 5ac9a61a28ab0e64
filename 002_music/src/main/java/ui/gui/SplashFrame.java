/*
 * Borderless startup window that shows an image with a status line beneath it. setText can be
 * called from any thread: it stores the message in a field and queues the window itself on the
 * event thread, where run copies whatever message is stored at that moment into the label. Several
 * quick setText calls may therefore show only the last message.
 */
package ui.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

public class SplashFrame extends JWindow implements Runnable{

	private static final long serialVersionUID = 1L;
	private JLabel img = null;
	private JPanel jPanel = null;
	private JLabel progres = null;
	private String status;

	
	/**
	 * @param title unused
	 */
	public SplashFrame(String title){
		initialize();
	}

	/**
	 * This method initializes this
	 * 
	 */
	private void initialize() {
		this.setSize(300,270);
		this.setContentPane(getJPanel());
		this.setLocationRelativeTo(null);
	}
	
	public void setText(String msg){
		status = msg;
		SwingUtilities.invokeLater(this);
	}
	
	/**
	 * This method initializes jPanel	
	 * 	
	 * @return javax.swing.JPanel	
	 */
	private JPanel getJPanel() {
		if (jPanel == null) {
			progres = new JLabel();
			progres.setText("");
			progres.setBorder(new EmptyBorder(5, 5, 5, 5));
			progres.setFont(new Font("Arial",Font.PLAIN,16));
			progres.setForeground(Color.GREEN);
			img = new JLabel();
			// The image path is resolved against the working directory.
			ImageIcon ii = new ImageIcon("res/splash.jpg");
			img.setIcon(ii);
			jPanel = new JPanel();
			LineBorder lb = new LineBorder(Color.BLACK);
			jPanel.setBorder(lb);
			jPanel.setLayout(new BorderLayout());
			jPanel.add(img, BorderLayout.NORTH);
			jPanel.add(progres, BorderLayout.SOUTH);
		}
		return jPanel;
	}

	public void run() {
		progres.setText(status);
		// Revalidates so the panel lays out again for the new text length.
		jPanel.revalidate();
	}

}
