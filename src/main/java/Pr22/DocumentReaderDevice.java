package Pr22;

import Pr22.ECardHandling.AuthProcess;
import Pr22.ECardHandling.Certificates;
import Pr22.ECardHandling.File;
import Pr22.Events.AuthBegin;
import Pr22.Events.AuthEventArgs;
import Pr22.Events.AuthFinished;
import Pr22.Events.AuthWaitForInput;
import Pr22.Events.ButtonEventArgs;
import Pr22.Events.Connection;
import Pr22.Events.ConnectionEventArgs;
import Pr22.Events.DetectionEventArgs;
import Pr22.Events.DeviceUpdate;
import Pr22.Events.DocFrameFound;
import Pr22.Events.FileChecked;
import Pr22.Events.FileEventArgs;
import Pr22.Events.ImageEventArgs;
import Pr22.Events.ImageScanned;
import Pr22.Events.KeyPressed;
import Pr22.Events.PageEventArgs;
import Pr22.Events.PowerChanged;
import Pr22.Events.PowerEventArgs;
import Pr22.Events.PresenceStateChanged;
import Pr22.Events.PreviewCaptured;
import Pr22.Events.PreviewEventArgs;
import Pr22.Events.ReadBegin;
import Pr22.Events.ReadFinished;
import Pr22.Events.ScanFinished;
import Pr22.Events.ScanStarted;
import Pr22.Events.UpdateEventArgs;
import Pr22.Imaging.Light;
import Pr22.Util.PresenceState;
import Pr22.Util.Variant;
import Pr22.Util.VariantId;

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
 * The idea of the base class is to perform initialization with the extension
 * library and to provide functions to select a device.
 */
public class DocumentReaderDevice {

    Core.gxModule apiHandle;        ///< handle to extension library
    DocumentReaderDevice thisclass; ///< this-pointer
    DocScanner scanner;             ///< DocScanner module instance
    ArrayList<ECardReader> readers; ///< eCard readers as list
    Engine engine;                  ///< Engine module instance
    int event_filter;               ///< bit-field for event filter

    ECard cardForRfThread;

    /**
     * List of handler interfaces implementing the different callbacks,
     * If at least one object is in the list, the corresponding callback will
     * be triggered by the API
     * @{
     */
    ArrayList<ScanFinished> scanFinishedHandler = new ArrayList<ScanFinished>();
    ArrayList<ImageScanned> imageScannedHandler = new ArrayList<ImageScanned>();
    ArrayList<ScanStarted> scanStartedHandler = new ArrayList<ScanStarted>();
    ArrayList<PreviewCaptured> previewCapturedHandler = new ArrayList<PreviewCaptured>();
    ArrayList<PresenceStateChanged> presenceStateChangedHandler = new ArrayList<PresenceStateChanged>();
    ArrayList<KeyPressed> keyPressedHandler = new ArrayList<KeyPressed>();
    ArrayList<PowerChanged> powerChangedHandler = new ArrayList<PowerChanged>();
    ArrayList<Connection> connectionHandler = new ArrayList<Connection>();
    ArrayList<DocFrameFound> docFrameFoundHandler = new ArrayList<DocFrameFound>();
    ArrayList<AuthBegin> authBeginHandler = new ArrayList<AuthBegin>();
    ArrayList<AuthWaitForInput> authWaitForInputHandler = new ArrayList<AuthWaitForInput>();
    ArrayList<AuthFinished> authFinishedHandler = new ArrayList<AuthFinished>();
    ArrayList<ReadBegin> readBeginHandler = new ArrayList<ReadBegin>();
    ArrayList<ReadFinished> readFinishedHandler = new ArrayList<ReadFinished>();
    ArrayList<FileChecked> fileCheckedHandler = new ArrayList<FileChecked>();
    ArrayList<DeviceUpdate> deviceUpdateHandler = new ArrayList<DeviceUpdate>();
    /**@}*/
    /**
     * The handlers to register on the extension library
     * @{
     */
    EventFunction.javaEventFunc fp;
    EventFunction.stdjavaEventFunc stdfp;
    /**@}*/
    /**
     * Sync objects for modifying an event listener list
     * @{
     */
    private final Object listLock = new Object();
    private final Object filterLock = new Object();
    /**@}*/

