package Pr22.Events;

import java.util.EventObject;

/**
 * Parameterhandling für die Ereignisse, die auftreten, sobald sich der Versorgungszustand 
 * geändert hat.
 *
 */
public class PowerEventArgs extends EventObject {

    public int state;

    /**
     * state is stored as a raw int with no decoding.
     */
    public PowerEventArgs(Object source, int state, int status){
        super(source);
        this.state = state;
    }

}
