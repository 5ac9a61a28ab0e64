/*
 * A header-only 6-byte reply whose type field is ACCEPTCLI.
 */
package net.ixvatra;

public class ClientAcceptMessage extends BasicSendableMessage {
	public ClientAcceptMessage(){
		super(HEADER_LENGTH, ACCEPTCLI);
	}
}
