/*
 * Host stand-in: the engine part of the device module prapi, in place of the missing engine. No
 * OCR is done: what the engine reads off the document on the glass is the device's fields.txt, one
 * "<FieldSource> <FieldId> <value>" a line, and the k-th of its n lines lies in the k-th of n
 * horizontal strips of the page image. Calls: analysis of a page (0xB8), read on an image (0x61),
 * latent image (0x9A, Decpar names a field as "<FieldSource> <FieldId>", or is empty for the
 * whole image), field image (0x6B), save (0xB6) and load (0xB7) of a document as XML or zipped
 * XML, merge (0xC8), analysis of a card file (0xC9), data format (0xCA), engine info and
 * licences (0xC7, 0xC5, 0xC6) from the keys engine.version, engine.required, engine.required.date
 * and engine.license.<EngineLicense>=<date> of device.properties. No licence is enforced.
 */
package gxhost;

import PrIns.Exceptions.DataOutOfRange;
import PrIns.Exceptions.EntryNotFound;
import PrIns.Exceptions.FileRead;
import PrIns.Exceptions.General;
import PrIns.Exceptions.InvalidFunction;
import PrIns.Exceptions.InvalidParameter;
import PrIns.Exceptions.ProgramFault;
import PrIns.PrIns_2;

import Pr22.Processing.EngineLicense;
import Pr22.Processing.FieldId;
import Pr22.Processing.FieldReference;
import Pr22.Processing.FieldSource;
import Pr22.Util.VariantId;

import gxhost.Variants.V;

import com.sun.jna.Pointer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

class EnginePart implements Part
{
    /** The Status and Checking ids the stand-in can tell (Pr22.Processing.Status, Checking). */
    private static final int Ok = 0, InvalidChar = 201, FormatOk = -804782048, FormatInvalid = FormatOk + 3;
    private static final int FieldList = VariantId.FieldList.id, Field = VariantId.Field.id,
        FieldValue = VariantId.FieldValue.id, Checksum = VariantId.Checksum.id, TaskList = VariantId.TaskList.id;

    @Override
    public boolean call(Module m, int code, Pointer p) throws General
    {
        synchronized(Variants.lock)
        {
            switch(code)
            {
                case 0x200800B8: analyze(m, p); return true;
                case 0x20080061:
                {
                    PrIns_2.prGETOCRV q = new PrIns_2.prGETOCRV().over(p);
                    q.Doc = document(m, image(m, q.Page, q.Light), new int[]{(int) Variants.at(q.Params).toLong()}).out();
                    q.writeField("Doc");
                    return true;
                }
                case 0x2008009A: latent(m, p); return true;
                case 0x2008006B:
                {
                    PrIns_2.prGETFIELDIMAGEV q = new PrIns_2.prGETFIELDIMAGEV().over(p);
                    V f = field(Variants.at(q.Doc), q.FieldCode, q.Index);
                    if(f.payload == null)
                        throw new EntryNotFound("[prapi] the field was not read off a page");
                    q.Img = cut(Images.picture((V) f.payload), f.child(VariantId.WindowFrame.id).toInts()).out();
                    q.writeField("Img");
                    return true;
                }
                case 0x200800B6: save(p); return true;
                case 0x200800B7:
                {
                    PrIns_2.prLOADDOCUMENTFROMMEM q = new PrIns_2.prLOADDOCUMENTFROMMEM().over(p);
                    if(q.Buffer == null || q.BufLen <= 0)
                        throw new InvalidParameter("[prapi] (Buffer)");
                    q.Doc = load(q.Buffer.getByteArray(0, q.BufLen)).out();
                    q.writeField("Doc");
                    return true;
                }
                case 0x200800C8: merge(p); return true;
                case 0x200800C9: analyzeFile(m, p); return true;
                case 0x200800CA: DataFormat.answer(p); return true;
                case 0x200800C7: info(m, p); return true;
                case 0x200800C5:
                {
                    PrIns_2.prGETLICENSES q = new PrIns_2.prGETLICENSES().over(p);
                    Set<Integer> ids = licenses(m).keySet();
                    q.Licenses = Host.allocInts(ids);
                    q.NLicenses = ids.size();
                    q.writeField("Licenses");
                    q.writeField("NLicenses");
                    return true;
                }
                case 0x200800C6:
                {
                    PrIns_2.prGETLICENSEDATE q = new PrIns_2.prGETLICENSEDATE().over(p);
                    String date = licenses(m).get(q.License);
                    if(date == null)
                        throw new EntryNotFound("[prapi] no licence " + q.License);
                    q.Date = Host.allocString(date);
                    q.writeField("Date");
                    return true;
                }
                default: return false;
            }
        }
    }

