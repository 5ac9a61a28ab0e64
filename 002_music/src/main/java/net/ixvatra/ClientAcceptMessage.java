package net.ixvatra;

public class ClientAcceptMessage extends BasicSendableMessage {
	public ClientAcceptMessage(){
		super(6, 0x103);
	}
}
