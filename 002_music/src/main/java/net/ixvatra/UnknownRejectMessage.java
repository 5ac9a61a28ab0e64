package net.ixvatra;

/**
 * Denne svarer som den enkleste responsen på en hvilken som helst ukjent meldingstype
 */
public class UnknownRejectMessage extends BasicSendableMessage {
	public UnknownRejectMessage(){
		// Header only, 6 bytes, so no payload says which type was rejected.
		super(HEADER_LENGTH, UNK_REJECT);
	}
}