    // ---- reading the document ----

    /** The field lines of the device's fields.txt as {source, id, value} ('#' starts a comment line). */
    private static List<String[]> lines(Module m) throws General
    {
        Path file = m.device().dir.resolve("fields.txt");
        List<String[]> res = new ArrayList<>();
        try
        {
            for(String line : Files.isRegularFile(file) ? Files.readAllLines(file) : List.<String>of())
                if(!line.isBlank() && !line.startsWith("#"))
                    res.add(Arrays.copyOf(line.trim().split(" +", 3), 3));
        }
        catch(IOException ex)
        {
            throw new FileRead("[prapi] " + ex.getMessage());
        }
        return res;
    }

    /** The frame of line k of n: the k-th horizontal strip, corners clockwise from the top left. */
    private static int[] frame(int k, int n, BufferedImage pic)
    {
        int w = pic.getWidth(), top = k * pic.getHeight() / n, bottom = (k + 1) * pic.getHeight() / n;
        return new int[]{0, top, w, top, w, bottom, 0, bottom};
    }

    private static V cut(BufferedImage pic, int[] frame) throws General
    {
        return Images.variant(pic.getSubimage(frame[0], frame[1], frame[4] - frame[0], frame[5] - frame[1]), VariantId.Image.id);
    }

    private static FieldReference ref(int code)
    {
        FieldReference r = new FieldReference(FieldSource.All, FieldId.All);
        r.code = code;
        return r;
    }

    /** Document.enabledField: the last task entry matching the field decides; a negative one excludes it. */
    private static boolean enabled(FieldReference f, int[] task)
    {
        // The number of a FieldId is its code with source All.
        int b3 = new FieldReference(FieldSource.All, f.getId()).code % 4194304 % 1000;
        boolean res = false;
        for(int t : task)
        {
            FieldReference r = ref(Math.abs(t));
            if((r.getSource() == f.getSource() || r.getSource() == FieldSource.All)
                && (r.getId() == f.getId() || r.getId() == FieldId.All
                    || r.getId() == FieldId.Authenticity && b3 >= 500 && b3 < 600))
                res = t >= 0;
        }
        return res;
    }

    /** A Document of the fields that the task selects, read off the image img. */
    private static V document(Module m, V img, int[] task) throws General
    {
        List<String[]> lines = lines(m);
        BufferedImage pic = Images.picture(img);
        V list = V.list(FieldList);
        int worst = -1;
        for(int k = 0; k < lines.size(); k++)
        {
            String[] l = lines.get(k);
            FieldReference r = new FieldReference(FieldSource.valueOf(l[0]), FieldId.valueOf(l[1]));
            String value = l[2] == null ? "" : l[2];
            if(!enabled(r, task))
                continue;
            V f = V.of(Field, r.code).add(V.of(FieldValue, value)).add(V.ints(VariantId.WindowFrame.id, frame(k, lines.size(), pic)));
            f.payload = img;
            if(r.getSource() == FieldSource.Mrz)
            {
                // The stand-in can tell the MRZ character set; '<' fillers read as spaces.
                boolean ok = value.matches("[A-Z0-9< ]*");
                f.add(V.of(Checksum, ok ? Ok : InvalidChar)).add(V.ints(VariantId.CheckDetails.id, ok ? FormatOk : FormatInvalid));
                worst = Math.max(worst, ok ? Ok : InvalidChar);
                if(value.indexOf('<') >= 0)
                    f.add(V.of(VariantId.FormattedValue.id, value.replace('<', ' ').trim().replaceAll(" +", " ")));
            }
            list.item(f);
        }
        V doc = V.nul(VariantId.Document.id).add(list);
        if(worst >= 0)
            doc.add(V.of(Checksum, worst));
        return doc;
    }

