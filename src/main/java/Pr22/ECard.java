/*
 * Wraps one contactless card, identified by its serial string, and turns each operation into a
 * native call on the shared module handle: a parameter structure is filled with the serial,
 * marshalled into memory with Create, passed to Call, and read back with Read when it returns
 * results. Lists of applications and files arrive as native int arrays that are copied into Java
 * objects and then released with GlobalFree. Authentication runs in steps: getNextAuthentication
 * suggests the next process, authenticate runs it, and an InitTerminal step stores reference data
 * that getAuthReferenceData later returns.
 */
package Pr22;

import Pr22.ECardHandling.Application;
import Pr22.ECardHandling.AuthProcess;
import Pr22.ECardHandling.Certificates;
import Pr22.ECardHandling.File;
import Pr22.ECardHandling.FileId;
import Pr22.Processing.BinData;
import Pr22.Processing.Document;
import Pr22.Util.CompatEnum;
import Pr22.Util.Variant;
import Pr22.Util.VariantId;

import PrIns.Core;
import PrIns.Exceptions.General;
import PrIns.PrIns_2;

import com.sun.jna.Memory;
import com.sun.jna.Pointer;

import java.util.ArrayList;

/**
 * Instances are created inside the package, for example by ECardReader.connectCard, and the serial
 * is the key sent with every native call.
 */
