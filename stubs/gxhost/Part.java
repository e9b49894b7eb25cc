/*
 * Host stand-in: one part of the device module prapi (document reader, engine, RFID, fingerprint
 * scanner). Module asks each part in turn until one takes the call.
 */
package gxhost;

import PrIns.Exceptions.General;

import com.sun.jna.Pointer;

interface Part
{
    /** Handles the call and returns true, or returns false when the call is not this part's. */
    boolean call(Module m, int code, Pointer p) throws General;

    /** Sends the event ev at once with the current state (property trigger_event); false if not this part's. */
    default boolean trigger(Module m, int ev)
    {
        return false;
    }
}
