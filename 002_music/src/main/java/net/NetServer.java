package net;

import cfg.ConfigManager;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;

import main.FatalStartupException;

import net.auth.DualPasswordUserAuthenticator;
import net.auth.PasswordUserAuthenticator;
import net.auth.UserAuthenticator;
import net.gardanex.InstanceFatalException;
import net.gardanex.PortNotAvailableException;
import net.gardanex.ServerFatalException;
import net.ixvatra.ReceivedMessage;

import ui.GenericErrorReporter;

/** Net server manager.
 * This class manages net servers
 *
 */
public class NetServer extends GenericErrorReporter implements Runnable {
	private ConfigManager cfg;

	private ProtocolSubsystem[] subsystems;
	private ServerSocket serverSocket;
	/**
	 * Volatile because takedownServer sets it while the acceptor thread and RetryThread read it.
	 */
	private volatile boolean shutdown;
	private ArrayList<UserSession> session;
	private int session_count;

	private UserAuthenticator authenticator;

	public NetServer(ConfigManager cfg, ProtocolSubsystem[] subsystems) {
		this.cfg = cfg;

		this.subsystems = subsystems;

		shutdown = false;
		session = new ArrayList<UserSession>(10);
		session_count = 0;
	}

	/** Starts the net server
	 * 
	 * @throws FatalStartupException a fatal exception occurred (most likely a startup error)
	 */
	public void start() throws FatalStartupException {
		shutdown = false;
		synchronized (session) {
			session = new ArrayList<UserSession>(10);
		}
		session_count = 0;

		// Mode 1 listens on a fixed port with a single password; any other value scans for a free
		// port and uses the address server.
		boolean customAddressMode = (cfg.getint("CustomAddressMode") == 1);

		String pw, name;

		if (customAddressMode) { // Custom address mode. 
			// -> Get the server port from the config and create a server socket.
			int localport = cfg.getint("ServerPort");

			try {
				serverSocket = new ServerSocket(localport);
			} catch (IOException e) {
				throw new FatalStartupException("Could not open a port for accepting connections.");
			}

			pw = cfg.getstr("Password");
			name = cfg.getstr("ServerName");
			int timeout = cfg.getint("AuthenticationTimeout");
			authenticator = new PasswordUserAuthenticator(pw, name, timeout);

		} else { // Standard address lookup mode. 
			// -> Create a server socket on the first free port and register that port with the address server.
			AddressServer as = new AddressServer(cfg);
			int port = cfg.getint("ServerPort");
			serverSocket = null;
			int maxport = port + cfg.getint("ServerPortMaxOffset");
			// Tries ports from ServerPort up to ServerPort plus ServerPortMaxOffset, both ends
			// included, and keeps the first one that opens.
			while ((serverSocket == null) && (port <= maxport)) {
				try {
					serverSocket = new ServerSocket(port++);
				} catch (IOException e) {
					addError("priport", Integer.toString(port - 1));
				}
			}

			if (serverSocket == null) {
				throw new PortNotAvailableException("Could not open a port accepting connections.", true);
			}

			// port++ ran even on the successful attempt, so this steps back to the port actually
			// bound.
			port--;

			// A failed first registration does not stop startup; RetryThread tries again in the
			// background.
			if (!as.registerServer(port)) {
				addError("regserv");
				// Schedule a Retry-RegisterThread
				RetryThread rt = new RetryThread(this, as, port);
				rt.start();
			}

			as.scheduleReRegistration(this, port);

			pw = cfg.getstr("Password");
			name = cfg.getstr("ServerName");
			int timeout = cfg.getint("AuthenticationTimeout");
			authenticator = new DualPasswordUserAuthenticator(pw, name, timeout, as);
		}

		// Start our connection acceptor thread
		Thread tThis = new Thread(this, "Connection accepter (NetServer)");
		tThis.start();
	}

	public void quitAll() {
		takedownServer(); // Does everything needed.
	}

	@Override
	public void run() {
		acceptConnections();
	}

