/*
 * Stand-in for the missing PrIns request blocks (our own code, written from their callers in
 * src/): one block per request the Pr22 layer sends through gxModule.Call, with the fields the
 * callers set and read, plus the UniStr helper for wchar_t strings. Inputs come first, outputs
 * after them. byte[] fields travel as ParamStructureBase maps them (a pointer to an int length
 * followed by the bytes) and start empty, because JNA refuses a null array field (a host laying a
 * fresh block over a caller's memory needs them set); the one int[] field (prBLINKSTATUS.Data)
 * is inline and comes last.
 */
package PrIns;

import com.sun.jna.Callback;
import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;

public class PrIns_2
{
    /** A zeroed out-slot of the given size, for blocks whose callers never allocate their own. */
    private static Memory newSlot(int size)
    {
        Memory m = new Memory(size);
        m.clear();
        return m;
    }

    /** wchar_t strings in native memory. */
    public static class UniStr
    {
        public static String getString(Pointer p)
        {
            return p == null ? null : p.getWideString(0);
        }

        public static void setString(Pointer p, String s)
        {
            p.setWideString(0, s);
        }
    }

    // ---- device handling ----

    // 0x2008C000 (list devices; devices: array of ndevices wchar_t* pointers, freed with GlobalFree)
    @Structure.FieldOrder({"filter", "devices", "ndevices"})
    public static class CommonGETDEVICELIST extends Core.ParamStructureBase
    {
        public String filter;
        public Pointer devices;
        public int ndevices;
    }

    // 0x2008C001 (use device: Mode 2 with a name opens it, Mode 0 with a null name releases it)
    @Structure.FieldOrder({"DeviceName", "Mode"})
    public static class CommonUSEDEVICE extends Core.ParamStructureBase
    {
        public String DeviceName;
        public int Mode;
    }

    // 0x2008C002 (set event function; written with writeField and passed as getPointer())
    @Structure.FieldOrder({"Func", "Param"})
    public static class prSETEVENTFUNCTION extends Core.ParamStructureBase
    {
        public Callback Func;
        public Pointer Param;
    }

    // 0x2008C003 (device info variant)
    @Structure.FieldOrder({"DevInfo"})
    public static class CommonGETDEVICEINFO extends Core.ParamStructureBase
    {
        public Pointer DevInfo;
    }

    // 0x2008C00F start, 0x2008C005 state, 0x2008C006 stop, 0x2008C007 wait
    @Structure.FieldOrder({"ProcessId", "Status"})
    public static class cmPROCESS extends Core.ParamStructureBase
    {
        public int ProcessId;
        public int Status;
    }

    // 0x2008C00A (status LED)
    @Structure.FieldOrder({"LedMask", "Color"})
    public static class prSETSTATUSLED extends Core.ParamStructureBase
    {
        public int LedMask;
        public int Color;
    }

    // 0x2008C00B (blink LED; Data is an inline int array of DataLength items, sized by the caller)
    @Structure.FieldOrder({"Type", "Mask", "Coding", "Iteration", "DataLength", "Data"})
    public static class prBLINKSTATUS extends Core.ParamStructureBase
    {
        public int Type;
        public int Mask;
        public int Coding;
        public int Iteration;
        public int DataLength;
        public int[] Data;
    }

    // ---- document scanner ----

    // 0x2008003D (is calibrated; EntryNotFound means not calibrated)
    @Structure.FieldOrder({"WindowId"})
    public static class prISCALIBRATED extends Core.ParamStructureBase
    {
        public int WindowId;
    }

    // 0x20080041 (light mask of a light in a window)
    @Structure.FieldOrder({"LightId", "WindowId", "LightMask"})
    public static class prGETLIGHTMASK extends Core.ParamStructureBase
    {
        public int LightId;
        public int WindowId;
        public int LightMask;
    }

    // 0x2008003E (set page lights)
    @Structure.FieldOrder({"Pages", "Lights"})
    public static class prSETPAGELIGHT extends Core.ParamStructureBase
    {
        public int Pages;
        public int Lights;
    }

