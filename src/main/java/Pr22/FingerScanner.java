package Pr22;

import Pr22.Imaging.FingerImage;
import Pr22.Imaging.FingerPosition;
import Pr22.Imaging.HidImagingFp;
import Pr22.Imaging.ImpressionType;
import Pr22.Imaging.RawImage;
import Pr22.Processing.FingerCollection;
import Pr22.Processing.HidProcessingFp;
import Pr22.Task.FingerTask;
import Pr22.Task.TaskControl;
import Pr22.Util.Frame;
import Pr22.Util.HWType;
import Pr22.Util.Variant;
import Pr22.Util.VariantId;
import Pr22.Util.VariantPos;

import PrIns.Core;
import PrIns.Exceptions.EntryNotFound;
import PrIns.Exceptions.General;
import PrIns.ImageType;
import PrIns.PrIns_2;

import com.sun.jna.Memory;
import com.sun.jna.Pointer;

import java.awt.Rectangle;

/**
 * Fingerprint scanner
 */
public class FingerScanner {

    private final Core.gxModule ApiHandle;

    FingerScanner(Core.gxModule apiHandle) {
        ApiHandle = apiHandle;
    }

    /**
     * Retrieve information about the finger print scanner
     *
     * @return The device information object
     * @throws General
     */
    public Information getInfo() throws General {
        return new Information(ApiHandle);
    }

    /**
     * Get a finger image (handle version, to be called internally)
     */
    static FingerImage getFingerImage(Core.gxModule apiHandle, Variant v, FingerPosition pos, ImpressionType type) throws General {
        // Dispatches by reflection to the first declared method of this name on a fresh imaging
        // helper. A cast failure surfaces as ClassCastException, not General.
        return (FingerImage) HidImagingFp.CLF(new HidImagingFp(), "getFingerImage", new Object[]{apiHandle, v, pos, type});
    }

    /**
     * Acquires a scan from the device
     *
     * @param position Position of the finger
     * @param type     Impression type
     * @return The finger image
     * @throws General
     */
    public FingerImage getFinger(FingerPosition position, ImpressionType type) throws General {
        // Build request
        PrIns_2.fpsGETIMAGEV req = new PrIns_2.fpsGETIMAGEV();
        req.Position = position.id;
        req.Smode = type.id;
        req.Type = ImageType.Finger.id;
        // Send request
        Memory m = req.Create();
        ApiHandle.Call(537395330, m);
        // Reading back fills req.Img with the pointer the library returned. Without this the
        // variant below would wrap a stale field.
        req.Read(m);
        // Process image
        Variant v = new Variant();
        HidInternal.setVariant(v, req.Img);
        return getFingerImage(ApiHandle, v, position, type);
    }

    /**
     * Get the collection corresponding to a given task (handle version, to be called internally)
     */
    static FingerCollection getFingerCollection(Core.gxModule apiHandle, FingerTask task) throws General {
        // Same reflective dispatch as getFingerImage, into the processing helper.
        return (FingerCollection) HidProcessingFp.CLF(new HidProcessingFp(), "getFingerCollection", new Object[]{apiHandle, task});
    }

    /**
     * Acquires one or several fingerprint scans
     *
     * @param task Scan specification
     * @return The collection of acquired scans
     * @throws General
     */
    public FingerCollection getFingerCollection(FingerTask task) throws General {
        return getFingerCollection(ApiHandle, task);
    }

    /**
     * Acquires a live preview scan
     *
     * @return The acquired preview image
     * @throws General
     */
    public RawImage getLiveImage() throws General {
        RawImage ri = new RawImage();
        // Build request
        PrIns_2.fpsGETIMAGEV req = new PrIns_2.fpsGETIMAGEV();
        // Position and mode are zero for a preview because no specific finger or impression is
        // requested.
        req.Position = 0;
        req.Smode = 0;
        req.Type = ImageType.Preview.id;
        // Send request
        Memory m = req.Create();
        ApiHandle.Call(537395330, m);
        req.Read(m);
        // Process image
        Variant v = new Variant();
        HidInternal.setVariant(v, req.Img);
        // The preview is returned as a raw image, not through the finger-image path, so it carries
        // no position or impression type.
        ri.fromVariant(v);
        return ri;
    }

