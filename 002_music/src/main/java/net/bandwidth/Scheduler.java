package net.bandwidth;

import java.util.LinkedList;

import net.UserSession;
import net.gardanex.SessionClosedException;
import net.ixvatra.SendableMessage;

/**
 * The sender of one session. Single messages go out first, in the order they were given; then
 * the stream providers take turns, one message each, so that a search answer is not held behind
 * a song. A real-time stream that has fallen behind its minimum rate goes ahead of the others.
 */
public class Scheduler implements Runnable {
	private UserSession us;
	private LinkedList<SendableMessage> single;
	private LinkedList<Stream> streams;
	private Thread thread;

	/** A provider with its minimum rate (0 for none) and what it has sent so far. */
	private static class Stream {
		StreamDataProvider p;
		int minKbps;
		long begin;
		/**
		 * Bytes of the messages sent; run() adds to it only while the stream is out of the list.
		 */
		long sent;

		Stream(StreamDataProvider p, int minKbps) {
			this.p = p;
			this.minKbps = minKbps;
			begin = System.currentTimeMillis();
		}

		/**
		 * At 128 kbps for 1000 ms the stream must have sent 16000 bytes, or it counts as behind.
		 */
		boolean behind(long now) {
			// kbps * ms / 8 = bytes
			return minKbps > 0 && sent * 8 < minKbps * (now - begin);
		}
	}

	public Scheduler(UserSession us) {
		this.us = us;
		single = new LinkedList<SendableMessage>();
		streams = new LinkedList<Stream>();
	}

	/** Starts the sending thread. */
	public synchronized void start() {
		if (thread == null) {
			thread = new Thread(this, "Scheduler");
			thread.setDaemon(true);
			thread.start();
		}
	}

	/** Wakes the sending thread, so that it sees new work or the end of the session. */
	public synchronized void poke() {
		notifyAll();
	}

	/** Sends m ahead of any stream data. */
	public synchronized void sendSingleMessage(SendableMessage m) {
		single.addLast(m);
		notifyAll();
	}

	public synchronized void addStream(StreamDataProvider p) {
		addRtStream(p, 0);
	}

	/** Adds a stream that should get at least minKbps. */
	public synchronized void addRtStream(StreamDataProvider p, int minKbps) {
		streams.addLast(new Stream(p, minKbps));
		notifyAll();
	}

	/** Takes the next single message, or the stream whose turn it is; waits while there is none. */
	private synchronized Object next() {
		// Only a closed session ends the wait without work; poke() is what wakes it then.
		while (us.isActive() && single.isEmpty() && streams.isEmpty()) {
			try {
				wait();
			} catch (InterruptedException e) {
			}
		}
		if (!us.isActive()) {
			return null;
		}
		if (!single.isEmpty()) {
			return single.removeFirst();
		}
		long now = System.currentTimeMillis();
		// Without a stream that is behind, the head of the list goes, which makes the turns
		// round-robin.
		Stream turn = streams.getFirst();
		for (Stream s : streams) {
			if (s.behind(now)) {
				turn = s;
				break;
			}
		}
		// The stream leaves the list while its message is sent, so adds from other threads do not
		// clash with it.
		streams.remove(turn);
		return turn;
	}

	private synchronized void requeue(Stream s) {
		streams.addLast(s);
	}

	public void run() {
		try {
			Object n;
			while ((n = next()) != null) {
				if (n instanceof SendableMessage) {
					us.sendMessage((SendableMessage) n);
				} else {
					Stream s = (Stream) n;
					SendableMessage m = s.p.getNextMessage();
					// A provider returning null is not requeued; it is dropped for good.
					if (m != null) {
						us.sendMessage(m);
						s.sent += m.getLength();
						// Requeued at the tail, after every other stream.
						requeue(s);
					}
				}
			}
		} catch (SessionClosedException e) {
			// the session is gone; nothing more to send
		}
	}
}
