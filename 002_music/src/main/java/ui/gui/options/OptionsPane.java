package ui.gui.options;

/**
 * Interface for a pane in the Options dialog.
 * The options panes are kept between showings and can signal the <code>OptionsWindow</code>
 * when they're done.
 */
public interface OptionsPane {
	/**
	 * Hiding of OptionsWindow signalled.
	 * OptionsPane should do clean up to prepare for the begin of hiding.
	 * 
	 * @param cancelled true when pressed "Cancel", false when pressed "Ok"
	 * @return true if it's OK if the OptionsWindow gets closed
	 */
	public boolean hiding(boolean cancelled);
	
	/**
	 * Called when begin of display of the OptionsWindow is signalled including this pane.
	 */
	public void showing();
	
	/**
	 * OptionsWindow signalled that user requested to accept the current settings.
	 * OptionsPane should at least test these settings for their validity and refuse
	 * to further signal a valid save if not so.
	 * 
	 * @return True when the settings of the panel are valid
	 */
	public boolean save();
	
	/**
	 * @return The human-readable name of this tab
	 */
	public String getName();
}
