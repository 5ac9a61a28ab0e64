/*
 * Decodes a list request: after the stream id at byte 6 comes a lowercased category string, then
 * NUL-separated name/value strings collected into a map with lowercased keys.
 */
package music.message;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;

import net.Util;
import net.ixvatra.ReceivedMessage;
import net.ixvatra.StreamRequest;

public class ListRequestMessage extends ReceivedMessage implements StreamRequest
{
	private int sid;
	private HashMap<String, String> query;
	private String cate;

	public ListRequestMessage(int sid, HashMap<String, String> quer, String cate)
	{
		this.sid = sid;
		this.query = quer;
		this.cate = cate;
	}

	/**
	 * The first string is the category; the strings after it are name/value pairs, read as the
	 * advanced search parser reads them.
	 */
	public static ListRequestMessage parsePacket(byte[] pkt, int length, int type)
	{
		// Fewer than seven bytes means there is no stream id, so null is returned.
		if (length < 7)
			return null;

		int sid = Util.unbyte(pkt[6]);
		int pos = 7;
		boolean hasname = false;
		String first = null;
		ArrayList<String> name = new ArrayList<String>(3);
		ArrayList<String> value = new ArrayList<String>(3);

		while (pos < length)
		{
			int end = findNext(pkt, pos, length, 0);
			String entr;

			try
			{
				entr = new String(pkt, pos, end - pos, "UTF-8");
			} catch (UnsupportedEncodingException e)
			{
				entr = new String(pkt, pos, end - pos);
			}

			// Only the first string is the category; hasname toggles just for the strings after
			// it, so pairing starts with the second string.
			if (first == null)
				first = entr.toLowerCase();
			else
			{
				if (hasname)
					value.add(entr);
				else
					name.add(entr);

				hasname = !hasname;
			}

			// Example: body album\0genre\0rock gives category album and {genre=rock}; a trailing
			// NUL adds no empty string.
			pos = end + 1;
		}

		// A name with no following value is paired with an empty string.
		if (hasname)
			value.add("");

		int s = Math.min(name.size(), value.size());
		HashMap<String, String> cri = new HashMap<String, String>(s);

		for (int i = 0 ; i < s ; i++)
		{
			cri.put(name.get(i).toLowerCase(), value.get(i));
		}

		// A body with no strings at all defaults the category to artist.
		if (first == null)
			first = "artist";

		return new ListRequestMessage(sid, cri, first);
	}

	private static int findNext(byte[] pkt, int pos, int length, int unused)
	{
		int p = pos;

		while (p < length && pkt[p] != 0)
			p++;

		return p;
	}

	public int getSid()
	{
		return sid;
	}

	public HashMap<String, String> getQuery()
	{
		return query;
	}

	public String getCategory()
	{
		return cate;
	}

	public static ReceivedMessage interpretFromPacket(byte[] pkt, int length, int type)
	{
		return parsePacket(pkt, length, type);
	}
}
