/*
 * Host stand-in: the document reader part of the device module prapi, in place of the reader's
 * firmware and driver. Serves the peripherals of both device types (status LEDs, power, user data,
 * calibration) and, for type PR devices, device info, the scanner (light masks, page lights,
 * capture into the document root, preview and page images, reset) and the freerun tasks. The
 * glass holds the device folder's <Light>.png files; no image means no document.
 */
package gxhost;

import PrIns.Exceptions.DataOutOfRange;
import PrIns.Exceptions.EntryNotFound;
import PrIns.Exceptions.FileRead;
import PrIns.Exceptions.General;
import PrIns.Exceptions.InvalidFunction;
import PrIns.Exceptions.InvalidParameter;
import PrIns.ImageType;
import PrIns.PrIns_2;

import Pr22.Util.VariantId;

import gxhost.Variants.V;

import com.sun.jna.Pointer;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

class ReaderPart implements Part
{
    // Variant ids (Pr22.Util.VariantId)
    static final int ImageId = VariantId.Image.id, ImageList = VariantId.ImageList.id, DeviceInfo = VariantId.DeviceInfo.id,
        DeviceId = VariantId.DeviceId.id, LightId = VariantId.Light.id, HWType = VariantId.HWType.id,
        StatledList = VariantId.StatledList.id, Version = VariantId.Version.id, WindowList = VariantId.WindowList.id,
        WindowFrame = VariantId.WindowFrame.id;
    // Event ids (Pr22.Event)
    static final int ScanFinished = 1, ImageScanned = 2, ScanStarted = 3, PreviewCaptured = 5,
        PresenceDetection = 6, Button = 7, Power = 8, Connection = 9, DocFrameFound = 10,
        DeviceUpdate = 18;
    // Freerun task codes (Pr22.Task.FreerunTask)
    static final int LiveStream = 0x579EA8, Detection = 0xDE7EC7;

    @Override
    public boolean call(Module m, int code, Pointer p) throws General
    {
        switch(code)
        {
            case 0x2008C008: power(m, false); return true;
            case 0x2008C009: power(m, true); return true;
            case 0x2008C00A:
            {
                PrIns_2.prSETSTATUSLED q = new PrIns_2.prSETSTATUSLED().over(p);
                setLeds(m.device(), q.LedMask, q.Color);
                return true;
            }
            case 0x2008C00B:
                // prBLINKSTATUS: Type at 0, Mask at 4 (its inline Data array is not needed here)
                setLeds(m.device(), p.getInt(4), p.getInt(0));
                return true;
            case 0x2008005E:
            {
                PrIns_2.prGETUSERDATAINFO q = new PrIns_2.prGETUSERDATAINFO().over(p);
                q.NBlocks = num(m.device(), "userdata.blocks");
                q.SBlock = num(m.device(), "userdata.blocksize");
                q.writeField("NBlocks");
                q.writeField("SBlock");
                return true;
            }
            case 0x2008005F:
            {
                PrIns_2.prREADUSERDATA q = new PrIns_2.prREADUSERDATA().over(p);
                byte[] area = userData(m.device());
                int bs = num(m.device(), "userdata.blocksize");
                int from = inArea(area, q.FirstBlock * bs, q.NBlocks * bs);
                q.Data = Host.alloc(Arrays.copyOfRange(area, from, from + q.NBlocks * bs));
                q.writeField("Data");
                return true;
            }
            case 0x20080060:
            {
                PrIns_2.prWRITEUSERDATA q = new PrIns_2.prWRITEUSERDATA().over(p);
                byte[] area = userData(m.device());
                int from = inArea(area, q.FirstBlock * num(m.device(), "userdata.blocksize"), q.UData.length);
                synchronized(area)
                {
                    System.arraycopy(q.UData, 0, area, from, q.UData.length);
                }
                return true;
            }
            case 0x2008003D:
                if(m.device().prop("calibrated", "true").equals("false"))
                    throw new EntryNotFound("[prapi] the scanner is not calibrated");
                return true;
            case 0x20080071:
            {
                PrIns_2.prGETDOCUMENTROOTV q = new PrIns_2.prGETDOCUMENTROOTV().over(p);
                q.Document = m.root().out();
                q.writeField("Document");
                return true;
            }
            default:
                return (m.device == null || isReader(m.device)) && readerCall(m, code, p);
        }
    }

