/*
 * Provides a reflective call by method name: the first method with that name declared on the
 * instance's runtime class is invoked with the given arguments, and its result is returned, which
 * is null for a void method.
 */
package Pr22.Util;

import PrIns.Exceptions.General;
import PrIns.Exceptions.ProgramFault;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class HidUtil {
    // Invokes the first declared method of the given name on the instance.
    public static Object CLF(Object inst, String name, Object[] params) throws General {
        // Inherited methods are not searched, and the declared order is unspecified, so same-named
        // overloads make the choice unpredictable.
        Method[] methods = inst.getClass().getDeclaredMethods();
        try {
            for (Method meth: methods) {
                if (meth.getName().equals(name)) 
                    return meth.invoke(inst, params);
            }
            // Every failure path, including a missing name, ends as the same ProgramFault with no
            // cause attached.
            throw new ProgramFault("Internal call");
        } catch (IllegalArgumentException ex) {
            throw new ProgramFault("Internal call");
        } catch (InvocationTargetException ex) {
            throw new ProgramFault("Internal call");
        } catch (IllegalAccessException ex) {
            throw new ProgramFault("Internal call");
        }                    
    }
}