    private static void analyze(Module m, Pointer p) throws General
    {
        PrIns_2.prANALYZE q = new PrIns_2.prANALYZE().over(p);
        if(q.Tasklen <= 0 || q.Task == null)
            throw new EntryNotFound("[prapi] nothing to do");
        V page = Variants.at(q.Page);
        if(page.items.isEmpty())
            throw new EntryNotFound("[prapi] the page holds no image");
        V doc = document(m, page.items.get(0), q.Task.getIntArray(0, q.Tasklen));
        V root = m.root();
        list(root, TaskList).item(doc);
        V fields = list(root, FieldList);
        for(V f : doc.child(FieldList).items)
            fields.item(f);
        q.Doc = doc.out();
        q.writeField("Doc");
    }

    /** The image of a light on a page of the module's document root. */
    private static V image(Module m, int page, int light) throws General
    {
        List<V> pages = m.root().child(VariantId.PageList.id).items;
        if(page >= 0 && page < pages.size())
            for(V img : pages.get(page).items)
                if(img.child(VariantId.Light.id).toLong() == light)
                    return img;
        throw new EntryNotFound("[prapi] no image of light " + light + " on page " + page);
    }

    private static void latent(Module m, Pointer p) throws General
    {
        PrIns_2.prDECODELATENTIMAGE q = new PrIns_2.prDECODELATENTIMAGE().over(p);
        BufferedImage pic = Images.picture(image(m, q.Page, q.Light));
        List<String[]> lines = lines(m);
        String want = q.Decpar == null ? "" : q.Decpar.trim();
        if(want.isEmpty())
        {
            // no field named: the whole image is decoded
            q.Image = cut(pic, frame(0, 1, pic)).out();
            q.writeField("Image");
            return;
        }
        for(int k = 0; k < lines.size(); k++)
            if((lines.get(k)[0] + " " + lines.get(k)[1]).equals(want))
            {
                q.Image = cut(pic, frame(k, lines.size(), pic)).out();
                q.writeField("Image");
                return;
            }
        throw new EntryNotFound("[prapi] no field " + q.Decpar);
    }

    /** The index-th field of the document with that code. */
    private static V field(V doc, int code, int index) throws General
    {
        for(V f : items(doc, FieldList))
            if(f.id == Field && f.toLong() == code && index-- == 0)
                return f;
        throw new EntryNotFound("[prapi] no field " + code);
    }

    /** The child list of that id, added when missing. */
    private static V list(V parent, int listId)
    {
        V list = parent.child(listId);
        if(list == null)
            parent.add(list = V.list(listId));
        return list;
    }

    private static List<V> items(V doc, int listId)
    {
        V list = doc.child(listId);
        return list == null ? List.of() : list.items;
    }

    // ---- documents ----

    private static void save(Pointer p) throws General
    {
        PrIns_2.prSAVEDOCUMENTTOMEM q = new PrIns_2.prSAVEDOCUMENTTOMEM().over(p);
        byte[] xml = xml(Variants.at(q.Doc)), out;
        switch(q.FileType)
        {
            case 1: case 5: out = Arrays.copyOf(xml, xml.length + 4); break;
            case 2:
            {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                try(ZipOutputStream zip = new ZipOutputStream(bos))
                {
                    zip.putNextEntry(new ZipEntry("document.xml"));
                    zip.write(xml);
                }
                catch(IOException ex)
                {
                    throw new ProgramFault("[prapi] " + ex);
                }
                out = bos.toByteArray();
                break;
            }
            case 4: throw new InvalidFunction("[prapi] the stand-in has no key for encrypted files");
            default: throw new InvalidParameter("[prapi] (FileType)");
        }
        q.Buffer.setPointer(0, Host.alloc(out));
        q.Bufflen.setInt(0, out.length);
    }

