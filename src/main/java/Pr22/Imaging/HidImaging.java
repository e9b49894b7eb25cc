/*
 * Reflection helpers that let imaging classes call package code by name: CLF finds a declared
 * method on the owner and invokes it, and setVariant/getVariant use HidUtil.CLF to write and read
 * a Variant's native pointer.
 */
package Pr22.Imaging;

import Pr22.Util.HidUtil;
import Pr22.Util.Variant;

import PrIns.Exceptions.General;
import PrIns.Exceptions.ProgramFault;

import com.sun.jna.Pointer;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class HidImaging
{
    public static Object CLF(Object owner, String FunctionName,
                             Object[] functionParameters)
            throws General
    {
        try
        {
            Method[] methods = owner.getClass().getDeclaredMethods();

            // The first declared method whose name matches is invoked, so overloads are not told
            // apart by their parameters.
            for (Method m : methods)
            {
                if (m.getName().equals(FunctionName))
                {
                    return m.invoke(owner, functionParameters);
                }
            }
            // Any lookup or invocation failure becomes the same ProgramFault, and the original
            // cause is dropped.
            throw new ProgramFault("Internal call");
        }
        catch (IllegalArgumentException e)
        {
            throw new ProgramFault("Internal call");
        }
        catch (InvocationTargetException ite)
        {
            throw new ProgramFault("Internal call");
        }
        catch (IllegalAccessException iae)
        {
            throw new ProgramFault("Internal call");
        }
    }

    static Pointer setVariant(Variant variant, Pointer ptr)
            throws General
    {
        return (Pointer) HidUtil.CLF(variant, "setPointer", new Object[]{ptr});
    }

    static Pointer getVariant(Variant variant)
            throws General
    {
        // A null argument array invokes getPointer with no arguments.
        return (Pointer) HidUtil.CLF(variant, "getPointer", null);
    }

}
