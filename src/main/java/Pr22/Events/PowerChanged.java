package Pr22.Events;

import java.util.EventListener;

/**
 * Methode zur Verarbeitung von Ereignissen, die ausgelöst werden, sobald sich der Versorgungszustand 
 * geändert hat.
 *
 */
 
public interface PowerChanged extends EventListener {

    /**
     * Receives the new power state as a raw int.
     */
    public void onPowerChanged(PowerEventArgs e); // e ist vom Typ PowerEventArgs

}
