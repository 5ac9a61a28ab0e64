package net.ixvatra;

import net.Util;

/**
 * Denne klassen er ment som en "generisk" melding hvor man kan
 * endre på dataene etter at objektet er laget (se ClientAcceptMessage).
 * Kun header (lengde og type) fylles inn av konstruktøren.
 */
public class BasicSendableMessage extends SendableMessage {

	protected byte[] data;
	private int length;
	private int type;
	
	/**
	 * length includes the header, so it must be at least HEADER_LENGTH (6). Bytes after the header
	 * start as zero.
	 */
	public BasicSendableMessage(int length, int type){
		data = new byte[length];
		System.arraycopy(Util.intTwoBytes(length), 0, data, 0, 2);
		System.arraycopy(Util.intToBytes(type), 0, data, 2, 4);
		
		this.type = type;
		this.length = length;
	}
	
	@Override
	public int getLength() {
		return length;
	}

	@Override
	public int getType() {
		return type;
	}
	
	@Override
	public byte[] getBytes(){
		// Returns the live array, so subclasses and callers edit the sent bytes directly.
		return data;
	}
}
