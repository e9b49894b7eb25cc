package Pr22.Events;

import java.util.EventListener;

/**
 * Methode zur Verarbeitung von Verbindungsereignissen eines Geräts.
 *
 */
public interface Connection extends EventListener {

    /**
     * Receives the number of the device whose connection changed.
     */
    public void onConnection(ConnectionEventArgs e); // e ist vom Typ ConnectionEventArgs

}
