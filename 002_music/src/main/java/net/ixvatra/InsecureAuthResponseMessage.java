/*
 * Parses the weak-auth reply: 6 header bytes, then 10 encoded auth bytes at offsets 6 to 15, then
 * a UTF-8 client name.
 */
package net.ixvatra;

import java.io.UnsupportedEncodingException;

/**
 * Representerer meldingen som klienten sender med sin usikrede autentisering
 * Denne er en responsmelding til ChallengeMessage
 */
public class InsecureAuthResponseMessage extends ReceivedMessage {
	private byte[] encoded;
	private String clientName;
	
	private InsecureAuthResponseMessage(byte[] enc, String clientName){
		this.encoded = enc;
		this.clientName = clientName;
	}
	
	public static InsecureAuthResponseMessage parsePacket(byte[] bytes, int len, int type){
		// A packet under 16 bytes or of another type returns null, so callers must check for null.
		if(len < 16 || type != LAMERESP){
			return null;
		}
		
		byte[] encodedAuth = new byte[10];
		System.arraycopy(bytes, 6, encodedAuth, 0, 10);
		// The name length is everything past byte 16: a 20-byte packet gives a 4-byte name, and a
		// 16-byte one gives an empty name.
		int strlen = len - 6 - 10;
		String name;
		try {
			name = new String(bytes, 16, strlen, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			name = "";
		}
		return new InsecureAuthResponseMessage(encodedAuth, name);
	}
	
	public String getClientName() {
		return clientName;
	}

	public byte[] getEncoded() {
		return encoded;
	}
	
	public static ReceivedMessage interpretFromPacket(byte[] bytes, int len, int type){
		return parsePacket(bytes, len, type);
	}
}
