/*
 * Exercises the fingerprint scanner API end to end against a sample device supplied by the
 * DevicesFolder rule. Each test gets a fresh device, opened at index 0 in setUp, works through its
 * FingerScanner, and closes the device in tearDown. Capture tests compare images with PNG files in
 * the sample folder. Scan-task tests go through the scan helper, which turns the positioning,
 * image and finish events into an ordered list of strings so each test can check the whole
 * sequence at once. The finger collection test decodes the NIST export with JNBIS to see which
 * finger positions were written.
 */
package Pr22;

import Pr22.Events.FingerImageUpdated;
import Pr22.Events.FingerPositioning;
import Pr22.Events.PresenceStateChanged;
import Pr22.Events.PreviewCaptured;
import Pr22.Events.ScanFinished;
import Pr22.Imaging.FingerImage;
import Pr22.Imaging.FingerPosition;
import Pr22.Imaging.ImpressionType;
import Pr22.Processing.FingerCollection;
import Pr22.Task.FingerTask;
import Pr22.Task.TaskControl;
import Pr22.Util.PresenceState;

import PrIns.Exceptions.EntryNotFound;
import PrIns.Exceptions.General;
import PrIns.Exceptions.InvalidFunction;

import org.jnbis.api.Jnbis;
import org.jnbis.api.model.Nist;
import org.jnbis.api.model.record.VariableResolutionFingerprint;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventListener;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import static org.junit.Assert.*;

/** The fingerprint scanner against the sample device stubs/devices/fingers. */
public class FingerprintTest
{
    /**
     * Holds the expected images, one PNG per finger position, named after the enum constant, such
     * as RightIndex.png.
     */
    private static final File SAMPLE = new File("stubs/devices/fingers");
    /**
     * JUnit applies the rule around setUp and tearDown, so the devices folder is in place before
     * the device is opened.
     */
    @Rule
    public DevicesFolder devices = new DevicesFolder();
    private FingerprintScannerDevice fps;
    private FingerScanner scanner;

    @Before
    public void setUp() throws General
    {
        // Index 0 is the first entry of the device list, which openScanner shows holds only
        // "fingers".
        fps = new FingerprintScannerDevice().useDevice(0);
        scanner = fps.getScanner();
    }

    @After
    public void tearDown() throws General
    {
        fps.close();
    }

    /** Runs a capture task and lists its events: "ok"/"missing" positioning, image positions, "end". */
    private List<String> scan(FingerTask task) throws General
    {
        // Synchronized because events may arrive on another thread while the test thread blocks in
        // Wait.
        List<String> ev = Collections.synchronizedList(new ArrayList<>());
        FingerImageUpdated img = e -> ev.add(e.position.name());
        // A positioning event counts as "missing" when its failure mask reports a missing finger,
        // and as "ok" otherwise.
        FingerPositioning pos = e -> ev.add(e.fingerFailureMask.isMissing() ? "missing" : "ok");
        ScanFinished end = e -> ev.add("end");
        // Listeners go on before the task starts so no early event is lost. They come off after
        // Wait returns, so a later scan in the same test fills only its own new list.
        for(EventListener l : List.of(img, pos, end))
            fps.addEventListener(l);
        // The list is returned only after Wait, so it holds every event the task raised up to its
        // end.
        scanner.startTask(task).Wait();
        for(EventListener l : List.of(img, pos, end))
            fps.removeEventListener(l);
        return ev;
    }

