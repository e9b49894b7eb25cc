package Pr22.Events;

import java.util.EventListener;

/**
 * Methode zur Verarbeitung von Ereignissen, die ausgelöst werden, sobald ein Vorschaubild aufgenommen wurde.
 *
 */
 
public interface PreviewCaptured extends EventListener {

    /**
     * Receives an event carrying only its source, with no image data.
     */
    public void onPreviewCaptured(PreviewEventArgs e); // e ist vom Typ PreviewEventArgs

}
