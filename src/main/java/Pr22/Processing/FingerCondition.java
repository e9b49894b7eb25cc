/*
 * Per-finger capture states; FingerCollection counts a finger only when its value equals
 * Available.
 */
package Pr22.Processing;

public enum FingerCondition {

	NoInfo(0),
	Amputation(1),
	NoPrint(2),
	Available(3);
	
	public final int id;

	private FingerCondition(int i) { id=i; }
}
