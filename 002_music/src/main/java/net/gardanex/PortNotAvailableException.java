/*
 * Startup exception for a port that could not be taken, carrying a flag that tells whether several
 * ports were tried.
 */
package net.gardanex;

import main.FatalStartupException;

public class PortNotAvailableException extends FatalStartupException {
	private static final long serialVersionUID = 1L;
	
	private boolean multiport;

	public PortNotAvailableException(){		
		multiport = false;
	}
	
	public PortNotAvailableException(String msg){
		super(msg);
		multiport = false;
	}
	
	public PortNotAvailableException(String msg, boolean triedMany){
		super(msg);
		
		multiport = triedMany;
	}
	
	/**
	 * True only when the exception was built with triedMany set; the other two constructors leave
	 * it false.
	 */
	public boolean tryManyPorts(){
		return multiport;
	}
}