	/** Accepts connections on {@link #serverSocket}, and creates new user sessions */
	private void acceptConnections() {
		Socket cli;

		try {
			int consecutive_failures = 0;
			while ((cli = serverSocket.accept()) != null) {
				try {
					UserSession us = new UserSession(this, cli);
					// Only a registered session passes the limit check; a refused one is stopped
					// without being counted.
					if (regSession(us)) { // Returns true if we haven't exceeded the max quant of connected clients
						if (authenticator.allowConnection(us)) {
							// Set before the session thread starts, so a teardown from that thread
							// will unregister it.
							us.setRegistered(true);
							us.messageProcessing();
							for (ProtocolSubsystem p : subsystems) {
								p.notifyConnection(us);
							}
						} else {
							unregSession(us);
							us.stop();
							addError("connrefused", cli.getInetAddress().toString());
						}
					} else {
						us.stop();
					}
					consecutive_failures = 0;
				} catch (InstanceFatalException e) {
					addError("netserverr", e.toString());
					try {
						cli.close();
					} catch (IOException e1) {
					}
					// The post-increment means the fifth failure in a row stops the server; any
					// accepted connection resets the count.
					if (consecutive_failures++ > 3)
						throw new ServerFatalException(
							"Multiple failures on individual connections (last was " + e + ").");
				}
			}
		} catch (IOException e) {
			// Closing the socket from stopAcceptingServer makes accept throw; that case is a
			// normal stop and is not reported.
			if (shutdown) { // was shutdown by our operations
				return;
			} // else: shutdown by other reasons
			addError("netservstop", e.toString());
		} catch (ServerFatalException e) {
			addError("netservstop", e.toString());
			// Nothing accepts any more, so the port is given up.
			try {
				serverSocket.close();
			} catch (IOException e1) {
			}
		}
	}

	private synchronized void stopSatelliteServices() {
		authenticator.stop();

		// End all active user sessions
		synchronized (session) {
			// Copied first, because u.stop() calls unregSession, which removes from the same list.
			UserSession[] ses = session.toArray(new UserSession[0]);
			for (UserSession u : ses) {
				u.stop();
			}
		}
	}

	private synchronized void stopAcceptingServer() {
		shutdown = true;
		// Wakes a RetryThread waiting on this object so it sees shutdown and exits at once.
		notifyAll(); // Inform the RetryThread 

		// Stop serverSocket
		if (!serverSocket.isClosed()) {
			try {
				serverSocket.close();
			} catch (IOException e) {
			} // whatever, in all cases, this is ok
		}
	}

	/** Called by everyone to take the server down. */
	public void takedownServer() {
		// The check keeps teardown to a single pass; calls made at the same moment from two
		// threads can both get past it.
		if (!shutdown) {
			stopAcceptingServer();
			stopSatelliteServices();
		}
	}

	/** Register a session in a thread-safe way.
	 * @param newus new UserSession object
	 */
	protected boolean regSession(UserSession newus) {
		synchronized (session) {
			// At most 10 sessions at once; the count must change together with the list under this
			// lock.
			if (session_count >= 10) {
				return false;
			}
			session.add(newus);
			session_count++;
		}
		return true;
	}

	/** Unregister a session. Synchronizes on {@link #session}
	 * @param us The UserSession that has been closed
	 */
	protected void unregSession(UserSession us) {
		synchronized (session) {
			if (session.remove(us)) {
				session_count--;
			}
		}
	}

	/**
	 * The first subsystem that accepts the message wins, so array order sets priority; null means
	 * none accepts it.
	 */
	public ProtocolSubsystem getSubsystemForMessage(ReceivedMessage m) {
		for (int i = 0; i < subsystems.length; i++) {
			if (subsystems[i].acceptMessage(m)) {
				return subsystems[i];
			}
		}
		return null;
	}

	@Override
	public boolean isQuitting() {
		return shutdown;
	}

	public UserSession[] getConnections() {
		synchronized (session) {
			return session.toArray(new UserSession[0]);
		}
	}

}
