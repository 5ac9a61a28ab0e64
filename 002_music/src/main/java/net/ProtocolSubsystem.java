package net;

import main.FatalStartupException;

import net.ixvatra.ReceivedMessage;

/**
 * Plug-in handling of message types; NetServer asks each in array order whether it accepts a
 * message.
 */
public interface ProtocolSubsystem {
	void initialize() throws FatalStartupException;
	void stop();
	
	/**
	 * Process a received message.
	 * This is called for messages for which acceptMessage (m) returned true
	 * 
	 * @param m the message to process
	 * @param sep the endpoint that has received it
	 * @return a context to set cancellation if the transmission can be cancelled, null else
	 */
	CancellationToken processMessage(ReceivedMessage m, UserSession sep);
	
	boolean acceptMessage(ReceivedMessage m);
	
	/**
	 * Called on the acceptor thread after the session's worker thread has started.
	 */
	void notifyConnection(UserSession sender);
}
