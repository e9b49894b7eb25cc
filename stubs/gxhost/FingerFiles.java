/*
 * Host stand-in: the finger collection files of the fingerprint scanner part (FingerPart), in
 * place of the scanner library's encoders: an ANSI/NIST-ITL transaction (a Type-1 record and one
 * Type-14 record of uncompressed 8-bit gray at 500 ppi per finger) and an ANSI INCITS 378-2004
 * minutiae record made with SourceAFIS.
 */
package gxhost;

import PrIns.Exceptions.General;
import PrIns.Exceptions.ProgramFault;

import Pr22.Imaging.ImpressionType;

import gxhost.FingerPart.Shot;

import com.machinezoo.fingerprintio.TemplateFormat;
import com.machinezoo.fingerprintio.ansi378v2004.Ansi378v2004Fingerprint;
import com.machinezoo.fingerprintio.ansi378v2004.Ansi378v2004Position;
import com.machinezoo.fingerprintio.ansi378v2004.Ansi378v2004ScanType;
import com.machinezoo.fingerprintio.ansi378v2004.Ansi378v2004Template;
import com.machinezoo.sourceafis.FingerprintCompatibility;
import com.machinezoo.sourceafis.FingerprintImage;
import com.machinezoo.sourceafis.FingerprintImageOptions;
import com.machinezoo.sourceafis.FingerprintTemplate;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Builds the two finger files from a map of position to Shot. nist writes a Type-1 record whose
 * CNT field lists one Type-14 per finger, then each finger's Type-14 with its pixels as field 999.
 * record puts a LEN in front of each record that counts its own digits, so 98 other bytes give
 * 101. fmr exports SourceAFIS templates as one ANSI 378-2004 record, then sets position, scan type
 * and quality of each fingerprint in the map's iteration order, and turns runtime failures into
 * ProgramFault.
 */
class FingerFiles
{
    private static final char FS = 0x1C, GS = 0x1D, RS = 0x1E, US = 0x1F;

    /** The transaction: Type-1, then one Type-14 per finger (IDC 1, 2, ...), by position. */
    static byte[] nist(String device, Map<Integer, Shot> fingers)
    {
        String date = LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE);
        StringBuilder cnt = new StringBuilder("1" + US + fingers.size());
        for(int i = 1; i <= fingers.size(); i++)
            cnt.append(RS).append("14").append(US).append(i);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        record(out, 1, null, "002:0400", "003:" + cnt, "004:CAR", "005:" + date, "007:" + device, "008:" + device,
            "009:" + System.currentTimeMillis(), "011:19.69", "012:19.69");
        int idc = 0;
        for(Map.Entry<Integer, Shot> e : fingers.entrySet())
        {
            BufferedImage img = e.getValue().img();
            record(out, 14, pixels(img), "002:" + ++idc, "003:" + e.getValue().mode(), "004:" + device, "005:" + date,
                "006:" + img.getWidth(), "007:" + img.getHeight(), "008:1", "009:500", "010:500", "011:NONE", "012:8",
                "013:" + e.getKey());
        }
        return out.toByteArray();
    }

    /** A tagged record: LEN (counting itself), the fields, the image data as field 999, FS. */
    private static void record(ByteArrayOutputStream out, int type, byte[] data, String... fields)
    {
        ByteArrayOutputStream rest = new ByteArrayOutputStream();
        for(String f : fields)
            rest.writeBytes((GS + "" + type + "." + f).getBytes(StandardCharsets.US_ASCII));
        if(data != null)
        {
            rest.writeBytes((GS + "" + type + ".999:").getBytes(StandardCharsets.US_ASCII));
            rest.writeBytes(data);
        }
        rest.write(FS);
        String head = type + ".001:";
        int n = head.length() + rest.size(), digits = 1;
        while(Integer.toString(n + digits).length() != digits)
            digits++;
        out.writeBytes((head + (n + digits)).getBytes(StandardCharsets.US_ASCII));
        out.writeBytes(rest.toByteArray());
    }

    private static byte[] pixels(BufferedImage img)
    {
        return (byte[]) img.getRaster().getDataElements(0, 0, img.getWidth(), img.getHeight(), null);
    }

    /** SourceAFIS templates of the fingers in one record, with their positions, impressions and quality. */
    static byte[] fmr(Map<Integer, Shot> fingers) throws General
    {
        List<FingerprintTemplate> templates = new ArrayList<>();
        for(Shot s : fingers.values())
            templates.add(new FingerprintTemplate(new FingerprintImage(s.img().getWidth(), s.img().getHeight(),
                pixels(s.img()), new FingerprintImageOptions().dpi(500))));
        try
        {
            Ansi378v2004Template t = new Ansi378v2004Template(FingerprintCompatibility.exportTemplates(
                TemplateFormat.ANSI_378_2004, templates.toArray(new FingerprintTemplate[0])));
            int i = 0;
            for(Map.Entry<Integer, Shot> e : fingers.entrySet())
            {
                Ansi378v2004Fingerprint f = t.fingerprints.get(i++);
                f.position = Ansi378v2004Position.values()[e.getKey()];
                f.view = 0;
                f.scanType = e.getValue().mode() == ImpressionType.Rolled.id ? Ansi378v2004ScanType.LIVE_ROLLED : Ansi378v2004ScanType.LIVE_PLAIN;
                f.quality = FingerPart.measure(e.getValue().img())[0];
            }
            return t.toByteArray();
        }
        catch(RuntimeException ex)
        {
            throw new ProgramFault("[prapi] minutiae record: " + ex);
        }
    }
}
