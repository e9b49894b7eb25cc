/*
 * Controls a task run on a scanner object. Stop asks HidTask to stop the pid and then clears it,
 * Wait does the same as Stop, and getState always reports 0.
 */
package Pr22.Task;

import PrIns.Exceptions.General;

class FrTaskControl extends TaskControl {
    int pid;
    private final Object Scanner;

    public FrTaskControl(Object scanner, int pid) {
        this.pid = pid;
        Scanner = scanner;
    }

    @Override
    public TaskControl Stop() throws General {
        if (pid == 0) return this;
        HidTask.stopTask(Scanner,pid);
        // Clearing pid makes a second Stop or Wait return without calling the scanner.
        pid = 0;
        return this;
    }

    @Override
    public void Wait() throws General {
        Stop();
    }

    @Override
    public int getState() {
        return 0;
    }

}
