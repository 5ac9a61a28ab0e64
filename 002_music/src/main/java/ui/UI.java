package ui;

import main.FatalStartupException;

/**
 * A UI is a user interface to the program.  It must be able to respond to requests for
 * initialization, status change notifications, basic dialogs, and termination:<br>
 * initialize() - initialize the UI.<br>
 * doInitialSetup() - performs the initial configuration; throws SetupCanceledException on cancel.<br>
 * beginMain() - begin the main portion of the program, e.g. display the window or tray icon.<br>
 * status() - update the status of an operation, using the constants defined in UI.<br>
 * basicMessage() - displays a basic message to the user.<br>
 * shutdown() - shuts down the UI.
 * 
 */
public interface UI {
	/**
	 * Indef is used to indicate a time-consuming but otherwise indefinite operation, such as loading resources
	 */
	public static final int INDEF = 0;
	/**
	 * Music is used to indicate the music loading stage
	 */
	public static final int MUSIC = 1;
	/**
	 * Network is used to indicate the network loading stage
	 */
	public static final int NETWORK = 100;
	/**
	 * Any status value other than INDEF, MUSIC or NETWORK, including this one, closes the splash
	 * screen in GUI.status.
	 */
	public static final int CANCELED = -1;
	
	
	/**
	 * Called before beginMain; GUI builds its windows and starts error monitor threads here.
	 */
	public void initialize() throws FatalStartupException;
	
	/**
	 * Throws on cancel; callers must treat that as the end of setup.
	 */
	public void doInitialSetup() throws SetupCanceledException;
	
	public void basicMessage(String title, String message);
	
	public void beginMain();
	
	/**
	 * Takes one of the stage constants above; NETWORK is 100, not 2, so pass the named constants
	 * rather than counting.
	 */
	public abstract void status(int status);
	/**
	 * Shuts down the UI.
	 */
	public void shutdown();

}
