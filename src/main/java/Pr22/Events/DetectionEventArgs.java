package Pr22.Events;

import Pr22.Util.PresenceState;

import java.util.EventObject;

/**
 * Parameterhandling für die Ereignisse, die auftreten, sobald sich der Erkennungszustand ändert.
 *
 */
public class DetectionEventArgs  extends EventObject {

    public PresenceState state; // Erkennungszustand / PresenceState

    /**
     * The state is stored as given, without any check or conversion.
     */
    public DetectionEventArgs(Object source, PresenceState state) { //Initialisierung
        super(source);
        this.state = state;
    }
}