    /**
     * Assigns an interface to the corresponding event type.
     *
     * The interface is compared with the classes for instanceof and the
     * matching event type is returned.
     * If the interface cannot be assigned, null is returned.
     * @param  listener - Interface object
     * @return          Corresponding Event type or null
     */
    Event getEvent(EventListener listener) {
        // Only the first matching interface counts, so a listener implementing several event
        // interfaces is registered for just one event, chosen by this order.
        if (listener instanceof ScanFinished)
            return Event.ScanFinished;
        if (listener instanceof ImageScanned)
            return Event.ImageScanned;
        if (listener instanceof ScanStarted)
            return Event.ScanStarted;
        if (listener instanceof PreviewCaptured)
            return Event.PreviewCaptured;
        if (listener instanceof PresenceStateChanged)
            return Event.PresenceDetection;
        if (listener instanceof KeyPressed)
            return Event.Button;
        if (listener instanceof PowerChanged)
            return Event.Power;
        if (listener instanceof Connection)
            return Event.Connection;
        if (listener instanceof DocFrameFound)
            return Event.DocFrameFound;
        if (listener instanceof AuthBegin)
            return Event.AuthBegin;
        if (listener instanceof AuthFinished)
            return Event.AuthFinished;
        if (listener instanceof AuthWaitForInput)
            return Event.AuthWaitForInput;
        if (listener instanceof ReadBegin)
            return Event.ReadBegin;
        if (listener instanceof ReadFinished)
            return Event.ReadFinished;
        if (listener instanceof FileChecked)
            return Event.FileChecked;
        if (listener instanceof DeviceUpdate)
            return Event.DeviceUpdate;
        // A null result matches no trigev in addEv or remEv, so an unknown listener is silently
        // ignored.
        return null;
    }

    /**
     * Add an interface to the respective list of the event filter.
     * @tparam TYPE Interface type
     * @param listener - the interface
     * @param list - the corresponding event list
     * @param ev - type of the expected event
     * @param trigev - the type of the current event
     * @throws General
     */
    <TYPE> void addEv(EventListener listener, ArrayList<TYPE> list, Event ev, Event trigev) throws General {
        if (ev == trigev) {
           // filterLock keeps the list change and the filter update together, so two concurrent
           // adds or removes cannot leave event_filter out of step with which lists are non-empty.
           synchronized(filterLock) {
               boolean wasEmpty;
               // Emptiness must be read before the add; checking after would always see a
               // non-empty list and never enable the filter bit.
               wasEmpty = list.isEmpty();
                // listLock guards only list contents; getEventHandlers takes the same lock, so
                // callback dispatch never copies a list while it is being modified.
                synchronized(listLock) {
                    list.add((TYPE) listener);
                }
                if (wasEmpty) {
                    // The native filter bit is set only when this list goes from empty to
                    // non-empty, so adding a second listener of the same kind leaves the library
                    // setting unchanged. Bit position is the event id, e.g. id 3 sets 1 << 3 = 8.
                    event_filter |= (1 << trigev.id);
                    // Once close() has released the handle, the filter is kept only in the field.
                    if (apiHandle.isValid())
                        apiHandle.setIntProperty("event_filter", event_filter);
                }
                // A newly added listener gets an immediate trigger of its event type, so it
                // receives the current state without waiting for the next change. It comes after
                // the filter is set, since the library delivers only events whose bit is set.
                triggerEvent(listener);
            }
        }
    }

