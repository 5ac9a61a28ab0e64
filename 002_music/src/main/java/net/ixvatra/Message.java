package net.ixvatra;

/**
 * Dette er en base klasse for alle meldinger
 * alle meldinger (inkludert responser) blir sydd
 * inn i egne underklasser av denne klassen
 */
public abstract class Message {

	/**
	 * 5 * 1024 = 5120 bytes.
	 */
	public static final int MAX_LENGTH			= 5 * 1024;	
	
	//Generelle meldingstyper
	public static final int INVALIDMSG			= 0xFFFFFFFF;
	public static final int CHALLENGE			= 0x00000000;
	public static final int RESPONSE			= 0x00000001;
	public static final int LAMERESP			= 0x00000002; 	// weak auth
	public static final int ACCEPTCLI			= 0x00000103;
	public static final int UNK_REJECT			= 0x00000104;
	public static final int CANCEL				= 0x00000005;

	//Meldingstyper for music subsystemet
	public static final int SEARCHMP3			= 0x00100001;
	public static final int SEARCHMP3A			= 0x00100002;
	/**
	 * Types with top byte 0x80 are negative as Java ints, and ReceivedMessage parses none of them.
	 */
	public static final int SEARCHRSLT			= 0x80100101;
	public static final int RQMSTRM				= 0x00110001;
	public static final int MFSTRMSG			= 0x80110101;
	public static final int MINFOMSG			= 0x00110102;
	public static final int MLISTREQ			= 0x00120001;
	public static final int MLISTRESP			= 0x80120101;
	public static final int MPAUSE				= 0x00130001;
	public static final int MPAUOK				= 0x00130101;
	
	public static final int HEADER_LENGTH		= 6;
	
	public Message(){
	}
	
	
	/**
	 * Getter for LENGTH meldingsfeltet
	 * @return length
	 */
	public abstract int getLength();
	
	/**
	 * Getter for TYPE meldingsfeltet
	 * @return type
	 */
	public abstract int getType();
	
	/**
	 * Returnerer en beskrivelse av meldingen med klassenavn og type
	 * @return meldingsinfo
	 */
	public String messageInfo(){
		
		// The hex form drops leading zeros: SEARCHMP3 shows as 100001, while SEARCHRSLT shows all
		// eight digits as 80100101.
		return this.getClass().getCanonicalName() + " [type=" + Integer.toHexString(this.getType()) + "]";
	}
}