    @Test
    public void openScanner() throws Exception
    {
        assertEquals(List.of("fingers"), FingerprintScannerDevice.getDeviceList());
        assertEquals("fingers", fps.getDeviceName());
        assertNotEquals("-", fps.getVersion('A'));
        // The 'S' version letter must give the same text as the api_version property.
        assertEquals(fps.getProperty("api_version"), fps.getVersion('S'));
        fps.setProperty("my_key", "42");
        assertEquals("42", fps.getProperty("my_key"));
        assertEquals("fingers", fps.getPeripherals().getInfo().getDeviceName());
        assertEquals(2, fps.getPeripherals().getStatusLeds().size());
        // Counted down by the first Present event. await gives false if none comes within 5
        // seconds, which fails the assertion.
        CountDownLatch present = new CountDownLatch(1);
        PresenceStateChanged l = e ->
        {
            if(e.state == PresenceState.Present)
                present.countDown();
        };
        fps.addEventListener(l);
        assertTrue(present.await(5, TimeUnit.SECONDS));
        // while suspended the scanner takes no finger
        fps.getPeripherals().getPowerControl().suspend();
        assertThrows(InvalidFunction.class, () -> scanner.getFinger(FingerPosition.RightIndex, ImpressionType.Plain));
        fps.getPeripherals().getPowerControl().wakeUp();
        // After wakeUp the same call must succeed. Any exception fails the test, so no assertion
        // is needed.
        scanner.getFinger(FingerPosition.RightIndex, ImpressionType.Plain);
    }

    @Test
    public void scannerInfo() throws General
    {
        FingerScanner.Information info = scanner.getInfo();
        // Letter 'H' gives 1.3.0, while a letter with no version, here 'X', gives "-".
        assertEquals("1.3.0", info.getVersion('H'));
        assertEquals("-", info.getVersion('X'));
        assertTrue(info.isCalibrated());
        // Window 0 is 1600 by 1500 pixels at the origin, which matches the live image width
        // checked in captureFinger.
        assertEquals(new Rectangle(0, 0, 1600, 1500), info.getSize(0));
    }

    @Test
    public void captureFinger() throws Exception
    {
        // NFIQ scores of the two captures, kept so they can be compared after the loop.
        int[] nfiq = new int[2];
        FingerPosition[] pos = {FingerPosition.RightIndex, FingerPosition.LeftThumb};
        for(int i = 0; i < 2; i++)
        {
            FingerImage f = scanner.getFinger(pos[i], ImpressionType.Plain);
            BufferedImage want = ImageIO.read(new File(SAMPLE, pos[i].name() + ".png")), got = f.toImage();
            // Only the top-left 300 by 400 block of band 0 is compared, sample by sample, with the
            // expected PNG.
            assertArrayEquals(want.getRaster().getSamples(0, 0, 300, 400, 0, (int[]) null),
                got.getRaster().getSamples(0, 0, 300, 400, 0, (int[]) null));
            // Quality, dry/wet quality and fraction must each lie in 1 to 100.
            for(int q : new int[]{f.getQuality(), f.getDryWetQuality(), f.getFraction()})
                assertTrue(q > 0 && q <= 100);
            nfiq[i] = f.getNFIQ();
            // NFIQ runs from 1 (best) to 5 (worst), so nfiq[0] < nfiq[1] means the right index
            // scored better.
            assertTrue(nfiq[i] >= 1 && nfiq[i] <= 5);
        }
        // the sharp right index rates better than the faint left thumb
        assertTrue(nfiq[0] < nfiq[1]);
        FingerImage rolled = scanner.getFinger(FingerPosition.RightIndex, ImpressionType.Rolled);
        // NFIQ is asked only of plain captures here; for the rolled capture it must throw
        // InvalidFunction.
        assertThrows(InvalidFunction.class, rolled::getNFIQ);
        // A position the sample cannot supply, the four-finger slap, gives EntryNotFound.
        assertThrows(EntryNotFound.class, () -> scanner.getFinger(FingerPosition.PlainRight4Fingers, ImpressionType.Plain));
        // the live image is the window with the fingers side by side, the right index first
        BufferedImage live = scanner.getLiveImage().toImage();
        assertEquals(1600, live.getWidth());
        // Point (150, 200) lies inside the right index's 300 by 400 block, so the live pixel must
        // equal the pixel of the plain capture.
        assertEquals(scanner.getFinger(FingerPosition.RightIndex, ImpressionType.Plain).toImage().getRGB(150, 200), live.getRGB(150, 200));
        // Waiting for two PreviewCaptured events shows the live stream keeps delivering frames,
        // not just one.
        CountDownLatch previews = new CountDownLatch(2);
        fps.addEventListener((PreviewCaptured) e -> previews.countDown());
        TaskControl tc = scanner.startTask(FingerTask.liveStream());
        assertTrue(previews.await(5, TimeUnit.SECONDS));
        // The live stream task is stopped here rather than waited on.
        tc.Stop();
    }

