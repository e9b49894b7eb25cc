/*
 * Common interface for a running task: stop it, wait for it, or query a numeric state.
 */
package Pr22.Task;

import PrIns.Exceptions.General;

public abstract class TaskControl {
    public abstract TaskControl Stop() throws General;
    public abstract void Wait() throws General;
    public abstract int getState(); 
}