    /**
     * Starts the execution of a task
     *
     * @param task Task specification
     * @return Control object for the task
     * @throws General
     */
    public TaskControl startTask(FingerTask task) throws General {
        // Only these two task codes are captures (the first is plain, the second rolled). Every
        // other code is started as a generic process and controlled by its process id.
        if (task.task != 61863 && task.task != 9441773) {
            // Not a capture task: start the requested process directly
            PrIns_2.cmPROCESS p = new PrIns_2.cmPROCESS();
            p.ProcessId = task.task;
            Memory m = p.Create();
            ApiHandle.Call(537444367, m);
            p.Read(m);
            return HidInternal.getProcTaskControl(ApiHandle, p.ProcessId);
        } else {
            // Capturing: build the capture request
            PrIns_2.fpsCAPTURE req = new PrIns_2.fpsCAPTURE();

            // Scan mode
            req.Mode = task.task == 61863 ? ImpressionType.Plain.id : ImpressionType.Rolled.id;

            // Quality and timeout
            req.Quality = task.getQuality();
            req.Timeout = task.getTimeout();

            // Clear fingerlist
            req.FingerList = 0;

            // Set fingerlist from given task, one nibble per finger
            int lhand = task.fingers[6] << 4;
            // Right-hand fingers: index 1 sits in the lowest nibble and indexes 2..5 in nibbles
            // 5..2, so each finger's value fills four bits. A value wider than four bits spills
            // into the neighbouring finger's nibble.
            int rhand = task.fingers[1];
            for (int i = 2; i <= 5; i++) {
                rhand |= task.fingers[i] << ((7 - i) * 4);
            }
            for (int i = 7; i <= 10; i++) {
                lhand |= task.fingers[i] << ((12 - i) * 4);
            }
            req.FingerList = (lhand | rhand);
            // When both hands carry the same non-zero pattern, the low byte is forced to 0xff on
            // top of the merged nibbles.
            req.FingerList |= (lhand == rhand && rhand != 0 ? 0xff : 0);
            // Bit 28 marks that any left-hand finger is requested and bit 29 that any right-hand
            // finger is; both can be set together.
            req.FingerList |= (lhand != 0 ? 0x10000000 : 0);
            req.FingerList |= (rhand != 0 ? 0x20000000 : 0);

            // Reset request ID
            req.ReqId = 0;

            // Send the request
            Memory buffer = req.Create();
            ApiHandle.Call(537395337, buffer);
            // The request must be read back after the call, or ReqId would still be the zero
            // written above.
            req.Read(buffer);

            // Return capture task control
            return HidInternal.getProcTaskControl(ApiHandle, req.ReqId);
        }
    }

    /**
     * Clear the image cache of the library.
     *
     * @throws General
     */
    public void cleanUpData() throws General {
        PrIns_2.prRESETDOCUMENT req = new PrIns_2.prRESETDOCUMENT();
        // Zero is passed for lastpage, and the call is sent without reading anything back.
        req.lastpage = 0;
        Memory buffer = req.Create();
        ApiHandle.Call(537395338, buffer);
    }

    /**
     * Information object for a finger print scanner
     */
    public class Information {

        final Core.gxModule ApiHandle;
        final Variant Info;

        Information(Core.gxModule pr22) throws General {
            ApiHandle = pr22;
            PrIns_2.CommonGETDEVICEINFO req = new PrIns_2.CommonGETDEVICEINFO();
            req.DevInfo = Pointer.NULL;
            Memory buffer = req.Create();
            ApiHandle.Call(537444355, buffer);
            req.Read(buffer);
            Variant devinfo = new Variant();
            HidInternal.setVariant(devinfo, req.DevInfo);
            // Keeps only the device-info subtree whose value is the scanner hardware type. Every
            // later lookup in this class is relative to it.
            Info = devinfo.getItemByPath("L/V=" + Integer.toString(HWType.Scanner.id));
        }

        /**
         * Get hardware, firmware, etc. version of the scanner
         *
         * @param type Version type from VariantPos enum
         * @return The version string
         */
        public String getVersion(char type) {
            try {
                // Any library error while walking the version list gives "-" instead of an
                // exception.
                return Info.getChild(VariantId.Version.id, 0).getListItem(VariantPos.byId(type)).toString();
            } catch (General e) {
                return "-";
            }
        }

        /**
         * Check calibration state
         *
         * @return The current calibration state
         * @throws General
         */
        public boolean isCalibrated() throws General {
            return isCalibrated(-1);
        }

        /**
         * Check calibration state for a window
         *
         * @param window Window number or -1 for no window
         * @return The current calibration state
         * @throws General
         */
        private boolean isCalibrated(int window) throws General {
            PrIns_2.prISCALIBRATED req = new PrIns_2.prISCALIBRATED();
            // The window number is shifted into the top byte after adding one, so -1 (no window)
            // encodes as 0 and window 0 as 1<<24.
            req.WindowId = (window + 1) << 24;
            Memory buffer = req.Create();
            try {
                ApiHandle.Call(537395261, buffer);
            } catch (EntryNotFound ex) {
                return false;
            }
            return true;
        }

        /**
         * Size of a scanner window
         *
         * @param window Window index
         * @return The window area
         * @throws General
         */
        public Rectangle getSize(int window) throws General {
            Frame fr = Info.getChild(VariantId.WindowList.id, 0).at(window).toFrame();
            // The rectangle is built from corners 1 and 3 of the frame, taken as opposite corners,
            // so width and height are x3-x1 and y3-y1.
            return new Rectangle(fr.x1, fr.y1, fr.x3 - fr.x1, fr.y3 - fr.y1);
        }
    }
}
