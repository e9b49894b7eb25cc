package Pr22.Events;

import java.util.EventListener;

/**
 * Methode zur Verarbeitung von Ereignissen, die ausgelöst werden, sobald das Einlesen eines Datenbereiches beginnt.
 *
 */
public interface ReadBegin extends EventListener {

    /**
     * Receives the card and the area about to be read; the result is raw.
     */
    public void onReadBegin(FileEventArgs e); // e ist vom Typ FileEventArgs

}
