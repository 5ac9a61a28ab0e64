/*
 * Acknowledges a pause with a message made of the header alone.
 */
package music.message;

import net.ixvatra.BasicSendableMessage;

public class PauseOKMessage extends BasicSendableMessage
{
	public PauseOKMessage()
	{
		super(HEADER_LENGTH, MPAUOK);
	}
}
