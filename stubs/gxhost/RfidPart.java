/*
 * Host stand-in: the RFID part of the device module prapi. Stands in for the RFID reader of a
 * document reader (type PR) and the cards on it, fed by the device folder's card/<serial>/ folders
 * (<File>.bin files named as File.toString() names them, and card.properties: type, applications,
 * access data, authentication steps, dg.<FileId name> conversions, hash.<file> SHA-256 hashes);
 * authentication steps checked against card.properties, the background read of the files named in
 * rfid/selected_files, and the certificate lists per scope and owner.
 */
package gxhost;

import PrIns.Exceptions.EntryNotFound;
import PrIns.Exceptions.ErrorCodes;
import PrIns.Exceptions.FileOpen;
import PrIns.Exceptions.FileRead;
import PrIns.Exceptions.General;
import PrIns.Exceptions.InvalidFunction;
import PrIns.Exceptions.InvalidParameter;
import PrIns.Exceptions.NoSuchDevice;
import PrIns.PrIns_2;

import Pr22.ECardHandling.FileId;
import Pr22.Util.VariantId;

import com.sun.jna.Memory;
import com.sun.jna.Pointer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

class RfidPart implements Part
{
    /** Authentication processes by code. */
    private static final List<String> PROCS = Arrays.asList("None", "Passive", "Terminal", "PACE", "BAC", "Chip",
        "Active", "SelectApp", "BAP", "Block", "InitTerminal", "CompleteTerminal", "StorageCard");
    private static final int PASSIVE = 1, TERMINAL = 2, PACE = 3, BAC = 4;
    /** Card applications by code. */
    private static final List<String> APPS = Arrays.asList("None", "Passport", "ID", "Sign", "ISODL", "NFC", "EDL");
    /** Files with names of their own, by id; those from 1000 on map to data groups by the card's dg.<name>. */
    private static final Map<Integer, String> FILES = new LinkedHashMap<>();
    static
    {
        String[] own = {"Com", "CardAccess", "CardSecurity", "Cvca", "Sod", "CertDS", "CertCSCA"};
        int[] ids = {0, 0x1C, 0x1D, 0x1E, 0x1F, 0x20, 0x21};
        for(int i = 0; i < own.length; i++)
            FILES.put(ids[i], own[i]);
        FILES.put(FileId.All.id, "All");
        String[] named = {"GeneralData", "PersonalDetails", "IssuerDetails", "Portrait", "Signature", "Face", "Finger",
            "Iris", "OtherBiometricData", "DomesticData", "AAData", "AnyFace", "TocFile", "EapData"};
        for(int i = 0; i < named.length; i++)
            FILES.put(1000 + i, named[i]);
    }
    /** Event ids. */
    private static final int AUTH_BEGIN = 12, AUTH_WAIT = 13, AUTH_FINISHED = 14, READ_BEGIN = 15, READ_FINISHED = 16,
        FILE_CHECKED = 17;
    /** Variant ids: Document, FieldList, Field, FieldValue, Checksum; Card, CardType; field code of COM. */
    private static final int DOCUMENT = VariantId.Document.id, FIELD_LIST = VariantId.FieldList.id, FIELD = VariantId.Field.id,
        FIELD_VALUE = VariantId.FieldValue.id, CHECKSUM = VariantId.Checksum.id, CARD = VariantId.Card.id,
        CARD_TYPE = VariantId.CardType.id, COM = 4194804;
    /** Status of a step: Ok, Error. */
    private static final int OK = 0, ERROR = 200;
    /** Certificate ids start above the selectors of clear (process code + 0x100 / 0x200). */
    private static final int FIRST_CERT = 0x1000;
    private static final AtomicInteger nextCert = new AtomicInteger(FIRST_CERT);
    private static final SecureRandom random = new SecureRandom();
    private static final Set<Integer> CARD_CALLS = Set.of(0x200800C1, 0x200800C2, 0x200800BA, 0x20080076,
        0x20080078, 0x20080086, 0x200800AE, 0x200800BB, 0x20080049, 0x200800C3, 0x20080080, 0x2008009F,
        0x200800AA, 0x2008008E, 0x20080090, 0x200800C4, 0x200800B1);

