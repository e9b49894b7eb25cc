package Pr22;

import Pr22.Control.PowerControl;
import Pr22.Control.StatusLed;
import Pr22.Control.UserData;
import Pr22.Util.Variant;

import PrIns.Exceptions.General;

import java.util.ArrayList;

/**
 * These are abstract accessors for reader peripherals. Implementations may query the device on
 * each call and report failures as General.
 */
public abstract class Peripherals {


    /*
     * Returns peripherals information
     *
     */
    public abstract Information getInfo() throws General;

    /*
     * Returns a list of all status leds.
     *
     */
    public abstract ArrayList<StatusLed> getStatusLeds() throws General;

    /*
     * Returns power control
     *
     */
    public abstract PowerControl getPowerControl() throws General;

    /*
     * Returns user data
     *
     */
    public abstract UserData getUserData() throws General;


    /**
     * This is a non-static inner class, so an instance needs an enclosing Peripherals object.
     */
    public abstract class Information {

        /*
         * Returns the device name
         *
         */
        public abstract String getDeviceName();

        /*
         * Returns a peripherals variant
         *
         */
        public abstract Variant toVariant();
    }

}
