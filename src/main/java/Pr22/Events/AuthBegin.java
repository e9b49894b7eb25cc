package Pr22.Events;

import java.util.EventListener;

/**
 * Methode zur Verarbeitung von Ereignissen, die ausgelöst werden, sobald eine Authentifizierung initiiert wurde.
 *
 */
 
public interface AuthBegin extends EventListener {

    /**
     * Receives the card and the process code of the starting authentication.
     */
    public void onAuthBegin(AuthEventArgs e); // e ist vom Typ AuthEventArgs

}
