/*
 * Decodes an eight-bit mask of finger positioning problems, one flag per bit from 0x01 to 0x80.
 */
package Pr22.Processing;

public class FingerPositioningFailure {

	final int mask;

	public FingerPositioningFailure(int _mask) {
		mask = _mask;
	};

	public boolean offscreenLeft() { return (mask & 0x01) != 0; }
	public boolean offscreenRight() { return (mask & 0x02) != 0; }
	public boolean offscreenTop() { return (mask & 0x04) != 0; }
	public boolean offscreenBottom() { return (mask & 0x08) != 0; }
	public boolean isMissing() { return (mask & 0x10) != 0; }
	public boolean hasExtra() { return (mask & 0x20) != 0; }
	public boolean areHandsSwapped() { return (mask & 0x40) != 0; }
	public boolean isUpright() { return (mask & 0x80) != 0; }

	@Override
	public String toString()
	{
		String ret = "";

		String [] items = {
			",left",
			",right",
			",top",
			",bottom",
			",missing",
			",extra",
			",hands",
			",upright"
		};

		// Appends the name of each set bit in bit order, then drops the leading comma, e.g. mask
		// 0x11 gives "left,missing" and 0 gives an empty string.
		for (int i = 0; i < 8; ++i)
			if ((mask & (1 << i)) != 0)
				ret += items[i];

		return ret.isEmpty() ? "" : ret.substring(1);
	}
};
