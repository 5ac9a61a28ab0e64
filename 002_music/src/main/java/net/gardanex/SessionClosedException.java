package net.gardanex;

/**
 * Denne exceptionen brukes for å signalisere at sessionen frivillig avsluttes
 */
public class SessionClosedException extends InstanceFatalException {
	private static final long serialVersionUID = 6931801870615519395L;

	/**
	 * As an InstanceFatalException, handlers for that type also receive normal closes; catch this
	 * one first.
	 */
	public SessionClosedException(){
		super();
	}
	
	public SessionClosedException(String s){
		super(s);
	}
	
	public SessionClosedException(Throwable inner){
		super(inner);
	}
	
	public SessionClosedException(String s, Throwable inner){
		super(s, inner);
	}
}
