package Pr22;

import Pr22.Events.ButtonEventArgs;
import Pr22.Events.Connection;
import Pr22.Events.ConnectionEventArgs;
import Pr22.Events.DetectionEventArgs;
import Pr22.Events.DeviceUpdate;
import Pr22.Events.FingerEventArgs;
import Pr22.Events.FingerImageUpdated;
import Pr22.Events.FingerPositioning;
import Pr22.Events.FingerUpdateEventArgs;
import Pr22.Events.KeyPressed;
import Pr22.Events.PageEventArgs;
import Pr22.Events.PowerChanged;
import Pr22.Events.PowerEventArgs;
import Pr22.Events.PresenceStateChanged;
import Pr22.Events.PreviewCaptured;
import Pr22.Events.PreviewEventArgs;
import Pr22.Events.ScanFinished;
import Pr22.Events.UpdateEventArgs;
import Pr22.Imaging.FingerPosition;
import Pr22.Util.PresenceState;
import Pr22.Util.Variant;

import PrIns.Core;
import PrIns.Exceptions.General;
import PrIns.Exceptions.InvalidParameter;
import PrIns.Exceptions.InvalidVersion;
import PrIns.Exceptions.NoSuchDevice;
import PrIns.PrIns_2;

import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

import java.util.ArrayList;
import java.util.EventListener;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The main class of the pr22 library.
 */
public class FingerprintScannerDevice {

    Core.gxModule apiHandle;
    FingerprintScannerDevice thisclass;
    FingerScanner scanner;

    int event_filter;

    ArrayList<ScanFinished> scanFinishedHandler = new ArrayList<>();
    ArrayList<FingerImageUpdated> imageUpdatedHandler = new ArrayList<>();
    ArrayList<PreviewCaptured> previewCapturedHandler = new ArrayList<>();
    ArrayList<PresenceStateChanged> presenceStateChangedHandler = new ArrayList<>();
    ArrayList<KeyPressed> keyPressedHandler = new ArrayList<>();
    ArrayList<PowerChanged> powerChangedHandler = new ArrayList<>();
    ArrayList<Connection> connectionHandler = new ArrayList<>();
    ArrayList<FingerPositioning> fingerPositioningHandler = new ArrayList<>();
    ArrayList<DeviceUpdate> deviceUpdateHandler = new ArrayList<>();

    EventFunction.javaEventFunc fp;
    EventFunction.stdjavaEventFunc stdfp;

    private final Object listLock = new Object();
    private final Object filterLock = new Object();

    /**
     * Get the Event type of a given {@link java.util.EventListener}
     *
     * @param listener The listener
     * @return The given Event type. Returns null if the type could not be determined
     */
    Event getEvent(EventListener listener) {
        if (listener instanceof ScanFinished) {
            return Event.ScanFinished;
        } else if (listener instanceof FingerImageUpdated) {
            return Event.ImageScanned;
        } else if (listener instanceof PreviewCaptured) {
            return Event.PreviewCaptured;
        } else if (listener instanceof PresenceStateChanged) {
            return Event.PresenceDetection;
        } else if (listener instanceof KeyPressed) {
            return Event.Button;
        } else if (listener instanceof PowerChanged) {
            return Event.Power;
        } else if (listener instanceof Connection) {
            return Event.Connection;
        } else if (listener instanceof FingerPositioning) {
            return Event.FingerPositioning;
        } else if (listener instanceof DeviceUpdate) {
            return Event.DeviceUpdate;
        }
        return null;
    }

    <TYPE> void addEv(EventListener l, ArrayList<TYPE> al, Event type, Event cmp) throws General {
        // Each addEv call tests one list, so a listener is added to exactly the list matching its
        // type. A null type (unknown listener) matches none.
        if (type == cmp) {
            // filterLock is held around both the list change and the filter update so that
            // concurrent add and remove cannot leave the bit out of step with list emptiness.
            synchronized (filterLock) {
                // Emptiness is sampled before the add, so the filter bit is set and pushed to the
                // library only for the first listener of this event type.
                boolean f = al.isEmpty();
                synchronized (listLock) {
                    al.add((TYPE) l);
                }
                if (f) {
                    event_filter |= (1 << (cmp.id));
                    // Set filter
                    if (apiHandle.isValid()) {
                        apiHandle.setIntProperty("event_filter", event_filter);
                    }
                }
                // A new listener immediately asks the library to fire its event once, so it can
                // receive the current state. This comes after the filter is set, since the
                // library delivers only events whose bit is set.
                triggerEvent(l);
            }
        }
    }

