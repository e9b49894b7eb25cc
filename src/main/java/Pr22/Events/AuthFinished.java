package Pr22.Events;

import java.util.EventListener;

/**
 * Methode zur Verarbeitung von Ereignissen, die ausgelöst werden, sobald eine Authentifizierung beendet wurde.
 *
 */
 
public interface AuthFinished extends EventListener {

    /**
     * Receives card, process and raw result; getResult decodes it.
     */
    public void onAuthFinished(AuthEventArgs e); // e ist vom Typ AuthEventArgs

}
