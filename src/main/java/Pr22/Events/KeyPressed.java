package Pr22.Events;

import java.util.EventListener;

/**
 * Methode zur Verarbeitung von Ereignissen, die ausgelöst werden, sobald eine Taste betätigt und wieder losgelassen wurde.
 *
 */
 
public interface KeyPressed extends EventListener {

    /**
     * Receives the key code and status as raw ints in ButtonEventArgs.
     */
    public void onKeyPressed(ButtonEventArgs e); // e ist vom Typ ButtonEventArgs

}
