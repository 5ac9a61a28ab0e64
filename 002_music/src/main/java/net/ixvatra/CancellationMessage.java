package net.ixvatra;

import net.Util;

/**
 * Representerer meldingen som en klient sender for å annullere en strøm
 */
public class CancellationMessage extends ReceivedMessage {
	public static final int LENGTH = 7;
	
	private int streamID;
	
	private CancellationMessage(int streamID){
		this.streamID = streamID;
	}
	
	public static CancellationMessage parsePacket(byte[] pkt, int len, int type){
		// The packet must be exactly 7 bytes: the 6-byte header plus one stream ID byte at offset
		// 6. Anything else yields null.
		if(type != ReceivedMessage.CANCEL || len != LENGTH)
			return null;

		return new CancellationMessage(Util.unbyte(pkt[6]));
	}
	
	/**
	 * Henter stream ID som skal kanselleres
	 * @return streamID
	 */
	public int getCancellationStreamID(){
		return streamID;
	}
	
	public static ReceivedMessage interpretFromPacket(byte[] pkt, int len, int type){
		return parsePacket(pkt, len, type);
	}
}
