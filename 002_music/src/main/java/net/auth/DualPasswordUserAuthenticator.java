package net.auth;

import net.AddressServer;

/**
 * Accepts the password, and also the key that the address server returned, when there is one.
 */
public class DualPasswordUserAuthenticator extends PasswordUserAuthenticator {
	private AddressServer as;

	public DualPasswordUserAuthenticator(String password, String serverName, int timeoutMs,
			AddressServer as) {
		super(password, serverName, timeoutMs);
		this.as = as;
	}

	@Override
	protected String[] getPasswords() {
		// No key, or an empty one, leaves only the password; otherwise the key is tried second.
		String key = as.getKey();
		if (key == null || key.equals("")) {
			return super.getPasswords();
		}
		return new String[] { super.getPasswords()[0], key };
	}
}