    /** A connected card: its folder, card.properties and the authentication done so far. */
    private static class Card
    {
        final Path dir;
        final Properties props = new Properties();
        /** Index of the next step in the card's list. */
        int pos;
        /** Result code of each step done, by process code. */
        final Map<Integer, Integer> done = Collections.synchronizedMap(new LinkedHashMap<>());
        byte[] challenge;
        /** The block of the last InitTerminal, kept so the challenge it points to stays alive. */
        Object block;

        Card(Path dir) throws General
        {
            this.dir = dir;
            try(InputStream in = Files.newInputStream(dir.resolve("card.properties")))
            {
                props.load(in);
            }
            catch(IOException ex)
            {
                throw new FileRead("[prapi] " + dir.resolve("card.properties") + ": " + ex.getMessage());
            }
        }

        String prop(String key)
        {
            return props.getProperty(key, "").trim();
        }

        List<String> list(String key)
        {
            return prop(key).isEmpty() ? List.of() : Arrays.asList(prop(key).split("\\s+"));
        }
    }

    /** A loaded certificate: its list (scope, owner), id, the process it serves, whether expired. */
    private static class Cert
    {
        int scope;
        String owner;
        int id;
        int process;
        boolean expired;
    }

    @Override
    public boolean call(Module m, int code, Pointer p) throws General
    {
        if(CARD_CALLS.contains(code))
            return "PR".equals(m.device().type()) && cardCall(m, code, p);
        switch(code)
        {
            case 0x200800C0:
            {
                PrIns_2.prLOADCERTSCOPE q = new PrIns_2.prLOADCERTSCOPE().over(p);
                q.Id = addCert(m, q.Scope, q.Owner, q.CertificateData.getByteArray(0, q.CertificateLength));
                q.writeField("Id");
                return true;
            }
            case 0x200800A5:
            {
                PrIns_2.prLOADCERTFROMSTORE q = new PrIns_2.prLOADCERTFROMSTORE().over(p);
                Path store = Paths.get(Objects.toString(q.StoreName, ""));
                try(Stream<Path> s = Files.list(store))
                {
                    for(Path f : s.filter(Files::isRegularFile).sorted().collect(Collectors.toList()))
                        addCert(m, 0, "", Files.readAllBytes(f));
                }
                catch(IOException ex)
                {
                    throw new FileOpen("[prapi] no certificate store " + store);
                }
                return true;
            }
            case 0x200800BF:
            {
                PrIns_2.prCLEARCERTLISTSCOPE q = new PrIns_2.prCLEARCERTLISTSCOPE().over(p);
                String owner = Objects.toString(q.Owner, "");
                int sel = q.Sel, proc = sel & 0xFF;
                // An id deletes that certificate; else the selector is a process (0: any) plus
                // Expired 0x100 or Revoked 0x200 (no revocation lists here: none is revoked).
                boolean found = certs(m).removeIf(c -> c.scope == q.Scope && c.owner.equals(owner) && (sel >= FIRST_CERT
                    ? c.id == sel : (proc == 0 || proc == c.process) && ((sel & 0x100) == 0 || c.expired)
                    && (sel & 0x200) == 0));
                if(!found && sel >= FIRST_CERT)
                    throw new EntryNotFound("[prapi] no certificate " + sel);
                return true;
            }
            default:
                return false;
        }
    }

