/*
 * Tests the RFID reader of the sample document reader and the card kept under
 * stubs/devices/reader/card in a folder named by its serial. It covers reader info, close and
 * open, card files, the authentication steps and their events, background reads, and the
 * certificate managers. connect points pr22.devices at a folder, opens the reader device, takes
 * its first RFID reader, lists the cards and connects the first one. It keeps pr and reader in
 * fields for the test, and restore closes pr. Listeners append to a copy-on-write list that
 * listener threads can add to while the test reads it, and awaitEvents polls the list because
 * events may come after a call returns.
 */
package Pr22;

import Pr22.ECardHandling.Application;
import Pr22.ECardHandling.AuthProcess;
import Pr22.ECardHandling.Certificates;
import Pr22.ECardHandling.File;
import Pr22.ECardHandling.FileId;
import Pr22.Events.AuthBegin;
import Pr22.Events.AuthFinished;
import Pr22.Events.AuthWaitForInput;
import Pr22.Events.FileChecked;
import Pr22.Events.ReadFinished;
import Pr22.Processing.BinData;
import Pr22.Processing.Document;
import Pr22.Processing.FieldReference;
import Pr22.Processing.Status;
import Pr22.Task.ECardTask;
import Pr22.Util.CompatEnum;
import Pr22.Util.HWType;

import PrIns.Exceptions.EntryNotFound;
import PrIns.Exceptions.General;
import PrIns.Exceptions.NoSuchDevice;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.*;

/** The RFID reader of the sample reader, its card, authentication and certificates. */
public class ECardTest
{
    /**
     * The card folder is named by this serial, and getCards lists exactly this one serial.
     */
    private static final String SERIAL = "E00401A2B3C4D5";
    private static final Path CARD = Paths.get("stubs/devices/reader/card", SERIAL);
    /**
     * BAC access data that the sample card accepts; a different string such as "123456" fails.
     */
    private static final String MRZ_KEY = "L898902C3674081221204159";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    @Rule
    public DevicesFolder devices = new DevicesFolder();
    private final List<String> events = new CopyOnWriteArrayList<>();
    private DocumentReaderDevice pr;
    private ECardReader reader;

    @After
    public void restore() throws Exception
    {
        if(pr != null)
            pr.close();
    }

    /** Opens the reader of the devices folder and connects its card. */
    private ECard connect(String devices) throws Exception
    {
        System.setProperty("pr22.devices", devices);
        pr = new DocumentReaderDevice().useDevice("reader");
        reader = pr.getReaders().get(0);
        // connectCard takes an index into the card list, so the cards are listed first.
        reader.getCards();
        return reader.connectCard(0);
    }

    /**
     * Wraps the process in the CompatEnum form that authenticate and
     * FieldReference.fromAuthProcess take.
     */
    private static CompatEnum<AuthProcess> auth(AuthProcess a)
    {
        return new CompatEnum<>(a);
    }

    private List<String> awaitEvents(int n) throws InterruptedException
    {
        // Waits at most 300 times 10 ms, about 3 s, then returns the list whatever its size, so
        // the caller's assertEquals shows any missing events.
        for(int i = 0; i < 300 && events.size() < n; i++)
            Thread.sleep(10);
        return events;
    }

    /** Reader info, close / open, card list, card type, applications, files, a data group, disconnect. */
    @Test
    public void readersAndCards() throws Exception
    {
        ECard card = connect("stubs/devices");
        assertEquals(HWType.RFIDReader, reader.getInfo().getHwType());
        assertEquals("2.7.0", reader.getInfo().getVersion('A'));
        // Once closed, the reader fails getCards with NoSuchDevice until open is called again.
        reader.close();
        assertThrows(NoSuchDevice.class, reader::getCards);
        reader.open();
        assertEquals(Arrays.asList(SERIAL), reader.getCards());
        assertEquals("ISO14443A", card.getInfo().cardType());
        assertEquals(Application.Passport, card.getApplications().get(0).value);
        assertEquals("[Com, DG1, DG2, Sod]", card.getFiles().toString());
        // The card's DG1 must be byte for byte the DG1.bin file of the card folder.
        assertArrayEquals(Files.readAllBytes(CARD.resolve("DG1.bin")), card.getFile(File.DG(1)).toByteArray());
        // After disconnect the card's files can no longer be read, which gives EntryNotFound.
        card.disconnect();
        assertThrows(EntryNotFound.class, () -> card.getFile(File.DG(1)));
    }

