package net.auth;

import net.UserSession;

/**
 * Decides, on the acceptor thread, whether a new session may start.
 */
public interface UserAuthenticator {
	/**
	 * Runs the challenge and the answer with the client.
	 * @param us the new session, not yet started
	 * @return true if the session may start
	 */
	public boolean allowConnection(UserSession us);

	/** Ends whatever authentication is pending. */
	public void stop();
}