    private boolean cardCall(Module m, int code, Pointer p) throws General
    {
        switch(code)
        {
            case 0x200800C1:
            case 0x200800C2:
            {
                PrIns_2.prRFIDOPENDEVICE q = new PrIns_2.prRFIDOPENDEVICE().over(p);
                readerDir(m, q.Device);
                if(code == 0x200800C2)
                    m.state.put("rfid.closed:" + q.Device, true);
                else
                    m.state.remove("rfid.closed:" + q.Device);
                return true;
            }
            case 0x200800BA:
            {
                PrIns_2.prGETREADERCARDLIST q = new PrIns_2.prGETREADERCARDLIST().over(p);
                Path dir = readerDir(m, q.Reader);
                if(m.state.containsKey("rfid.closed:" + q.Reader))
                    throw new NoSuchDevice("[prapi] the reader " + q.Reader + " is closed");
                List<Memory> serials = new ArrayList<>();
                try(Stream<Path> s = Files.list(dir))
                {
                    for(Path c : s.filter(Files::isDirectory).sorted().collect(Collectors.toList()))
                        serials.add(Host.allocString(c.getFileName().toString()));
                }
                catch(IOException ex)
                {
                    throw new FileRead("[prapi] " + dir + ": " + ex.getMessage());
                }
                q.Cards = Host.allocPointers(serials.toArray(new Memory[0]));
                q.NCards = serials.size();
                q.writeField("Cards");
                q.writeField("NCards");
                return true;
            }
            case 0x20080076:
            {
                PrIns_2.prRFIDCARD q = new PrIns_2.prRFIDCARD().over(p);
                Path dir = cardDir(m).resolve(Objects.toString(q.Card, ""));
                if(!Files.isDirectory(dir))
                    throw new EntryNotFound("[prapi] no card " + q.Card);
                m.state.put("rfid.card:" + q.Card, new Card(dir));
                return true;
            }
            case 0x20080078:
            {
                PrIns_2.prRFIDCARD q = new PrIns_2.prRFIDCARD().over(p);
                if(m.state.remove("rfid.card:" + q.Card) == null)
                    throw new EntryNotFound("[prapi] card " + q.Card + " is not connected");
                return true;
            }
            case 0x20080086:
            {
                PrIns_2.prRFIDGETCARDINFO q = new PrIns_2.prRFIDGETCARDINFO().over(p);
                q.CardInfo = Variants.V.nul(CARD).add(Variants.V.of(CARD_TYPE, card(m, q.Card).prop("type"))).out();
                q.writeField("CardInfo");
                return true;
            }
            case 0x200800AE:
            {
                PrIns_2.prRFIDGETAPPS q = new PrIns_2.prRFIDGETAPPS().over(p);
                List<Integer> apps = new ArrayList<>();
                for(String a : card(m, q.Card).list("applications"))
                    apps.add(APPS.indexOf(a));
                q.Apps = Host.allocInts(apps);
                q.nApps = apps.size();
                q.writeField("Apps");
                q.writeField("nApps");
                return true;
            }
            case 0x200800BB:
            {
                PrIns_2.prRFIDGETFILES q = new PrIns_2.prRFIDGETFILES().over(p);
                List<Integer> files = files(card(m, q.Card));
                q.Files = Host.allocInts(files);
                q.nFiles = files.size();
                q.writeField("Files");
                q.writeField("nFiles");
                return true;
            }
            case 0x20080049:
            {
                PrIns_2.prRFIDGETFILE q = new PrIns_2.prRFIDGETFILE().over(p);
                byte[] data = read(card(m, q.Card), q.FileId);
                q.Data = Host.alloc(data);
                q.SData = data.length;
                q.writeField("Data");
                q.writeField("SData");
                return true;
            }
            case 0x200800C3:
            {
                PrIns_2.prCONVERTFILENAMES q = new PrIns_2.prCONVERTFILENAMES().over(p);
                q.Fid = convert(card(m, q.Card), q.Fid);
                q.writeField("Fid");
                return true;
            }
            case 0x20080080:
            {
                PrIns_2.prCHECKRFIDFILEHASH q = new PrIns_2.prCHECKRFIDFILEHASH().over(p);
                checkHash(card(m, q.Card), q.FileId);
                return true;
            }
            case 0x2008009F:
            {
                PrIns_2.prGETNEXTAUTHENTICATION q = new PrIns_2.prGETNEXTAUTHENTICATION().over(p);
                Card c = card(m, q.Card);
                List<String> steps = c.list("auth");
                if(q.ForceNext != 0)
                    c.pos = Math.min(c.pos + 1, steps.size());
                q.ProcessName = c.pos < steps.size() ? PROCS.indexOf(steps.get(c.pos)) : 0;
                q.writeField("ProcessName");
                return true;
            }
            case 0x200800AA:
            {
                PrIns_2.prDOAUTHENTICATION q = new PrIns_2.prDOAUTHENTICATION().over(p);
                step(m, card(m, q.Card), q.ProcessName, q.Lines > 0 ? q.AuthData : null);
                return true;
            }
            case 0x2008008E:
            {
                PrIns_2.prTERMINALAUTH q = new PrIns_2.prTERMINALAUTH().over(p);
                Card c = card(m, q.Card);
                m.event(AUTH_BEGIN, TERMINAL, 0);
                try
                {
                    check(c, TERMINAL, null);
                }
                catch(General ex)
                {
                    finish(m, c, TERMINAL, ex);
                }
                c.challenge = new byte[8];
                random.nextBytes(c.challenge);
                q.additionaldata = c.challenge;
                q.writeField("additionaldata");
                c.block = q;
                m.event(AUTH_WAIT, TERMINAL, 0);
                return true;
            }
            case 0x20080090:
            {
                PrIns_2.prTERMINALAUTH q = new PrIns_2.prTERMINALAUTH().over(p);
                Card c = card(m, q.Card);
                // Any answer that is not empty completes the terminal step here. In BSI TR-03110
                // terminal authentication, the chip checks the terminal's signature over the
                // challenge against its certificate chain before the step succeeds.
                General err = c.challenge == null ? new InvalidFunction("[prapi] no InitTerminal before CompleteTerminal")
                    : q.Sdata <= 0 ? new General("[prapi] no answer to the terminal challenge") : null;
                c.challenge = null;
                finish(m, c, TERMINAL, err);
                return true;
            }
            case 0x200800C4:
            {
                PrIns_2.prRFIDGETAUTHRESULT q = new PrIns_2.prRFIDGETAUTHRESULT().over(p);
                Card c = card(m, q.Card);
                Variants.V fields = Variants.V.list(FIELD_LIST);
                int worst = OK;
                synchronized(c.done)
                {
                    for(Map.Entry<Integer, Integer> e : c.done.entrySet())
                    {
                        int status = e.getValue() == 0 ? OK : ERROR;
                        worst = Math.max(worst, status);
                        fields.item(Variants.V.of(FIELD, COM + 50 + e.getKey()).add(Variants.V.of(FIELD_VALUE, e.getValue()))
                            .add(Variants.V.of(CHECKSUM, status)));
                    }
                }
                q.Doc = Variants.V.nul(DOCUMENT).add(fields).add(Variants.V.of(CHECKSUM, worst)).out();
                q.writeField("Doc");
                return true;
            }
            case 0x200800B1:
            {
                PrIns_2.prRFIDGETFILESTART q = new PrIns_2.prRFIDGETFILESTART().over(p);
                Card c = card(m, q.Card);
                String[] tokens = m.props.getOrDefault("rfid/selected_files", "").trim().split("\\s+");
                String level = tokens[0];
                if(!Arrays.asList("MAX", "MIN", "OPT").contains(level))
                    throw new InvalidParameter("[prapi] no auth level in rfid/selected_files: " + level);
                List<Integer> files = new ArrayList<>();
                for(String t : Arrays.asList(tokens).subList(1, tokens.length))
                {
                    int id = fileId(t.replace("-", ""));
                    if(id < 0)
                        throw new InvalidParameter("[prapi] not a file: " + t);
                    if(id == FileId.All.id)
                        files = files(c);
                    else if(t.startsWith("-"))
                        files.remove((Integer) id);
                    else
                        files.add(id);
                }
                List<Integer> selected = files;
                q.ReqId = m.start(proc -> readFiles(m, c, level, selected, proc));
                q.writeField("ReqId");
                return true;
            }
            default:
                return false;
        }
    }

