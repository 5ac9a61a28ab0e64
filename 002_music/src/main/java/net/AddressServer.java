package net;

import cfg.ConfigManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Timer;

/**
 * Registers this server's port with the address server and keeps the returned key, re-registering
 * on a daemon timer.
 */
public class AddressServer {
	private ConfigManager cfg;
	private String key;
	private static final byte[] text = { 107, 101, 121, 61 }; // key=
	private Timer rereg;

	public AddressServer(ConfigManager cfg) {
		this.cfg = cfg;
	}

	/** This method performs the initial registration with the address server
	 * 
	 * @param port the port to register
	 * @return true if the server has been registered (see {@link #getKey() getKey} to get the key, false else */
	public boolean registerServer(int port) {
		String url = cfg.getstr("AddressServerBaseURL");
		url += "?port=" + port;
		url += "&username=" + cfg.getstr("Username");

		URL locator;
		HttpURLConnection uc = null;
		try {
			locator = new URL(url);
			uc = (HttpURLConnection) locator.openConnection();
			InputStream in = uc.getInputStream();
			// The reply is capped at 256 bytes; a server that sends more has only its first 256
			// bytes read.
			int len = Math.min(uc.getContentLength(), 256);
			// Paranoic Error checking if len is -1 (shoudn't happen !)
			if (len < 0) len = 256;

			byte[] buffer = new byte[len];
			int read = 0;
			while (read < len) {
				int rt = in.read(buffer, read, len - read);
				// A stream that ends early shrinks len to what arrived, so the prefix check below
				// sees only real data.
				if (rt == -1) {
					len = read;
					break;
				}
				read += rt;
			}
			in.close();

			// Decode
			if (len < 4) {
				key = "";
				return false;
			}
			byte[] aa = new byte[4];
			System.arraycopy(buffer, 0, aa, 0, 4);
			// The reply counts only if its first 4 bytes match the text prefix; the rest of the
			// body is the key.
			if (Util.equalArrays(aa, text))
			{
				key = new String(buffer, 4, len - 4, "UTF-8"); //Skip the 4 leading bytes and decode the rest as UTF-8
				return true;
			}
			// Error condition
			key = "";
			return false;
		} catch (MalformedURLException e) {
		} catch (IOException e) {
		} finally {
			if (uc != null) uc.disconnect();
		}
		// On a network or URL error key is left as it was, so it may still be null if no earlier
		// call set it.
		return false; //error state
	}

	/** If the server is registered and has a valid key, return the key, else return the empty string
	 * @return the key */
	public String getKey() {
		return key;
	}

	/** Schedule timer and reregister if necessary */
	public void scheduleReRegistration(NetServer server, int port) {
		AsReRegTask asr = new AsReRegTask(this, server, port);
		if (rereg == null) {
			rereg = new Timer(true);
		}
		// The configured delay is in seconds, the timer expects milliseconds
		long delay = cfg.getint("ReRegistrationDelaySec") * 1000L;
		rereg.schedule(asr, delay, delay);
	}

}