    /**
     * Register event listener for the corresponding events
     * @param listener - the interface
     * @throws General
     */
    public void addEventListener(EventListener listener) throws General {
        // Every addEv call is made, but only the one whose trigev equals ev acts on its list.
        Event ev = getEvent(listener);
        addEv(listener, scanFinishedHandler, ev, Event.ScanFinished);
        addEv(listener, imageScannedHandler, ev, Event.ImageScanned);
        addEv(listener, scanStartedHandler, ev, Event.ScanStarted);
        addEv(listener, previewCapturedHandler, ev, Event.PreviewCaptured);
        addEv(listener, presenceStateChangedHandler, ev, Event.PresenceDetection);
        addEv(listener, keyPressedHandler, ev, Event.Button);
        addEv(listener, powerChangedHandler, ev, Event.Power);
        addEv(listener, connectionHandler, ev, Event.Connection);
        addEv(listener, docFrameFoundHandler, ev, Event.DocFrameFound);
        addEv(listener, authBeginHandler, ev, Event.AuthBegin);
        addEv(listener, authFinishedHandler, ev, Event.AuthFinished);
        addEv(listener, authWaitForInputHandler, ev, Event.AuthWaitForInput);
        addEv(listener, readBeginHandler, ev, Event.ReadBegin);
        addEv(listener, readFinishedHandler, ev, Event.ReadFinished);
        addEv(listener, fileCheckedHandler, ev, Event.FileChecked);
        addEv(listener, deviceUpdateHandler, ev, Event.DeviceUpdate);
    }

    /**
     * Remove an interface from the respective list of the event filter.
     * @tparam TYPE Interface type
     * @param listener - the interface
     * @param list - the corresponding event list
     * @param ev - type of the expected event
     * @param trigev - the type of the current event
     * @throws General
     */
    <TYPE> void remEv(EventListener listener, ArrayList<TYPE> list, Event ev, Event trigev) throws General {
        if (ev == trigev) {
            synchronized(filterLock) {
                synchronized(listLock) {
                    list.remove(listener);
                }
                if (list.isEmpty()) {
                    // The bit is cleared only once the last listener of this type is gone.
                    // Removing a listener that was never added still clears it if the list is
                    // empty.
                    event_filter &= ~(1 << trigev.id);
                    if (apiHandle.isValid())
                        apiHandle.setIntProperty("event_filter", event_filter);
                }
            }
        }
    }

    /**
     * Remove an interface from the event list
     * @param listener - the interface
     * @throws General
     */
    public void removeEventListener(EventListener listener) throws General {
        Event ev = getEvent(listener);
        remEv(listener, scanFinishedHandler, ev, Event.ScanFinished);
        remEv(listener, imageScannedHandler, ev, Event.ImageScanned);
        remEv(listener, scanStartedHandler, ev, Event.ScanStarted);
        remEv(listener, previewCapturedHandler, ev, Event.PreviewCaptured);
        remEv(listener, presenceStateChangedHandler, ev, Event.PresenceDetection);
        remEv(listener, keyPressedHandler, ev, Event.Button);
        remEv(listener, powerChangedHandler, ev, Event.Power);
        remEv(listener, connectionHandler, ev, Event.Connection);
        remEv(listener, docFrameFoundHandler, ev, Event.DocFrameFound);
        remEv(listener, authBeginHandler, ev, Event.AuthBegin);
        remEv(listener, authFinishedHandler, ev, Event.AuthFinished);
        remEv(listener, authWaitForInputHandler, ev, Event.AuthWaitForInput);
        remEv(listener, readBeginHandler, ev, Event.ReadBegin);
        remEv(listener, readFinishedHandler, ev, Event.ReadFinished);
        remEv(listener, fileCheckedHandler, ev, Event.FileChecked);
        remEv(listener, deviceUpdateHandler, ev, Event.DeviceUpdate);
    }

   /**
    *  Send a special event to the registered callbacks
    *  corresponding to the transferred interface.
    *  @param listener - the interface
    *  @throws General
    */
   public void triggerEvent(EventListener listener) throws General {
       Event ev = getEvent(listener);
       if (ev != null && apiHandle.isValid()) {
            apiHandle.setIntProperty("trigger_event", 1 << ev.id);
        }
    }

    /**
     * Returns a copy of the event listener list
     * to call the callbacks
     * @tparam TYPE Interface type
     * @param list - the corresponding event list
     * @return copy of list
     */
    <TYPE> ArrayList<TYPE> getEventHandlers(ArrayList<TYPE> list) {
        // Handlers run on a copy, so a callback may add or remove listeners without disturbing the
        // loop, and the lock is not held while user code runs.
        ArrayList<TYPE> res;
        synchronized (listLock) {
            res = new ArrayList<TYPE>(list);
        }
        return res;
    }

