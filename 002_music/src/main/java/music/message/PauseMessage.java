/*
 * Decodes a pause request: the stream id at byte 6 and a pause flag at byte 7.
 */
package music.message;

import net.Util;
import net.ixvatra.ReceivedMessage;

public class PauseMessage extends ReceivedMessage
{
	private int sid;
	private boolean pause;

	public PauseMessage(int sid, boolean pause)
	{
		this.sid = sid;
		this.pause = pause;
	}

	public static PauseMessage parsePacket(byte[] pkt, int length, int type)
	{
		if (length < 8)
			return null;

		// Any nonzero value at byte 7 counts as true, and bytes after it are ignored.
		return new PauseMessage(Util.unbyte(pkt[6]), pkt[7] != 0);
	}

	public int getSID()
	{
		return sid;
	}

	public boolean getPause()
	{
		return pause;
	}

	public static ReceivedMessage interpretFromPacket(byte[] pkt, int length, int type)
	{
		return parsePacket(pkt, length, type);
	}
}
