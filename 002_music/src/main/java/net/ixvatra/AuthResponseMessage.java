/*
 * Parses a client reply made of a 6-byte header, a 32-byte hash and a UTF-8 client name filling
 * the rest of the packet.
 */
package net.ixvatra;

import java.io.UnsupportedEncodingException;

/**
 * Representerer meldingen som klienten sender med sitt hashede passord
 * Dette er en responsmelding til ChallengeMessage
 */
public class AuthResponseMessage extends ReceivedMessage {
	private byte[] hash;
	private String clientName;
	
	private AuthResponseMessage(byte[] hash, String clientName){
		this.hash = hash;
		this.clientName = clientName;
	}
	
	public static AuthResponseMessage parsePacket(byte[] bytes, int len, int type){
		// Fewer than 38 bytes or a wrong type gives null; a 45-byte packet yields a 7-byte name.
		if(len < 38 || type != RESPONSE)
			return null;
		
		byte[] hashBytes = new byte[32];
		System.arraycopy(bytes, 6, hashBytes, 0, 32);
		int strlen = len - 38;
		String name;
		try {
			name = new String(bytes, 38, strlen, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// If the UTF-8 charset is missing, the name falls back to empty rather than failing
			// the parse.
			name = "";
		}
		return new AuthResponseMessage(hashBytes, name);
	}
	
	public String getClientName(){
		return clientName;
	}
	
	public byte[] getHash(){
		return hash;
	}
	
	public static ReceivedMessage interpretFromPacket(byte[] bytes, int len, int type){
		return parsePacket(bytes, len, type);
	}
}
