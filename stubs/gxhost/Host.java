/*
 * Host stand-in: the object behind PrIns.Core.GX_CALL.gxlib, in place of the missing native
 * library. gx_call dispatches by code family: 0x1004xxxx variants (Variants), 0x1104xxxx images
 * (Images), 0x2008xxxx the device module prapi (Module). A failed call records its error for
 * General.throwException() and returns 0. Buffers handed to callers stay alive until GlobalFree.
 */
package gxhost;

import PrIns.Core;
import PrIns.Exceptions.ErrorCodes;
import PrIns.Exceptions.General;
import PrIns.Exceptions.InvalidFunction;
import PrIns.Exceptions.InvalidParameter;

import com.sun.jna.Memory;
import com.sun.jna.Pointer;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class Host implements Core.GX_CALL
{
    private static final ThreadLocal<Object[]> lastError = ThreadLocal.withInitial(() -> new Object[]{0, ""});
    private static final Map<Integer, Module> modules = new ConcurrentHashMap<>();
    private static final AtomicInteger nextHandle = new AtomicInteger(1);
    private static final Map<Long, Memory> buffers = new ConcurrentHashMap<>();

    /** Native memory handed to a caller, kept until the caller's GlobalFree. */
    public static Memory alloc(byte[] data)
    {
        Memory m = new Memory(Math.max(1, data.length));
        m.clear();
        m.write(0, data, 0, data.length);
        buffers.put(Pointer.nativeValue(m), m);
        return m;
    }

    /** Native ints (an id list handed to a caller), kept until GlobalFree. */
    public static Memory allocInts(Collection<Integer> values)
    {
        Memory m = new Memory(Math.max(1, values.size()) * 4L);
        int i = 0;
        for(int v : values)
            m.setInt(4L * i++, v);
        buffers.put(Pointer.nativeValue(m), m);
        return m;
    }

    /** A wchar_t string in a buffer kept until GlobalFree. */
    public static Memory allocString(String s)
    {
        Memory m = new Memory((s.length() + 1L) * Core.ParamStructureBase.getCharSize());
        m.setWideString(0, s);
        buffers.put(Pointer.nativeValue(m), m);
        return m;
    }

    /** An array of pointers kept until GlobalFree; the pointed-to buffers go with it. */
    public static Memory allocPointers(Memory[] items)
    {
        Memory m = new Memory(Math.max(1, items.length) * (long) com.sun.jna.Native.POINTER_SIZE);
        m.clear();
        for(int i = 0; i < items.length; i++)
            m.setPointer((long) i * com.sun.jna.Native.POINTER_SIZE, items[i]);
        buffers.put(Pointer.nativeValue(m), m);
        for(Memory item : items)
            buffers.remove(Pointer.nativeValue(item));
        holders.put(Pointer.nativeValue(m), items);
        return m;
    }
    private static final Map<Long, Object> holders = new ConcurrentHashMap<>();

    static Module module(int handle) throws General
    {
        Module m = modules.get(handle);
        if(m == null)
            throw new InvalidParameter("[gx] invalid module handle");
        return m;
    }

    private static int fail(General ex)
    {
        lastError.set(new Object[]{ErrorCodes.of(ex).id, ex.getMessage()});
        return 0;
    }

    @Override
    public int gx_call(int handle, int code, Pointer param)
    {
        try
        {
            switch(code >>> 16)
            {
                case 0x1004: Variants.call(code, param); break;
                case 0x1104: Images.call(code, param); break;
                case 0x2008: module(handle).call(code, param); break;
                default: throw new InvalidFunction("[gx] unknown call 0x" + Integer.toHexString(code));
            }
            return 1;
        }
        catch(General ex)
        {
            return fail(ex);
        }
        catch(RuntimeException ex)
        {
            return fail(new PrIns.Exceptions.ProgramFault("[gx] " + ex));
        }
    }

    @Override
    public int gx_openmodule(String module, String instance)
    {
        if(!"prapi".equals(module))
            return fail(new PrIns.Exceptions.FileOpen("[gx] no module " + module));
        int h = nextHandle.getAndIncrement();
        modules.put(h, new Module(instance));
        return h;
    }

    @Override
    public int gx_closehandle(int handle)
    {
        Module m = modules.remove(handle);
        if(m == null)
            return fail(new InvalidParameter("[gx] invalid module handle"));
        m.close();
        return 1;
    }

    @Override
    public int gx_setmoduleproperty(int handle, String name, String value)
    {
        try
        {
            module(handle).setProperty(name, value);
            return 1;
        }
        catch(General ex)
        {
            return fail(ex);
        }
    }

    @Override
    public String gx_getmoduleproperty(int handle, String name)
    {
        try
        {
            return module(handle).getProperty(name);
        }
        catch(General ex)
        {
            fail(ex);
            return null;
        }
    }

    @Override
    public int gx_globalfree(Pointer mem)
    {
        long key = Pointer.nativeValue(mem);
        holders.remove(key);
        if(buffers.remove(key) == null)
            return fail(new InvalidParameter("[gx] not a buffer of the library"));
        return 1;
    }

    @Override
    public int gx_geterror()
    {
        return (Integer) lastError.get()[0];
    }

    @Override
    public String gx_geterrormessage()
    {
        return (String) lastError.get()[1];
    }
}