    /**
     * Invoke the respectively events if registered.
     * @param ev - the event type
     * @param p1 - (up to 2) callback parameters
     * @param p2
     */
    void eventInvoker(int ev, int p1, int p2) {
        // Called from the library's callback thread, since async_callback is set to "1" in init.
        // An event with no matching case does nothing; an id that Event does not know gives null,
        // and the switch then throws NullPointerException.
        Event evid = Event.fromInteger(ev);
        switch (evid) {
            case ScanFinished:
                {
                    ArrayList<ScanFinished> evh = getEventHandlers(scanFinishedHandler);
                    PageEventArgs args = new PageEventArgs(thisclass, p1, p2);
                    for (ScanFinished handler : evh)
                        handler.onScanFinished(args);
                    break;
                }
            case ImageScanned:
                {
                    ArrayList<ImageScanned> evh = getEventHandlers(imageScannedHandler);
                    ImageEventArgs args = new ImageEventArgs(thisclass, p1, Light.createCompat(p2));
                    for (ImageScanned handler : evh)
                        handler.onImageScanned(args);
                    break;
                }
            case ScanStarted:
                {
                    ArrayList<ScanStarted> evh = getEventHandlers(scanStartedHandler);
                    PageEventArgs args = new PageEventArgs(thisclass, p1, p2);
                    for (ScanStarted handler : evh)
                        handler.onScanStart(args);
                    break;
                }
            case PreviewCaptured:
                {
                    ArrayList<PreviewCaptured> evh = getEventHandlers(previewCapturedHandler);
                    PreviewEventArgs args = new PreviewEventArgs(thisclass);
                    for (PreviewCaptured handler : evh)
                        handler.onPreviewCaptured(args);
                    break;
                }
            case PresenceDetection:
                {
                    ArrayList<PresenceStateChanged> evh = getEventHandlers(presenceStateChangedHandler);
                    DetectionEventArgs args = new DetectionEventArgs(thisclass, PresenceState.fromInteger(p1));
                    for (PresenceStateChanged handler : evh)
                        handler.onStateChanged(args);
                    break;
                }
            case Button:
                {
                    ArrayList<KeyPressed> evh = getEventHandlers(keyPressedHandler);
                    ButtonEventArgs args = new ButtonEventArgs(thisclass, p1, p2);
                    for (KeyPressed handler : evh)
                        handler.onKeyPressed(args);
                    break;
                }
            case Power:
                {
                    ArrayList<PowerChanged> evh = getEventHandlers(powerChangedHandler);
                    PowerEventArgs args = new PowerEventArgs(thisclass, p1, p2);
                    for (PowerChanged handler : evh)
                        handler.onPowerChanged(args);
                    break;
                }
            case Connection:
                {
                    ArrayList<Connection> evh = getEventHandlers(connectionHandler);
                    ConnectionEventArgs args = new ConnectionEventArgs(thisclass, p1);
                    for (Connection handler : evh)
                        handler.onConnection(args);
                    break;
                }
            case DocFrameFound:
                {
                    ArrayList<DocFrameFound> evh = getEventHandlers(docFrameFoundHandler);
                    PageEventArgs args = new PageEventArgs(thisclass, p1, p2);
                    for (DocFrameFound handler : evh)
                        handler.onDocFrameFound(args);
                    break;
                }
            case AuthBegin:
                {
                    ArrayList<AuthBegin> evh = getEventHandlers(authBeginHandler);
                    // Auth and file events carry cardForRfThread, the card set for the RF thread;
                    // it is null until one is assigned.
                    AuthEventArgs args = new AuthEventArgs(thisclass,
                        cardForRfThread, AuthProcess.createCompat(p1), 0);
                    for (AuthBegin handler : evh)
                        handler.onAuthBegin(args);
                    break;
                }
            case AuthWaitForInput:
                {
                    ArrayList<AuthWaitForInput> evh = getEventHandlers(authWaitForInputHandler);
                    AuthEventArgs args = new AuthEventArgs(thisclass,
                        cardForRfThread, AuthProcess.createCompat(p1), 0);
                    for (AuthWaitForInput handler : evh)
                        handler.onAuthWaitForInput(args);
                    break;
                }
            case AuthFinished:
                {
                    ArrayList<AuthFinished> evh = getEventHandlers(authFinishedHandler);
                    AuthEventArgs args = new AuthEventArgs(thisclass,
                        cardForRfThread, AuthProcess.createCompat(p1), p2);
                    for (AuthFinished handler : evh)
                        handler.onAuthFinished(args);
                    break;
                }
            case ReadBegin:
                {
                    ArrayList<ReadBegin> evh = getEventHandlers(readBeginHandler);
                    FileEventArgs args = new FileEventArgs(thisclass,
                        cardForRfThread, new File(p1), 0);
                    for (ReadBegin handler : evh)
                        handler.onReadBegin(args);
                    break;
                }
            case ReadFinished:
                {
                    ArrayList<ReadFinished> evh = getEventHandlers(readFinishedHandler);
                    FileEventArgs args = new FileEventArgs(thisclass,
                        cardForRfThread, new File(p1), p2);
                    for (ReadFinished handler : evh)
                        handler.onReadFinished(args);
                    break;
                }
            case FileChecked:
                {
                    ArrayList<FileChecked> evh = getEventHandlers(fileCheckedHandler);
                    FileEventArgs args = new FileEventArgs(thisclass,
                        cardForRfThread, new File(p1), p2);
                    for (FileChecked handler : evh)
                        handler.onFileChecked(args);
                    break;
                }
            case DeviceUpdate:
                {
                    ArrayList<DeviceUpdate> evh = getEventHandlers(deviceUpdateHandler);
                    UpdateEventArgs args = new UpdateEventArgs(thisclass,
                        p1);
                    for (DeviceUpdate handler : evh)
                        handler.onDeviceUpdate(args);
                    break;
                 }
        };
    }

