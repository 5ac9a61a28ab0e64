package net.gardanex;

/**
 * Denne exceptionen brukes for feil som fører til at en instans (en ClientSession to be specific) må stoppe
 */
public class InstanceFatalException extends Exception {
	private static final long serialVersionUID = 106922128144624607L;

	/**
	 * Subclassed by SessionClosedException, so catching this type also catches a voluntary session
	 * close.
	 */
	public InstanceFatalException(){
		super();
	}
	
	public InstanceFatalException(String msgS){
		super(msgS);
	}
	
	public InstanceFatalException(Throwable inner){
		super(inner);
	}
	
	public InstanceFatalException(String msgS, Throwable inner){
		super(msgS, inner);
	}
}
