package Pr22.Events;

import java.util.EventListener;

/**
 * Methode zur Verarbeitung von Ereignissen, die ausgelöst werden, sobald ein Scanvorgang beendet wurde.
 *
 */

 public interface ScanFinished extends EventListener {

     /**
      * Receives the page number and raw status, which getStatus decodes.
      */
     public void onScanFinished(PageEventArgs e); // e ist vom Typ PageEventArgs

}
