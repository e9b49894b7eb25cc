/*
 * Helpers for the task classes: a reflective call by method name, factories for the two
 * TaskControl kinds, and stopping a scanner task by invoking its stopTask method.
 */
package Pr22.Task;

import Pr22.HidInternal;

import PrIns.Core;
import PrIns.Exceptions.General;
import PrIns.Exceptions.ProgramFault;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class HidTask {
    // Invokes the first declared method of the given name on the instance.
    public static Object CLF(Object inst, String name, Object[] params) throws General {
        // getDeclaredMethods covers only methods declared on the runtime class, not inherited
        // ones, and its order is unspecified, so overloads sharing one name make the chosen method
        // unpredictable.
        Method[] methods = inst.getClass().getDeclaredMethods();
        try {
            for (Method meth: methods) {
                if (meth.getName().equals(name)) 
                    return meth.invoke(inst, params);
            }
            // A missing name, wrong arguments, denied access and an exception thrown inside the
            // invoked method all end as the same ProgramFault, with no cause attached.
            throw new ProgramFault("Internal call");
        } catch (IllegalArgumentException ex) {
            throw new ProgramFault("Internal call");
        } catch (InvocationTargetException ex) {
            throw new ProgramFault("Internal call");
        } catch (IllegalAccessException ex) {
            throw new ProgramFault("Internal call");
        }                    
    }    
    static TaskControl getProcTaskControl(Core.gxModule apihandle, int pid) {
        return new CommonTaskControl(apihandle, pid);
    }
    static TaskControl getFrTaskControl(int pid, Object scanner) {
        return new FrTaskControl(scanner, pid);
    }    
    static void stopTask(Object scanner, int pid) throws General {
        // pid is boxed to Integer for the reflective call, so the target's parameter must accept
        // an int or an Integer.
        HidInternal.CLF(scanner, "stopTask", new Object[]{ pid });
    }
    
}
