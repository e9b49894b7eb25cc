/*
 * Holds a free-running task code; because the constructor is package-private, code outside the
 * package gets instances only from the liveStream and detection factories.
 */
package Pr22.Task;

public class FreerunTask {
    public int task;

    FreerunTask() {
    }
    FreerunTask setTask(int task) {
        this.task = task;
        return this;
    }

    public static FreerunTask liveStream() {
        return new FreerunTask().setTask(0x579EA8);
    }
    public static FreerunTask detection() {
        return new FreerunTask().setTask(0xDE7EC7);
    }

}
