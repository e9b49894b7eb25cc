/*
 * Host stand-in: the fingerprint scanner part of the device module prapi, in place of the scanner's
 * firmware and driver, for type FPS devices: device info, finger images and their quality, NFIQ,
 * the capture task, freerun tasks, clean up, finger collections (FingerFiles). The
 * glass holds the device folder's <FingerPosition>.png images (500 dpi gray); a finger taken by
 * getFinger or a capture stays with the module until clean up.
 */
package gxhost;

import static gxhost.ReaderPart.*;

import PrIns.Exceptions.EntryNotFound;
import PrIns.Exceptions.General;
import PrIns.Exceptions.InvalidParameter;
import PrIns.ImageType;
import PrIns.PrIns_2;

import Pr22.Imaging.FingerPosition;
import Pr22.Processing.FingerCondition;
import Pr22.Util.VariantId;

import gxhost.Variants.V;

import com.sun.jna.Pointer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

class FingerPart implements Part
{
    // Variant ids (Pr22.Util.VariantId)
    static final int Confidence = VariantId.Confidence.id, FingerDryWet = VariantId.FingerDryWet.id,
        FingerFraction = VariantId.FingerFraction.id;
    // Event id (Pr22.Event) and freerun task code (Pr22.Task.FingerTask) not in ReaderPart
    static final int FingerPositioning = 11, QualityStream = 0x9579EA8;

    /** A finger taken from the glass: its image and impression type (0 plain, 1 rolled). */
    record Shot(BufferedImage img, int mode)
    {
    }

    @Override
    public boolean call(Module m, int code, Pointer p) throws General
    {
        Device d = m.device;
        if(d == null || !d.type().equals("FPS"))
            return false;
        switch(code)
        {
            case 0x2008C003:
            {
                PrIns_2.CommonGETDEVICEINFO q = new PrIns_2.CommonGETDEVICEINFO().over(p);
                q.DevInfo = deviceInfo(d).out();
                q.writeField("DevInfo");
                return true;
            }
            case 0x20080082:
            {
                PrIns_2.fpsGETIMAGEV q = new PrIns_2.fpsGETIMAGEV().over(p);
                if(q.Type == ImageType.Finger.id)
                    q.Img = variant(take(m, d, q.Position, q.Smode)).out();
                else if(q.Type == ImageType.Preview.id)
                    q.Img = Images.variant(live(d), ImageId).out();
                else
                    throw new InvalidParameter("[prapi] no image type " + q.Type + " on a finger scanner");
                q.writeField("Img");
                return true;
            }
            case 0x20080096:
            {
                PrIns_2.fpsNFIQ q = new PrIns_2.fpsNFIQ().over(p);
                Shot s = shots(m).get(q.Position);
                if(s == null)
                    throw new EntryNotFound("[prapi] finger " + q.Position + " was not captured");
                // Unlike NIST's NFIQ, which grades 1 (best) to 5 (worst) with its own trained
                // model, this stub maps the block confidence from measure: 100 gives 1, 40 gives
                // 3, and below 20 gives 5.
                q.Quality = Math.max(1, 5 - measure(s.img)[0] / 20);
                q.writeField("Quality");
                return true;
            }
            case 0x20080089:
            {
                PrIns_2.fpsCAPTURE q = new PrIns_2.fpsCAPTURE().over(p);
                awake(d);
                List<Integer> fingers = fingers(q.FingerList);
                int mode = q.Mode;
                q.ReqId = m.start(proc ->
                {
                    for(int pos : fingers)
                    {
                        if(proc.stopped)
                            return;
                        BufferedImage img = glass(d, pos);
                        m.event(FingerPositioning, pos, img == null ? 0x10 : 0);
                        if(img != null)
                        {
                            shots(m).put(pos, new Shot(img, mode));
                            m.event(ImageScanned, 0, pos);
                        }
                    }
                    m.event(ScanFinished, 0, 0);
                });
                q.writeField("ReqId");
                return true;
            }
            case 0x2008008A:
                shots(m).clear();
                return true;
            case 0x2008008D:
            case 0x200800BC:
            {
                PrIns_2.fpsFingerCollectionToMem q = new PrIns_2.fpsFingerCollectionToMem().over(p);
                V map = Variants.at(q.fields).child(1);
                Map<Integer, Shot> sel = new ConcurrentSkipListMap<>();
                for(Map.Entry<Integer, Shot> e : shots(m).entrySet())
                    if(map != null && e.getKey() < 31 && (map.toLong() & 1L << e.getKey()) != 0)
                        sel.put(e.getKey(), e.getValue());
                if(sel.isEmpty())
                    throw new EntryNotFound("[prapi] no finger of the collection was captured");
                byte[] file = code == 0x2008008D ? FingerFiles.nist(d.name, sel) : FingerFiles.fmr(sel);
                q.buffer.setPointer(0, Host.alloc(file));
                q.buflen.setInt(0, file.length);
                return true;
            }
            case 0x2008C00F:
            {
                PrIns_2.cmPROCESS q = new PrIns_2.cmPROCESS().over(p);
                int task = q.ProcessId;
                if(task != LiveStream && task != Detection && task != QualityStream)
                    throw new InvalidParameter("[prapi] unknown freerun task " + task);
                q.ProcessId = m.start(proc ->
                {
                    int last = -1;
                    while(!proc.stopped && pause(50))
                    {
                        List<Integer> on = onGlass(d);
                        if(task == LiveStream)
                            m.event(PreviewCaptured, 0, 0);
                        else if(task == Detection && presence(on) != last)
                            m.event(PresenceDetection, last = presence(on), 0);
                        else if(task == QualityStream)
                            on.forEach(pos -> m.event(ImageScanned, 0, pos));
                    }
                });
                q.writeField("ProcessId");
                return true;
            }
            default:
                return false;
        }
    }

