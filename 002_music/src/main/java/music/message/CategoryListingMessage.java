/*
 * Builds a listing reply in a fixed buffer: the type at bytes 2-5, the stream id at byte 6, then
 * NUL-terminated UTF-8 strings appended by addListing.
 */
package music.message;

import java.io.UnsupportedEncodingException;

import net.Util;
import net.ixvatra.SendableMessage;

public class CategoryListingMessage extends SendableMessage
{
	public static final int MAX_RECORD_LENGTH = 255;

	private byte[] buffer = new byte[MAX_LENGTH];
	private int pos;

	public CategoryListingMessage(int sid)
	{
		System.arraycopy(Util.intToBytes(getType()), 0, buffer, 2, 4);
		buffer[6] = (byte)sid;
		pos = 7;
	}

	public byte[] getBytes()
	{
		byte[] msg = new byte[pos];
		System.arraycopy(buffer, 0, msg, 0, pos);
		// The length field is filled only here, from pos.
		System.arraycopy(Util.intToBytes(getLength()), 0, msg, 0, 2);
		return msg;
	}

	public int getLength()
	{
		return pos;
	}

	public int getType()
	{
		return MLISTRESP;
	}

	public boolean addListing(String s)
	{
		byte[] st;
		try
		{
			st = s.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e)
		{
			st = s.getBytes();
		}

		// Returns false and leaves the buffer untouched when the string and its NUL would pass
		// MAX_LENGTH.
		if (pos+st.length+1 > MAX_LENGTH)
			return false;

		System.arraycopy(st, 0, buffer, pos, st.length);
		buffer[pos+st.length] = 0;
		pos += st.length+1;

		return true;
	}
}
