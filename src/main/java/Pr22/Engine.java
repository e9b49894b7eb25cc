/*
 * Exposes document analysis and engine licensing through the shared module handle. analyze on a
 * BinData copies its bytes into native memory, gets a document back as a Variant and turns it into
 * a Document, while the page and image methods hand the work to those objects. Information reads
 * engine info once when built, keeps going if the engine file cannot be opened, and answers
 * version and licence questions from that Variant or with further native calls.
 */
package Pr22;

import Pr22.Imaging.DocImage;
import Pr22.Imaging.RawImage;
import Pr22.Processing.BinData;
import Pr22.Processing.Document;
import Pr22.Processing.EngineLicense;
import Pr22.Processing.Page;
import Pr22.Task.EngineTask;
import Pr22.Util.Variant;
import Pr22.Util.VariantId;

import PrIns.Core;
import PrIns.Exceptions.EntryNotFound;
import PrIns.Exceptions.FileOpen;
import PrIns.Exceptions.General;
import PrIns.Exceptions.InvalidParameter;
import PrIns.PrIns_2;

import com.sun.jna.Memory;

import java.util.ArrayList;

public class Engine {

final Core.gxModule ApiHandle;

Engine(Core.gxModule ApiHandle) {
	this.ApiHandle = ApiHandle;
	}

public Information getInfo() throws PrIns.Exceptions.General {
	return new Information(ApiHandle);
	}

public Document analyze(Page page, EngineTask task) throws PrIns.Exceptions.General {
	return page.analyze(task);
	}

public Document analyze(BinData buffer) throws PrIns.Exceptions.General {
	PrIns_2.prANALYZEC Par = new PrIns_2.prANALYZEC();
	byte[] baData = buffer.toByteArray();
	// Null or empty input is rejected before any native memory is allocated.
	if (baData==null || baData.length==0) throw new InvalidParameter("[pr22] (Buffer)");
	// The bytes are copied into native memory that Par.Buffer points to, with Bufflen giving their
	// count.
	Memory mem = new Memory(baData.length);
	Par.Bufflen = baData.length;
	mem.write(0, baData, 0, baData.length);
	Par.Buffer = mem;
	Par.Comment = buffer.getComment();

	Memory parMem = Par.Create();
	ApiHandle.Call(537395401, parMem);
	Par.Read(parMem);
	Variant v = new Variant();
	HidInternal.setVariant(v, Par.Doc);
	return HidInternalPr.getDocument(ApiHandle, v);
	}

public RawImage generateLatentImage(DocImage docImage, String type) throws PrIns.Exceptions.General {
	return docImage.generateLatentImage(type);
	}

public Document readField(DocImage docImage, Variant info) throws PrIns.Exceptions.General {
	return docImage.readField(info);
	}

/**
 * Asks the native side for the root document and converts it the same way analyze does.
 */
public Document getRootDocument() throws PrIns.Exceptions.General {
	PrIns_2.prGETDOCUMENTROOTV Par = new PrIns_2.prGETDOCUMENTROOTV();
	Memory mem = Par.Create();
	ApiHandle.Call(537395313, mem);
	Par.Read(mem);
	Variant v = new Variant();
	HidInternal.setVariant(v, Par.Document);
	return HidInternalPr.getDocument(ApiHandle, v);
	}

public class Information {

final Core.gxModule ApiHandle;

Information(Core.gxModule ApiHandle) throws PrIns.Exceptions.General {
	this.ApiHandle = ApiHandle;
	PrIns_2.prENGINEINFO Par = new PrIns_2.prENGINEINFO();
	Memory mem = Par.Create();
	// Only FileOpen is swallowed, so other General errors still propagate from the constructor.
	try {
		ApiHandle.Call(537395399, mem);
		Par.Read(mem);
		}
	catch (FileOpen ex) {
		// engine info stays empty
		}
	// Runs on both paths, so Info is always set, even when the call failed.
	Info = new Variant();
	HidInternal.setVariant(Info, Par.info);
	}

protected void finalize() throws Throwable {
	Info.leave();
	super.finalize();
	}

final Variant Info;
public String getVersion(char e) {
	try {
		// Only 'E' yields a version; any other character gives "-".
		switch (e) {
			case 'E' : return Info.toStringEx();
			}
		}
	catch (PrIns.Exceptions.General ex) {
		return "-";
		}
	return "-";
	}

public EngineLicense getRequiredLicense() throws PrIns.Exceptions.General {
	try {
		// A Null Variant maps to Unknown without a child lookup.
		if (Info.getType()==Variant.Types.Null)
			return EngineLicense.Unknown;

		return EngineLicense.fromInteger(Info.getChild(VariantId.EngineLicense.id, 0).toInt());
		}
	catch (EntryNotFound ex) {
		// simply return unknown
		}

	return EngineLicense.Unknown;
	}

public String getRequiredLicenseDate() throws PrIns.Exceptions.General {
	try {
		// Same pattern as getRequiredLicense, with "-" as the fallback.
		if (Info.getType()==Variant.Types.Null)
			return "-";

		return Info.getChild(VariantId.EngineLicDate.id, 0).toStringEx();
		}
	catch (EntryNotFound ex) {
		// simply return unknown
		}

	return "-";
	}

public String getLicenseDate(EngineLicense License) throws PrIns.Exceptions.General {
	PrIns_2.prGETLICENSEDATE Par = new PrIns_2.prGETLICENSEDATE();
	Par.License = License.id;
	Memory mem = Par.Create();
	ApiHandle.Call(537395398, mem);
	Par.Read(mem);
	// The date string is copied into Java before its native memory is freed.
	String res = PrIns_2.UniStr.getString(Par.Date);
	ApiHandle.GlobalFree(Par.Date);
	return res;
	}
	private String getLicenseDate(int EngType) throws PrIns.Exceptions.General {
		PrIns_2.prGETLICENSEDATE Par = new PrIns_2.prGETLICENSEDATE();
		Par.License = EngType;
		Memory mem = Par.Create();
		ApiHandle.Call(537395410, mem);
		Par.Read(mem);
		String res = PrIns_2.UniStr.getString(Par.Date);
		ApiHandle.GlobalFree(Par.Date);
		return res;
		}

public ArrayList<EngineLicense> getAvailableLicenses() throws PrIns.Exceptions.General {
	ArrayList<EngineLicense> res = new ArrayList<EngineLicense>();
	PrIns_2.prGETLICENSES Par = new PrIns_2.prGETLICENSES();
	Memory mem = Par.Create();
	ApiHandle.Call(537395397, mem);
	Par.Read(mem);
	// Ids are 32-bit ints at byte offset 4*i.
	for (int i = 0; i < Par.NLicenses; ++i) {
		int val = Par.Licenses.getInt(((32)/8)*i);
		EngineLicense el = EngineLicense.fromInteger(val);
		res.add(el);
		}

	ApiHandle.GlobalFree(Par.Licenses);
	return res;
	}
	private int[] getAvailableLicenseIds() throws PrIns.Exceptions.General {
		PrIns_2.prGETLICENSES Par = new PrIns_2.prGETLICENSES();
		Memory mem = Par.Create();
		ApiHandle.Call(537395409, mem);
		Par.Read(mem);
		int[] res = Par.Licenses.getIntArray(0, Par.NLicenses);
		ApiHandle.GlobalFree(Par.Licenses);
		return res;
		}

/**
 * Reads the module_dir property; a General error gives an empty string.
 */
public String getDirectory() {
	try {
		return ApiHandle.getProperty("module_dir");
		}
	catch (General ex) {
		return "";
		}
	}

}
}