    @SuppressWarnings("unchecked")
    static Map<Integer, Shot> shots(Module m)
    {
        return (Map<Integer, Shot>) m.state.computeIfAbsent("finger.shots", k -> new ConcurrentSkipListMap<Integer, Shot>());
    }

    /**
     * The fingers marked Available (3) in the list FingerScanner.startTask encodes: nibble 0 the
     * right thumb, nibble 1 the left one, nibbles 5 to 2 index to little finger of each hand whose
     * bit is set (29 right, 28 left); a low byte 0xFF says both hands alike and no thumb.
     */
    static List<Integer> fingers(int list)
    {
        List<Integer> res = new ArrayList<>();
        boolean alike = (list & 0xFF) == 0xFF;
        for(int pos = 1; pos <= 10; pos++)
        {
            boolean thumb = pos == 1 || pos == 6, right = pos <= 5;
            int nibble = thumb ? (right ? 0 : 1) : (right ? 7 - pos : 12 - pos);
            boolean hand = (list & (right ? 0x20000000 : 0x10000000)) != 0;
            if(hand && !(thumb && alike) && (list >> nibble * 4 & 0xF) == FingerCondition.Available.id)
                res.add(pos);
        }
        return res;
    }

    /** The image of a position on the glass (gray), or null. */
    static BufferedImage glass(Device d, int pos) throws General
    {
        FingerPosition fp = FingerPosition.fromInteger(pos);
        Path f = d.dir.resolve(fp.name() + ".png");
        if(fp == FingerPosition.Unknown || !Files.isRegularFile(f))
            return null;
        BufferedImage img = read(f);
        if(img.getType() == BufferedImage.TYPE_BYTE_GRAY)
            return img;
        BufferedImage g = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_BYTE_GRAY);
        g.getGraphics().drawImage(img, 0, 0, null);
        return g;
    }

    /** The positions with an image on the glass. */
    static List<Integer> onGlass(Device d)
    {
        List<Integer> res = new ArrayList<>();
        for(FingerPosition fp : FingerPosition.values())
            if(fp != FingerPosition.Unknown && Files.isRegularFile(d.dir.resolve(fp.name() + ".png")))
                res.add(fp.id);
        return res;
    }

    static int presence(List<Integer> onGlass)
    {
        return onGlass.isEmpty() ? 0 : 4;
    }

    /** Takes the finger of a position from the glass and keeps it until clean up. */
    private static BufferedImage take(Module m, Device d, int pos, int mode) throws General
    {
        awake(d);
        BufferedImage img = glass(d, pos);
        if(img == null)
            throw new EntryNotFound("[prapi] no " + FingerPosition.fromInteger(pos) + " image on " + d.name);
        shots(m).put(pos, new Shot(img, mode));
        return img;
    }

    /** The whole window: the fingers on the glass side by side from the left on white. */
    private static BufferedImage live(Device d) throws General
    {
        int[] w = window(d);
        BufferedImage img = new BufferedImage(w[0], w[1], BufferedImage.TYPE_BYTE_GRAY);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, w[0], w[1]);
        int x = 0;
        for(int pos : onGlass(d))
        {
            BufferedImage f = glass(d, pos);
            g.drawImage(f, x, 0, null);
            x += f.getWidth();
        }
        g.dispose();
        return img;
    }

    /** Width and height of the window in pixels: device.properties windows=WIDTHxHEIGHT. */
    private static int[] window(Device d) throws General
    {
        try
        {
            return Arrays.stream(d.prop("windows", "800x750").split(",")[0].trim().split("x")).mapToInt(Integer::parseInt).toArray();
        }
        catch(RuntimeException ex)
        {
            throw new InvalidParameter("[prapi] windows in device.properties of " + d.name);
        }
    }

    private static V deviceInfo(Device d) throws General
    {
        int[] w = window(d);
        return V.list(DeviceInfo).item(V.of(DeviceId, d.name)
            .add(V.of(HWType, Pr22.Util.HWType.Peripherals.id).add(V.ints(StatledList, leds(d))))
            .add(V.of(HWType, Pr22.Util.HWType.Scanner.id).add(versions(d, "scanner.version.")).add(V.list(WindowList).item(V.ints(WindowFrame, 0, 0, w[0], 0, w[0], w[1], 0, w[1])))));
    }

    /** The finger image variant with its quality children. */
    private static V variant(BufferedImage img) throws General
    {
        int[] q = measure(img);
        return Images.variant(img, ImageId).add(V.of(Confidence, q[0])).add(V.of(FingerDryWet, q[1])).add(V.of(FingerFraction, q[2]));
    }

    /**
     * Confidence, dry/wet and fraction in percent, over 16x16 pixel blocks; a block whose gray
     * levels have a standard deviation of 20 or more holds ridges. Confidence: the mean deviation
     * of those blocks against 80 (capped at 100); dry/wet: the share of their pixels darker than
     * 128; fraction: the share of such blocks in the image.
     */
    static int[] measure(BufferedImage img)
    {
        Raster r = img.getRaster();
        int blocks = 0, ridged = 0;
        double contrast = 0, dark = 0;
        int[] px = new int[256];
        for(int y = 0; y + 16 <= img.getHeight(); y += 16)
            for(int x = 0; x + 16 <= img.getWidth(); x += 16, blocks++)
            {
                r.getSamples(x, y, 16, 16, 0, px);
                double mean = Arrays.stream(px).average().orElse(0);
                double sd = Math.sqrt(Arrays.stream(px).mapToDouble(v -> (v - mean) * (v - mean)).average().orElse(0));
                if(sd < 20)
                    continue;
                ridged++;
                contrast += sd;
                dark += Arrays.stream(px).filter(v -> v < 128).count();
            }
        if(ridged == 0)
            return new int[3];
        return new int[]{(int) Math.min(100, Math.round(contrast / ridged * 100 / 80)),
            (int) Math.round(dark * 100 / (ridged * 256.0)), (int) Math.round(ridged * 100.0 / blocks)};
    }
}
