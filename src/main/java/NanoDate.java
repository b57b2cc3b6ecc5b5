/*
 * Stores a time as whole seconds in the Date base plus the sub-second part in nanos; getTime adds
 * the millisecond part back.
 */
import java.util.Date;

public class NanoDate extends Date {
	private int nanos;
	
	public NanoDate(long millis) {
		super(millis / 1000L * 1000L);
		this.nanos = (int)(millis % 1000L * 1000000L);
		// For negative millis the remainder is negative. -1500 first gives base -1000 and nanos
		// -500000000, so the base moves down to -2000 and nanos becomes 500000000, which getTime
		// turns back into -1500.
		if(this.nanos < 0) {
			this.nanos = 1000000000 + this.nanos;
			super.setTime((millis / 1000L - 1L) * 1000L);
		}
	}

	public boolean equals(Object obj) {
		if(obj instanceof NanoDate) return this.equalsIncludingNanos((NanoDate)obj);
		return false;
	}

	public boolean equalsIncludingNanos(NanoDate date) {
		if(super.equals(date)) {
			if(this.nanos == date.nanos) return true;
			return false;
		} else return false;
	}

	public long getTime() {
		return super.getTime() + (long)(this.nanos / 1000000);
	}

	public void setTime(long millis) {
		super.setTime(millis / 1000L * 1000L);
		this.nanos = (int)(millis % 1000L * 1000000L);
		if(this.nanos < 0) {
			this.nanos = 1000000000 + this.nanos;
			super.setTime((millis / 1000L - 1L) * 1000L);
		}
	}
}