public class ECard {

final Core.gxModule ApiHandle;
public final String Serial;

ECard(PrIns.Core.gxModule ApiHandle, String Serial) {
	this.ApiHandle = ApiHandle;
	this.Serial = Serial;
	}

/**
 * Returns null until authenticate has run an InitTerminal step; after that it holds the data that
 * step produced.
 */
public BinData getAuthReferenceData() {
	return authData;
	}

/**
 * Each call queries the card again, because Information fetches its data in its constructor.
 */
public Information getInfo() throws PrIns.Exceptions.General {
	return new Information(ApiHandle, Serial);
	}

public void disconnect() throws PrIns.Exceptions.General {
	// When isMS is set, nothing is sent to the native side.
	if (isMS) return;
        PrIns_2.prRFIDCARD Par = new PrIns_2.prRFIDCARD();
        Par.Card = Serial;
	Memory mem = Par.Create();
	ApiHandle.Call(537395320, mem);
	}

boolean isMS = false;

public ArrayList<CompatEnum<Application>> getApplications() throws PrIns.Exceptions.General {
	ArrayList<CompatEnum<Application>> res = new ArrayList<CompatEnum<Application>>();
        PrIns_2.prRFIDGETAPPS Par = new PrIns_2.prRFIDGETAPPS();
        Par.Card = Serial;
	Memory mem = Par.Create();
	ApiHandle.Call(537395374, mem);
	Par.Read(mem);
	// Entries are 32-bit ints, so entry i sits at byte offset 4*i; for example the third
	// application id is read at offset 8.
	for (int i = 0; i < Par.nApps; ++i) {
		int appId = Par.Apps.getInt(((32)/8)*i);
		res.add(Application.createCompat(appId));
		}

	// The native array is released only after every id has been copied out, so reading from it
	// after this line would touch freed memory.
	ApiHandle.GlobalFree(Par.Apps);
	return res;
	}

public ArrayList<File> getFiles() throws PrIns.Exceptions.General {
	ArrayList<File> res = new ArrayList<File>();
        PrIns_2.prRFIDGETFILES Par = new PrIns_2.prRFIDGETFILES();
        Par.Card = Serial;
	Memory mem = Par.Create();
	ApiHandle.Call(537395387, mem);
	Par.Read(mem);
	for (int i = 0; i < Par.nFiles; ++i) {
		int fileId = Par.Files.getInt(((32)/8)*i);
		res.add(new File(fileId));
		}

	ApiHandle.GlobalFree(Par.Files);
	return res;
	}

public BinData getFile(FileId file) throws PrIns.Exceptions.General {
	return getFile(new File(file));
	}

/**
 * Labels the result with the card serial and the file id, so that data from different cards and
 * files can be told apart.
 */
public BinData getFile(File file) throws PrIns.Exceptions.General {
        PrIns_2.prRFIDGETFILE Par = new PrIns_2.prRFIDGETFILE();
        Par.Card = Serial;
	Par.FileId = file.id;
	Memory mem = Par.Create();
	ApiHandle.Call(537395273, mem);
	Par.Read(mem);
	// A size of zero yields an empty BinData with no label.
	if (Par.SData==0) return new BinData();
	byte [] data = Par.Data.getByteArray(0, (int)Par.SData);
	ApiHandle.GlobalFree(Par.Data);
	// The label is serial:fileId, so serial ABC with file 5 gives ABC:5.
	return new BinData(data, Serial+":"+file.id);
	}

public boolean checkHash(FileId file) throws PrIns.Exceptions.General {
	return checkHash(new File(file));
	}

public boolean checkHash(File file) throws PrIns.Exceptions.General {
	PrIns_2.prCHECKRFIDFILEHASH Par = new PrIns_2.prCHECKRFIDFILEHASH();
	Par.Card = Serial;
	// Ids below 1000 are sent as they are, while larger ids are first translated by convertFileId
	// at the cost of one more native call; 5 goes straight through, 10001 is converted.
	Par.FileId = file.id < 1000 ? file.id : convertFileId(file).id;
	Memory mem = Par.Create();
	// A General thrown by the call or by Read becomes false, so false covers both a failed check
	// and a failed call; errors from convertFileId above are not caught.
	try {
		ApiHandle.Call(537395328, mem);
		Par.Read(mem);
		return true;
		}
	catch (General ex) {
		return false;
		}
	}

public CompatEnum<AuthProcess> getNextAuthentication(boolean doForceNext) throws PrIns.Exceptions.General {
	PrIns_2.prGETNEXTAUTHENTICATION Par = new PrIns_2.prGETNEXTAUTHENTICATION();
	Par.Card = Serial;
	// The native side expects an int flag: 1 to force the next process, 0 otherwise.
	Par.ForceNext = doForceNext ? 1 : 0;
	Memory mem = Par.Create();
	ApiHandle.Call(537395359, mem);
	Par.Read(mem);
	return AuthProcess.createCompat(Par.ProcessName);
	}

private BinData authData;

/**
 * Picks one of three native paths: CompleteTerminal sends raw bytes, InitTerminal sends nothing
 * and stores what comes back, and any other process sends the data as text together with its
 * password type.
 */
public void authenticate(CompatEnum<AuthProcess> ProcessName, BinData authData, int passwordType) throws PrIns.Exceptions.General {
	if (ProcessName.value==AuthProcess.CompleteTerminal) {
		PrIns_2.prTERMINALAUTH Par = new PrIns_2.prTERMINALAUTH();
		Par.Card = Serial;
		Par.Data = Pointer.NULL;
		Par.Sdata = 0;
		// A null authData leaves Data as NULL and Sdata as 0.
		if (authData!=null) {
			Par.Sdata = authData.toByteArray().length;
			byte[] baData = authData.toByteArray();
			// The bytes are copied into native memory sized to exactly their length.
			Par.Data = new Memory(baData.length);
			Par.Data.write(0, baData, 0, baData.length);
			}
		Memory mem = Par.Create();
		ApiHandle.Call(537395344, mem);
		}

	else
	if (ProcessName.value==AuthProcess.InitTerminal) {
		PrIns_2.prTERMINALAUTH Par = new PrIns_2.prTERMINALAUTH();
		Par.Card = Serial;
		Par.Data = Pointer.NULL;
		Par.Sdata = 0;
		Memory mem = Par.Create();
		ApiHandle.Call(537395342, mem);
		Par.Read(mem);
		ApiHandle.GlobalFree(Par.Data);
		// This assigns the field, not the parameter of the same name; getAuthReferenceData returns
		// it.
		this.authData = new BinData(Par.additionaldata);
		}

	else {
		PrIns_2.prDOAUTHENTICATION Par = new PrIns_2.prDOAUTHENTICATION();
		Par.Card = Serial;
		Par.ProcessName = ProcessName.getNumId();
		Par.Lines = 0;
		Par.PasswordType = passwordType;
		// Lines marks whether text data follows: 0 without data, 1 with its toString form.
		if (authData != null) {
			Par.Lines = 1;
			Par.AuthData = authData.toString();
			}
		Memory mem = Par.Create();
		ApiHandle.Call(537395370, mem);
		}
	}

private Certificates certMgr;

/**
 * Built on first use and reused after that; the Card scope with this serial ties the manager to
 * this card.
 */
public Certificates getCertificateManager() throws PrIns.Exceptions.General {
	if (certMgr==null)
		certMgr = HidInternalPr.getCertificates(ApiHandle, CertificateScope.Card, Serial);

	return certMgr;
	}

/**
 * The id is sent in Fid and the converted id comes back in the same field.
 */
public File convertFileId(File inFile) throws PrIns.Exceptions.General {
	PrIns_2.prCONVERTFILENAMES Par = new PrIns_2.prCONVERTFILENAMES();
	Par.Card = Serial;
	Par.Fid = inFile.id;
	Memory mem = Par.Create();
	ApiHandle.Call(537395395, mem);
	Par.Read(mem);
	return new File(Par.Fid);
	}

/**
 * The native document handle is wrapped in a Variant and then turned into a Document.
 */
public Document getAuthResult() throws PrIns.Exceptions.General {
        PrIns_2.prRFIDGETAUTHRESULT Par = new PrIns_2.prRFIDGETAUTHRESULT();
        Par.Card = Serial;
	Memory mem = Par.Create();
	ApiHandle.Call(537395396, mem);
	Par.Read(mem);
	Variant v = new Variant();
	HidInternal.setVariant(v, Par.Doc);
	return HidInternalPr.getDocument(ApiHandle, v);
	}

/**
 * Holds card details read once when the object is built and kept in a Variant.
 */
public final class Information {
private final Core.gxModule ApiHandle;

private final String CardSerial;

public Variant toVariant() {
	return this.Info;
	}

Information(PrIns.Core.gxModule ApiHandle, String CardSerial) throws PrIns.Exceptions.General {
	this.ApiHandle = ApiHandle;
	this.CardSerial = CardSerial;
        PrIns_2.prRFIDGETCARDINFO Par = new PrIns_2.prRFIDGETCARDINFO();
        Par.Card = CardSerial;
	Memory mem = Par.Create();
	ApiHandle.Call(537395334, mem);
	Par.Read(mem);

	if (this.Info!=null) this.Info.leave();
	Variant v = new Variant();
	HidInternal.setVariant(v, Par.CardInfo);
	this.Info = v;
	}

private Variant Info = null;
/**
 * Reads the CardType child at index 0 of the stored Variant.
 */
public String cardType() throws PrIns.Exceptions.General {
	return this.Info.getChild(VariantId.CardType.id, 0).toString();
	}
}
}
