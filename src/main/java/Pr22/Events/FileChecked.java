package Pr22.Events;

import java.util.EventListener;

/**
 * Ereignis bei Prüfung eines Datenbereiches.
 */

public interface FileChecked extends EventListener {

    /**
     * Receives the card, the area and the raw check result in FileEventArgs.
     */
    public void onFileChecked(FileEventArgs e);

}