    /**
     * The background read: with level OPT or MAX first the card's steps that need no input from
     * the caller (a failed one ends a MAX read with its error), then each file with ReadBegin,
     * ReadFinished and, when read, FileChecked (the hash check's result).
     */
    private static void readFiles(Module m, Card c, String level, List<Integer> files, Module.Proc proc) throws General
    {
        for(String s : level.equals("MIN") ? List.<String>of() : c.list("auth"))
        {
            int pr = PROCS.indexOf(s);
            if(pr == BAC || pr == PACE || pr == TERMINAL || Integer.valueOf(0).equals(c.done.get(pr)))
                continue;
            try
            {
                step(m, c, pr, null);
            }
            catch(General ex)
            {
                if(level.equals("MAX"))
                    throw ex;
            }
        }
        for(int id : files)
        {
            if(proc.stopped)
                return;
            m.event(READ_BEGIN, id, 0);
            int res = result(() -> read(c, id));
            m.event(READ_FINISHED, id, res);
            if(res == 0)
                m.event(FILE_CHECKED, id, result(() -> checkHash(c, id)));
        }
    }

    private interface Action
    {
        void run() throws General;
    }

    /** The error code of an action, 0 when it succeeds. */
    private static int result(Action a)
    {
        try
        {
            a.run();
            return 0;
        }
        catch(General ex)
        {
            return ErrorCodes.of(ex).id;
        }
    }

