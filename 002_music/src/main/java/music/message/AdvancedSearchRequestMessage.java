/*
 * Decodes a search request whose body, after the stream id at byte 6, is a run of NUL-separated
 * strings read alternately as names and values into a map.
 */
package music.message;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import net.Util;
import net.ixvatra.ReceivedMessage;
import net.ixvatra.StreamRequest;

public class AdvancedSearchRequestMessage extends ReceivedMessage implements StreamRequest
{
	private int sid;
	private HashMap<String, String> query;

	public AdvancedSearchRequestMessage(HashMap<String, String> query, int sid)
	{
		this.sid = sid;
		this.query = query;
	}

	/**
	 * Keys are lowercased and values kept as sent, and a later duplicate name overwrites the
	 * earlier one. Example: body Artist\0Foo\0Year gives {artist=Foo, year=}. Packets shorter than
	 * seven bytes yield null.
	 */
	public static AdvancedSearchRequestMessage parsePacket(byte[] pkt, int length, int type)
	{
		if (length < 7)
			return null;

		int sid = Util.unbyte(pkt[6]);
		int pos = 7;
		boolean hasname = false;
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

			if (hasname)
				value.add(entr);
			else
				name.add(entr);

			hasname = !hasname;
			// Steps past the NUL, so a trailing NUL ends the loop without adding an empty string.
			pos = end + 1;
		}

		// An odd count leaves the last name without a value, so it is paired with an empty string.
		if (hasname)
			value.add("");

		int s = Math.min(name.size(), value.size());
		HashMap<String, String> cri = new HashMap<String, String>();

		for (int i = 0 ; i < s ; i++)
		{
			cri.put(name.get(i).toLowerCase(), value.get(i));
		}

		return new AdvancedSearchRequestMessage(cri, sid);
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

	@Override
	public String messageInfo()
	{
		String add = "";
		Iterator<String> k;
		for (k = query.keySet().iterator(); k.hasNext();)
		{
			String q = k.next();
			add += q+"="+query.get(q);
		}
		return super.messageInfo()+" "+add;
	}

	public static ReceivedMessage interpretFromPacket(byte[] pkt, int length, int type)
	{
		return parsePacket(pkt, length, type);
	}
}
