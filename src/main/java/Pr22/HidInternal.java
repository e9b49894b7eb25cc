package Pr22;

import Pr22.Control.HidControl;
import Pr22.Task.HidTask;
import Pr22.Task.TaskControl;
import Pr22.Util.HidUtil;
import Pr22.Util.Variant;

import PrIns.Core;
import PrIns.Exceptions.General;
import PrIns.Exceptions.ProgramFault;

import com.sun.jna.Pointer;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.jar.JarInputStream;
import java.util.jar.Manifest;

/**
 * Internal helper functions
 */
public class HidInternal {

    /**
     * Invokes the first declared method of the given name on an object by reflection
     */
    public static Object CLF(Object subject, String methodName, Object[] params) throws General {
        try {
            Method[] ms = subject.getClass().getDeclaredMethods();
            for (Method m : ms) {
                // Only the method name is matched, not its parameters, so with overloads the first
                // declared match is invoked and may then fail on argument types.
                if (m.getName().equals(methodName))
                    return m.invoke(subject, params);
            }
            throw new ProgramFault("Internal call");
        } catch (IllegalArgumentException e) {
            throw new ProgramFault("Internal call");
        } catch (InvocationTargetException e) {
            // An exception thrown inside the invoked method is replaced by ProgramFault, so its
            // original General subtype is not passed to the caller.
            throw new ProgramFault("Internal call");
        } catch (IllegalAccessException e) {
            throw new ProgramFault("Internal call");
        }
    }

    /**
     * Return a task control for a process id
     *
     * @param apiHandle The library connection
     * @param processId The process ID
     * @return A task control object for the requested task
     * @throws General
     */
    static TaskControl getProcTaskControl(Core.gxModule apiHandle, int processId) throws General {
        return (TaskControl) HidTask.CLF(new HidTask(), "getProcTaskControl", new Object[]{apiHandle, processId});
    }

    /**
     * Return a task control for a frame id
     *
     * @param locId   The locate id
     * @param context The parent context
     * @return A task control object for the requested task
     * @throws General
     */
    static TaskControl getFrTaskControl(int locId, Object context) throws General {
        return (TaskControl) HidTask.CLF(new HidTask(), "getFrTaskControl", new Object[]{locId, context});
    }


    static Peripherals getPrPeripherals(Core.gxModule pr22) throws General {
        return (Peripherals) HidControl.CLF(new HidControl(), "getPrPeripherals", new Object[]{pr22});
    }

    static Pointer setVariant(Variant variant, Pointer data) throws General {
        return (Pointer) HidUtil.CLF(variant, "setPointer", new Object[]{data});
    }

    static Manifest getManifest(Object classObj) {
        Manifest m = null;
        // This reads the manifest of the jar the object's class was loaded from. It yields null
        // when the location cannot be opened as a jar, for example a class directory.
        URL url = classObj.getClass().getProtectionDomain().getCodeSource().getLocation();
        try (JarInputStream jarStream = new JarInputStream(url.openStream())) {
            m = jarStream.getManifest();
        } catch (IOException e) {
            m = null;
        }
        return m;
    }

    static String getVersion(Object obj) {
        String ver = obj.getClass().getPackage().getImplementationVersion();
        // The package metadata is tried first and the jar manifest only as a fallback.
        if (ver == null) {
            Manifest m = getManifest(obj);
            if (m != null) {
                ver = m.getMainAttributes().getValue("Implementation-Version");
            }
        }

        // When neither source gives a version this fixed string is used. Both sides of the
        // compatibility check in init may fall back to it and then compare equal.
        if (ver == null) ver = "2.2.0.20.xj";

        return ver;
    }
}
