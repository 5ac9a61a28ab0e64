package music.index;

/**
 * {@link IndexSearchStream} which is always empty.
**/
public class NullIndexSearchResult extends IndexSearchStream{

	/**
	 * Total of zero, and getNextRecord always returns null.
	 */
	public NullIndexSearchResult() {
		super(0);
	}

	@Override
	public SearchItem getNextRecord() {
		return null;
	}

}
