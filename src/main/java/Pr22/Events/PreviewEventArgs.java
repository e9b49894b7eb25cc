package Pr22.Events;

import java.util.EventObject;

/**
 * Parameterhandling für ein Event, das bei Aufnahme eines Vorschaubildes auftritt.
 *
 */
public class PreviewEventArgs extends EventObject {

    /**
     * Carries no data besides the source of the event.
     */
    public PreviewEventArgs(Object source){
    	super(source);
    }
}
