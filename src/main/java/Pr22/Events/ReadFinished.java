package Pr22.Events;

import java.util.EventListener;

/**
 * Methode zur Verarbeitung von Ereignissen, die ausgelöst werden, sobald das Einlesen eines Datenbereiches 
 * beendet wurde.
 *
 */
 
public interface ReadFinished extends EventListener {

    /**
     * Receives the card, the area and the raw read result, which getResult decodes.
     */
    public void onReadFinished(FileEventArgs e); // e ist vom Typ FileEventArgs

}
