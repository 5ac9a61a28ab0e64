/*
 * Serialises one music file's metadata into a complete message, built once in the constructor. A
 * null file yields a ten-byte message carrying just the length, type and uid.
 */
package music.message;

import java.io.UnsupportedEncodingException;

import music.format.MusicFile;

import net.Util;
import net.ixvatra.SendableMessage;

public class MusicFileInfoMessage extends SendableMessage
{
	private MusicFile mf;
	private int uid;
	private byte[] buffer;
	private int size;

	public MusicFileInfoMessage(MusicFile mf, int uid)
	{
		this.mf = mf;
		this.uid = uid;
		buffer = getMessage();
		size = buffer.length;
	}

	public byte[] getBytes()
	{
		return buffer;
	}

	/**
	 * Layout: 2-byte length, 4-byte type, 4-byte uid, 2-byte play seconds, 4-byte file size,
	 * 2-byte year, 1-byte track number, then title, artist, album and genre as NUL-terminated
	 * UTF-8.
	 */
	private byte[] getMessage()
	{
		if (mf == null)
			return getNullMessage();

		byte[] buf;
		byte[] trc = getBytesN(mf.getTitle());
		byte[] art = getBytesN(mf.getArtist());
		byte[] alb = getBytesN(mf.getAlbum());
		byte[] gen = getBytesN(mf.getGenre());
		int playtime = mf.getSeconds();
		int size = mf.getFileSize();
		int year = mf.getYear();
		int tno = mf.getTrackNumber();
		// The fixed part is 2+4+4+2+4+2+1 = 19 bytes, and each string adds its byte length plus
		// one NUL. A 5-byte title with the other three strings empty gives 19+6+1+1+1 = 28.
		int len = 19;
		len += trc.length+1;
		len += art.length+1;
		len += alb.length+1;
		len += gen.length+1;
		int pos = 0;

		buf = new byte[len];

		pos = 0;
		System.arraycopy(Util.intTwoBytes(len), 0, buf, pos, 2);
		pos += 2;

		System.arraycopy(Util.intToBytes(getType()), 0, buf, pos, 4);
		pos += 4;

		System.arraycopy(Util.intToBytes(uid), 0, buf, pos, 4);
		pos += 4;

		System.arraycopy(Util.intTwoBytes(playtime), 0, buf, pos, 2);
		pos += 2;

		System.arraycopy(Util.intToBytes(size), 0, buf, pos, 4);
		pos += 4;

		System.arraycopy(Util.intTwoBytes(year), 0, buf, pos, 2);
		pos += 2;

		// Only the low eight bits of the track number are kept.
		buf[pos++] = (byte)tno;

		System.arraycopy(trc, 0, buf, pos, trc.length);
		pos += trc.length;
		buf[pos++] = 0x00;

		System.arraycopy(art, 0, buf, pos, art.length);
		pos += art.length;
		buf[pos++] = 0x00;

		System.arraycopy(alb, 0, buf, pos, alb.length);
		pos += alb.length;
		buf[pos++] = 0x00;

		System.arraycopy(gen, 0, buf, pos, gen.length);
		pos += gen.length;
		buf[pos++] = 0x00;

		return buf;
	}

	private byte[] getNullMessage()
	{
		byte[] nul = new byte[10];
		System.arraycopy(Util.intTwoBytes(nul.length), 0, nul, 0, 2);
		System.arraycopy(Util.intToBytes(getType()), 0, nul, 2, 4);
		System.arraycopy(Util.intToBytes(uid), 0, nul, 6, 4);
		return nul;
	}

	/**
	 * Null, or a failed encoding, becomes an empty array, so that field is just its NUL.
	 */
	private byte[] getBytesN(String s)
	{
		if (s != null)
			try	{ return s.getBytes("UTF-8");
			} catch (UnsupportedEncodingException e) {}

		return new byte[0];
	}

	public int getLength()
	{
		return size;
	}

	public int getType()
	{
		return MINFOMSG;
	}

	public String messageInfo()
	{
		return super.messageInfo()+" ("+(mf != null ? mf.getTitle() : null)+")";
	}
}