    /** The calls of type PR devices only. */
    private boolean readerCall(Module m, int code, Pointer p) throws General
    {
        switch(code)
        {
            case 0x2008C003:
            {
                PrIns_2.CommonGETDEVICEINFO q = new PrIns_2.CommonGETDEVICEINFO().over(p);
                q.DevInfo = deviceInfo(m.device()).out();
                q.writeField("DevInfo");
                return true;
            }
            case 0x20080041:
            {
                PrIns_2.prGETLIGHTMASK q = new PrIns_2.prGETLIGHTMASK().over(p);
                int[] lights = lights(m.device());
                int ix = Arrays.stream(lights).boxed().toList().indexOf(q.LightId);
                if(q.LightId != 0 && ix < 0)
                    throw new EntryNotFound("[prapi] no light " + q.LightId + " on " + m.device().name);
                q.LightMask = q.LightId == 0 ? (1 << lights.length) - 1 : 1 << ix;
                q.writeField("LightMask");
                return true;
            }
            case 0x2008003E:
            {
                PrIns_2.prSETPAGELIGHT q = new PrIns_2.prSETPAGELIGHT().over(p);
                m.state.put("reader.pagelight", q.Lights);
                return true;
            }
            case 0x2008000D:
                capture(m, m.device(), pageLight(m));
                return true;
            case 0x2008000E:
            {
                PrIns_2.prCAPTURESTART q = new PrIns_2.prCAPTURESTART().over(p);
                Device d = m.device();
                int pl = pageLight(m);
                q.ReqId = m.start(proc -> capture(m, d, pl));
                q.writeField("ReqId");
                return true;
            }
            case 0x20080082:
            {
                PrIns_2.prGETIMAGEV q = new PrIns_2.prGETIMAGEV().over(p);
                if(q.Type == ImageType.Preview.id)
                    q.Img = preview(m.device()).out();
                else if(q.Type == ImageType.Original.id || q.Type == ImageType.Document.id)
                    q.Img = pageImage(m, q.Page, q.Light).out();
                else
                    return false;
                q.writeField("Img");
                return true;
            }
            case 0x200800B0:
            {
                PrIns_2.prRESETDOCUMENT q = new PrIns_2.prRESETDOCUMENT().over(p);
                reset(m, q.lastpage != 0);
                return true;
            }
            case 0x2008C00F:
            {
                PrIns_2.cmPROCESS q = new PrIns_2.cmPROCESS().over(p);
                Device d = m.device();
                if(q.ProcessId == Detection)
                    q.ProcessId = m.start(proc ->
                    {
                        int last = -1;
                        while(!proc.stopped && pause(50))
                        {
                            int now = presence(d);
                            if(now != last)
                                m.event(PresenceDetection, last = now, 0);
                        }
                    });
                else if(q.ProcessId == LiveStream)
                    q.ProcessId = m.start(proc ->
                    {
                        while(!proc.stopped && pause(100))
                            m.event(PreviewCaptured, 0, 0);
                    });
                else
                    throw new InvalidParameter("[prapi] unknown freerun task " + q.ProcessId);
                q.writeField("ProcessId");
                return true;
            }
            default:
                return false;
        }
    }

    /**
     * For both device kinds: PresenceDetection with the glass, Power (1 on, 0 suspended),
     * Connection (device number), Button and DeviceUpdate with their state: the simulated device
     * has no key down and runs no update (0, 0).
     */
    @Override
    public boolean trigger(Module m, int ev)
    {
        Device d = m.device;
        if(d == null)
            return false;
        switch(ev)
        {
            case PresenceDetection:
                m.event(ev, isReader(d) ? presence(d) : FingerPart.presence(FingerPart.onGlass(d)), 0);
                return true;
            case Power: m.event(ev, d.state.containsKey("suspended") ? 0 : 1, 0); return true;
            case Connection: m.event(ev, Device.list(d.type()).indexOf(d), 0); return true;
            case Button: case DeviceUpdate: m.event(ev, 0, 0); return true;
            default: return false;
        }
    }

    private static boolean isReader(Device d)
    {
        return d.type().equals("PR");
    }

