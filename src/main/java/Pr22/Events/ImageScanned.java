package Pr22.Events;

import java.util.EventListener;

/**
 * Methode zur Verarbeitung von Ereignissen, die ausgelöst werden, sobald ein Bild eingelesen wurde.
 *
 */

 public interface ImageScanned extends EventListener {

     /**
      * Receives the page number and light source of the scanned image.
      */
     public void onImageScanned(ImageEventArgs e); // e ist vom Typ ImageEventArgs

}
