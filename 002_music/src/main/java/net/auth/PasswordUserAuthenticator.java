package net.auth;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Timer;
import java.util.TimerTask;

import net.UserSession;
import net.Util;
import net.gardanex.SessionClosedException;
import net.ixvatra.AuthResponseMessage;
import net.ixvatra.ChallengeMessage;
import net.ixvatra.InsecureAuthResponseMessage;
import net.ixvatra.ReceivedMessage;

/**
 * Lets a client in when it proves that it knows the password: it answers the challenge with the
 * SHA-256 of the challenge and the password (RESPONSE), or with the weak code that a phone can
 * compute (LAMERESP). A client that does not answer within the timeout is cut off.
 */
public class PasswordUserAuthenticator implements UserAuthenticator {
	private String password;
	private String serverName;
	private int timeout;
	private SecureRandom random;
	private Timer timer;

	public PasswordUserAuthenticator(String password, String serverName, int timeoutMs) {
		this.password = password;
		this.serverName = serverName;
		this.timeout = timeoutMs;
		random = new SecureRandom();
		// A daemon thread, so pending cutoffs never keep the JVM running; one timer serves every
		// session.
		timer = new Timer("Authentication timeout", true);
	}

	/** The passwords that this authenticator accepts. */
	protected String[] getPasswords() {
		return new String[] { password };
	}

	public boolean allowConnection(final UserSession us) {
		// insecureCode reads exactly these 8 challenge bytes.
		byte[] challenge = new byte[8];
		random.nextBytes(challenge);
		TimerTask cutoff = new TimerTask() {
			public void run() {
				us.stop();
			}
		};
		try {
			timer.schedule(cutoff, timeout);
		} catch (IllegalStateException e) {
			// After stop() cancels the timer, schedule throws, so no session gets in from then on.
			return false; // stopped
		}
		try {
			us.sendMessage(new ChallengeMessage(challenge, serverName));
			ReceivedMessage answer = us.getMessage();
			// Each accepted password is tried in turn; an answer of any other message type matches
			// none and is refused.
			for (String pw : getPasswords()) {
				if (answer instanceof AuthResponseMessage) {
					AuthResponseMessage ar = (AuthResponseMessage) answer;
					if (Util.equalArrays(ar.getHash(), hash(challenge, pw))) {
						us.setClientId(ar.getClientName());
						return true;
					}
				} else if (answer instanceof InsecureAuthResponseMessage) {
					InsecureAuthResponseMessage iar = (InsecureAuthResponseMessage) answer;
					if (Util.equalArrays(iar.getEncoded(), insecureCode(challenge, pw))) {
						us.setClientId(iar.getClientName());
						return true;
					}
				}
			}
			return false;
		} catch (SessionClosedException e) {
			return false;
		} finally {
			// Cancelled on every exit, so that an accepted session is not stopped when the timeout
			// later runs out.
			cutoff.cancel();
		}
	}

	/** SHA-256 of the challenge followed by the password's UTF-8 bytes. */
	static byte[] hash(byte[] challenge, String pw) {
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			md.update(challenge);
			md.update(pw.getBytes("UTF-8"));
			return md.digest();
		} catch (NoSuchAlgorithmException e) {
			// Java requires every platform to provide SHA-256 and UTF-8, so neither exception is
			// expected here.
			throw new IllegalStateException(e);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The 10-byte code of a LAMERESP answer. */
	static byte[] insecureCode(byte[] challenge, String pw) {
		// Bytes 8 and 9 repeat challenge bytes 0 and 1.
		byte[] code = new byte[10];
		for (int i = 0; i < code.length; i++) {
			code[i] = challenge[i % 8];
		}
		byte[] p;
		try {
			p = pw.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			p = pw.getBytes();
		}
		for (int j = 0; j < p.length; j++) {
			// Password byte j folds into slot j % 10 with 8-bit wraparound: a slot of 1 and 'a'
			// (97) give 128, stored as -128.
			code[j % 10] = (byte) (code[j % 10] * 31 + p[j]);
		}
		return code;
	}

	public void stop() {
		// Refuses new authentications; NetServer closes a pending one with the other sessions.
		timer.cancel();
	}
}