    @Test
    public void plainScan() throws General
    {
        // Three fingers are asked for. RightIndex and RightMiddle each give a positioning event
        // and then an image. RightRing gives only a missing positioning, and the finish event
        // follows.
        FingerTask task = FingerTask.plainScan(60, 2000).add(FingerPosition.RightIndex).add(FingerPosition.RightMiddle)
            .add(FingerPosition.RightRing);
        assertEquals(Arrays.asList("ok", "RightIndex", "ok", "RightMiddle", "missing", "end"), scan(task));
    }

    /** The finger list of both hands: alike hands take no thumbs; thumbs come from their own nibbles. */
    @Test
    public void fingerListOfBothHands() throws General
    {
        // BothIndexes gives an ok right index with its image, then a missing second index with no
        // image.
        assertEquals(Arrays.asList("ok", "RightIndex", "missing", "end"),
            scan(FingerTask.plainScan(60, 2000).add(FingerPosition.BothIndexes)));
        // With PlainThumbs the first thumb is reported missing, then LeftThumb is found with its
        // image.
        assertEquals(Arrays.asList("missing", "ok", "LeftThumb", "end"),
            scan(FingerTask.plainScan(60, 2000).add(FingerPosition.PlainThumbs)));
    }

    @Test
    public void fingerCollection() throws Exception
    {
        // Captures three plain fingers so the collection has data to draw from.
        for(FingerPosition p : new FingerPosition[]{FingerPosition.RightIndex, FingerPosition.RightMiddle, FingerPosition.LeftThumb})
            scanner.getFinger(p, ImpressionType.Plain);
        // RightRing was not captured and LeftThumb is not asked for: two fingers go out
        FingerCollection c = scanner.getFingerCollection(FingerTask.plainScan(60, 2000).add(FingerPosition.RightIndex)
            .add(FingerPosition.RightMiddle).add(FingerPosition.RightRing));
        // Saved to memory as NIST and decoded with JNBIS so the finger records can be read back.
        Nist nist = Jnbis.nist().decode(c.save(FingerCollection.FileFormat.Nist, null).toByteArray());
        List<VariableResolutionFingerprint> fp = nist.getVariableResFingerprints();
        assertEquals(2, fp.size());
        // ANSI/NIST finger position codes: 2 is right index and 3 is right middle, in the order
        // asked for.
        assertEquals("2", fp.get(0).getFingerPosition());
        assertEquals("3", fp.get(1).getFingerPosition());
        byte[] fmr = c.save(FingerCollection.FileFormat.FingerMinutiaRecord, null).toByteArray();
        // An ISO finger minutiae record opens with the bytes "FMR" followed by a zero byte.
        assertEquals("FMR\0", new String(fmr, 0, 4, "US-ASCII"));
    }

    @Test
    public void cleanUp() throws General
    {
        scanner.getFinger(FingerPosition.RightIndex, ImpressionType.Plain);
        // cleanUpData drops the capture made just above. The collection built after it finds no
        // finger, so save throws EntryNotFound.
        scanner.cleanUpData();
        FingerCollection c = scanner.getFingerCollection(FingerTask.plainScan(60, 2000).add(FingerPosition.RightIndex));
        assertThrows(EntryNotFound.class, () -> c.save(FingerCollection.FileFormat.Nist, null));
    }
}
