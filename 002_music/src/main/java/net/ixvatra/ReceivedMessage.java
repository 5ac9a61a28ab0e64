package net.ixvatra;

import music.message.AdvancedSearchRequestMessage;
import music.message.ListRequestMessage;
import music.message.MusicStreamRequestMessage;
import music.message.PauseMessage;
import music.message.SimpleSearchRequestMessage;

/**
 * Dette er basisklassen for alle innkommende meldinger til serveren.
 * Meldingene lages fra mottatte byte arrays, valgt ut fra typefeltet.
 */
public abstract class ReceivedMessage extends Message {
	
	private int type;
	private int length;
	
	protected ReceivedMessage(){
	}
	
	/**
	 * Returns null for an unknown type or when the chosen parser rejects the packet. Subclasses
	 * declare their own static interpretFromPacket, and calling one of those skips the length and
	 * type fill below.
	 */
	public static ReceivedMessage interpretFromPacket(byte[] packet, int len, int type) {
		ReceivedMessage result = null;
		
		switch(type){
		case ReceivedMessage.RESPONSE:
			result = AuthResponseMessage.parsePacket(packet, len, type);
			break;
		case ReceivedMessage.LAMERESP:
			result = InsecureAuthResponseMessage.parsePacket(packet, len, type);
			break;
		case ReceivedMessage.CANCEL:
			result = CancellationMessage.parsePacket(packet, len, type);
			break;
		//Music subsystem
		case ReceivedMessage.SEARCHMP3:
			result = SimpleSearchRequestMessage.parsePacket(packet, len, type);
			break;
		case ReceivedMessage.SEARCHMP3A:
			result = AdvancedSearchRequestMessage.parsePacket(packet, len, type);
			break;
		case ReceivedMessage.RQMSTRM:
			result = MusicStreamRequestMessage.parsePacket(packet, len, type);
			break;
		case ReceivedMessage.MLISTREQ:
			result = ListRequestMessage.parsePacket(packet, len, type);
			break;
		case ReceivedMessage.MPAUSE:
			result = PauseMessage.parsePacket(packet, len, type);
			break;
		// Outgoing types such as CHALLENGE and ACCEPTCLI also end up here and give null.
		default:
			result = null;
		}
		
		//Underklassene setter ikke lengde og type selv, så det gjøres her
		if(result != null){
			result.length = len;
			result.type = type;
		}
		return result;
	}
	
	/**
	 * Getter for LENGTH meldingsfeltet
	 * @return length
	 */
	@Override
	public int getLength(){
		return length;
	}
	
	/**
	 * Getter for TYPE feltet
	 * @return type
	 */
	@Override
	public int getType(){
		return type;
	}
}
