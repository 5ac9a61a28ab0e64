/*
 * Dialog that runs a simple search over the music database and lists the hits; double-clicking a
 * hit opens its file with the desktop's default application. Pressing the search button, which is
 * also the default button, cancels any previous stream, asks the MusicManager for a new
 * IndexSearchStream and starts a thread running this dialog's run method. That thread drains the
 * stream and hands the hits to the event thread in batches through invokeLater, so the list model
 * is only changed on the event thread. The field r is shared between the button handler and the
 * search thread.
 */
package ui.gui;

import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import music.MusicManager;
import music.index.IndexSearchStream;
import music.index.SearchItem;

import org.jdesktop.jdic.desktop.Desktop;
import org.jdesktop.jdic.desktop.DesktopException;

public class SearchTesterDialog extends JDialog implements Runnable {

	private static final long serialVersionUID = 1L;
	private JPanel jContentPane = null;

	private GUI gui;
	private MusicManager mm;
	private JTextField q = null;
	private JList res = null;
	/**
	 * Holds this dialog so the anonymous listeners can use it as both the lock and the Runnable
	 * for the search thread.
	 */
	private SearchTesterDialog my;
	/**
	 * Stream of the current search; replaced on each button press and read by run on the search
	 * thread.
	 */
	private IndexSearchStream r;
	private JButton ent = null;
	private DefaultListModel result;
	private JScrollPane sp = null;

	/**
	 * @param owner
	 * @throws java.awt.HeadlessException
	 */
	public SearchTesterDialog(Frame owner, GUI gui, MusicManager mm)
			throws HeadlessException {
		super(owner);
		this.mm = mm;
		this.gui = gui;
		my = this;
		initialize();
		this.setLocationRelativeTo(owner);
		this.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

	}

	private void initialize() {
		this.setSize(500, 600);
		this.setContentPane(getJContentPane());
		this.setTitle(gui.getText("src_windowtitle"));
		// Lets Enter in the query field start a search; ent already exists because getJContentPane
		// built it on the line before.
		this.getRootPane().setDefaultButton(ent);
	}

	/**
	 * Query field on row 0 stretches horizontally with the button beside it at default size; the
	 * scroll pane on row 1 spans both columns and takes all spare space.
	 */
	private JPanel getJContentPane() {
		if (jContentPane == null) {
			GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
			gridBagConstraints1.fill = java.awt.GridBagConstraints.BOTH;
			gridBagConstraints1.gridy = 1;
			gridBagConstraints1.weightx = 1.0;
			gridBagConstraints1.weighty = 1.0;
			gridBagConstraints1.gridwidth = 2;
			gridBagConstraints1.gridx = 0;
			GridBagConstraints gridBagConstraints = new GridBagConstraints();
			gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
			gridBagConstraints.gridy = 0;
			gridBagConstraints.weightx = 1.0;
			gridBagConstraints.gridx = 0;
			jContentPane = new JPanel();
			jContentPane.setLayout(new GridBagLayout());

			jContentPane.add(getQ(), gridBagConstraints);
			jContentPane.add(getEnt(), new GridBagConstraints());
			jContentPane.add(getSp(), gridBagConstraints1);
		}
		return jContentPane;
	}

	private JTextField getQ() {
		if (q == null) {
			q = new JTextField();
		}
		return q;
	}

	/**
	 * Also creates the list model that run fills; getSp calls this while the content pane is
	 * built, so the model exists before any search thread starts.
	 */
	private JList getRes() {
		if (res == null) {
			result = new DefaultListModel();
			res = new JList(result);

			MouseListener mouseListener = new MouseAdapter() {
				public void mouseClicked(MouseEvent e) {
					if (e.getClickCount() == 2) {
						int idx = res.locationToIndex(e.getPoint());
						// locationToIndex gives -1 when the list is empty, so a double-click then
						// does nothing.
						if (idx != -1) {
							SearchItem si = (SearchItem) result.get(idx);
							if (si != null) {
								// Looks the hit up in the database by its uid to find the file on
								// disk.
								File f = mm.getDatabase().getMusicFileById(
										si.uid).getFile();
								try {
									Desktop.open(f);
								} catch (DesktopException e1) {
								}
							}
						}
					}
				}
			};
			res.addMouseListener(mouseListener);
		}
		return res;
	}

	/**
	 * Synchronized on the dialog, the same lock the button handler holds while replacing r, so r
	 * is not swapped mid-drain and a new search thread only begins draining after the previous run
	 * returns.
	 */
	public synchronized void run() {
		// Runs off the event thread, so the clear is queued through invokeLater too: it lands after
		// the previous search's appends and before this one's.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				result.removeAllElements();
			}
		});

		SearchItem si;
		while ((si = r.getNextRecord()) != null) {
			// A fresh array per batch so each queued Runnable keeps its own items; up to six hits
			// go per invokeLater, e.g. 14 hits give batches of 6, 6 and 2, with the unused slots
			// left null and skipped below.
			final SearchItem[] six = new SearchItem[6];
			six[0] = si;
			int i = 1;
			while (i < 6 && (si = r.getNextRecord()) != null)
				six[i++] = si;
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					for (SearchItem ss : six) {
						if (ss != null) {
							result.addElement(ss);
						}
					}
				}
			});
		}
	}

	/**
	 * This method initializes ent
	 * 
	 * @return javax.swing.JButton
	 */
	private JButton getEnt() {
		if (ent == null) {
			ent = new JButton();
			ent.setText(gui.getText("src_search"));
			ent.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					// Cancels the old stream first so the previous search thread's loop can end
					// and release the lock this handler takes next.
					if (r != null)
						r.cancelStream();
					String qu = q.getText();
					synchronized (my) {
						r = mm.searchSimple(qu);

						Thread s = new Thread(my, "Music Search");
						s.start();
					}
				}
			});
		}
		return ent;
	}

	private JScrollPane getSp() {
		if (sp == null) {
			sp = new JScrollPane();
			sp.setViewportView(getRes());
		}
		return sp;
	}

}