    // 0x2008000E (start capture in the background)
    @Structure.FieldOrder({"ReqId"})
    public static class prCAPTURESTART extends Core.ParamStructureBase
    {
        public int ReqId;
    }

    // 0x20080082 (get image; same layout as fpsGETIMAGEV, which uses the same code)
    @Structure.FieldOrder({"Page", "Light", "Type", "Img"})
    public static class prGETIMAGEV extends Core.ParamStructureBase
    {
        public int Page;
        public int Light;
        public int Type;
        public Pointer Img;
    }

    // 0x20080071 (document root variant)
    @Structure.FieldOrder({"Document"})
    public static class prGETDOCUMENTROOTV extends Core.ParamStructureBase
    {
        public Pointer Document;
    }

    // 0x200800B0 (DocScanner) and 0x2008008A (FingerScanner): reset document data
    @Structure.FieldOrder({"lastpage"})
    public static class prRESETDOCUMENT extends Core.ParamStructureBase
    {
        public int lastpage;
    }

    // 0x200800B7 (load document from memory)
    @Structure.FieldOrder({"Buffer", "BufLen", "Doc"})
    public static class prLOADDOCUMENTFROMMEM extends Core.ParamStructureBase
    {
        public Pointer Buffer;
        public int BufLen;
        public Pointer Doc;
    }

    // ---- imaging ----

    // 0x2008009A (decode latent image)
    @Structure.FieldOrder({"Page", "Light", "Type", "Decpar", "Image"})
    public static class prDECODELATENTIMAGE extends Core.ParamStructureBase
    {
        public int Page;
        public int Light;
        public int Type;
        public String Decpar;
        public Pointer Image;
    }

    // 0x20080061 (OCR a field on an image)
    @Structure.FieldOrder({"Page", "Light", "Type", "Params", "Doc"})
    public static class prGETOCRV extends Core.ParamStructureBase
    {
        public int Page;
        public int Light;
        public int Type;
        public Pointer Params;
        public Pointer Doc;
    }

    // ---- processing ----

    // 0x2008006B (field image)
    @Structure.FieldOrder({"Doc", "FieldCode", "Index", "Img"})
    public static class prGETFIELDIMAGEV extends Core.ParamStructureBase
    {
        public Pointer Doc;
        public int FieldCode;
        public int Index;
        public Pointer Img;
    }

    // 0x200800B6 (save document; Buffer/Bufflen are out-slots the block allocates itself)
    @Structure.FieldOrder({"Doc", "FileType", "Buffer", "Bufflen"})
    public static class prSAVEDOCUMENTTOMEM extends Core.ParamStructureBase
    {
        public Pointer Doc;
        public int FileType;
        public Pointer Buffer = newSlot(Native.POINTER_SIZE);
        public Pointer Bufflen = newSlot(4);
    }

    // 0x200800C8 (merge documents; NDoc is replaced by the result)
    @Structure.FieldOrder({"Doc1", "NDoc", "Relation"})
    public static class prMERGEDOCUMENT extends Core.ParamStructureBase
    {
        public Pointer Doc1;
        public Pointer NDoc;
        public int Relation;
    }

    // 0x200800B8 (analyze a page; Task: Tasklen ints)
    @Structure.FieldOrder({"Page", "Task", "Tasklen", "Doc"})
    public static class prANALYZE extends Core.ParamStructureBase
    {
        public Pointer Page;
        public Pointer Task;
        public int Tasklen;
        public Pointer Doc;
    }

    // 0x200800CA (data format of a byte buffer; Format: wchar_t string set by the library)
    @Structure.FieldOrder({"Data", "Format"})
    public static class prGETDATAFORMAT extends Core.ParamStructureBase
    {
        public byte[] Data = new byte[0];
        public String Format;
    }

    // 0x2008008D (NIST) and 0x200800BC (finger minutia record); buffer/buflen are own out-slots
    @Structure.FieldOrder({"fields", "buffer", "buflen"})
    public static class fpsFingerCollectionToMem extends Core.ParamStructureBase
    {
        public Pointer fields;
        public Pointer buffer = newSlot(Native.POINTER_SIZE);
        public Pointer buflen = newSlot(4);
    }

