/*
 * Represents one card reader by name and talks to it through the shared module handle. getCards
 * asks the native side for the serials of the cards present and caches them, and connectCard picks
 * one by its index in that cache, so getCards has to run before connectCard. open and close toggle
 * an opened flag that starts true, so repeated calls do nothing. startRead builds a
 * space-separated file list property, hands the card to the device object and starts a read whose
 * request id becomes a TaskControl.
 */
package Pr22;

import Pr22.ECardHandling.Certificates;
import Pr22.ECardHandling.File;
import Pr22.Task.ECardTask;
import Pr22.Task.TaskControl;
import Pr22.Util.HWType;
import Pr22.Util.Variant;
import Pr22.Util.VariantId;
import Pr22.Util.VariantPos;

import PrIns.Core;
import PrIns.Exceptions.General;
import PrIns.PrIns_2;

import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

import java.util.ArrayList;

public class ECardReader {

private final Information Info;

private final Core.gxModule ApiHandle;

private boolean opened;
private final ArrayList<String> cards;

private Certificates certMgr;

/**
 * startRead writes cardForRfThread on this object, so it has to be assigned before any read
 * starts.
 */
DocumentReaderDevice prapi;
ECardReader(Core.gxModule ApiHandle, String ReaderName, Variant allinfo) {
	Info = new Information(ReaderName, allinfo);
	this.ApiHandle = ApiHandle;
	// A new reader counts as opened, so open does nothing until close has run.
	opened = true;
	cards = new ArrayList<String>();
	}

public String toString() {
	return getInfo().getReaderName();
	}

public Information getInfo() {
	return Info;
	}

public ArrayList<String> getCards() throws PrIns.Exceptions.General {
	PrIns_2.prGETREADERCARDLIST Par = new PrIns_2.prGETREADERCARDLIST();
	Par.Reader = Info.getReaderName();
	Memory mem = Par.Create();
	ApiHandle.Call(537395386, mem);
	Par.Read(mem);
	// The cache is cleared before it is refilled, so indexes from an earlier call no longer apply.
	cards.clear();
	ArrayList<String> res = new ArrayList<String>();
	for (int i = 0; i < Par.NCards; ++i) {
		// Cards is an array of native pointers to strings, with entry i at i*POINTER_SIZE; on a
		// 64-bit process the third entry is at offset 16.
		Pointer p = Par.Cards.getPointer(i*Native.POINTER_SIZE);
		String serial = PrIns_2.UniStr.getString(p);
		res.add(serial);
		cards.add(serial);
		}

	ApiHandle.GlobalFree(Par.Cards);
	return res;
	}

public ECard connectCard(int index) throws PrIns.Exceptions.General {
	// An index past the cached list gives null, while a negative index makes ArrayList.get throw.
	if (index>=cards.size()) return null;
	ECard res = new ECard(ApiHandle, cards.get(index));
        PrIns_2.prRFIDCARD Par = new PrIns_2.prRFIDCARD();
	Par.Card = res.Serial;
	Memory mem = Par.Create();
	ApiHandle.Call(537395318, mem);
	return res;
	}

public void open() throws PrIns.Exceptions.General {
	if (opened) return;
	PrIns_2.prRFIDOPENDEVICE Par = new PrIns_2.prRFIDOPENDEVICE();
	Par.Device = Info.getReaderName();
	Memory mem = Par.Create();
	ApiHandle.Call(537395393, mem);
	opened = true;
	}

public void close() throws PrIns.Exceptions.General {
	if (!opened) return;
	// With an invalid module handle, no call is made and the flag stays set.
	if (!ApiHandle.isValid()) return;

	PrIns_2.prRFIDOPENDEVICE Par = new PrIns_2.prRFIDOPENDEVICE();
	Par.Device = Info.getReaderName();
	Memory mem = Par.Create();
	ApiHandle.Call(537395394, mem);
	opened = false;
	}

public Certificates getCertificateManager() throws PrIns.Exceptions.General {
	if (certMgr==null)
		certMgr = HidInternalPr.getCertificates(ApiHandle, CertificateScope.CardReader, Info.getReaderName());

	return certMgr;
	}

public TaskControl startRead(ECard card, ECardTask task) throws PrIns.Exceptions.General {
	PrIns_2.prRFIDGETFILESTART Par = new PrIns_2.prRFIDGETFILESTART();
	Par.ReqId = 0;
	Par.Card = card.Serial;

	// prepare selected files
	String fList = "";
	// The list begins with the task's authentication level, then one token per file.
	fList += task.getAuthLevel().toString() + " ";

	for (int fileId : task.files) {
		// A negative id is stored as its absolute value with a leading minus in the list; ids
		// below 10000 are written by their File name and larger ones as plain numbers, so -20000
		// adds "-20000 ".
		File file = new File(fileId >= 0 ? fileId : -fileId);
		if (fileId < 0) fList += "-";
		if (file.id < 10000)
			fList += file.toString()+" ";
		else
			fList += file.id+" ";
		}

	// The whole list is upper-cased before it is set as a property.
	ApiHandle.setProperty("rfid/selected_files", fList.toUpperCase());
	Par.FileId = -2;
	Memory mem = Par.Create();

	// Set before the call, so the device object already knows the card when reading begins.
	this.prapi.cardForRfThread = card;
	ApiHandle.Call(537395377, mem);
	Par.Read(mem);
	return HidInternal.getProcTaskControl(ApiHandle, Par.ReqId);
	}

public class Information {

Information(String ReaderName, Variant allinfo) {
	this._Name = ReaderName;
	this.Info = allinfo;
	}

String _Name;
/**
 * Releases the stored Variant when the object is collected.
 */
protected void finalize() throws Throwable {
	Info.leave();
	super.finalize();
	}

public HWType getHwType() throws PrIns.Exceptions.General {
	return HWType.fromInteger(Info.toInt());
	}

String getReaderName() {
	return _Name;
	}

/**
 * Returns the version of the part selected by c, or "-" if the lookup raises a General.
 */
public String getVersion(char c) {
	try {
		return Info.getChild(VariantId.Version.id, 0).getListItem(VariantPos.byId(c)).toString();
		}
	catch (General ex) {
		return "-";
		}
	}

final Variant Info;
}
}
