/*
 * Tests the engine: its licence info, analysing a scanned page, the MRZ character check, reading
 * one field on an image, saving and reloading documents, merging documents and analysing a card
 * file. device copies the sample reader's device.properties and White.png into a temporary devices
 * folder, writes the given fields.txt and appends extra lines to device.properties, so a test can
 * change the data without touching the samples. scan opens the reader from whichever folder is set
 * and scans White onto the first page. The opened device is kept in pr and closed after each test.
 */
package Pr22;

import Pr22.ECardHandling.File;
import Pr22.ECardHandling.FileId;
import Pr22.Imaging.DocImage;
import Pr22.Imaging.Light;
import Pr22.Imaging.PagePosition;
import Pr22.Imaging.RawImage;
import Pr22.Processing.BinData;
import Pr22.Processing.Checking;
import Pr22.Processing.Document;
import Pr22.Processing.EngineLicense;
import Pr22.Processing.Field;
import Pr22.Processing.FieldCompare;
import Pr22.Processing.FieldId;
import Pr22.Processing.FieldReference;
import Pr22.Processing.FieldSource;
import Pr22.Processing.Page;
import Pr22.Processing.Status;
import Pr22.Task.DocScannerTask;
import Pr22.Task.EngineTask;
import Pr22.Util.Frame;
import Pr22.Util.Variant;
import Pr22.Util.VariantId;

import PrIns.Exceptions.EntryNotFound;
import PrIns.Exceptions.InvalidParameter;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.awt.Dimension;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.List;

import static org.junit.Assert.*;