    // ---- finger scanner ----

    // 0x20080082 (get finger or preview image; same layout as prGETIMAGEV)
    @Structure.FieldOrder({"Position", "Smode", "Type", "Img"})
    public static class fpsGETIMAGEV extends Core.ParamStructureBase
    {
        public int Position;
        public int Smode;
        public int Type;
        public Pointer Img;
    }

    // 0x20080089 (start capture)
    @Structure.FieldOrder({"Mode", "Quality", "Timeout", "FingerList", "ReqId"})
    public static class fpsCAPTURE extends Core.ParamStructureBase
    {
        public int Mode;
        public int Quality;
        public int Timeout;
        public int FingerList;
        public int ReqId;
    }

    // 0x20080096 (NFIQ of a finger position)
    @Structure.FieldOrder({"Position", "Quality"})
    public static class fpsNFIQ extends Core.ParamStructureBase
    {
        public int Position;
        public int Quality;
    }

    // ---- engine ----

    // 0x200800C9 (analyze a buffer)
    @Structure.FieldOrder({"Buffer", "Bufflen", "Comment", "Doc"})
    public static class prANALYZEC extends Core.ParamStructureBase
    {
        public Pointer Buffer;
        public int Bufflen;
        public String Comment;
        public Pointer Doc;
    }

    // 0x200800C7 (engine info variant)
    @Structure.FieldOrder({"info"})
    public static class prENGINEINFO extends Core.ParamStructureBase
    {
        public Pointer info;
    }

    // 0x200800C6 and 0x200800D2 (license date; Date: wchar_t string freed with GlobalFree)
    @Structure.FieldOrder({"License", "Date"})
    public static class prGETLICENSEDATE extends Core.ParamStructureBase
    {
        public int License;
        public Pointer Date;
    }

    // 0x200800C5 and 0x200800D1 (licenses; Licenses: NLicenses ints freed with GlobalFree)
    @Structure.FieldOrder({"Licenses", "NLicenses"})
    public static class prGETLICENSES extends Core.ParamStructureBase
    {
        public Pointer Licenses;
        public int NLicenses;
    }

    // ---- user data ----

    // 0x2008005E (user data area: NBlocks blocks of SBlock bytes)
    @Structure.FieldOrder({"NBlocks", "SBlock"})
    public static class prGETUSERDATAINFO extends Core.ParamStructureBase
    {
        public int NBlocks;
        public int SBlock;
    }

    // 0x2008005F (read user data; Data freed with GlobalFree)
    @Structure.FieldOrder({"FirstBlock", "NBlocks", "Data"})
    public static class prREADUSERDATA extends Core.ParamStructureBase
    {
        public int FirstBlock;
        public int NBlocks;
        public Pointer Data;
    }

    // 0x20080060 (write user data; UData holds NBlocks * SBlock bytes)
    @Structure.FieldOrder({"FirstBlock", "NBlocks", "UData"})
    public static class prWRITEUSERDATA extends Core.ParamStructureBase
    {
        public int FirstBlock;
        public int NBlocks;
        public byte[] UData = new byte[0];
    }

    // ---- certificates ----

    // 0x200800C0 (load certificate, optionally with a private key)
    @Structure.FieldOrder({"Scope", "Owner", "CertificateData", "CertificateLength", "PrivateKeyData",
                           "PrivateKeyLength", "Id"})
    public static class prLOADCERTSCOPE extends Core.ParamStructureBase
    {
        public int Scope;
        public String Owner;
        public Pointer CertificateData;
        public int CertificateLength;
        public Pointer PrivateKeyData;
        public int PrivateKeyLength;
        public int Id;
    }

    // 0x200800A5 (load certificates from a store)
    @Structure.FieldOrder({"StoreName"})
    public static class prLOADCERTFROMSTORE extends Core.ParamStructureBase
    {
        public String StoreName;
    }

    // 0x200800BF (clear certificates by selector or id)
    @Structure.FieldOrder({"Scope", "Owner", "Sel"})
    public static class prCLEARCERTLISTSCOPE extends Core.ParamStructureBase
    {
        public int Scope;
        public String Owner;
        public int Sel;
    }