    public DocumentReaderDevice() throws General {
        init("default");
    }
    
    public DocumentReaderDevice(String loglevel) throws General {
        init(loglevel);
    }

    /**
     * Initialize Api instances to access the extension library.
     * @param loglevel - Parameter to set the log level of the library,
     * by default the loglevel is "default"
     * @throws General
     */
    private void init(String loglevel) throws General {
        // The Pr22 layer and the PrIns core must report the same version string; otherwise
        // construction fails before any native module is opened.
        String sdkver = HidInternal.getVersion(this);
        if (!HidInternal.getVersion(new Core.gxHANDLE()).equals(sdkver))
            throw new InvalidVersion("[pr22] Incompatible PrIns version!");

        this.event_filter = 0;
        apiHandle = new Core.gxModule("prapi", loglevel);
        apiHandle.setProperty("sdk", sdkver + " [Java]");
        // The filter starts at 0, so the library sends no events until a listener is added.
        apiHandle.setIntProperty("event_filter", event_filter);
        apiHandle.setProperty("async_callback", "1");

        // thisclass is set before the callback is registered, because event args pass it as the
        // sender.
        thisclass = this;
        
        // Windows uses a separate callback type (stdjavaEventFunc) from other systems; both
        // forward to eventInvoker the same way.
        if (System.getProperty("os.name").startsWith("Windows")) {
            // The callback object is kept in a field so it stays reachable for as long as the
            // native library may call it.
            stdfp = new EventFunction.stdjavaEventFunc() {
                @Override
                public void invoke(int ev, int p1, int p2, Pointer p) {
                    eventInvoker(ev, p1, p2);
                }
            };
            PrIns_2.prSETEVENTFUNCTION evtf = new PrIns_2.prSETEVENTFUNCTION();
            evtf.writeField("Func", stdfp);
            evtf.writeField("Param", Pointer.NULL);
            // register the event function
            apiHandle.Call(537444354, evtf.getPointer());
        } else {
            fp = new EventFunction.javaEventFunc() {
                @Override
                public void invoke(int ev, int p1, int p2, Pointer p) {
                    eventInvoker(ev, p1, p2);
                }
            };
            PrIns_2.prSETEVENTFUNCTION evtf = new PrIns_2.prSETEVENTFUNCTION();
            evtf.writeField("Func", fp);
            evtf.writeField("Param", Pointer.NULL);
            // register the event function
            apiHandle.Call(537444354, evtf.getPointer());
        }
        engine = new Engine(apiHandle);
        cardForRfThread = null;
    }