    /** One authentication step with AuthBegin and AuthFinished; a failed step throws its error. */
    private static void step(Module m, Card c, int proc, String data) throws General
    {
        m.event(AUTH_BEGIN, proc, 0);
        General err = null;
        try
        {
            check(c, proc, data);
        }
        catch(General ex)
        {
            err = ex;
        }
        finish(m, c, proc, err);
    }

    /** Records the result of a step, sends AuthFinished with its code and throws err if any. */
    private static void finish(Module m, Card c, int proc, General err) throws General
    {
        int res = err == null ? 0 : ErrorCodes.of(err).id;
        c.done.put(proc, res);
        if(res == 0)
            c.pos = Math.max(c.pos, c.list("auth").indexOf(PROCS.get(proc)) + 1);
        m.event(AUTH_FINISHED, proc, res);
        if(err != null)
            throw err;
    }

    /**
     * Checks a step against the card: it must be in the card's list; BAC takes the access.mrz
     * data, PACE that or access.can; Passive checks the hashes of the card's files.
     */
    private static void check(Card c, int proc, String data) throws General
    {
        String name = proc >= 0 && proc < PROCS.size() ? PROCS.get(proc) : null;
        if(name == null || !c.list("auth").contains(name))
            throw new InvalidFunction("[prapi] the card has no authentication " + (name != null ? name : proc));
        String key = data == null ? "" : data.replaceAll("\\s", "");
        // Access data is only compared as text here, the MRZ line for BAC and the MRZ or CAN for
        // PACE. Under ICAO 9303, BAC and PACE are protocols run with the chip, where the access
        // data derives the session keys instead of being matched against a stored value.
        if((proc == BAC || proc == PACE) && !key.equals(c.prop("access.mrz"))
            && !(proc == PACE && key.equals(c.prop("access.can"))))
            throw new General("[prapi] " + name + ": wrong access data");
        if(proc == PASSIVE)
        {
            List<String> hashed = c.props.stringPropertyNames().stream().filter(k -> k.startsWith("hash."))
                .collect(Collectors.toList());
            if(hashed.isEmpty())
                throw new General("[prapi] no hashes to check");
            for(String k : hashed)
                checkHash(c, fileId(k.substring(5)));
        }
    }

    private static Path cardDir(Module m) throws General
    {
        Path dir = m.device().dir.resolve("card");
        if(!Files.isDirectory(dir))
            throw new NoSuchDevice("[prapi] the device has no RFID reader");
        return dir;
    }

    /** The card folder of the RFID reader of that name (the one ReaderPart lists: "<device>-RFID"). */
    private static Path readerDir(Module m, String reader) throws General
    {
        if(!(m.device().name + "-RFID").equals(reader))
            throw new NoSuchDevice("[prapi] no RFID reader " + reader);
        return cardDir(m);
    }

    private static Card card(Module m, String serial) throws General
    {
        Card c = (Card) m.state.get("rfid.card:" + serial);
        if(c == null)
            throw new EntryNotFound("[prapi] card " + serial + " is not connected");
        return c;
    }

    /** The data group number of a file id of a connected card (a FileId name through dg.<name>). */
    static int dataGroup(Module m, String serial, int fid) throws General
    {
        return fid >= 1000 ? convert(card(m, serial), fid) : fid;
    }

