/*
 * Periodic timer task that re-registers the port with the address server, reporting failure and
 * starting a retry thread.
 */
package net;

import java.util.TimerTask;

public class AsReRegTask extends TimerTask {
	private AddressServer as;
	private NetServer ns;
	private int port;

	public AsReRegTask(AddressServer as, NetServer ns, int port) {
		this.as = as;
		this.ns = ns;
		this.port = port;
	}

	@Override
	public void run() {
		// Each failed run starts its own retry thread.
		if (!as.registerServer(port)) {
			ns.addError("regserv");
			// Schedule a Retry-RegisterThread
			RetryThread rt = new RetryThread(ns, as, port);
			rt.start();
		}
	}
}