    /** BAC (wrong, then right access data), Passive, terminal authentication, result, file ids, Auth events. */
    @Test
    public void authenticate() throws Exception
    {
        ECard card = connect("stubs/devices");
        pr.addEventListener((AuthBegin) e -> events.add("begin " + e.authentication));
        pr.addEventListener((AuthWaitForInput) e -> events.add("wait " + e.authentication));
        pr.addEventListener((AuthFinished) e -> events.add("finished " + e.authentication + " " + e.getResult()));
        assertEquals(AuthProcess.BAC, card.getNextAuthentication(false).value);
        // The wrong access data throws General but still raises begin and "finished BAC Failed",
        // which is why the expected event list starts with a failed BAC.
        assertThrows(General.class, () -> card.authenticate(auth(AuthProcess.BAC), new BinData().setString("123456"), 0));
        card.authenticate(auth(AuthProcess.BAC), new BinData().setString(MRZ_KEY), 0);
        assertEquals(AuthProcess.Passive, card.getNextAuthentication(false).value);
        // Passive needs no input data, so null is passed.
        card.authenticate(auth(AuthProcess.Passive), null, 0);
        // Terminal authentication takes two calls. InitTerminal produces 8 bytes of reference
        // data, and CompleteTerminal takes the answer as input. The events show the pair as one
        // Terminal process with a wait between begin and finished.
        card.authenticate(auth(AuthProcess.InitTerminal), null, 0);
        assertEquals(8, card.getAuthReferenceData().toByteArray().length);
        card.authenticate(auth(AuthProcess.CompleteTerminal), new BinData(new byte[]{1, 2, 3}), 0);
        assertEquals(AuthProcess.Active, card.getNextAuthentication(false).value);
        Document result = card.getAuthResult();
        assertEquals(3, result.getFields().size());
        assertEquals(Status.Ok, result.getField(FieldReference.fromAuthProcess(auth(AuthProcess.Passive))).getStatus());
        // GeneralData passes its hash check and Sod does not, while DG(2) maps to the Face file
        // id.
        assertTrue(card.checkHash(FileId.GeneralData));
        assertEquals(FileId.Face.id, card.convertFileId(File.DG(2)).id);
        assertFalse(card.checkHash(FileId.Sod));
        assertEquals(Arrays.asList("begin BAC", "finished BAC Failed", "begin BAC", "finished BAC NoErr", "begin Passive",
            "finished Passive NoErr", "begin Terminal", "wait Terminal", "finished Terminal NoErr"), awaitEvents(9));
    }

    /** A changed file fails its hash check and Passive, and ends a background read at level Max. */
    @Test
    public void changedFileFailsHashAndPassive() throws Exception
    {
        // Copies the sample tree under the temporary root: device.properties two levels above the
        // card folder, then card.properties, DG1 and Com unchanged. DG2 is written as two bytes
        // that no longer match its hash.
        Path card = tmp.newFolder("reader", "card", SERIAL).toPath();
        Files.copy(CARD.resolve("../../device.properties"), card.resolve("../../device.properties"));
        for(String f : new String[]{"card.properties", "DG1.bin", "Com.bin"})
            Files.copy(CARD.resolve(f), card.resolve(f));
        Files.write(card.resolve("DG2.bin"), new byte[]{0x75, 0});
        ECard c = connect(tmp.getRoot().getPath());
        assertTrue(c.checkHash(File.DG(1)));
        assertFalse(c.checkHash(File.DG(2)));
        // Passive fails on the changed DG2, and the result marks both the Passive field and the
        // whole document as Error.
        assertThrows(General.class, () -> c.authenticate(auth(AuthProcess.Passive), null, 0));
        Document result = c.getAuthResult();
        assertEquals(Status.Error, result.getField(FieldReference.fromAuthProcess(auth(AuthProcess.Passive))).getStatus());
        assertEquals(Status.Error, result.getStatus());
        // startRead or its Wait fails with General even though only DG1, whose hash is fine, is
        // asked for.
        assertThrows(General.class, () -> reader.startRead(c, new ECardTask().add(File.DG(1))).Wait());
    }

    /** A background read of two data groups: ReadFinished and FileChecked for each, then Wait. */
    @Test
    public void startRead() throws Exception
    {
        ECard card = connect("stubs/devices");
        pr.addEventListener((ReadFinished) e -> events.add("read " + e.fileId + " " + e.getResult()));
        pr.addEventListener((FileChecked) e -> events.add("checked " + e.fileId + " " + e.getResult()));
        // Wait blocks until the read ends, so no polling is needed. For each file ReadFinished
        // comes before FileChecked, and the files come in the order they were added.
        reader.startRead(card, new ECardTask().add(File.DG(1)).add(File.DG(2))).Wait();
        assertEquals(Arrays.asList("read DG1 NoErr", "checked DG1 NoErr", "read DG2 NoErr", "checked DG2 NoErr"), events);
    }

