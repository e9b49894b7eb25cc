/*
 * Carries the number of the device whose connection event fired, alongside the event source.
 */
package Pr22.Events;

import java.util.EventObject;

/**
 * Parameterhandling für Verbindungsereignisse eines Geräts.
 *
 */
public class ConnectionEventArgs extends EventObject {
    public int deviceNumber; // Gerätenummer

    public ConnectionEventArgs(Object source, int deviceNumber) {
        super(source);
        this.deviceNumber = deviceNumber;
    }
}