    private static int num(Device d, String key) throws General
    {
        try
        {
            return Integer.parseInt(d.prop(key, "0"));
        }
        catch(NumberFormatException ex)
        {
            throw new InvalidParameter("[prapi] " + key + " in device.properties of " + d.name);
        }
    }

    // ---- peripherals ----

    private static void power(Module m, boolean on) throws General
    {
        Device d = m.device();
        if(on)
            d.state.remove("suspended");
        else
            d.state.put("suspended", true);
        m.event(Power, on ? 1 : 0, 0);
    }

    static int[] leds(Device d)
    {
        String s = d.prop("leds", "");
        return s.isEmpty() ? new int[0] : Arrays.stream(s.split(",")).mapToInt(x -> Integer.parseInt(x.trim())).toArray();
    }

    private static void setLeds(Device d, int mask, int color) throws General
    {
        int n = leds(d).length;
        if(mask == 0 || (n < 32 && mask >>> n != 0))
            throw new InvalidParameter("[prapi] no LED in mask " + mask);
        @SuppressWarnings("unchecked")
        Map<Integer, Integer> state = (Map<Integer, Integer>) d.state.computeIfAbsent("leds", k -> new ConcurrentHashMap<Integer, Integer>());
        for(int i = 0; i < n; i++)
            if((mask & 1 << i) != 0)
                state.put(i, color);
    }

    private static byte[] userData(Device d) throws General
    {
        int size = num(d, "userdata.blocks") * num(d, "userdata.blocksize");
        return (byte[]) d.state.computeIfAbsent("userdata", k -> new byte[size]);
    }

    private static int inArea(byte[] area, int from, int len) throws General
    {
        if(from < 0 || len < 0 || from + len > area.length)
            throw new DataOutOfRange("[prapi] user data area is " + area.length + " bytes");
        return from;
    }

    // ---- scanner ----

    /** The device's lights: device.properties lights=White,Infra,... else its <Light>.png files. */
    static int[] lights(Device d)
    {
        List<String> named = Arrays.asList(d.prop("lights", "").split("\\s*,\\s*"));
        return Arrays.stream(Pr22.Imaging.Light.values())
            .filter(l -> l.getNumId() != 0 && (named.get(0).isEmpty() ? Files.isRegularFile(file(d, l.getNumId())) : named.contains(l.name())))
            .mapToInt(Pr22.Imaging.Light::getNumId).toArray();
    }

    private static Path file(Device d, int light)
    {
        for(Pr22.Imaging.Light l : Pr22.Imaging.Light.values())
            if(l.getNumId() == light && light != 0)
                return d.dir.resolve(l.name() + ".png");
        return d.dir.resolve("-");
    }

    /** Present (4) with any light image on the glass, else Empty (0). */
    private static int presence(Device d)
    {
        for(Pr22.Imaging.Light l : Pr22.Imaging.Light.values())
            if(Files.isRegularFile(file(d, l.getNumId())))
                return 4;
        return 0;
    }

    private static V image(Path f, int light) throws General
    {
        return Images.variant(read(f), ImageId).add(V.of(LightId, light));
    }

    /** An image file of the device folder; FileRead when it cannot be read. */
    static BufferedImage read(Path f) throws General
    {
        BufferedImage img;
        try
        {
            img = ImageIO.read(f.toFile());
        }
        catch(IOException ex)
        {
            img = null;
        }
        if(img == null)
            throw new FileRead("[prapi] cannot read " + f);
        return img;
    }

    private static V deviceInfo(Device d) throws General
    {
        V windows = V.list(WindowList);
        for(String w : d.prop("windows", "").split(","))
        {
            if(w.isBlank())
                continue;
            String[] wh = w.trim().split("x");
            int x = Integer.parseInt(wh[0]), y = Integer.parseInt(wh[1]);
            windows.item(V.ints(WindowFrame, 0, 0, x, 0, x, y, 0, y));
        }
        V name = V.of(DeviceId, d.name)
            .add(V.of(HWType, Pr22.Util.HWType.Peripherals.id).add(V.ints(StatledList, leds(d))))
            .add(V.of(HWType, Pr22.Util.HWType.Scanner.id).add(V.ints(LightId, lights(d))).add(versions(d, "scanner.version.")).add(windows));
        if(Files.isDirectory(d.dir.resolve("card")))
            name.add(V.of(HWType, Pr22.Util.HWType.RFIDReader.id).add(V.of(DeviceId, d.name + "-RFID")).add(versions(d, "rfid.version.")));
        return V.list(DeviceInfo).item(name);
    }