    /** All reads every file of the card, less those removed after it; a file with no hash is not checked Ok. */
    @Test
    public void startReadAllLessRemoved() throws Exception
    {
        ECard card = connect("stubs/devices");
        pr.addEventListener((FileChecked) e -> events.add(e.fileId + " " + e.getResult()));
        // The later del wins over the earlier add and over All, so DG2 is not read. Com and DG1
        // check fine, while Sod, which has no hash, reports EntryNotFound.
        reader.startRead(card, new ECardTask().add(File.DG(2)).add(FileId.All).del(File.DG(2))).Wait();
        assertEquals(Arrays.asList("Com NoErr", "DG1 NoErr", "Sod EntryNotFound"), events);
    }

    /** load gives distinct ids, del, del again -> EntryNotFound, clear; each manager has its own list. */
    @Test
    public void certificates() throws Exception
    {
        ECard card = connect("stubs/devices");
        Certificates global = pr.getGlobalCertificateManager();
        // load takes one or more BinData and returns a new id each time.
        int a = global.load(new BinData(new byte[]{1, 2})), b = global.load(new BinData(new byte[]{3}), new BinData(new byte[]{4}));
        assertNotEquals(a, b);
        global.del(a);
        // An id that was deleted once is not found again.
        assertThrows(EntryNotFound.class, () -> global.del(a));
        // Each manager keeps its own list: b from the global manager is unknown here, and clear
        // with None and All removes what this manager loaded.
        for(Certificates m : new Certificates[]{pr.getCertificateManager(), reader.getCertificateManager(), card.getCertificateManager()})
        {
            assertThrows(EntryNotFound.class, () -> m.del(b));
            int id = m.load(new BinData(new byte[]{5}));
            m.clear(AuthProcess.None, Certificates.Property.All);
            assertThrows(EntryNotFound.class, () -> m.del(id));
        }
        // Clearing the other managers left b in the global one, so it can still be deleted.
        global.del(b);
        Files.write(tmp.newFolder("store").toPath().resolve("cert.cvc"), new byte[]{6});
        // Loads from a folder holding one .cvc file.
        global.loadFromStore(tmp.getRoot().toPath().resolve("store").toString());
    }

    /** clear picks by process (X.509: Passive, else Terminal) and property (Expired by the validity). */
    @Test
    public void clearPicksByProcessAndProperty() throws Exception
    {
        // The global manager is reached without opening a device.
        pr = new DocumentReaderDevice();
        Certificates global = pr.getGlobalCertificateManager();
        BinData x509 = new BinData(Base64.getDecoder().decode("MIIBLjCB1aADAgECAgg6DrpoFDejHjAKBggqhkjOPQQDAjAMMQowCAYDVQQDEwFUMB4XDTAwMDEwMTE1MDkzM1oXDTAwMDEwMjE1MDkzM1owDDEKMAgGA1UEAxMBVDBZMBMGByqGSM49AgEGCCqGSM49AwEHA0IABHf0JmseAhMpGqjOXi+1RqXmoV5Rj77OJSpaEFsZFgskMvvQBuB9bjVtofKTkNH/XlVoMg11nma/O7njVSpzX/6jITAfMB0GA1UdDgQWBBQ3HmztrhzodarFZW76mhZVsmCNbjAKBggqhkjOPQQDAgNIADBFAiADpk2SLeX5Rd7Dxh7TGd/TrleyfH3ZnXgGxVsjbKwL7QIhAKDEAJmBN7G80BM467N7s0LYO9nEgM5S5UB2hbLNNRkd"));
        // Trace: with Terminal and Expired, clear keeps both entries, since the X.509 certificate
        // counts as Passive and the other is not expired, so both dels succeed. Reloaded, the
        // certificate is removed by clear with None and Expired, and the del then fails.
        int expired = global.load(x509), cv = global.load(new BinData(new byte[]{0x7F, 0x21, 0}));
        global.clear(AuthProcess.Terminal, Certificates.Property.Expired);
        global.del(expired);
        global.del(cv);
        int again = global.load(x509);
        global.clear(AuthProcess.None, Certificates.Property.Expired);
        assertThrows(EntryNotFound.class, () -> global.del(again));
    }
}
