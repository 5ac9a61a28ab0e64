package net.bandwidth;

import net.ixvatra.SendableMessage;

/**
 * A source of stream messages for a session's Scheduler.
 */
public interface StreamDataProvider {
	/**
	 * @return the next message to send, or null when the provider has nothing more to send now
	 * (finished, cancelled or paused); the Scheduler then drops it
	 */
	public SendableMessage getNextMessage();
}
