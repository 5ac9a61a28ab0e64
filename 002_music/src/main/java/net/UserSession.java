package net;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;

import net.bandwidth.Scheduler;
import net.gardanex.InstanceFatalException;
import net.gardanex.SessionClosedException;
import net.ixvatra.CancellationMessage;
import net.ixvatra.ClientAcceptMessage;
import net.ixvatra.Message;
import net.ixvatra.ReceivedMessage;
import net.ixvatra.SendableMessage;
import net.ixvatra.UnknownRejectMessage;

public class UserSession implements Runnable {
	private NetServer mgr;
	private volatile boolean isRegistered;
	private Socket cli;
	private InputStream is;
	private OutputStream os;
	private String clientId;
	private Scheduler sched;
	/**
	 * Up to this many cancellation tokens are kept at once, in slots 0 to tok_id, oldest first;
	 * when full, a new token replaces the oldest.
	 */
	public static final int NUM_TOK = 10;
	private CancellationToken[] tokens;
	private int tok_id;
	// On external shutdown, the Thread sleeps in the read function and is
	// interrupted by an IOException. To stop the thread, we set shutdown=true.
	private volatile boolean shutdown;
	// Set to true as soon as the teardown() method has been entered on this endpoint
	private volatile boolean localShutdownDone;

	public UserSession() {
		shutdown = true;
	}

	public UserSession(NetServer mgr, Socket cli) throws InstanceFatalException {
		this.mgr = mgr;
		this.cli = cli;
		clientId = "";
		isRegistered = false;

		shutdown = false;
		localShutdownDone = false;
		tokens = new CancellationToken[NUM_TOK];
		tok_id = -1;

		try {
			this.is = new BufferedInputStream(cli.getInputStream());
			this.os = new BufferedOutputStream(cli.getOutputStream());
		} catch (IOException e) {
			throw new InstanceFatalException("Could not open stream");
		}

		sched = new Scheduler(this);
	}

	@Override
	public void run() {
		mainWorker();
	}

	public void stop() {
		teardown();
	}

	/** Stop the current connection. Called from the server or the peer
	 * component if the connection is to be torn down. 
	 * 
	 * After the first pass of this method, the {@link #shutdown} shall be set
	 * to true.
	 */
	private void teardown() {
		// Makes teardown run its body once only, whether called by the reader, a sender or the
		// server.
		if (!localShutdownDone) {
			localShutdownDone = true;

			if (!shutdown) {
				shutdown = true;
				try {
					if (!cli.isClosed()) {
						cli.close();
					}
				} catch (IOException io) {
				}
			}

			// Unregister if the activation had been complete
			if (isRegistered) {
				isRegistered = false;
				// Unregistering here keeps NetServer's session count in step as sessions close.
				mgr.unregSession(this);
			}

			// Wakes the scheduler so it notices the shutdown.
			sched.poke(); // Wake up the scheduler
		}
	}

	public void messageProcessing() {
		Thread my = new Thread(this, "Connection session");
		my.start();
	}

	public void mainWorker() {
		ClientAcceptMessage cam = new ClientAcceptMessage();
		try {
			sendMessage(cam);
		} catch (SessionClosedException e) {
			return;
		}

		// The scheduler starts only after the accept message has been sent.
		sched.start();

		mainloop : while (true) {
			if (shutdown) {
				break mainloop;
			}
			ReceivedMessage msg = getMessage();

			if (msg == null) { // Fatal Error
				teardown();
				break mainloop;
			}

			switch (msg.getType()) {
				case Message.CANCEL: // Cancel message
					int cancel = ((CancellationMessage) msg).getCancellationStreamID();
					for (int i = 0; i < NUM_TOK; i++) {
						if (tokens[i] != null && tokens[i].getStreamId() == cancel) {
							tokens[i].cancelStream();
							// removeToken shifts later tokens down, so the slot just cleared now
							// holds the next token, which the loop looks at again.
							removeToken(i--);
						}
					}
					break;
				default: // Anything else!!
					ProtocolSubsystem ps = mgr.getSubsystemForMessage(msg);
					if (ps != null) {
						CancellationToken ct = ps.processMessage(msg, this);
						if (ct != null) {
							for (int i = 0; i < NUM_TOK; i++) {
								if (tokens[i] != null) {
									// remove all tokens that indicate that they won't get any more data
									if (tokens[i].done()) {
										removeToken(i--);
									}
								}
							}
							// The new token goes after the others; when all slots are taken, the
							// oldest gives way.
							if (tok_id == NUM_TOK - 1)
								removeToken(0);
							tokens[++tok_id] = ct;
						}
					} else {
						UnknownRejectMessage urm = new UnknownRejectMessage();
						try {
							sendMessage(urm);
						} catch (SessionClosedException e) {
							teardown();
							break mainloop;
						}
					}
			}
		}
	}