    /** The id of a file name as File.toString gives it (any case), DG<n> or a number; -1 if none. */
    private static int fileId(String name)
    {
        for(Map.Entry<Integer, String> e : FILES.entrySet())
            if(e.getValue().equalsIgnoreCase(name))
                return e.getKey();
        if(name.matches("(?i)DG\\d+"))
            return Integer.parseInt(name.substring(2));
        return name.matches("\\d+") ? Integer.parseInt(name) : -1;
    }

    /** The name of a card file (named ids through the card's dg.<name>). */
    private static String fileName(Card c, int id) throws General
    {
        if(id >= 1000 && FILES.containsKey(id))
            id = convert(c, id);
        return FILES.getOrDefault(id, "DG" + id);
    }

    /** A named file id (1000 on) to its data group by dg.<name>, or a data group to the first name mapped to it. */
    private static int convert(Card c, int fid) throws General
    {
        if(fid >= 1000 && FILES.containsKey(fid) && !c.prop("dg." + FILES.get(fid)).isEmpty())
            return Integer.parseInt(c.prop("dg." + FILES.get(fid)));
        for(int id = 1000; fid < 1000 && FILES.containsKey(id); id++)
            if(c.prop("dg." + FILES.get(id)).equals(Integer.toString(fid)))
                return id;
        throw new EntryNotFound("[prapi] no conversion of file " + fid);
    }

    /** The ids of the card's files, sorted. */
    private static List<Integer> files(Card c) throws General
    {
        List<Integer> res = new ArrayList<>();
        try(Stream<Path> s = Files.list(c.dir))
        {
            for(Path f : (Iterable<Path>) s::iterator)
            {
                String n = f.getFileName().toString();
                int id = n.endsWith(".bin") ? fileId(n.substring(0, n.length() - 4)) : -1;
                if(id >= 0 && id < FileId.All.id)
                    res.add(id);
            }
        }
        catch(IOException ex)
        {
            throw new FileRead("[prapi] " + c.dir + ": " + ex.getMessage());
        }
        Collections.sort(res);
        return res;
    }

    private static byte[] read(Card c, int id) throws General
    {
        Path f = c.dir.resolve(fileName(c, id) + ".bin");
        if(!Files.isRegularFile(f))
            throw new EntryNotFound("[prapi] the card has no file " + f.getFileName());
        try
        {
            return Files.readAllBytes(f);
        }
        catch(IOException ex)
        {
            throw new FileRead("[prapi] " + f + ": " + ex.getMessage());
        }
    }

    /** The file's SHA-256 against the card's hash.<file>: EntryNotFound with none, a General error on a mismatch. */
    private static void checkHash(Card c, int id) throws General
    {
        String name = fileName(c, id);
        String want = c.prop("hash." + name);
        if(want.isEmpty())
            throw new EntryNotFound("[prapi] no hash of " + name);
        try
        {
            if(!HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(read(c, id))).equalsIgnoreCase(want))
                throw new General("[prapi] the hash of " + name + " does not match");
        }
        catch(NoSuchAlgorithmException ex)
        {
            throw new InvalidFunction("[prapi] no SHA-256");
        }
    }

    @SuppressWarnings("unchecked")
    private static List<Cert> certs(Module m)
    {
        return (List<Cert>) m.state.computeIfAbsent("rfid.certs", k -> new CopyOnWriteArrayList<Cert>());
    }

    /** Adds a certificate: an X.509 one serves Passive (expired by its validity), any other Terminal. */
    private static int addCert(Module m, int scope, String owner, byte[] data)
    {
        Cert c = new Cert();
        c.scope = scope;
        c.owner = Objects.toString(owner, "");
        c.id = nextCert.getAndIncrement();
        c.process = TERMINAL;
        try
        {
            X509Certificate x = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(data));
            c.process = PASSIVE;
            c.expired = x.getNotAfter().before(new Date());
        }
        catch(CertificateException ex)
        {
            // not X.509: a card verifiable certificate, for terminal authentication
        }
        certs(m).add(c);
        return c.id;
    }
}
