package Pr22.Events;

import java.util.EventListener;

/**
 * Ereignis bei Aktualisierung des Gerätestands.
 */

public interface DeviceUpdate extends EventListener {

    /**
     * Receives the update part as a raw int in UpdateEventArgs.
     */
    public void onDeviceUpdate(UpdateEventArgs e);

}