	/** Remove a token at id i from the tokens array.
	 */
	private void removeToken(int i) {
		CancellationToken ct = null;
		// Shifts tokens[i+1..] down one place and clears the last slot.
		for (int j = NUM_TOK - 1; j >= i; j--) {
			CancellationToken ct2 = tokens[j];
			tokens[j] = ct;
			ct = ct2;
		}
		tok_id--;
	}

	/** Set whether this session is registered with the manager.
	 * @param b true iff the session is registered
	 */
	public void setRegistered(boolean b) {
		isRegistered = b;
	}

	/** Get a Message from the InStream.
	 * First processes the length header and reads the
	 * packet length bytes accordingly.
	 * Even Cancellation needs to come in as a packet! (although senseless here)
	 * @return the read message, or null in fatal abort */
	public synchronized ReceivedMessage getMessage() {
		// First 2 bytes in header = number of bytes
		byte[] hdr = new byte[Message.HEADER_LENGTH];
		hdr = readInStream(hdr, 0, Message.HEADER_LENGTH);
		if (hdr == null)
			return null;

		// Get length
		int len = Util.unbyte(hdr[0]) + (Util.unbyte(hdr[1]) << 8);
		// Lengths below 6 or above 5120 bytes end the session instead of being skipped.
		if ((len > Message.MAX_LENGTH) || (len < Message.HEADER_LENGTH)) {
			teardown();

			return null;
		}
		byte[] data = new byte[len];
		System.arraycopy(hdr, 0, data, 0, Message.HEADER_LENGTH);
		if (readInStream(data, Message.HEADER_LENGTH, len - Message.HEADER_LENGTH) == null)
			return null;
		return ReceivedMessage.interpretFromPacket(data, len, Util.bytesToInt(data, 2));
	}

	/** Reads num bytes into buffer starting at start, from InputStream is (inline method).
	 * 
	 * Performs appropriate teardown() operation on EOF or read error.
	 * @param buffer the target buffer
	 * @param start the offset in the buffer
	 * @param num the number of bytes to read
	 * @return the buffer, or null if the stream could not be read
	 */
	private byte[] readInStream(byte[] buffer, int start, int num) {
		int read = 0;
		while (read < num) {
			int b;
			try {
				b = is.read(buffer, start + read, num - read);
			} catch (IOException e) {
				teardown();

				return null;
			}
			if (b == -1) {
				teardown(); // -> Socket closed

				return null;
			}
			read += b;
		}
		return buffer;
	}

	/** Sends a message via our OutputStream. Calls send (sendMessage, true)
	 * @param msg the message to be send
	 * @throw SessionClosedException, if the transport connection has been killed
	 */
	public void sendMessage(SendableMessage msg) throws SessionClosedException {
		sendMessage(msg, true);
	}

	/** Sends a message via our OutputStream.
	 * @param msg the message to be send
	 * @param flush if the OutputStream should be flushed afterwards
	 * @throw SessionClosedException, if the transport connection has been killed
	 */
	public void sendMessage(SendableMessage msg, boolean flush) throws SessionClosedException {
		if (!shutdown) {
			if (msg != null) {
				synchronized (os) {
					try {
						// A SocketException is taken as a closed connection; any other IOException
						// gets one retry after 100 ms.
						os.write(msg.getBytes());
					} catch (SocketException se1) {
						teardown();
						throw new SessionClosedException("Connection was closed");
					} catch (IOException e) {
						// Write error -> IOException
						// Wait 100 ms and try again
						try {
							Thread.sleep(100);
						} catch (InterruptedException e1) {
						}
						try {
							os.write(msg.getBytes());
						} catch (IOException e1) {
							teardown();
							throw new SessionClosedException("Connection write error");
						}
					}
				}
			}
			if (flush) {
				try {
					// A failed flush is ignored; the next write will show a broken connection.
					os.flush();
				} catch (IOException e) { // Not fatal
				}
			}
		}
	}

	/** Gets the client ID
	 * @return the client ID
	 */
	public String getClientId() {
		return clientId;
	}

	/** Sets the client ID
	 * @param clientId the client ID
	 */
	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	/** Returns the remote Socket's InetAddr
	 * @return InetAddr
	 */
	public InetAddress getRemoteInetAddress() {
		return this.cli.getInetAddress();
	}

	public SocketAddress getRemoteSocketAddress() {
		return cli.getRemoteSocketAddress();
	}

	/** Returns the user's scheduler
	 * @return a Scheduler object
	 */
	public Scheduler getScheduler() {
		return sched;
	}

	/** Returns true if in data exchange state, else false
	 * @return true if in data exchange state, else false
	 */
	public boolean isActive() {
		return !shutdown;
	}

	/** Return a human-readable representation of the UserSession component */
	@Override
	public String toString() {
		if (!shutdown) {
			return ("Name=" + getClientId() //
				+ ",IP=" + getRemoteInetAddress() //
				+ ",Port=" + cli.getPort());
		} else {
			return "(closed)";
		}
	}
}
