/*
 * Gives package code reflective access and small helpers. CLF finds a method by name on an
 * object's class and invokes it. getPrPeripherals wraps a module handle in a PrPeripherals.
 * setVariant hands a native pointer to a Variant through its "setPointer" method.
 */
package Pr22.Control;

import Pr22.Peripherals;
import Pr22.Util.HidUtil;
import Pr22.Util.Variant;

import PrIns.Core;
import PrIns.Exceptions.General;
import PrIns.Exceptions.ProgramFault;

import com.sun.jna.Pointer;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class HidControl {

    /*
     * Calls the first declared method of the object with the given name
     *
     */
    public static Object CLF(Object hidObject, String methodName, Object[] args) throws General {
        // Only methods declared by the object's own class are searched, not inherited ones. With
        // overloads, whichever match getDeclaredMethods lists first is invoked. A missing name and
        // each caught reflection error all become the same ProgramFault.
        try {
            Method[] methods = hidObject.getClass().getDeclaredMethods();
            for (int i = 0; i < methods.length; i++) {
                if (methods[i].getName().equals(methodName)) {
                    return methods[i].invoke(hidObject, args);
                }
            }
            throw new ProgramFault("Internal call");
        } catch (IllegalArgumentException e) {
            throw new ProgramFault("Internal call");
        } catch (InvocationTargetException e) {
            throw new ProgramFault("Internal call");
        } catch (IllegalAccessException e) {
            throw new ProgramFault("Internal call");
        }
    }

    static Peripherals getPrPeripherals(Core.gxModule ApiHandle) {
        return new PrPeripherals(ApiHandle);
    }

    static Pointer setVariant(Variant var, Pointer p) throws General {
        Object[] args = new Object[1];
        args[0] = p;

        // The call goes through HidUtil.CLF, not the CLF in this class, and the result is cast to
        // Pointer.
        return (Pointer) HidUtil.CLF(var, "setPointer", args);
    }


}
