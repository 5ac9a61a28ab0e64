package net.ixvatra;

/**
 * Dette er basisklassen for alle utgående meldinger til klienten
 */
public abstract class SendableMessage extends Message {
	
	/**
	 * Serialiserer meldingens innhold til bytes for å sende på nettverket
	 * @return byte[]
	 */
	public abstract byte[] getBytes();
}
