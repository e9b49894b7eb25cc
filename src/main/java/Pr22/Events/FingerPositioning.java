package Pr22.Events;

import java.util.EventListener;

/**
 * Methode zur Verarbeitung von Ereignissen bei der Fingerpositionierung.
 *
 */
 
public interface FingerPositioning extends EventListener {

    /**
     * Receives the positioning failure mask wrapped in FingerEventArgs.
     */
    public void onFingerPositioning(FingerEventArgs e); // e ist vom Typ FingerEventArgs

}
