package Pr22.Control;

import PrIns.Core;
import PrIns.Exceptions.General;

class PrPowerControl extends PowerControl {
    Core.gxModule apiHandle;

    public PrPowerControl(Core.gxModule ApiHandle) {
        apiHandle = ApiHandle;
    }

    /**
     * Sets device in stand-by mode.
     *
     * @throws General
     */
    @Override
    public void suspend() throws General {
        // No parameter block is passed. Suspend and wake-up differ only in the function code sent.
        apiHandle.Call(537444360, null);
    }

    /**
     * Wakes up device from stand-by mode.
     *
     * @throws General
     */
    @Override
    public void wakeUp() throws General {
        apiHandle.Call(537444361, null);
    }
}
