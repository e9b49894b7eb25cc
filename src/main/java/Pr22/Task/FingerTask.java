/*
 * Describes a fingerprint capture task as a task code, chosen by one of the static factories, and
 * an 11-slot table that maps each finger position id to a condition id. add expands composite
 * positions such as four fingers, both thumbs or both indexes into single fingers, and del reuses
 * add with NoInfo. Only plainScan stores quality and timeout; the other factories start from the
 * no-argument constructor with zeros.
 */
package Pr22.Task;

import Pr22.Imaging.FingerPosition;
import Pr22.Processing.FingerCondition;

public class FingerTask {
    /**
     * Package-private setter that returns this so the factories can chain add after it.
     */
    FingerTask setTask(int task) {
        this.task = task;
        return this;
    }
    public int task;
    //quality and timeout are valid only for plain scanning
    int quality;
    int timeout;

    /**
     * The index is FingerPosition.id and the value is FingerCondition.id; a position id outside
     * 0..10 throws ArrayIndexOutOfBoundsException.
     */
    public int[] fingers = new int[11];
    FingerTask() {
        this.task = 0;
        this.timeout = 0;
        this.quality = 0;
        this.fingers = new int[11];
    }
    FingerTask(int quality, int timeout) {
        this.task = 61863;
        this.timeout = timeout;
        this.quality = quality;
        this.fingers = new int[11];
    }

    public int getQuality() {
        return quality;
    }

    public int getTimeout() {
        return timeout;
    }

    public FingerTask add(FingerPosition finger) {
        return add(finger, FingerCondition.Available);
    }
    /**
     * Composite cases recurse with the same condition and return early, while the thumb aliases
     * are rewritten and fall through to the single store.
     */
    public FingerTask add(FingerPosition finger, FingerCondition condition) {
        switch (finger) {
            case PlainLeft4Fingers:
                add(FingerPosition.LeftLittle, condition);
                add(FingerPosition.LeftRing, condition);
                add(FingerPosition.LeftMiddle, condition);
                return add(FingerPosition.LeftIndex, condition);
            case PlainRight4Fingers:
                add(FingerPosition.RightLittle, condition);
                add(FingerPosition.RightRing, condition);
                add(FingerPosition.RightMiddle, condition);
                return add(FingerPosition.RightIndex, condition);
            case PlainLeftThumb:
                finger = FingerPosition.LeftThumb;
                break;
            case PlainRightThumb:
                finger = FingerPosition.RightThumb;
                break;
            case PlainThumbs:
                add(FingerPosition.LeftThumb, condition);
                return add(FingerPosition.RightThumb, condition);
            case BothIndexes:
                add(FingerPosition.LeftIndex, condition);
                return add(FingerPosition.RightIndex, condition);
        }
        // A later add for the same position overwrites the earlier condition.
        fingers[finger.id] = condition.id;
        return this;
    }

    public FingerTask del(FingerPosition finger) {
        // Because it goes through add, deleting PlainThumbs clears both thumbs.
        return add(finger, FingerCondition.NoInfo);
    }

    public static FingerTask liveStream() {
        return new FingerTask().setTask(0x579EA8);
    }
    public static FingerTask detection() {
        return new FingerTask().setTask(0xDE7EC7);
    }
    public static FingerTask qualityStream() {
        return new FingerTask().setTask(0x9579EA8);
    }

    public static FingerTask plainScan(int quality, int timeout) { return new FingerTask(quality, timeout); }
    public static FingerTask rolledScan(FingerPosition position) {
        // The rolled position is marked Available.
        return new FingerTask().setTask(0x9011ED).add(position);
    }
}
