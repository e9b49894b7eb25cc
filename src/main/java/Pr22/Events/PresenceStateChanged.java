package Pr22.Events;

import java.util.EventListener;

/**
 * Methode zur Verarbeitung von Ereignissen, die ausgelöst werden, sobald sich der Erkennungszustand ändert.
 *
 */
 
public interface PresenceStateChanged extends EventListener {

    /**
     * Receives the new presence state wrapped in DetectionEventArgs.
     */
    public void onStateChanged(DetectionEventArgs e); // e ist vom Typ DetectionEventArgs

}