    /**
     * Enumerates the present readers.
     * @return ArrayList of the supported device names
     * @throws General
     */
    public static ArrayList<String> getDeviceList() throws General {
        ArrayList<String> result = new ArrayList<String>();

        // A separate temporary module is opened so the method can be static and works without a
        // constructed device.
        Core.gxModule tmp = new Core.gxModule("prapi", "default");
        PrIns_2.CommonGETDEVICELIST defs = new PrIns_2.CommonGETDEVICELIST();

        // The list pointer and count start empty; the library fills both in during the call.
        defs.devices = Pointer.NULL;
        defs.filter = "PR";
        defs.ndevices = 0;

        try {
            Memory mem = defs.Create();
            // query the list of devices
            tmp.Call(537444352, mem);
            defs.Read(mem);

            // defs.devices is a native array of ndevices pointers, each step being
            // Native.POINTER_SIZE bytes, e.g. the third entry is at offset 2 * 8 = 16 on a 64-bit
            // JVM.
            for (int i = 0; i < defs.ndevices; i++)
                result.add(PrIns_2.UniStr.getString(defs.devices.getPointer(i * Native.POINTER_SIZE)));
        } finally {
            // The array is allocated by the library, so it is released through its own GlobalFree
            // before the temporary module is closed, also when the call or reading fails.
            tmp.GlobalFree(defs.devices);
            tmp.close();
        }

        return result;
    }

    /**
     * Function to choose the connected device.
     * @param devno - The index of ArrayList returned by getDeviceList()
     * @throws General "invalid device" exception
     */
    public DocumentReaderDevice useDevice(int devno) throws General {
        // The device list is queried afresh, so devno refers to the list at call time, not to an
        // earlier getDeviceList result.
        ArrayList<String> dl = getDeviceList();
        // A negative index is a parameter error, while an index past the end means no such device.
        if (devno < 0)
            throw new InvalidParameter("[pr22] (devno)");
        else if (devno >= dl.size())
            throw new NoSuchDevice("[pr22] (devno)");
        return this.useDevice(dl.get(devno));
    }

    /**
     * Function to choose the connected device.
     * @param dev - Device string, identical to one of the items from getDeviceList()
     * @throws General "invalid device" exception
     */
    public DocumentReaderDevice useDevice(String dev) throws General {
        PrIns_2.CommonUSEDEVICE use = new PrIns_2.CommonUSEDEVICE();
        use.DeviceName = dev;
        use.Mode = 2;

        Memory mem = use.Create();
        // open the device
        apiHandle.Call(537444353, mem);

        // create DocScanner Instance
        scanner = new DocScanner(apiHandle);

        // create eCardReader vector
        readers = new ArrayList<ECardReader>();

        // get list of readers & create each reader-subclass
        PrIns_2.CommonGETDEVICEINFO gdi = new PrIns_2.CommonGETDEVICEINFO();
        mem = gdi.Create();
        apiHandle.Call(537444355, mem);
        gdi.Read(mem);

        Variant v = new Variant();
        HidInternal.setVariant(v, gdi.DevInfo);
        Variant deviceId;
        Variant peripheralsList = v.at(0);
        for (int i = 0; i < peripheralsList.getNChildren(); i++) {
            // Each peripheral child's integer value selects the reader kind: 2 and 3 are named by
            // their DeviceId child, 4 gets a fixed name; any other value is skipped.
            switch(peripheralsList.getChildByIndex(i).toInt()) {
              case 2:
              case 3:
                deviceId = peripheralsList.getChildByIndex(i).getChild(VariantId.DeviceId.id, 0);
                readers.add(new ECardReader(apiHandle, deviceId.toString(), peripheralsList.getChildByIndex(i)));
                break;
              case 4:
                readers.add(new ECardReader(apiHandle, "MS Reader", peripheralsList.getChildByIndex(i)));
                break;
            }
        }

        // Each reader gets a back-reference to this device.
        for (ECardReader ec : readers) {
            ec.prapi = this;
        }

        return this;
    }

