package Pr22.Events;

import Pr22.Imaging.FingerPosition;

import java.util.EventObject;

/**
 * Parameterhandling für die Ereignisse, die auftreten, sobald ein Fingerabdruckbild
 * aktualisiert wurde.
 *
 */
public class FingerUpdateEventArgs extends EventObject {

    public FingerPosition position; // Fingerposition

    /**
     * Only the finger position is carried; the image itself is not part of the event.
     */
    public FingerUpdateEventArgs(Object source, FingerPosition position) {
        super(source);
        this.position = position;
    }
}
