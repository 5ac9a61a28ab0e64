package ui.gui;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

/**
 * A panel with its title on its border.
 */
public class TitledPanel extends JPanel {
	private static final long serialVersionUID = 1L;

	/**
	 * The border is the only change; the layout stays JPanel's default FlowLayout.
	 */
	public TitledPanel(String title) {
		setBorder(BorderFactory.createTitledBorder(title));
	}
}