    /**
     * Querying the name of the device.
     * @return Device name
     */
    public String getDeviceName() {
        try {
            PrIns_2.CommonGETDEVICEINFO tmp = new PrIns_2.CommonGETDEVICEINFO();
            tmp.DevInfo = Pointer.NULL;

            // final is not required; mem only has to stay alive until Read has copied the result.
            final Memory mem = tmp.Create();

            apiHandle.Call(537444355, mem);
            tmp.Read(mem);

            Variant v = new Variant();
            HidInternal.setVariant(v, tmp.DevInfo);
            return v.at(0).toString();
        } catch(General ex) {
            Logger.getLogger(DocumentReaderDevice.class.getName()).log(Level.SEVERE, null, ex);
            return "";
        }
    }

    /**
     * Query the Api version (application or sdk).
     * @param api - A for Application version / S for SDK version
     * @return Version string
     */
    public String getVersion(char api) {
        if (api == 'A')
            return HidInternal.getVersion(this);
        else if (api == 'S') {
            // A failure reading api_version falls through to "-", the same result as an unknown
            // api letter.
            try {
                return apiHandle.getProperty("api_version");
            } catch(General e) {
            }
        }
        return "-";
    }

    /**
     * Release device instance and close API-handle.
     * @throws General
     */
    public void close() throws General {
        // All errors, including from reader close, are swallowed, so close itself never actually
        // throws. If useDevice was never called, readers is null and the loop fails, which also
        // skips the device release and the closing of the handle.
        try {
            for (ECardReader reader : readers) {
                if (reader != null)
                    reader.close();
            }

            if (apiHandle.isValid()) {
                PrIns_2.CommonUSEDEVICE use = new PrIns_2.CommonUSEDEVICE();
                use.DeviceName = null;
                // Mode 0 with a null name releases the device opened by useDevice with Mode 2.
                use.Mode = 0;

                Memory mem = use.Create();
                apiHandle.Call(537444353, mem);
            }
            apiHandle.close();
        } catch(Throwable e) {

        }
    }

    /**
     * Set a property of the support library which is defined in the PrApi manual.
     * @param name - Property name like defined in manual
     * @param value - Value of the property
     */
    public void setProperty(String name, String value) throws General {
        apiHandle.setProperty(name, value);
    }

    /**
     * Get the value of a property defined in the PrApi manual.
     * @param name - Property name like defined in manual
     * @return requested value
     */
    public String getProperty(String name) throws General {
        return apiHandle.getProperty(name);
    }

    /**
     * Get a global instance to manage the certificates for the DocumentReader.
     * @return certificateManager
     */
    public Certificates getGlobalCertificateManager() throws General {
        return HidInternalPr.getCertificates(apiHandle, CertificateScope.Global, "");
    }

    /**
     * Get instance to manage the certficate for this DocumentReader only.
     * @return certificateManager
     */
    public Certificates getCertificateManager() throws General {
        // The certificate scope for this reader is keyed by the text form of its peripheral tree.
        return HidInternalPr.getCertificates(apiHandle, CertificateScope.DocumentReader, this.getPeripherals().toString());
    }

    /**
     * Get the organization of the card reader as a tree of devices for later use.
     * @return list of all available peripherals (eg eCard Readers)
     */
    public Peripherals getPeripherals() throws General {
        return HidInternal.getPrPeripherals(apiHandle);
    }

    /**
     * Return a DocScanner instance.
     * @return a DocScanner instance
     */
    public DocScanner getScanner() {
        return scanner;
    }

    /**
     * Return ECardReader instances as ArrayList.
     * @return ArrayList with eCard reader instances to access the connected reader(s)
     */
    public ArrayList<ECardReader> getReaders() {
        return readers;
    }

    /**
     * Return a Engine instance.
     * @return an Engine instance
     */
    public Engine getEngine() {
        return engine;
    }
}