    /**
     * Adds a handler for an event.
     * <p/>
     * Handlers of unknown type are ignored.
     *
     * @param l The event handler object
     * @throws General
     */
    public void addEventListener(EventListener l) throws General {
        Event type = getEvent(l);
        addEv(l, scanFinishedHandler, type, Event.ScanFinished);
        addEv(l, imageUpdatedHandler, type, Event.ImageScanned);
        addEv(l, previewCapturedHandler, type, Event.PreviewCaptured);
        addEv(l, presenceStateChangedHandler, type, Event.PresenceDetection);
        addEv(l, keyPressedHandler, type, Event.Button);
        addEv(l, powerChangedHandler, type, Event.Power);
        addEv(l, connectionHandler, type, Event.Connection);
        addEv(l, fingerPositioningHandler, type, Event.FingerPositioning);
        addEv(l, deviceUpdateHandler, type, Event.DeviceUpdate);
    }

    <TYPE> void remEv(EventListener l, ArrayList<TYPE> al, Event type, Event cmp) throws General {
        if (type == cmp) {
            synchronized (filterLock) {
                synchronized (listLock) {
                    // Removal uses equals, so only the first equal entry goes. If the same
                    // listener was added twice, the filter bit stays set until both are removed.
                    al.remove(l);
                }
                // The library filter bit is cleared only once the list for this event is empty.
                if (al.isEmpty()) {
                    event_filter &= ~(1 << cmp.id);
                    if (apiHandle.isValid()) {
                        apiHandle.setIntProperty("event_filter", event_filter);
                    }
                }
            }
        }
    }

    /**
     * Removes a handler for an event.
     * <p/>
     * Handlers of unknown type are ignored.
     *
     * @param l The event handler object
     * @throws General
     */
    public void removeEventListener(EventListener l) throws General {
        Event type = getEvent(l);
        remEv(l, scanFinishedHandler, type, Event.ScanFinished);
        remEv(l, imageUpdatedHandler, type, Event.ImageScanned);
        remEv(l, previewCapturedHandler, type, Event.PreviewCaptured);
        remEv(l, presenceStateChangedHandler, type, Event.PresenceDetection);
        remEv(l, keyPressedHandler, type, Event.Button);
        remEv(l, powerChangedHandler, type, Event.Power);
        remEv(l, connectionHandler, type, Event.Connection);
        remEv(l, fingerPositioningHandler, type, Event.FingerPositioning);
        remEv(l, deviceUpdateHandler, type, Event.DeviceUpdate);
    }

    /**
     * Triggers an event of a given listener
     *
     * @param l The listener of which to trigger an event
     * @throws General
     */
    public void triggerEvent(EventListener l) throws General {
        Event type = getEvent(l);
        // Unknown listener types and a closed handle make this a no-op. Each event type maps to a
        // single bit of the trigger mask.
        if (type != null && apiHandle.isValid()) {
            apiHandle.setIntProperty("trigger_event", 1 << type.id);
        }
    }

    /**
     * Takes a internal handler list and creates a copy of it
     *
     * @param list The list to copy
     * @param <TYPE> The type of the listener
     * @return The copied list
     */
    <TYPE> ArrayList<TYPE> getEventHandlers(ArrayList<TYPE> list) {
        // Handlers are invoked on a snapshot copy taken under listLock. This lets listeners add or
        // remove handlers during dispatch without disturbing the loop.
        synchronized (listLock) {
            return new ArrayList<>(list);
        }
    }

