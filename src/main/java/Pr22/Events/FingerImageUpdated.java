package Pr22.Events;

import java.util.EventListener;

/**
 * Ereignis bei Aktualisierung des Fingerabdruckbildes.
 */

public interface FingerImageUpdated extends EventListener {

    /**
     * Receives the finger position whose image was updated.
     */
    public void onImageUpdated(FingerUpdateEventArgs e);

}
