package Pr22.Control;

import PrIns.Exceptions.General;

/**
 * Both operations issue device calls and report failures as General.
 */
public abstract class PowerControl {


    /*
     * Sets device in stand-by mode
     *
     */
    public abstract void suspend() throws General;

    /*
     * Wakes up device from stand-by mode
     *
     */
    public abstract void wakeUp() throws General;


}
