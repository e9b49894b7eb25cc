/*
 * Tests the document reader on the sample device folder that the DevicesFolder rule selects for
 * each test. It covers opening by index and by name, properties, event order, LEDs, user data,
 * power control, scanner info, page bookkeeping, preview, background scans and free-running tasks.
 * Every device made through device() is recorded and closed in tearDown. Each scanned image is
 * compared pixel by pixel with the PNG of the same light in the sample folder. Two tests write a
 * device folder of their own under the temporary folder and point pr22.devices at it, and the rule
 * restores that property afterwards.
 */
package Pr22;

import Pr22.Control.PowerControl;
import Pr22.Control.StatusLed;
import Pr22.Control.UserData;
import Pr22.Events.Connection;
import Pr22.Events.DeviceUpdate;
import Pr22.Events.DocFrameFound;
import Pr22.Events.ImageScanned;
import Pr22.Events.KeyPressed;
import Pr22.Events.PowerChanged;
import Pr22.Events.PresenceStateChanged;
import Pr22.Events.PreviewCaptured;
import Pr22.Events.ScanFinished;
import Pr22.Events.ScanStarted;
import Pr22.Imaging.DocImage;
import Pr22.Imaging.Light;
import Pr22.Imaging.PagePosition;
import Pr22.Processing.Page;
import Pr22.Task.DocScannerTask;
import Pr22.Task.FreerunTask;
import Pr22.Task.TaskControl;
import Pr22.Util.CompatEnum;
import Pr22.Util.PresenceState;

import PrIns.Exceptions.DataOutOfRange;
import PrIns.Exceptions.EntryNotFound;
import PrIns.Exceptions.General;
import PrIns.Exceptions.InvalidFunction;
import PrIns.Exceptions.InvalidParameter;
import PrIns.Exceptions.NoSuchDevice;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventListener;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import static org.junit.Assert.*;

/** The document reader against the sample device stubs/devices/reader. */
public class DocumentReaderTest
{
    /**
     * Holds one PNG per light, named after the light, which the scans of the sample reader must
     * match exactly.
     */
    private static final File SAMPLE = new File("stubs/devices/reader");

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    @Rule
    public DevicesFolder devices = new DevicesFolder();
    /**
     * Filled by device() and emptied of work in tearDown, so a test that fails early still
     * releases its devices.
     */
    private final List<DocumentReaderDevice> opened = new ArrayList<>();

    @After
    public void tearDown() throws General
    {
        for(DocumentReaderDevice pr : opened)
            pr.close();
    }

    private DocumentReaderDevice device() throws General
    {
        DocumentReaderDevice pr = new DocumentReaderDevice();
        opened.add(pr);
        return pr;
    }

    private DocScanner scanner() throws General
    {
        return device().useDevice("reader").getScanner();
    }

    /**
     * Adds the lights in the order given, so selectByIndex on the scanned page follows this order;
     * with no lights the task is empty.
     */
    private static DocScannerTask task(Light... lights)
    {
        DocScannerTask t = new DocScannerTask();
        for(Light l : lights)
            t.add(l);
        return t;
    }

    /**
     * Sizes are checked first so the loops never read outside the reference image, then the first
     * differing RGB value fails the test.
     */
    private static void assertPixels(String light, BufferedImage img) throws Exception
    {
        BufferedImage file = ImageIO.read(new File(SAMPLE, light + ".png"));
        assertEquals(file.getWidth(), img.getWidth());
        assertEquals(file.getHeight(), img.getHeight());
        for(int y = 0; y < img.getHeight(); y++)
            for(int x = 0; x < img.getWidth(); x++)
                assertEquals(file.getRGB(x, y), img.getRGB(x, y));
    }

    /** A device folder of its own under the temporary folder, made the devices folder. */
    private File ownDevice(String props) throws Exception
    {
        // The folder is named empty, so its device opens as "empty"; the file always starts with
        // type=PR, and props follows on the next line.
        File dir = new File(tmp.getRoot(), "empty");
        dir.mkdirs();
        Files.writeString(new File(dir, "device.properties").toPath(), "type=PR\n" + props);
        // The temporary root now holds only this device, so the sample reader is no longer listed
        // until DevicesFolder restores the property.
        System.setProperty("pr22.devices", tmp.getRoot().getAbsolutePath());
        return dir;
    }

