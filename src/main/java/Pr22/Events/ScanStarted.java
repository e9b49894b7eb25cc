package Pr22.Events;

import java.util.EventListener;

/**
 * Methode zur Verarbeitung von Ereignissen, die ausgelöst werden, sobald der Scanvorgang gestartet wurde.
 *
 */

 public interface ScanStarted extends EventListener{

     /**
      * Receives the page number and raw status of the starting scan.
      */
     public void onScanStart(PageEventArgs e); // e ist vom Typ PageEventArgs

}
