/*
 * Builds a seven-byte listing reply that holds only the header and stream id, with no entries.
 */
package music.message;

import net.ixvatra.BasicSendableMessage;

public class NullCategoryListingMessage extends BasicSendableMessage
{
	public NullCategoryListingMessage(int sid)
	{
		super(7, MLISTRESP);
		data[6] = (byte)sid;
	}
}