    /** The variant tree as XML: a "variant" element, its children "child" and its list items "item". */
    private static byte[] xml(V v) throws General
    {
        try
        {
            org.w3c.dom.Document x = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            x.appendChild(element(x, v, "variant"));
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            TransformerFactory.newInstance().newTransformer().transform(new DOMSource(x), new StreamResult(bos));
            return bos.toByteArray();
        }
        catch(Exception ex)
        {
            throw new ProgramFault("[prapi] " + ex);
        }
    }

    private static Element element(org.w3c.dom.Document x, V v, String tag)
    {
        Element e = x.createElement(tag);
        e.setAttribute("id", Integer.toString(v.id));
        e.setAttribute("type", Integer.toString(v.type));
        e.setAttribute("size", Integer.toString(v.size));
        e.setAttribute("nitems", Integer.toString(v.nitems));
        if(v.name != null)
            e.setAttribute("name", v.name);
        if(v.text != null)
            e.setAttribute("text", v.text);
        e.setAttribute("data", HexFormat.of().formatHex(v.data));
        for(V c : v.children)
            e.appendChild(element(x, c, "child"));
        for(V i : v.items)
            e.appendChild(element(x, i, "item"));
        return e;
    }

    /** A document from XML (trailing zero bytes dropped) or from a zip holding it. */
    private static V load(byte[] b) throws General
    {
        try
        {
            if(b.length > 1 && b[0] == 'P' && b[1] == 'K')
            {
                try(ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(b)))
                {
                    b = zip.getNextEntry() == null ? new byte[0] : zip.readAllBytes();
                }
            }
            int n = b.length;
            while(n > 0 && b[n - 1] == 0)
                n--;
            return variant(DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(b, 0, n)).getDocumentElement());
        }
        catch(Exception ex)
        {
            throw new InvalidParameter("[prapi] not a saved document: " + ex.getMessage());
        }
    }

    private static V variant(Element e)
    {
        V v = new V(Integer.parseInt(e.getAttribute("id")), e.hasAttribute("name") ? e.getAttribute("name") : null);
        v.type = Integer.parseInt(e.getAttribute("type"));
        v.size = Integer.parseInt(e.getAttribute("size"));
        v.nitems = Integer.parseInt(e.getAttribute("nitems"));
        v.text = e.hasAttribute("text") ? e.getAttribute("text") : null;
        v.data = HexFormat.of().parseHex(e.getAttribute("data"));
        for(Node c = e.getFirstChild(); c != null; c = c.getNextSibling())
            if(c instanceof Element)
            {
                if(((Element) c).getTagName().equals("item"))
                    v.item(variant((Element) c));
                else
                    v.add(variant((Element) c));
            }
        return v;
    }

    /** The best value of a field as bytes: standardized, formatted, else raw. */
    private static byte[] best(V f)
    {
        for(VariantId id : new VariantId[]{VariantId.StandardizedValue, VariantId.FormattedValue, VariantId.FieldValue})
            if(f.child(id.id) != null)
                return f.child(id.id).toBytes();
        return new byte[0];
    }

    /** How alike two values are, 0 to 1000: the share of equal bytes at the same places. */
    private static int alike(byte[] a, byte[] b)
    {
        int same = 0;
        for(int i = 0; i < Math.min(a.length, b.length); i++)
            if(a[i] == b[i])
                same++;
        return a.length == 0 && b.length == 0 ? 1000 : same * 1000 / Math.max(a.length, b.length);
    }

    private static void merge(Pointer p) throws General
    {
        PrIns_2.prMERGEDOCUMENT q = new PrIns_2.prMERGEDOCUMENT().over(p);
        V d1 = Variants.at(q.Doc1), d2 = Variants.at(q.NDoc);
        V fields = V.list(FieldList), parts = V.list(TaskList);
        V doc = V.nul(VariantId.Document.id).add(fields).add(parts);
        int worst = -1;
        for(V d : List.of(d1, d2))
        {
            for(V f : items(d, FieldList))
                fields.item(f.copy());
            for(V t : items(d, TaskList))
                parts.item(t.copy());
            if(d.child(Checksum) != null)
                worst = Math.max(worst, (int) d.child(Checksum).toLong());
        }
        List<Integer> cmp = new ArrayList<>();
        for(V f1 : items(d1, FieldList))
            for(V f2 : items(d2, FieldList))
                if(ref((int) f1.toLong()).getId() == ref((int) f2.toLong()).getId())
                    cmp.addAll(List.of((int) f1.toLong(), (int) f2.toLong(), alike(best(f1), best(f2))));
        if(!cmp.isEmpty())
            doc.add(V.ints(VariantId.FieldCompares.id, cmp.stream().mapToInt(Integer::intValue).toArray()));
        if(worst >= 0)
            doc.add(V.of(Checksum, worst));
        q.NDoc = doc.out();
        q.writeField("NDoc");
    }

    /** A card file tagged "<serial>:<file id>" becomes a Document with its data group's field. */
    private static void analyzeFile(Module m, Pointer p) throws General
    {
        PrIns_2.prANALYZEC q = new PrIns_2.prANALYZEC().over(p);
        String comment = q.Comment == null ? "" : q.Comment;
        int colon = comment.lastIndexOf(':'), code, fid;
        if(q.Buffer == null || q.Bufflen <= 0 || colon < 1)
            throw new InvalidParameter("[prapi] not a card file");
        try
        {
            fid = Integer.parseInt(comment.substring(colon + 1));
        }
        catch(NumberFormatException ex)
        {
            throw new InvalidParameter("[prapi] not a data group: " + comment);
        }
        try
        {
            code = FieldReference.fromFile(new Pr22.ECardHandling.File(RfidPart.dataGroup(m, comment.substring(0, colon), fid))).code;
        }
        catch(DataOutOfRange ex)
        {
            throw new InvalidParameter("[prapi] not a data group: " + comment);
        }
        V field = V.of(Field, code).add(V.bytes(FieldValue, q.Buffer.getByteArray(0, q.Bufflen)));
        q.Doc = V.nul(VariantId.Document.id).add(V.list(FieldList).item(field)).out();
        q.writeField("Doc");
    }

    // ---- engine info ----

    private static String prop(Module m, String key, String def)
    {
        return m.device == null ? def : m.device.prop(key, def);
    }

    private static void info(Module m, Pointer p)
    {
        PrIns_2.prENGINEINFO q = new PrIns_2.prENGINEINFO().over(p);
        V info = V.of(0, prop(m, "engine.version", Module.VERSION));
        String required = prop(m, "engine.required", ""), date = prop(m, "engine.required.date", "");
        if(!required.isEmpty())
            info.add(V.of(VariantId.EngineLicense.id, EngineLicense.valueOf(required).id));
        if(!date.isEmpty())
            info.add(V.of(VariantId.EngineLicDate.id, date));
        q.info = info.out();
        q.writeField("info");
    }

    /** The licences of the device in use by id, with their dates. */
    private static Map<Integer, String> licenses(Module m)
    {
        Map<Integer, String> res = new TreeMap<>();
        if(m.device != null)
            for(String key : m.device.props.stringPropertyNames())
                if(key.startsWith("engine.license."))
                    res.put(EngineLicense.valueOf(key.substring(15)).id, m.device.prop(key, ""));
        return res;
    }
}
