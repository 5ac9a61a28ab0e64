/*
 * Options-dialog form of the wizard's music step: it reuses the folder editor from WizardMusicStep
 * and adds buttons to update or fully rebuild the music database. The MusicPath value read at
 * construction is kept for comparison; when the pane is left without cancelling and the stored
 * path differs, the current folder list is passed to the database through changePaths. Events from
 * the two extra buttons are handled here, and all others fall through to the parent's handler.
 */
package ui.gui.options;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.JButton;

import music.index.DatabaseException;

import ui.gui.GUI;

public class MusicOptionsPane extends WizardMusicStep implements OptionsPane {

	private static final long serialVersionUID = 1L;

	private JButton btnUpdate;

	private JButton btnRebuild;

	/**
	 * MusicPath as it was when the pane was built; hiding compares against it to decide whether
	 * the database paths need changing.
	 */
	private String folders_init;

	private OptionsManager om;

	public MusicOptionsPane(GUI gui, OptionsManager is, Container isw, Color bg) {
		super(gui, is, isw, bg);
		om = is;
		// Update goes on row 3 and rebuild on row 4 in column 1; weighty 20 against 1 gives row 3
		// most of the spare height, and the southwest anchor keeps the update button low, just
		// above rebuild.
		final GridBagConstraints gridBagConstraints3 = new GridBagConstraints();
		gridBagConstraints3.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints3.gridy = 3;
		gridBagConstraints3.gridx = 1;
		gridBagConstraints3.weighty = 20;
		gridBagConstraints3.insets = new Insets(5, 5, 5, 5);
		gridBagConstraints3.anchor = java.awt.GridBagConstraints.SOUTHWEST;

		GridBagConstraints g = new GridBagConstraints();
		g.fill = java.awt.GridBagConstraints.HORIZONTAL;
		g.gridy = 4;
		g.gridx = 1;
		g.weighty = 1;
		g.insets = new Insets(5, 5, 5, 5);
		g.anchor = java.awt.GridBagConstraints.SOUTHWEST;
		this.add(getBtnUpdate(), gridBagConstraints3);
		this.add(getBtnRebuild(), g);

		folders_init = is.getStr("MusicPath");
	}

	private Component getBtnUpdate() {
		if (btnUpdate == null) {
			btnUpdate = new JButton();
			btnUpdate.setText(gui.getText("opt_mudbupdate"));
			btnUpdate.addActionListener(this);
		}
		return btnUpdate;
	}

	private Component getBtnRebuild() {
		if (btnRebuild == null) {
			btnRebuild = new JButton();
			btnRebuild.setText(gui.getText("opt_mudbrebuild"));
			btnRebuild.addActionListener(this);
		}
		return btnRebuild;
	}

	public void actionPerformed(ActionEvent ae) {
		if (ae.getSource() == btnUpdate) {
			// Only requests an update; the message appears at once, without waiting for the update
			// to run.
			gui.getMm().requestUpdate();
			gui.basicMessage(gui.getText("opt_mudbutit"), gui
					.getText("opt_mudbumsg"));
		} else if (ae.getSource() == btnRebuild) {
			// Rebuild runs on its own thread so the dialog stays responsive; MusicDB reports
			// database errors to the error list.
			new Thread(new Runnable() {
				public void run() {
					try {
						gui.getMm().rebuildDatabase();
					} catch (DatabaseException e) { }
				}
			}, "Database rebuild").start();
			// Shown right after the thread starts, so it appears before the rebuild finishes.
			gui.basicMessage(gui.getText("opt_mudbrtit"), gui
					.getText("opt_mudbrmsg"));
		} else {
			super.actionPerformed(ae);
		}
	}

	public boolean hiding(boolean isCancel) {
		// The parent's answer is returned unchanged; the path check below runs whether or not it
		// accepted.
		boolean res = super.hiding(isCancel);
		if (!isCancel) {
			if (!om.getStr("MusicPath").equals(folders_init)) {
				// folders is the inherited list of File objects, turned here into absolute path
				// strings for the database.
				Object[] fta = folders.toArray();
				String[] ff = new String[folders.size()];
				int i = 0;
				for (Object o : fta) {
					ff[i++] = ((File) o).getAbsolutePath();
				}
				gui.getMm().getDatabase().changePaths(ff);
			}
		}
		return res;
	}

	public void showing() {
		// Reloads the folder list each time the pane is shown, without calling the parent's
		// showing.
		loadFolders();
	}

	public String getName() {
		return gui.getText("opt_mustab");
	}

	/**
	 * A change to the folder list enables Apply.
	 */
	protected void updating() {
		om.notifyChange();
	}
}
