/*
 * Host stand-in for the device module prapi (calls 0x2008xxxx): one module handle, opened by
 * gx_openmodule. Keeps the module properties, the device in use, the registered event function
 * and the background processes; the device calls themselves are taken by the parts (ReaderPart,
 * EnginePart, RfidPart, FingerPart). Events are sent from a stand-in thread, only for event ids
 * whose bit is set in the property event_filter.
 */
package gxhost;

import PrIns.Exceptions.EntryNotFound;
import PrIns.Exceptions.General;
import PrIns.Exceptions.InvalidFunction;
import PrIns.Exceptions.InvalidParameter;
import PrIns.Exceptions.NoSuchDevice;
import PrIns.PrIns_2;

import Pr22.Util.VariantId;

import com.sun.jna.Callback;
import com.sun.jna.Memory;
import com.sun.jna.Pointer;

import java.lang.reflect.Method;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class Module
{
    static final String VERSION = "2.2.0";
    private static final Part[] parts = {new ReaderPart(), new EnginePart(), new RfidPart(), new FingerPart()};
    private static final AtomicInteger nextPid = new AtomicInteger(1000);

    final String instance;
    final Map<String, String> props = new ConcurrentHashMap<>();
    /** Host parts' own state for this module, by their own keys. */
    public final Map<String, Object> state = new ConcurrentHashMap<>();
    /** The device in use, null before useDevice. */
    public volatile Device device;
    private volatile Callback func;
    private volatile Pointer funcParam;
    private final ExecutorService events = Executors.newSingleThreadExecutor(r ->
    {
        Thread t = new Thread(r, "prapi events");
        t.setDaemon(true);
        return t;
    });
    private final Map<Integer, Proc> procs = new ConcurrentHashMap<>();

    Module(String instance)
    {
        this.instance = instance;
        props.put("api_version", VERSION);
        props.put("module_dir", Paths.get("").toAbsolutePath().toString());
        props.put("event_filter", "0");
        props.put("act_page", "-1");
    }

    void setProperty(String name, String value) throws General
    {
        if(name == null)
            throw new InvalidParameter("[prapi] (name)");
        if(name.equals("trigger_event"))
        {
            int mask = parse(value);
            for(int ev = 0; ev < 32; ev++)
                if((mask & (1 << ev)) != 0)
                    for(Part part : parts)
                        if(part.trigger(this, ev))
                            break;
            return;
        }
        props.put(name, value == null ? "" : value);
    }

    String getProperty(String name) throws General
    {
        String v = name == null ? null : props.get(name);
        if(v == null)
            throw new EntryNotFound("[prapi] no property " + name);
        return v;
    }

    public int intProperty(String name)
    {
        try
        {
            return parse(props.getOrDefault(name, "0"));
        }
        catch(General ex)
        {
            return 0;
        }
    }

    private static int parse(String value) throws General
    {
        try
        {
            return Integer.decode(value.trim());
        }
        catch(RuntimeException ex)
        {
            throw new InvalidParameter("[prapi] not a number: " + value);
        }
    }

    /**
     * The document root of this module (id Root = 0): child PageList (1, a List of pages, each a
     * List of image variants), and TaskList (2, a List of Documents) and FieldList (their fields)
     * once something was analyzed.
     */
    public Variants.V root()
    {
        synchronized(state)
        {
            Variants.V r = (Variants.V) state.get("root");
            if(r == null)
            {
                r = Variants.V.nul(VariantId.Root.id).add(Variants.V.list(VariantId.PageList.id)).keep();
                state.put("root", r);
            }
            return r;
        }
    }

    /** The device in use, or NoSuchDevice. */
    public Device device() throws General
    {
        Device d = device;
        if(d == null)
            throw new NoSuchDevice("[prapi] no device in use");
        return d;
    }

    /** Sends an event to the registered function, from the event thread, if the filter lets it. */
    public void event(int ev, int p1, int p2)
    {
        Callback f = func;
        if(f == null || (intProperty("event_filter") & (1 << ev)) == 0)
            return;
        Pointer param = funcParam;
        events.execute(() ->
        {
            try
            {
                for(Method m : f.getClass().getMethods())
                    if(m.getParameterCount() == 4 && m.getDeclaringClass() != Object.class)
                    {
                        m.setAccessible(true);
                        m.invoke(f, ev, p1, p2, param);
                        break;
                    }
            }
            catch(ReflectiveOperationException | RuntimeException ex)
            {
                // a failing listener does not stop the event thread
            }
        });
    }

    /** Waits until the events sent so far are delivered. */
    public void flushEvents()
    {
        try
        {
            events.submit(() -> { }).get();
        }
        catch(Exception ex)
        {
            // interrupted: return at once
        }
    }

    /** A background process: body runs in its own thread until it ends or is stopped. */
    public static class Proc
    {
        public volatile boolean stopped;
        Thread thread;
        volatile General error;
    }

    public interface Body
    {
        void run(Proc proc) throws General;
    }

    /** Starts a background process under a new pid and returns it. */
    public int start(Body body)
    {
        int id = nextPid.getAndIncrement();
        Proc proc = new Proc();
        proc.thread = new Thread(() ->
        {
            try
            {
                body.run(proc);
            }
            catch(General ex)
            {
                proc.error = ex;
            }
            finally
            {
                flushEvents();
            }
        }, "prapi process " + id);
        proc.thread.setDaemon(true);
        procs.put(id, proc);
        proc.thread.start();
        return id;
    }

    private Proc proc(int pid) throws General
    {
        Proc p = procs.get(pid);
        if(p == null)
            throw new EntryNotFound("[prapi] no process " + pid);
        return p;
    }

    private void join(int pid, boolean stop) throws General
    {
        Proc p = proc(pid);
        if(stop)
            p.stopped = true;
        try
        {
            p.thread.join();
        }
        catch(InterruptedException ex)
        {
            Thread.currentThread().interrupt();
        }
        procs.remove(pid);
        if(p.error != null && !stop)
            throw p.error;
    }

    void call(int code, Pointer p) throws General
    {
        switch(code)
        {
            case 0x2008C000:
            {
                PrIns_2.CommonGETDEVICELIST q = new PrIns_2.CommonGETDEVICELIST().over(p);
                List<Device> list = Device.list(q.filter);
                Memory[] names = new Memory[list.size()];
                for(int i = 0; i < names.length; i++)
                    names[i] = Host.allocString(list.get(i).name);
                q.devices = Host.allocPointers(names);
                q.ndevices = names.length;
                q.writeField("devices");
                q.writeField("ndevices");
                return;
            }
            case 0x2008C001:
            {
                PrIns_2.CommonUSEDEVICE q = new PrIns_2.CommonUSEDEVICE().over(p);
                if(q.Mode == 0 || q.DeviceName == null)
                {
                    device = null;
                    return;
                }
                for(Device d : Device.list(null))
                    if(d.name.equals(q.DeviceName))
                    {
                        device = d;
                        return;
                    }
                throw new NoSuchDevice("[prapi] no device " + q.DeviceName);
            }
            case 0x2008C002:
            {
                PrIns_2.prSETEVENTFUNCTION q = new PrIns_2.prSETEVENTFUNCTION().over(p);
                func = q.Func;
                funcParam = q.Param;
                return;
            }
            case 0x2008C005:
            {
                PrIns_2.cmPROCESS q = new PrIns_2.cmPROCESS().over(p);
                q.Status = proc(q.ProcessId).thread.isAlive() ? 1 : 0;
                q.writeField("Status");
                return;
            }
            case 0x2008C006:
            {
                PrIns_2.cmPROCESS q = new PrIns_2.cmPROCESS().over(p);
                join(q.ProcessId, true);
                return;
            }
            case 0x2008C007:
            {
                PrIns_2.cmPROCESS q = new PrIns_2.cmPROCESS().over(p);
                join(q.ProcessId, false);
                return;
            }
            default:
                for(Part part : parts)
                    if(part.call(this, code, p))
                        return;
                throw new InvalidFunction("[prapi] unknown call 0x" + Integer.toHexString(code));
        }
    }

    void close()
    {
        for(Proc p : procs.values())
            p.stopped = true;
        events.shutdown();
    }
}
