package Pr22;

import Pr22.Imaging.Light;
import Pr22.Imaging.PagePosition;
import Pr22.Imaging.RawImage;
import Pr22.Processing.BinData;
import Pr22.Processing.Document;
import Pr22.Processing.Page;
import Pr22.Task.DocScannerTask;
import Pr22.Task.FreerunTask;
import Pr22.Task.TaskControl;
import Pr22.Util.CompatEnum;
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
import java.util.ArrayList;

/**
 * This class provides methods to control a document scanner.
 *
 */
public class DocScanner {
	private final Core.gxModule
		ApiHandle;

	DocScanner (Core.gxModule api) {
		ApiHandle = api;
	}

	/**
	 * element of the class stores information about the
	 * document scanner
	 */
	public class Information {
		final Core.gxModule ApiHandle;
		final Variant Info;

		Information (Core.gxModule api) throws General {
			ApiHandle = api;
			PrIns_2.CommonGETDEVICEINFO deviceInfo = new PrIns_2.CommonGETDEVICEINFO();
			deviceInfo.DevInfo = Pointer.NULL;
			Memory par = deviceInfo.Create();
			api.Call(537444355, par);
			deviceInfo.Read(par);

			Variant tmp = new Variant();
			HidInternal.setVariant(tmp, deviceInfo.DevInfo);

			// The device info list is filtered to the entry whose type value equals the scanner
			// hardware id.
			Info = tmp.getItemByPath ("L/V=" + Integer.toString(HWType.Scanner.id));
		}

		/**
		 * Releases the variant held by this object when it is collected.
		 */
		@Override
		protected void finalize() throws Throwable {
			Info.leave();
			super.finalize();
		}

		/**
		 * This function reports the detected light sources.
		 * @return A list of lights
		 * @throws General
		 */
		public ArrayList<CompatEnum<Light>> getLights() throws General {
			int[] a = Info.getChild(VariantId.Light.id, 0).toIntArray();
			ArrayList<CompatEnum<Light>> lst = new ArrayList<CompatEnum<Light>>();
			for (int i : a) {
				lst.add(Light.createCompat(i));
			}
			return lst;
		}

		/**
		 * This function reports the versions of the scanner's firmware components.
		 * @param vpos Selects the module from which the firmware version is to be read out.
		 * @return a string with version information, or "-" if it is not available
		 */
		public String getVersion (char vpos) {
			// Any lookup failure, including an unknown module position, is reported as "-" rather
			// than thrown.
			try {
				return Info.getChild(VariantId.Version.id, 0).getListItem(VariantPos.byId(vpos)).toString();
			} catch (General e) {
				return "-";
			}
		}

		/**
		 * This function reports if the scanner has been calibrated.
		 * @return true if calibrated
		 * @throws General
		 */
		public boolean isCalibrated () throws General {
			return isCalibrated(-1);
		}

		/**
		 * This function reports if the scanner has been calibrated.
		 *
		 * @param WindowIndex The window index or -1 for all windows.
		 *
		 * @return true if calibrated
		 * @throws General
		 */
		public boolean isCalibrated (int WindowIndex) throws General {
			PrIns_2.prISCALIBRATED req = new PrIns_2.prISCALIBRATED();
			// Index -1 maps to 0 in the top byte, which asks about all windows at once.
			req.WindowId = (WindowIndex+1) << 24;

			Memory mem = req.Create();
			try {
				// Only a missing entry counts as not calibrated; any other failure propagates as
				// an exception.
				ApiHandle.Call(537395261, mem);
			} catch (EntryNotFound e) {
				return false;
			}

			return true;
		}

		/**
		 * This function reports the size of the given window.
		 * @param WindowIndex The window index.
		 * @return the window area
		 * @throws General
		 */
		public Rectangle getSize(int WindowIndex) throws General {
			Frame f = Info.getChild(VariantId.WindowList.id, 0).at(WindowIndex).toFrame();
			// The frame's first and third corners are taken as opposite corners, so width and
			// height are their differences.
			return new Rectangle(f.x1, f.y1, f.x3 - f.x1, f.y3 - f.y1);
		}

		/**
		 * This function reports the number of windows the scan module supports.
		 * @return The number of supported windows is returned.
		 * @throws General
		 */
		public int getWindowCount() throws General {
			return Info.getChild(VariantId.WindowList.id, 0).getNItems();
		}
	}

	/**
	 * get information about the scanner
	 * @return the scanner information
	 * @throws General
	 */
	public Information getInfo () throws General {
		return new Information(ApiHandle);
	}

	int getLightMask (int WindowIndex, int lightId) throws General {
		PrIns_2.prGETLIGHTMASK req = new PrIns_2.prGETLIGHTMASK();
		req.LightId = lightId;

		// The window index is shifted by one into the top byte, so index -1 gives 0 and index 0
		// gives 1 << 24.
		req.WindowId = (WindowIndex+1) << 24;
		req.LightMask = 0;

		Memory par = req.Create();
		ApiHandle.Call(537395265, par);
		req.Read (par);
		return req.LightMask;
	}

