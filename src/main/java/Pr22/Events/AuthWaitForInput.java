package Pr22.Events;

import java.util.EventListener;

/**
 * Methode zur Verarbeitung von Ereignissen, die ausgelöst werden, sobald eine Authentifizierung  
 * auf eine Eingabe warten muss.
 *
 */
 
public interface AuthWaitForInput extends EventListener {

    /**
     * Receives the card and process of the authentication waiting for input.
     */
    public void onAuthWaitForInput(AuthEventArgs e); // e ist vom Typ AuthEventArgs

}
