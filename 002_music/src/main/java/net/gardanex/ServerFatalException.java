/*
 * Checked exception whose four constructors pass the message and cause straight to Exception, with
 * no extra state.
 */
package net.gardanex;

public class ServerFatalException extends Exception {
	private static final long serialVersionUID = -4000954712575845830L;
	
	public ServerFatalException(){
		super();
	}

	public ServerFatalException(String msg, Throwable inner){
		super(msg, inner);
	}
	
	public ServerFatalException(String msg){
		super(msg);
	}
	
	public ServerFatalException(Throwable inner){
		super(inner);
	}
}
