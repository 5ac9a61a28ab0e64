/*
 * Wraps a chunk of stream data behind a seven-byte header: a 2-byte length, a 4-byte type and the
 * stream id at byte 6.
 */
package music.message;

import net.Util;
import net.ixvatra.SendableMessage;

public class MusicFileStreamMessage extends SendableMessage
{
	/**
	 * The seven header bytes leave MAX_DATA for payload, so a chunk of that size fills MAX_LENGTH
	 * exactly.
	 */
	public static final int MAX_DATA = MAX_LENGTH-7;

	byte[] buffer;
	int sid;

	public MusicFileStreamMessage(byte[] data, int sid)
	{
		this.sid = sid;

		buffer = new byte[data.length+6+1];

		System.arraycopy(Util.intTwoBytes(buffer.length), 0, buffer, 0, 2);
		System.arraycopy(Util.intToBytes(getType()), 0, buffer, 2, 4);
		buffer[6] = (byte)sid;
		System.arraycopy(data, 0, buffer, 7, data.length);
	}

	public byte[] getBytes()
	{
		return buffer;
	}

	public int getLength()
	{
		return buffer.length;
	}

	public int getType()
	{
		return MFSTRMSG;
	}

	public String messageInfo()
	{
		return super.messageInfo()+" (SID="+sid+")";
	}
}
