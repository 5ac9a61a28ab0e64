package net;

/**
 * An object to use to (optionally) control data transmission of streams initiated by the client.
 * Can be sent along with messages acceptance and used to stop stream transmission by a cancellation
 * message.
 */
public interface CancellationToken {
	/**
	 * Returning a stream ID different to that from the participating cancellation messages can have unexpected effects
	 * @return the associated stream ID
	 */
	public int getStreamId();
	/**
	 * Cancels data transmission within this stream. After it is cancelled, the next call to {@link #done()} must
	 * return true.
	 */
	public void cancelStream();
	/**
	 * A call of this method must return true iff the stream has been cancelled before (via cancelStream) or the
	 * stream data transmission has otherwise finished.
	 * @return true iff the data transmission has been cancelled or finished anyway.
	 */
	public boolean done();
}
