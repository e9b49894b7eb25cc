package Pr22.Events;

import Pr22.Processing.FingerPositioningFailure;

import java.util.EventObject;

/**
 * Parameterhandling für die Ereignisse bei der Fingerpositionierung.
 *
 */
public class FingerEventArgs extends EventObject {

    public FingerPositioningFailure fingerFailureMask; // Bitmaske der Fingerpositionierungsfehler

    /**
     * The raw mask is wrapped once at construction; later reads see only the wrapper.
     */
    public FingerEventArgs(Object source, int failureMask) {
        super(source);
        this.fingerFailureMask = new FingerPositioningFailure(failureMask);
    }
}
