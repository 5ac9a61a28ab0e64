package net.ixvatra;

import java.io.UnsupportedEncodingException;

import net.Util;

/**
 * Representerer start per-sesjons challenge meldingen
 * Denne meldingen sendes til klienten i utgangspunktet
 */
public class ChallengeMessage extends SendableMessage {
	protected byte[] data;
	protected byte[] challenge;
	
	public ChallengeMessage(byte[] challengeNumber, String serverName){
		computeBytes(challengeNumber, serverName);
	}

	/**
	 * Denne metoden bygger opp data arrayet som man sender ifm et Challenge
	 * @param challengeNumber
	 * @param serverName
	 */
	protected void computeBytes(byte[] challengeNumber, String serverName){
		//Fyller buf
		byte[] name;
		try {
			name = serverName.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			name = serverName.getBytes();
		}
		// Layout: 2-byte length, 4-byte type, 8-byte challenge, then the UTF-8 name. A 3-byte name
		// gives 17 bytes.
		byte[] buf = new byte[14 + name.length];
		
		//Length og type field
		byte[] len = Util.intToBytes(14 + name.length);
		byte[] type = Util.intToBytes(CHALLENGE);

		System.arraycopy(len, 0, buf, 0, 2);
		System.arraycopy(type, 0, buf, 2, 4);

		//Legger til challenge nummeret
		System.arraycopy(challengeNumber, 0, buf, 6, 8);
		
		//Legger til server navn
		System.arraycopy(name, 0, buf, 14, name.length);
		
		//Resultatet av regnejobben ferdiggjøres
		data = buf;
		// challengeNumber needs at least 8 bytes or the copy above throws. Only the first 8 are
		// sent, but the whole array is kept.
		challenge = challengeNumber;
	}

	public byte[] getChallengeNumber(){
		return challenge;
	}

	@Override
	public int getLength() {
		return data.length;
	}
	
	@Override
	public int getType() {
		return CHALLENGE;
	}
	
	@Override
	public byte[] getBytes(){
		return data;
	}
	
}