    /** Version list: items with the letter as id, from the keys <prefix><letter>. */
    static V versions(Device d, String prefix)
    {
        V list = V.list(Version);
        for(String k : new TreeSet<>(d.props.stringPropertyNames()))
            if(k.startsWith(prefix) && k.length() == prefix.length() + 1)
                list.item(V.of(k.charAt(prefix.length()), d.prop(k, "")));
        return list;
    }

    /** While suspended, captures fail. */
    static void awake(Device d) throws General
    {
        if(d.state.containsKey("suspended"))
            throw new InvalidFunction("[prapi] the device is suspended");
    }

    private static int pageLight(Module m) throws General
    {
        awake(m.device());
        return (Integer) m.state.getOrDefault("reader.pagelight", 0);
    }

    /**
     * One page from the lights in the mask; bits 28-29: 2 (Next) add a page, 3 (Current) replace
     * the last one, 0 (First) start again at page 0. A page holding an image sends DocFrameFound
     * (status 0) before ScanFinished.
     */
    private static void capture(Module m, Device d, int pl) throws General
    {
        V pages = m.root().child(VariantId.PageList.id);
        int n, pos = pl >>> 28 & 3;
        synchronized(Variants.lock)
        {
            n = pos == 0 ? 0 : pages.items.size() - (pos == 3 && !pages.items.isEmpty() ? 1 : 0);
        }
        m.event(ScanStarted, n, 0);
        V page = V.list(ImageList);
        int[] lights = lights(d);
        for(int i = 0; i < lights.length; i++)
        {
            if((pl & 1 << i) == 0 || !Files.isRegularFile(file(d, lights[i])))
                continue;
            page.item(image(file(d, lights[i]), lights[i]));
            m.event(ImageScanned, n, lights[i]);
        }
        synchronized(Variants.lock)
        {
            while(n < pages.items.size())
                pages.items.remove(pages.items.size() - 1).release();
            pages.item(page);
        }
        m.props.put("act_page", Integer.toString(n));
        if(!page.items.isEmpty())
            m.event(DocFrameFound, n, 0);
        m.event(ScanFinished, n, 0);
    }

    private static V preview(Device d) throws General
    {
        List<Integer> order = new ArrayList<>(List.of(Pr22.Imaging.Light.White.getNumId()));
        Arrays.stream(lights(d)).forEach(order::add);
        for(int light : order)
            if(Files.isRegularFile(file(d, light)))
                return image(file(d, light), light);
        throw new EntryNotFound("[prapi] no document on " + d.name);
    }

    private static V pageImage(Module m, int page, int light) throws General
    {
        V root = m.root();
        synchronized(Variants.lock)
        {
            List<V> pages = root.child(VariantId.PageList.id).items;
            if(page < 0 || page >= pages.size())
                throw new EntryNotFound("[prapi] no page " + page);
            for(V img : pages.get(page).items)
                if(img.child(LightId) != null && img.child(LightId).toLong() == light)
                    return img.copy();
            throw new EntryNotFound("[prapi] no image of light " + light + " on page " + page);
        }
    }

    /** Drops the last page, or the whole document root. */
    private static void reset(Module m, boolean lastPage)
    {
        if(lastPage)
        {
            V root = m.root();
            synchronized(Variants.lock)
            {
                List<V> pages = root.child(VariantId.PageList.id).items;
                if(!pages.isEmpty())
                    pages.remove(pages.size() - 1).release();
                m.props.put("act_page", Integer.toString(pages.size() - 1));
            }
            return;
        }
        synchronized(m.state)
        {
            V r = (V) m.state.remove("root");
            if(r != null)
                r.drop();
        }
        m.props.put("act_page", "-1");
    }

    static boolean pause(int ms)
    {
        try
        {
            Thread.sleep(ms);
            return true;
        }
        catch(InterruptedException ex)
        {
            return false;
        }
    }
}