/** The engine and its documents, on the sample reader of stubs/devices. */
public class EngineTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    @Rule
    public DevicesFolder devices = new DevicesFolder();
    private DocumentReaderDevice pr;

    @After
    public void tearDown() throws Exception
    {
        if(pr != null)
            pr.close();
    }

    /** A copy of the sample reader with its own fields.txt and extra device.properties lines. */
    private void device(String fields, String props) throws Exception
    {
        // The device folder is named reader, and its parent becomes the devices folder that is set
        // below.
        Path dir = tmp.newFolder("devices", "reader").toPath();
        for(String f : new String[]{"device.properties", "White.png"})
            Files.copy(Paths.get("stubs/devices/reader", f), dir.resolve(f));
        Files.writeString(dir.resolve("fields.txt"), fields);
        // The lines are appended to the copied file, which is why engineInfo starts its text with
        // a newline.
        Files.writeString(dir.resolve("device.properties"), props, StandardOpenOption.APPEND);
        System.setProperty("pr22.devices", dir.getParent().toString());
    }

    private Page scan() throws Exception
    {
        pr = new DocumentReaderDevice().useDevice("reader");
        return pr.getScanner().scan(new DocScannerTask().add(Light.White), PagePosition.First);
    }

    @Test
    public void engineInfo() throws Exception
    {
        // The required licence, its date and the date of the one available licence all come from
        // these appended properties.
        device("", "\nengine.required=MrzOcrBarcodeReading\nengine.required.date=2031-01-01\n"
            + "engine.license.MrzOcrBarcodeReading=2032-06-30\n");
        pr = new DocumentReaderDevice().useDevice("reader");
        Engine.Information info = pr.getEngine().getInfo();
        assertEquals("2.2.0.1", info.getVersion('E'));
        assertEquals(EngineLicense.MrzOcrBarcodeReading, info.getRequiredLicense());
        assertEquals("2031-01-01", info.getRequiredLicenseDate());
        assertEquals(List.of(EngineLicense.MrzOcrBarcodeReading), info.getAvailableLicenses());
        assertEquals("2032-06-30", info.getLicenseDate(EngineLicense.MrzOcrBarcodeReading));
        assertTrue(Files.isDirectory(Paths.get(info.getDirectory())));
        try
        {
            // A licence the device does not list has no date and gives EntryNotFound.
            info.getLicenseDate(EngineLicense.ECard);
            fail("a licence the device lacks has no date");
        }
        catch(EntryNotFound ex)
        {
            // expected
        }
    }

    @Test
    public void analyzePage() throws Exception
    {
        Page page = scan();
        // Trace: All with Surname adds the surname of every source, Mrz with Givenname adds one
        // more field, and del removes the VIZ surname. What is left is exactly Mrz Surname then
        // Mrz Givenname, as asserted below.
        Document doc = page.analyze(new EngineTask().add(FieldSource.All, FieldId.Surname)
            .add(FieldSource.Mrz, FieldId.Givenname).del(FieldSource.Viz, FieldId.Surname));
        FieldReference surname = new FieldReference(FieldSource.Mrz, FieldId.Surname);
        assertEquals(List.of(surname, new FieldReference(FieldSource.Mrz, FieldId.Givenname)), doc.getFields());
        Field f = doc.getField(surname);
        assertEquals("ERIKSSON", f.getRawStringValue());
        assertEquals("ERIKSSON", f.getBestStringValue());
        // The binary value ends with a zero byte that the string values lack.
        assertArrayEquals("ERIKSSON\0".getBytes(StandardCharsets.US_ASCII), f.getBinaryValue());
        assertEquals("ANNA MARIA", doc.getField(FieldSource.Mrz, FieldId.Givenname).getBestStringValue());
        assertEquals(Status.Ok, f.getStatus());
        assertEquals(List.of(Checking.FormatOk), f.getDetailedStatus());
        assertEquals(Status.Ok, doc.getStatus());
        Frame fr = f.getFrame();
        // The field frame is as wide as the whole White image, and the field image has the frame's
        // width and height.
        assertEquals(page.select(Light.White).getImage().getSize().width, fr.x3 - fr.x1);
        assertEquals(new Dimension(fr.x3 - fr.x1, fr.y3 - fr.y1), f.getImage().getSize());
        try
        {
            // A task that names no field gives EntryNotFound rather than an empty document.
            page.analyze(new EngineTask());
            fail("an empty task has nothing to do");
        }
        catch(EntryNotFound ex)
        {
            // expected
        }
    }

    /** The MRZ character check sets the field's and the document's status; Viz has none. */
    @Test
    public void mrzCharacterCheck() throws Exception
    {
        // Each fields.txt line gives a source, a field and a value. The mixed-case value fails the
        // MRZ character check, VIZ has no check and reports NoChecksum, and the document status
        // follows the MRZ failure.
        device("Mrz Surname Eriksson\nViz Surname Eriksson\n", "");
        Document doc = scan().analyze(new EngineTask().add(FieldSource.All, FieldId.All));
        assertEquals(Status.InvalidChar, doc.getField(FieldSource.Mrz, FieldId.Surname).getStatus());
        assertEquals(List.of(Checking.FormatInvalid), doc.getField(FieldSource.Mrz, FieldId.Surname).getDetailedStatus());
        assertEquals(Status.NoChecksum, doc.getField(FieldSource.Viz, FieldId.Surname).getStatus());
        assertEquals(Status.InvalidChar, doc.getStatus());
    }

    @Test
    public void readOnImage() throws Exception
    {
        DocImage img = scan().select(Light.White);
        // The field to read is given as a Variant of the Field id that holds the field reference's
        // code.
        Document doc = img.readField(new Variant(VariantId.Field.id, new FieldReference(FieldSource.Viz, FieldId.Surname).code));
        assertEquals(1, doc.getFields().size());
        Field f = doc.getField(FieldSource.Viz, FieldId.Surname);
        assertEquals("ERIKSSON", f.getRawStringValue());
        // The latent image is picked by the text "Viz Surname" and must be the size of that
        // field's image.
        RawImage latent = img.generateLatentImage("Viz Surname");
        assertEquals(f.getImage().getSize(), latent.getSize());
    }

    @Test
    public void saveLoad() throws Exception
    {
        Document doc = scan().analyze(new EngineTask().add(FieldSource.Mrz, FieldId.All));
        for(Document.FileFormat ff : new Document.FileFormat[]{Document.FileFormat.Xml, Document.FileFormat.Zipped})
        {
            // Both formats must round-trip with the same field list, the same basic values and an
            // Ok status.
            Document back = pr.getScanner().loadDocument(doc.save(ff));
            assertEquals(doc.getFields(), back.getFields());
            for(FieldReference r : doc.getFields())
                assertEquals(doc.getField(r).getBasicStringValue(), back.getField(r).getBasicStringValue());
            assertEquals(Status.Ok, back.getStatus());
        }
        // The engine's root document holds the analysed document as part 0, and its own field list
        // equals that document's.
        Document root = pr.getEngine().getRootDocument();
        assertEquals(doc.getFields(), root.getPart(0).getFields());
        assertEquals(doc.getFields(), root.getFields());
    }

    @Test
    public void merge() throws Exception
    {
        Page page = scan();
        Document mrz = page.analyze(new EngineTask().add(FieldSource.Mrz, FieldId.Surname).add(FieldSource.Mrz, FieldId.BirthDate));
        Document viz = page.analyze(new EngineTask().add(FieldSource.Viz, FieldId.Surname).add(FieldSource.Viz, FieldId.BirthDate));
        Document both = Document.merge(mrz, viz);
        assertEquals(4, both.getFields().size());
        assertTrue(both.getFields().containsAll(mrz.getFields()) && both.getFields().containsAll(viz.getFields()));
        // Only pairs of the same field from the two sources are compared: the surname pair scores
        // 1000 and the birth date pair less.
        List<FieldCompare> cmp = both.getFieldCompareList();
        assertEquals(2, cmp.size());
        assertEquals(new FieldReference(FieldSource.Mrz, FieldId.Surname), cmp.get(0).field1);
        assertEquals(new FieldReference(FieldSource.Viz, FieldId.Surname), cmp.get(0).field2);
        assertEquals(1000, cmp.get(0).confidence);
        assertTrue(cmp.get(1).confidence < 1000);
    }

    @Test
    public void analyzeCardFile() throws Exception
    {
        pr = new DocumentReaderDevice().useDevice("reader");
        ECardReader reader = pr.getReaders().get(0);
        reader.open();
        reader.getCards();
        BinData file = reader.connectCard(0).getFile(FileId.GeneralData);
        // Analysing the DG1 file gives one field, whose binary value is the file's bytes.
        Document doc = pr.getEngine().analyze(file);
        FieldReference ref = FieldReference.fromFile(File.DG(1));
        assertEquals(List.of(ref), doc.getFields());
        byte[] dg1 = file.toByteArray();
        assertArrayEquals(dg1, doc.getField(ref).getBinaryValue());
        // The same DG1 bytes fail when wrapped in a new BinData, so analyze depends on more than
        // the bytes of the BinData that getFile returned. Empty data built with a second string
        // argument fails too.
        for(BinData bad : new BinData[]{new BinData(new byte[0], "0123456789:1"), new BinData(dg1)})
        {
            try
            {
                pr.getEngine().analyze(bad);
                fail("not a card file");
            }
            catch(InvalidParameter ex)
            {
                // expected
            }
        }
    }
}
