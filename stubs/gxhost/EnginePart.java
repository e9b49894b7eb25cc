/*
 * Host stand-in: the Engine part of the device module prapi (to be written).
 */
package gxhost;

import PrIns.Exceptions.General;

import com.sun.jna.Pointer;

class EnginePart implements Part
{
    @Override
    public boolean call(Module m, int code, Pointer p) throws General
    {
        return false;
    }
}