    // ---- eCard readers and cards ----

    // 0x200800BA (cards on a reader; Cards: array of NCards wchar_t* pointers, GlobalFree)
    @Structure.FieldOrder({"Reader", "Cards", "NCards"})
    public static class prGETREADERCARDLIST extends Core.ParamStructureBase
    {
        public String Reader;
        public Pointer Cards;
        public int NCards;
    }

    // 0x200800C1 open and 0x200800C2 close an eCard reader
    @Structure.FieldOrder({"Device"})
    public static class prRFIDOPENDEVICE extends Core.ParamStructureBase
    {
        public String Device;
    }

    // 0x20080076 connect and 0x20080078 disconnect a card
    @Structure.FieldOrder({"Card"})
    public static class prRFIDCARD extends Core.ParamStructureBase
    {
        public String Card;
    }

    // 0x200800B1 (start reading files in the background)
    @Structure.FieldOrder({"Card", "FileId", "ReqId"})
    public static class prRFIDGETFILESTART extends Core.ParamStructureBase
    {
        public String Card;
        public int FileId;
        public int ReqId;
    }

    // 0x200800AE (applications of a card; Apps: nApps ints freed with GlobalFree)
    @Structure.FieldOrder({"Card", "Apps", "nApps"})
    public static class prRFIDGETAPPS extends Core.ParamStructureBase
    {
        public String Card;
        public Pointer Apps;
        public int nApps;
    }

    // 0x200800BB (files of a card; Files: nFiles ints freed with GlobalFree)
    @Structure.FieldOrder({"Card", "Files", "nFiles"})
    public static class prRFIDGETFILES extends Core.ParamStructureBase
    {
        public String Card;
        public Pointer Files;
        public int nFiles;
    }

    // 0x20080049 (read a file; Data: SData bytes freed with GlobalFree)
    @Structure.FieldOrder({"Card", "FileId", "Data", "SData"})
    public static class prRFIDGETFILE extends Core.ParamStructureBase
    {
        public String Card;
        public int FileId;
        public Pointer Data;
        public int SData;
    }

    // 0x20080080 (check file hash)
    @Structure.FieldOrder({"Card", "FileId"})
    public static class prCHECKRFIDFILEHASH extends Core.ParamStructureBase
    {
        public String Card;
        public int FileId;
    }

    // 0x2008009F (next authentication process)
    @Structure.FieldOrder({"Card", "ForceNext", "ProcessName"})
    public static class prGETNEXTAUTHENTICATION extends Core.ParamStructureBase
    {
        public String Card;
        public int ForceNext;
        public int ProcessName;
    }

    // 0x20080090 complete and 0x2008008E init terminal authentication
    @Structure.FieldOrder({"Card", "Data", "Sdata", "additionaldata"})
    public static class prTERMINALAUTH extends Core.ParamStructureBase
    {
        public String Card;
        public Pointer Data;
        public int Sdata;
        public byte[] additionaldata = new byte[0];
    }

    // 0x200800AA (any other authentication)
    @Structure.FieldOrder({"Card", "ProcessName", "PasswordType", "Lines", "AuthData"})
    public static class prDOAUTHENTICATION extends Core.ParamStructureBase
    {
        public String Card;
        public int ProcessName;
        public int PasswordType;
        public int Lines;
        public String AuthData;
    }

    // 0x200800C3 (convert file id; Fid is rewritten in place)
    @Structure.FieldOrder({"Card", "Fid"})
    public static class prCONVERTFILENAMES extends Core.ParamStructureBase
    {
        public String Card;
        public int Fid;
    }

    // 0x200800C4 (authentication result document)
    @Structure.FieldOrder({"Card", "Doc"})
    public static class prRFIDGETAUTHRESULT extends Core.ParamStructureBase
    {
        public String Card;
        public Pointer Doc;
    }

    // 0x20080086 (card info variant)
    @Structure.FieldOrder({"Card", "CardInfo"})
    public static class prRFIDGETCARDINFO extends Core.ParamStructureBase
    {
        public String Card;
        public Pointer CardInfo;
    }
}
