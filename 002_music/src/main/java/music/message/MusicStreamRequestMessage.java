/*
 * Decodes a request for a file by uid on a stream, carrying flag bits and an optional start
 * position.
 */
package music.message;

import net.Util;
import net.ixvatra.ReceivedMessage;
import net.ixvatra.StreamRequest;

public class MusicStreamRequestMessage extends ReceivedMessage implements StreamRequest
{
	private int sid;
	private int uid;
	private int start;
	private boolean stream;
	private boolean meta;

	public MusicStreamRequestMessage(int sid, int uid, int start, boolean stream, boolean meta)
	{
		this.sid = sid;
		this.uid = uid;
		this.stream = stream;
		this.meta = meta;
		this.start = start;
	}

	public static MusicStreamRequestMessage parsePacket(byte[] data, int length, int type)
	{
		// Only two sizes are accepted: 12 bytes (header, flags byte, 4-byte uid), or 16 with a
		// 4-byte start position at offset 12. Any other length gives null.
		if (length != 12 && length != 16)
			return null;

		int sid = Util.unbyte(data[6]);
		int flags = data[7];
		int uid = Util.bytesToInt(data, 8);
		// Bit 0x80 of the flags byte sets stream and bit 0x40 sets meta; the other bits are
		// ignored.
		boolean stream = (flags&0x80) == 0x80;
		boolean meta = (flags&0x40) == 0x40;
		int start = 0;

		if (length == 16)
			start = Util.bytesToInt(data, 12);

		return new MusicStreamRequestMessage(sid, uid, start, stream, meta);
	}

	public int getSid()
	{
		return sid;
	}

	public int getRequestedUid()
	{
		return uid;
	}

	public int getStartPosition()
	{
		return start;
	}

	public boolean getMetaFlag()
	{
		return meta;
	}

	public boolean getStreamFlag()
	{
		return stream;
	}

	public static ReceivedMessage interpretFromPacket(byte[] data, int length, int type)
	{
		return parsePacket(data, length, type);
	}
}
