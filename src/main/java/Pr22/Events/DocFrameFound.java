package Pr22.Events;

import java.util.EventListener;

/**
 * Ereignis, sobald ein Dokumentrahmen gefunden wurde.
 *
 */

 public interface DocFrameFound  extends EventListener {

     /**
      * Receives the page number and raw status of the found frame.
      */
     public void onDocFrameFound(PageEventArgs e); // e ist vom Typ PageEventArgs

}