    void eventInvoker(int event, int user, int info) {
        Event ev = Event.fromInteger(event);
        // Event.fromInteger may return null for an unrecognised id, and a switch on a null enum
        // throws NullPointerException on this callback path.
        switch (ev) {
            case ScanFinished:
                ArrayList<ScanFinished> safinished = getEventHandlers(this.scanFinishedHandler);
                PageEventArgs peargs = new PageEventArgs(thisclass, user, info);
                for (ScanFinished f : safinished) {
                    f.onScanFinished(peargs);
                }
                break;
            case PreviewCaptured:
                ArrayList<PreviewCaptured> pcap = getEventHandlers(this.previewCapturedHandler);
                PreviewEventArgs pvPrevewEventArgs = new PreviewEventArgs(thisclass);
                for (PreviewCaptured f : pcap) {
                    f.onPreviewCaptured(pvPrevewEventArgs);
                }
                break;
            case ImageScanned:
                ArrayList<FingerImageUpdated> cFingerImageUpdated = getEventHandlers(this.imageUpdatedHandler);
                // For image events the info argument carries the finger position. For presence
                // events, below, the state comes from the user argument instead.
                FingerUpdateEventArgs cFingerUpdateEventArgs = new FingerUpdateEventArgs(thisclass, FingerPosition.fromInteger(info));
                for (FingerImageUpdated f : cFingerImageUpdated) {
                    f.onImageUpdated(cFingerUpdateEventArgs);
                }
                break;
            case Button:
                ArrayList<KeyPressed> kp = getEventHandlers(this.keyPressedHandler);
                ButtonEventArgs buttonPairArgs = new ButtonEventArgs(thisclass, user, info);
                for (KeyPressed f : kp) {
                    f.onKeyPressed(buttonPairArgs);
                }
                break;
            case Connection:
                ArrayList<Connection> conc = getEventHandlers(this.connectionHandler);
                ConnectionEventArgs conargs = new ConnectionEventArgs(thisclass, user);
                for (Connection f : conc) {
                    f.onConnection(conargs);
                }
                break;
            case DeviceUpdate:
                ArrayList<DeviceUpdate> du = getEventHandlers(this.deviceUpdateHandler);
                UpdateEventArgs updeventargs = new UpdateEventArgs(thisclass, user);
                for (DeviceUpdate f : du) {
                    f.onDeviceUpdate(updeventargs);
                }
                break;
            case FingerPositioning:
                ArrayList<FingerPositioning> fp = getEventHandlers(this.fingerPositioningHandler);
                FingerEventArgs feventargs = new FingerEventArgs(thisclass, info);
                for (FingerPositioning f : fp) {
                    f.onFingerPositioning(feventargs);
                }
                break;
            case PresenceDetection:
                ArrayList<PresenceStateChanged> pdp = getEventHandlers(this.presenceStateChangedHandler);
                DetectionEventArgs detectionPairArgs = new DetectionEventArgs(thisclass, PresenceState.fromInteger(user));
                for (PresenceStateChanged f : pdp) {
                    f.onStateChanged(detectionPairArgs);
                }
                break;
            case Power:
                ArrayList<PowerChanged> pw = getEventHandlers(this.powerChangedHandler);
                PowerEventArgs powerEventPairArgs = new PowerEventArgs(thisclass, user, info);
                for (PowerChanged f : pw) {
                    f.onPowerChanged(powerEventPairArgs);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Creates the default connection to the library
     *
     * @throws General
     */
    public FingerprintScannerDevice() throws General {
        init("default");
    }

    /**
     * Creates a connection to the library (for a specific PrIns instance)
     *
     * @param instance Name of the PrIns instance to connect to
     * @throws General
     */
    public FingerprintScannerDevice(String instance) throws General {
        init(instance);
    }

    private void init(String instance) throws General {
        // Ensure compatibility
        String apiVersionString = HidInternal.getVersion(this);
        // The version read from this library's package must equal the one read from the core
        // library's package; otherwise construction fails before any handle is opened.
        if (!HidInternal.getVersion(new Core.gxHANDLE()).equals(apiVersionString)) {
            throw new InvalidVersion("[pr22] Incompatible PrIns version!");
        }
        // Initialize
        event_filter = 0;
        apiHandle = new Core.gxModule("prapi", instance);
        apiHandle.setProperty("sdk", apiVersionString + " [Java]");
        apiHandle.setIntProperty("event_filter", event_filter);
        // Callbacks may arrive on a library thread, which is why dispatch works from copied
        // handler lists.
        apiHandle.setProperty("async_callback", "1");
        // thisclass is assigned before the event function is registered, so events delivered right
        // after registration carry this device as their source.
        thisclass = this;
        // Set event function and enable events
        if (System.getProperty("os.name").startsWith("Windows")) {
            // use stdcall callbacks on Windows
            stdfp = (int eventid, int data1, int data2, Pointer args) -> {
                eventInvoker(eventid, data1, data2);
            };
            PrIns_2.prSETEVENTFUNCTION evFn = new PrIns_2.prSETEVENTFUNCTION();
            evFn.writeField("Func", stdfp);
            evFn.writeField("Param", Pointer.NULL);
            apiHandle.Call(537444354, evFn.getPointer());
        } else {
            fp = (int eventid, int data1, int data2, Pointer args) -> {
                eventInvoker(eventid, data1, data2);
            };
            PrIns_2.prSETEVENTFUNCTION evFn = new PrIns_2.prSETEVENTFUNCTION();
            evFn.writeField("Func", fp);
            evFn.writeField("Param", Pointer.NULL);
            apiHandle.Call(537444354, evFn.getPointer());
        }
    }

    /**
     * Constructs a list of all available devices (using the default PrIns instance)
     *
     * @return An ArrayList containing the names of all available devices
     * @throws General
     */
    public static ArrayList<String> getDeviceList() throws General {
        ArrayList<String> res = new ArrayList<>();
        // This uses a separate, temporary connection to the default instance and closes it before
        // returning, whatever instance this object uses.
        Core.gxModule apiHandle = new Core.gxModule("prapi", "default");
        PrIns_2.CommonGETDEVICELIST req = new PrIns_2.CommonGETDEVICELIST();
        req.devices = Pointer.NULL;
        req.filter = "FPS";
        req.ndevices = 0;
        try {
            Memory m = req.Create();
            apiHandle.Call(537444352, m);
            req.Read(m);
            // Entries are read as a native pointer array, stepping one pointer size per device. The
            // list itself is released with GlobalFree afterwards, also when reading it fails.
            for (int i = 0; i < req.ndevices; i++) {
                res.add(PrIns_2.UniStr.getString(req.devices.getPointer(i * Native.POINTER_SIZE)));
            }
        } finally {
            apiHandle.GlobalFree(req.devices);
            apiHandle.close();
        }
        return res;
    }

    /**
     * Connection to a device
     *
     * @param devno The index of the device to use. The index corresponds to the index in
     *              the device list, i.e. starting with 0 for the first available device on the string
     *              list returned by {@link #getDeviceList() getDeviceList}
     * @return The device object for the finger scanner
     * @throws General
     */
    public FingerprintScannerDevice useDevice(int devno) throws General {
        ArrayList<String> list = getDeviceList();
        // Negative indexes and indexes past the list are reported as different exception types.
        if (devno < 0) {
            throw new InvalidParameter("[pr22] (devno)");
        } else if (devno >= list.size()) {
            throw new NoSuchDevice("[pr22] (devno)");
        } else {
            return useDevice(list.get(devno));
        }
    }

    /**
     * Connection to a device
     *
     * @param dev The device name
     * @return The device object for the finger scanner
     * @throws General
     */
    public FingerprintScannerDevice useDevice(String dev) throws General {
        // Use device
        PrIns_2.CommonUSEDEVICE req = new PrIns_2.CommonUSEDEVICE();
        req.DeviceName = dev;
        // Mode 2 opens the named device; close() sends mode 0 with no name to release it.
        req.Mode = 2;
        Memory m = req.Create();
        apiHandle.Call(537444353, m);
        // A scanner object exists only after a device is in use, so getScanner returns null until
        // then.
        scanner = new FingerScanner(apiHandle);
        return this;
    }


    /**
     * Retrieve technical name of the device
     *
     * @return The device name. An empty string if anything goes wrong
     */
    public String getDeviceName() {
        try {
            // Get data
            PrIns_2.CommonGETDEVICEINFO req = new PrIns_2.CommonGETDEVICEINFO();
            req.DevInfo = Pointer.NULL;
            Memory m = req.Create();
            apiHandle.Call(537444355, m);
            req.Read(m);
            // Set variant data
            Variant devinfo = new Variant();
            HidInternal.setVariant(devinfo, req.DevInfo);
            // The first item of the device info is taken as the device name.
            return devinfo.at(0).toString();
        } catch (General ex) {
            Logger.getLogger(FingerprintScannerDevice.class.getName()).log(Level.SEVERE, null, ex);
            return "";
        }
    }

    /**
     * Retrieve version numbers
     * <p/>
     * Calling this function with type = 'A' returns api_version of the library. Calling this function with type = 'S' returns the api_version of the prins server.
     *
     * @param type Version string: 'A' -> API version, 'S' -> Server version
     * @return Version of given type
     */
    public String getVersion(char type) {
        // Only 'A' and 'S' are recognised. Any other type, or a failed property read, yields "-".
        if (type == 'A') {
            return HidInternal.getVersion(this);
        } else if (type == 'S') {
            try {
                return apiHandle.getProperty("api_version");
            } catch (General ex) {
                return "-";
            }
        }
        return "-";
    }

    /**
     * Closes the library connection
     */
    public void close() throws General {
        // Every failure while releasing the device is swallowed, so close never throws despite its
        // declaration. The handle is closed after the device is released.
        try {
            if (apiHandle.isValid()) {
                // Close device
                PrIns_2.CommonUSEDEVICE req = new PrIns_2.CommonUSEDEVICE();
                req.DeviceName = null;
                req.Mode = 0;
                Memory m = req.Create();
                apiHandle.Call(537444353, m);
            }
            apiHandle.close();
        } catch (Throwable e) {
            // ignore
        }
    }

    /**
     * Set a property
     *
     * @param property Name of the property
     * @param value    New value
     * @throws General
     */
    public void setProperty(String property, String value) throws General {
        apiHandle.setProperty(property, value);
    }

    /**
     * Get a property
     *
     * @param property Name of the property
     * @return The value of the property
     * @throws General
     */
    public String getProperty(String property) throws General {
        return apiHandle.getProperty(property);
    }

    /**
     * Device peripheral information
     *
     * @return Peripheral list
     */
    public Peripherals getPeripherals() throws General {
        return HidInternal.getPrPeripherals(apiHandle);
    }

    /**
     * Finger print scanner
     *
     * @return Fingerprint scanner object (null if no device is in use)
     */
    public FingerScanner getScanner() {
        return scanner;
    }
}
