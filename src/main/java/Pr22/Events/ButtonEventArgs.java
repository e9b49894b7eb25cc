package Pr22.Events;

import java.util.EventObject;

/**
 * Parameterhandling für die Ereignisse, die auftreten, sobald eine Taste betätigt 
 * und wieder losgelassen wurde.
 *
 */
public class ButtonEventArgs extends EventObject {
    public int keyCode; // Tastencode
    public int keyStatus; // Betätigung/Freigabe

    /**
     * Key code and status are kept as raw ints; no mapping is applied.
     */
    public ButtonEventArgs(Object source, int keyCode, int keyStatus) {
        super(source);
        this.keyCode = keyCode;
        this.keyStatus = keyStatus;
    }
}
