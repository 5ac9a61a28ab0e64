package music.message;

import net.ixvatra.BasicSendableMessage;

public class NullCategoryListingMessage extends BasicSendableMessage
{
	public NullCategoryListingMessage(int sid)
	{
		// Seven bytes: header plus stream id, with no listings; same type as
		// CategoryListingMessage.
		super(7, -2146303743);
		data[6] = (byte)sid;
	}
}