	void setPageLight (DocScannerTask task, PagePosition pos) throws General {
		PrIns_2.prSETPAGELIGHT req = new PrIns_2.prSETPAGELIGHT();
		req.Pages = 1;

		// Starting from zero, a leading negative entry clears nothing; with no lights at all only
		// the window and position bits are sent.
		int mask = 0;
		for (int i = 0; i < task.lights.size(); i++) {
			if (task.lights.get(i) < 0) {
				// A negative entry names a light to switch off: its mask is cleared from the bits
				// set so far, so the order of the list matters.
				mask &= ~getLightMask(task.objectWindow, -task.lights.get(i));// disable light mask
			} else {
				mask |= getLightMask(task.objectWindow, task.lights.get(i));	// enable light mask
			}
		}

		// window id goes into the top byte, page position flags into bits 28-29
		int lightMask = mask + ((task.objectWindow+1) << 24);

		// Current sets both bits 28 and 29 and Next sets only bit 29; any other position leaves
		// both clear.
		if (pos == PagePosition.Current) lightMask |= (3 << 28);
		if (pos == PagePosition.Next) lightMask |= (2 << 28);

		req.Lights = lightMask;

		Memory par = req.Create();
		ApiHandle.Call(537395262, par);
	}

	/**
	 * This function scans a page with the lights set up in the task
	 * and returns the resulting <em>Page</em> object.
	 *
	 * @param task
	 * @param pos
	 * @return the scanned page
	 * @throws General
	 */
	public Page scan (DocScannerTask task, PagePosition pos) throws General {
		// Lights must be set before the capture call, since the capture uses the page light
		// setting.
		setPageLight(task, pos);
		ApiHandle.Call(537395213, null);
		// The page just scanned is read back by the index held in the "act_page" property.
		return getPage(ApiHandle.getIntProperty("act_page"));
	}

	/**
	 * This function returns the preview image of the device.
	 *
	 * @return the preview image
	 * @throws General
	 */
	public RawImage getPreview () throws General {
		RawImage ret = new RawImage();
		PrIns_2.prGETIMAGEV req = new PrIns_2.prGETIMAGEV();
		req.Page = 0;
		req.Light = 0;
		req.Type = ImageType.Preview.id;

		Memory par = req.Create();
		ApiHandle.Call(537395330, par);
		req.Read(par);

		Variant v = new Variant();
		HidInternal.setVariant(v, req.Img);
		return ret.fromVariant(v);
	}

	public Page getPage (int pageIndex) throws General {
		PrIns_2.prGETDOCUMENTROOTV req = new PrIns_2.prGETDOCUMENTROOTV();
		Memory par = req.Create();
		ApiHandle.Call(537395313, par);
		req.Read(par);
		Variant v = new Variant();
		HidInternal.setVariant(v, req.Document);
		// The document root is fetched again on every call, and the page is picked by its position
		// in the page list.
		Variant page = v.getChild(VariantId.PageList.id, 0).at(pageIndex);
		return HidInternalPr.getPage(ApiHandle, pageIndex, page);
	}

	/**
	 * Start scanning job
	 *
	 * @param task
	 * @param pos
	 * @return control of the started task
	 * @throws General
	 */
	public TaskControl startScanning (DocScannerTask task, PagePosition pos) throws General {
		// Same light setup as scan, but the capture starts in the background and returns a request
		// id for control.
		setPageLight(task, pos);
		PrIns_2.prCAPTURESTART req = new PrIns_2.prCAPTURESTART();
		req.ReqId = 0;
		Memory par = req.Create();
		ApiHandle.Call(537395214, par);
		req.Read(par);
		return HidInternal.getProcTaskControl(ApiHandle, req.ReqId);
	}

	/**
	 * This function starts a freerun task.
	 *
	 * @param task
	 * @return control of the started task
	 * @throws General
	 */
	public TaskControl startTask(FreerunTask task) throws General {
		PrIns_2.cmPROCESS req = new PrIns_2.cmPROCESS();
		req.ProcessId = task.task;
		Memory par = req.Create();
		ApiHandle.Call(537444367, par);
		// The call writes the id of the started process into the request, which is read back and
		// handed on to the task control.
		req.Read(par);
		return HidInternal.getProcTaskControl(ApiHandle, req.ProcessId);
	}

	/**
	 * This functions cleans up internal data
	 * @throws General
	 */
	public void cleanUpData () throws General {
		PrIns_2.prRESETDOCUMENT req = new PrIns_2.prRESETDOCUMENT();
		// Zero resets all document data; cleanUpLastPage sends 1 to drop only the last page.
		req.lastpage = 0;
		Memory par = req.Create();
		ApiHandle.Call(537395376, par);
	}

	/**
	 * This functions cleans up last page
	 * @throws General
	 */
	public void cleanUpLastPage () throws General {
		PrIns_2.prRESETDOCUMENT req = new PrIns_2.prRESETDOCUMENT();
		req.lastpage = 1;
		Memory par = req.Create();
		ApiHandle.Call(537395376, par);
	}

	/**
	 * This functions creates a Pr22.Document object for the given Processing.BinData
	 * @param bin
	 * @return the loaded document
	 * @throws General
	 */
	public Document loadDocument (BinData bin) throws General {
		PrIns_2.prLOADDOCUMENTFROMMEM req = new PrIns_2.prLOADDOCUMENTFROMMEM();
		// The byte array is copied into native memory, whose length is passed along with it.
		req.BufLen = bin.toByteArray().length;
		req.Buffer = new Memory(req.BufLen);
		req.Buffer.write(0L, bin.toByteArray(), 0, req.BufLen);

		Memory par = req.Create();
		ApiHandle.Call(537395383, par);
		req.Read(par);

		Variant v = new Variant();
		HidInternal.setVariant(v, req.Doc);
		return HidInternalPr.getDocument(ApiHandle, v);
	}
}
