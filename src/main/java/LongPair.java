/**
 * Holds two longs with no setters; two pairs are equal when their classes match and both values
 * match, so a pair can serve as a hash key.
 */
public class LongPair {
	private long first;
	private long second;

	public LongPair(long x, long y) {
		first = x;
		second = y;
	}

	public long getFirst() {
		return first;
	}

	public long getSecond() {
		return second;
	}

	public int hashCode() {
		// Joins the digits with no separator, so (1,23) and (12,3) both give "123" and the same
		// hash; equals still tells them apart.
		String id = Long.toString(first) + Long.toString(second);	
		return id.hashCode();
	}

	@Override
	public boolean equals(Object o) {
		if (o == null || !getClass().equals(o.getClass()))
			return false;
		LongPair pair = (LongPair) o;
		return ((first == pair.first) && (second == pair.second));
	}

}
