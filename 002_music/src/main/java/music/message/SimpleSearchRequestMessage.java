/*
 * Decodes a plain search request: byte 6 is the stream id and every byte after it is the query
 * text in UTF-8.
 */
package music.message;

import java.io.UnsupportedEncodingException;

import net.Util;
import net.ixvatra.ReceivedMessage;
import net.ixvatra.StreamRequest;

public class SimpleSearchRequestMessage extends ReceivedMessage implements StreamRequest
{
	private String req;
	private int sid;

	public SimpleSearchRequestMessage(String req, int sid)
	{
		this.req = req;
		this.sid = sid;
	}

	public static SimpleSearchRequestMessage parsePacket(byte[] pkt, int length, int type)
	{
		if (length < 7)
			return null;

		try
		{
			// The text runs from offset 7 to length, so it is length-7 bytes; a seven-byte packet
			// gives an empty query, and shorter packets return null before this.
			return new SimpleSearchRequestMessage(new String(pkt, 7, length-6-1, "UTF-8"), Util.unbyte(pkt[6]));
		} catch (UnsupportedEncodingException e)
		{
			return new SimpleSearchRequestMessage(new String(pkt, 7, length-6-1), Util.unbyte(pkt[6]));
		}
	}

	public String getRequest()
	{
		return req;
	}

	public int getSid()
	{
		return sid;
	}

	@Override
	public String messageInfo()
	{
		return super.messageInfo()+" "+req;
	}

	public static ReceivedMessage interpretFromPacket(byte[] pkt, int length, int type)
	{
		return parsePacket(pkt, length, type);
	}
}
