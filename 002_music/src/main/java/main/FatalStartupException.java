/*
 * Checked exception for startup failures; MusicManager.initialize throws it when no DB path is
 * set, and MP3Server.runServer shows its text in a failure dialog.
 */
package main;

public class FatalStartupException extends Exception {

    private static final long serialVersionUID = -8761024383569265026L;
    
    public FatalStartupException() {
        super();
    }

    public FatalStartupException(String message) {
        super(message);
    }

    public FatalStartupException(Throwable cause) {
        super(cause);
    }
    
    public FatalStartupException(String message, Throwable cause) {
        super(message, cause);
    }


}
