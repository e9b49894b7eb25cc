/*
 * Exposes a device module's peripherals. Each getter returns a new wrapper around the same module
 * handle. Information queries the device info when it is constructed and keeps the device name and
 * the peripherals subtree of the returned Variant. getStatusLeds and toString each build a new
 * Information, so every call of either one queries the device again.
 */
package Pr22.Control;

import Pr22.Peripherals;
import Pr22.Util.HWType;
import Pr22.Util.Variant;
import Pr22.Util.VariantId;

import PrIns.Core;
import PrIns.Exceptions.General;
import PrIns.PrIns_2;

import com.sun.jna.Memory;
import com.sun.jna.Pointer;

import java.util.ArrayList;

class PrPeripherals extends Peripherals {
    Core.gxModule apiHandle;

    PrPeripherals(Core.gxModule ApiHandle) {
        apiHandle = ApiHandle;
    }

    @Override
    public String toString() {
        // A General thrown by the info query turns into an empty name instead of being passed on.
        try {
            return getInfo().DeviceName;
        } catch (General e) {
            return "";
        }
    }

    @Override
    protected void finalize() {
        try {
            super.finalize();
        } catch (Throwable throwable) {
        }

    }

    /*
     * Returns peripherals information
     *
     */
    @Override
    public Information getInfo() throws General {
        return new Information(apiHandle);
    }

    /*
     * Returns a list of all status leds.
     *
     */
    @Override
    public ArrayList<StatusLed> getStatusLeds() throws General {
        // The StatledList child holds one integer per LED, and each is mapped through
        // Color.fromInteger. For example, {129, 130} gives a Green LED with mask 1 and a Red LED
        // with mask 2. Java takes the shift distance mod 32, so a 33rd entry would get mask 1
        // again.
        int[] schemas = getInfo().Info.getChild(VariantId.StatledList.id, 0).toIntArray();
        ArrayList<StatusLed> retVal = new ArrayList<StatusLed>();
        // Each led gets the bit of its position as mask
        for (int k = 0; k < schemas.length; k++)
            retVal.add(new StatusLed(apiHandle, StatusLed.Color.fromInteger(schemas[k]), 1 << k));
        return retVal;
    }

    /*
     * Returns power control
     *
     */
    @Override
    public PowerControl getPowerControl() throws General {
        return new PrPowerControl(apiHandle);
    }

    /*
     * Returns user data
     *
     */
    @Override
    public UserData getUserData() throws General {
        return new UserData(apiHandle);
    }

    public class Information extends Peripherals.Information {
        Variant Info;

        String DeviceName;

        /*
         * Returns the device name
         *
         */
        @Override
        public String getDeviceName() {
            return DeviceName;
        }

        /*
         * Returns a peripherals variant
         *
         */
        @Override
        public Variant toVariant() {
            return Info;
        }

        Information(Core.gxModule ApiHandle) throws General {
            PrIns_2.CommonGETDEVICEINFO req = new PrIns_2.CommonGETDEVICEINFO();
            req.DevInfo = Pointer.NULL;
            // Create lays out the request fields, including the NULL DevInfo, in native memory
            // that the module call then fills.
            Memory outMem = req.Create();
            ApiHandle.Call(537444355, outMem);
            // The call's output is copied from outMem into req. DevInfo is not valid before this
            // step.
            req.Read(outMem);
            Variant DeviceInfo = new Variant();
            // The native device info pointer is attached to a fresh Variant before its children
            // are read.
            HidControl.setVariant(DeviceInfo, req.DevInfo);
            // The device name is taken from the first child of the device info.
            DeviceName = DeviceInfo.at(0).toString();
            // Info is the item reached by the path built from the peripherals hardware type id.
            // toVariant and the LED list both read from it.
            Info = DeviceInfo.getItemByPath("L/V=" + HWType.Peripherals.id);
        }

        @Override
        protected void finalize() throws Throwable {
            // Info is released with leave() before the superclass finalizer runs.
            Info.leave();
            super.finalize();
        }
    }

}