    @Test
    public void openReader() throws General
    {
        ArrayList<String> list = DocumentReaderDevice.getDeviceList();
        assertTrue(list.contains("reader"));
        // Opening by index into the device list must reach the same device as opening it by name.
        DocumentReaderDevice pr = device().useDevice(list.indexOf("reader"));
        assertEquals("reader", pr.getDeviceName());
        assertEquals("2.2.0", pr.getVersion('S'));
        assertNotEquals("-", pr.getVersion('A'));
        pr.close();
        pr = device();
        assertEquals("reader", pr.useDevice("reader").getDeviceName());
        try
        {
            // A negative index is a bad parameter, while size() is the first index with no device
            // behind it, so the two failures throw different types.
            pr.useDevice(-1);
            fail();
        }
        catch(InvalidParameter ex)
        {
            // negative index
        }
        try
        {
            pr.useDevice(list.size());
            fail();
        }
        catch(NoSuchDevice ex)
        {
            // past the list
        }
    }

    @Test
    public void properties() throws General
    {
        DocumentReaderDevice pr = device();
        // A property is set and read back before any useDevice call, so this works on a device
        // that has not opened a reader.
        pr.setProperty("my_setting", "42");
        assertEquals("42", pr.getProperty("my_setting"));
    }

    @Test
    public void events() throws Exception
    {
        DocumentReaderDevice pr = device().useDevice("reader");
        List<String> got = Collections.synchronizedList(new ArrayList<>());
        // The listener is kept in a variable so the same instance can be removed, and because it
        // is removed before the scan no "finished" entry may appear.
        ScanFinished removed = e -> got.add("finished");
        BlockingQueue<PresenceState> presence = new LinkedBlockingQueue<>();
        PresenceStateChanged detected = e -> presence.add(e.state);
        for(EventListener l : new EventListener[]{(ScanStarted) e -> got.add("started " + e.page),
            (ImageScanned) e -> got.add("image " + e.page + " " + e.light.getNumId()),
            (DocFrameFound) e -> got.add("frame " + e.page + " " + e.status), removed})
            pr.addEventListener(l);
        pr.removeEventListener(removed);
        // Clearing the data first makes the scan land on page 0, which the expected "started 0"
        // entry relies on.
        pr.getScanner().cleanUpData();
        pr.getScanner().scan(task(Light.White, Light.Infra), PagePosition.Next);
        // a new listener gets its state at once; events come in order on one thread
        for(EventListener l : new EventListener[]{(PowerChanged) e -> got.add("power"),
            (Connection) e -> got.add("connection"), (KeyPressed) e -> got.add("key"),
            (DeviceUpdate) e -> got.add("update"), detected})
            pr.addEventListener(l);
        assertEquals(PresenceState.Present, presence.poll(5, TimeUnit.SECONDS));
        // The scan events come in order with page 0, the ids of White (1) and Infra (2) and frame
        // status 0. After them, the four listeners added later each log once, in the order they
        // were added.
        assertEquals(Arrays.asList("started 0", "image 0 1", "image 0 2", "frame 0 0", "power",
            "connection", "key", "update"), got);
        // triggerEvent sends the current state to this listener again, so a second Present
        // arrives.
        pr.triggerEvent(detected);
        assertEquals(PresenceState.Present, presence.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void peripherals() throws Exception
    {
        DocumentReaderDevice pr = device().useDevice("reader");
        Peripherals per = pr.getPeripherals();
        assertEquals("reader", per.getInfo().getDeviceName());
        ArrayList<StatusLed> leds = per.getStatusLeds();
        assertEquals(Arrays.asList(StatusLed.Color.ORG, StatusLed.Color.Blue, StatusLed.Color.Buzzer),
            Arrays.asList(leds.get(0).getLight(), leds.get(1).getLight(), leds.get(2).getLight()));
        // An ORG LED takes Red, but Blue is refused further down.
        leds.get(0).turn(StatusLed.Color.Red);
        leds.get(1).turn(StatusLed.Color.Off);
        // The pattern has two entries and the count is 3.
        leds.get(1).blink(new int[]{200, 100}, 3);
        try
        {
            leds.get(0).turn(StatusLed.Color.Blue);
            fail();
        }
        catch(InvalidParameter ex)
        {
            // not a colour of an ORG LED
        }
        UserData ud = per.getUserData();
        // The area is 64 bytes: a shorter write reads back padded with zero bytes, and 65 bytes is
        // out of range.
        assertEquals(64, ud.getSize());
        ud.write("hello".getBytes());
        byte[] back = ud.read();
        assertEquals(64, back.length);
        assertEquals("hello", new String(back, 0, 5));
        assertEquals(0, back[5]);
        try
        {
            ud.write(new byte[65]);
            fail();
        }
        catch(DataOutOfRange ex)
        {
            // too long
        }
        PowerControl power = per.getPowerControl();
        // While the device is suspended a scan fails with InvalidFunction; wakeUp sits in finally
        // so the last scan runs on an awake device even if fail() throws.
        power.suspend();
        try
        {
            pr.getScanner().scan(task(Light.White), PagePosition.Next);
            fail();
        }
        catch(InvalidFunction ex)
        {
            // suspended
        }
        finally
        {
            power.wakeUp();
        }
        // After wakeUp the device scans again, and the only image is White, id 1.
        assertEquals(1, pr.getScanner().scan(task(Light.White), PagePosition.Next).selectByIndex(0).light.getNumId());
    }

    @Test
    public void scannerInfo() throws General
    {
        DocScanner.Information info = scanner().getInfo();
        List<Integer> lights = new ArrayList<>();
        for(CompatEnum<Light> l : info.getLights())
            lights.add(l.getNumId());
        // The sample reader offers White, Infra and UV, with the ids 1, 2 and 3.
        assertEquals(Arrays.asList(1, 2, 3), lights);
        assertEquals("1.4.2", info.getVersion('A'));
        // An unknown version letter gives "-" rather than an exception.
        assertEquals("-", info.getVersion('Z'));
        assertTrue(info.isCalibrated());
        assertEquals(1, info.getWindowCount());
        assertEquals(new Rectangle(0, 0, 320, 224), info.getSize(0));
    }

    @Test
    public void scanPage() throws Exception
    {
        DocumentReaderDevice pr = device().useDevice("reader");
        DocScanner scanner = pr.getScanner();
        Page page = scanner.scan(task(Light.White, Light.Infra), PagePosition.Next);
        assertPixels("White", page.select(Light.White).toImage());
        // Index 1 is Infra because the task listed White first.
        assertPixels("Infra", page.selectByIndex(1).getImage().toImage());
        DocImage white = page.select(Light.White);
        // The document view and the page built from the image must both give the same pixels as
        // the scanned White image.
        assertPixels("White", white.docView().toImage());
        assertPixels("White", white.toPage().selectByIndex(0).toImage());
        try
        {
            page.select(Light.UV);
            fail();
        }
        catch(EntryNotFound ex)
        {
            // not scanned
        }
        // On the page returned by del the first image is Infra, id 2, since White is gone.
        assertEquals(2, page.del(Light.White).selectByIndex(0).light.getNumId());
        // act_page holds the index of the current page, so getPage(act) returns the page just
        // scanned.
        int act = Integer.parseInt(pr.getProperty("act_page"));
        assertPixels("Infra", scanner.getPage(act).select(Light.Infra).toImage());
        // Dropping the last page moves act_page back by one.
        scanner.cleanUpLastPage();
        assertEquals(act - 1, Integer.parseInt(pr.getProperty("act_page")));
    }

    /** Page positions, light masks (All, del) and cleanUpData, which scans rest on. */
    @Test
    public void pagePositionsLightsAndReset() throws General
    {
        DocumentReaderDevice pr = device().useDevice("reader");
        DocScanner scanner = pr.getScanner();
        // Trace: cleanUpData sets act_page to -1, and the two Next scans make pages 0 and 1.
        // Current rescans page 1 with All less Infra, which is White and UV, so its second image
        // has id 3. First then rescans page 0 with UV alone and makes it current.
        scanner.cleanUpData();
        scanner.scan(task(Light.White), PagePosition.Next);
        scanner.scan(task(Light.White), PagePosition.Next);
        Page last = scanner.scan(new DocScannerTask().add(Light.All).del(Light.Infra), PagePosition.Current);
        assertEquals("1", pr.getProperty("act_page"));
        assertEquals(3, last.selectByIndex(1).light.getNumId());
        assertEquals(3, scanner.getPage(1).selectByIndex(1).light.getNumId());
        scanner.scan(task(Light.UV), PagePosition.First);
        assertEquals("0", pr.getProperty("act_page"));
        assertEquals(3, scanner.getPage(0).selectByIndex(0).light.getNumId());
        // After this no pages are left and act_page is -1, so getPage(0) must throw.
        scanner.cleanUpData();
        assertEquals("-1", pr.getProperty("act_page"));
        try
        {
            scanner.getPage(0);
            fail();
        }
        catch(General ex)
        {
            // no pages left
        }
    }

    @Test
    public void preview() throws Exception
    {
        // The sample reader's preview is the same image as its White scan.
        assertPixels("White", scanner().getPreview().toImage());
    }

    @Test
    public void backgroundScan() throws Exception
    {
        DocumentReaderDevice pr = device().useDevice("reader");
        CountDownLatch finished = new CountDownLatch(1);
        pr.addEventListener((ScanFinished) e -> finished.countDown());
        // startScanning returns at once. ScanFinished can fire before the task reports state 0, so
        // the loop polls up to 100 times 20 ms, about 2 s.
        TaskControl tc = pr.getScanner().startScanning(task(Light.UV), PagePosition.Next);
        assertTrue(finished.await(5, TimeUnit.SECONDS));
        for(int i = 0; i < 100 && tc.getState() != 0; i++)
            Thread.sleep(20);
        assertEquals(0, tc.getState());
        // Wait is called on the finished task and must not throw before the page is read.
        tc.Wait();
        int act = Integer.parseInt(pr.getProperty("act_page"));
        assertPixels("UV", pr.getScanner().getPage(act).select(Light.UV).toImage());
    }

    @Test
    public void freerun() throws Exception
    {
        BlockingQueue<Object> events = new LinkedBlockingQueue<>();
        DocumentReaderDevice pr = device();
        // The listeners are added before useDevice, so they are already in place when the reader
        // opens.
        pr.addEventListener((PresenceStateChanged) e -> events.add(e.state));
        pr.addEventListener((PreviewCaptured) e -> events.add("preview"));
        pr.useDevice("reader");
        // Detection must report Present for the sample glass and is stopped before the live stream
        // starts, which must deliver a preview.
        TaskControl detection = pr.getScanner().startTask(FreerunTask.detection());
        assertEquals(PresenceState.Present, events.poll(5, TimeUnit.SECONDS));
        detection.Stop();
        TaskControl live = pr.getScanner().startTask(FreerunTask.liveStream());
        assertEquals("preview", events.poll(5, TimeUnit.SECONDS));
        live.Stop();

        // The second device has a White light and no document on the glass, so detection must
        // report Empty.
        ownDevice("lights=White\n");
        BlockingQueue<PresenceState> states = new LinkedBlockingQueue<>();
        DocumentReaderDevice empty = device();
        empty.addEventListener((PresenceStateChanged) e -> states.add(e.state));
        detection = empty.useDevice("empty").getScanner().startTask(FreerunTask.detection());
        assertEquals(PresenceState.Empty, states.poll(5, TimeUnit.SECONDS));
        detection.Stop();
    }

    /** A device folder with an empty glass: lights from device.properties, not calibrated, no preview. */
    @Test
    public void emptyGlassDevice() throws Exception
    {
        // The lights White,UV give the ids 1 and 3, and calibrated=false clears isCalibrated.
        ownDevice("lights=White,UV\ncalibrated=false\n");
        DocumentReaderDevice pr = device().useDevice("empty");
        DocScanner scanner = pr.getScanner();
        List<Integer> lights = new ArrayList<>();
        for(CompatEnum<Light> l : scanner.getInfo().getLights())
            lights.add(l.getNumId());
        assertEquals(Arrays.asList(1, 3), lights);
        assertFalse(scanner.getInfo().isCalibrated());
        try
        {
            scanner.getPreview();
            fail();
        }
        catch(EntryNotFound ex)
        {
            // no document on the glass
        }
        BlockingQueue<String> events = new LinkedBlockingQueue<>();
        pr.addEventListener((DocFrameFound) e -> events.add("frame"));
        pr.addEventListener((ScanFinished) e -> events.add("finished"));
        // A scan still finishes on the empty glass, and the first event polled must be "finished";
        // a frame event arriving first would fail the test.
        scanner.scan(task(Light.White), PagePosition.Next);
        assertEquals("finished", events.poll(5, TimeUnit.SECONDS));
    }
}
