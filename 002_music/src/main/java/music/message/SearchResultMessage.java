/*
 * Packs search results into one buffer: a seven-byte header with the stream id at byte 6, then
 * variable-length records, rewriting the 2-byte length field after each append.
 */
package music.message;

import java.io.UnsupportedEncodingException;

import music.index.SearchItem;

import net.Util;
import net.ixvatra.SendableMessage;

/**
 * A generator for the result of a search query.
 */
public class SearchResultMessage extends SendableMessage
{
	protected byte[] buffer = new byte[MAX_LENGTH];
	private int size = 7;

	/**
	 * Length byte, flags byte and 4-byte uid.
	 */
	private static final int RECORD_HDR_SIZE = 1+1+4;

	public SearchResultMessage(int streamId)
	{
		System.arraycopy(Util.intToBytes(getType()), 0, buffer, 2, 4);
		buffer[6] = (byte)streamId;
	}

	public byte[] getBytes()
	{
		byte[] res = new byte[size];
		System.arraycopy(buffer, 0, res, 0, size);
		return res;
	}

	public int getLength()
	{
		return size;
	}

	public int getType()
	{
		return SEARCHRSLT;
	}

	/**
	 * A record is a length byte, a flags byte, the 4-byte uid and NUL-terminated title, artist and
	 * album. Returns false without changes when the record would pass MAX_LENGTH. A null item
	 * appends a single zero byte instead.
	 */
	public boolean addResult(SearchItem item)
	{
		int pos = size;

		int neededSpace = RECORD_HDR_SIZE;

		if (item == null)
		{
			if (pos < MAX_LENGTH)
			{
				buffer[size++] = (byte)0;
				setSize(size, buffer);
				return true;
			}
			return false;
		}

		byte[] alb = getUTF(item.album);
		byte[] art = getUTF(item.artist);
		byte[] trc = getUTF(item.title);

		neededSpace += alb.length+1;
		neededSpace += art.length+1;
		neededSpace += trc.length+1;

		final int MAX_RECORD_SIZE = CategoryListingMessage.MAX_RECORD_LENGTH;

		// Because the record length is one byte, records over 255 bytes drop the album first, then
		// the artist, then the title. Example: a 100-byte title, artist and album need 6+303 =
		// 309; without the album they need 6+203 = 209, which fits.
		if (neededSpace > MAX_RECORD_SIZE)
		{
			if (RECORD_HDR_SIZE+trc.length+art.length+3 <= MAX_RECORD_SIZE)
			{
				alb = new byte[0];
				neededSpace = RECORD_HDR_SIZE+trc.length+art.length+3;
			}
			else if (RECORD_HDR_SIZE+trc.length+3 <= MAX_RECORD_SIZE)
			{
				art = alb = new byte[0];
				neededSpace = RECORD_HDR_SIZE+trc.length+3;
			}
			else
			{
				art = alb = trc = new byte[0];
				neededSpace = RECORD_HDR_SIZE+3;
			}
		}

		if (neededSpace+size > MAX_LENGTH)
			return false;

		byte[] bb = buffer;

		bb[pos++] = (byte)neededSpace;
		bb[pos++] = item.getFlagsByte();

		System.arraycopy(Util.intToBytes(item.uid), 0, bb, pos, 4);
		pos += 4;

		System.arraycopy(trc, 0, bb, pos, trc.length);
		pos += trc.length;
		bb[pos++] = (byte)0;

		System.arraycopy(art, 0, bb, pos, art.length);
		pos += art.length;
		bb[pos++] = (byte)0;

		System.arraycopy(alb, 0, bb, pos, alb.length);
		pos += alb.length;
		bb[pos++] = (byte)0;

		size += neededSpace;
		setSize(size, bb);
		return true;
	}

	private byte[] getUTF(String s)
	{
		if (s == null)
			return new byte[0];

		byte[] b;

		try
		{
			b = s.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e)
		{
			b = new byte[0];
		}

		return b;
	}

	private void setSize(int news, byte[] b)
	{
		System.arraycopy(Util.intToBytes(news), 0, b, 0, 2);
	}
}
