/*
 * Host stand-in for the image calls (0x1104xxxx, Pr22.Imaging.RawImage.CallCodes): the real thing,
 * in Java. An image record is native memory laid out as RawImage reads it (data pointer at 0x08,
 * then with P = pointer size: 0x08+P raw size, 0x0C+P pixel format, 0x10+P width, 0x14+P height,
 * 0x18+P line size, 0x1C+P / 0x20+P resolutions) and is reference counted. Files are written with
 * javax.imageio (bmp, jpeg, png) and jai-imageio-jpeg2000 (JPEG 2000 codestream and JP2 file); raw
 * is the pixel bytes; no served package encodes WSQ, so saving WSQ fails with InvalidFunction. In a
 * variant an image travels as Binary data: a small header and the pixel bytes. All calls take the
 * variants' lock; the other host parts make and read images through the public helpers below.
 */
package gxhost;

import PrIns.Core;
import PrIns.Exceptions.DataOutOfRange;
import PrIns.Exceptions.General;
import PrIns.Exceptions.InvalidFunction;
import PrIns.Exceptions.InvalidParameter;
import PrIns.Exceptions.ProgramFault;

import gxhost.Variants.V;

import com.github.jaiimageio.jpeg2000.J2KImageWriteParam;
import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.MemoryCacheImageOutputStream;

public class Images
{
    static final int Gray = 1, RGB555 = 2, BGR555 = 3, RGB565 = 4, BGR565 = 5, RGB = 6, BGR = 7,
        RGBA = 8, BGRA = 9, Gray12 = 11, RGB12 = 12, BGR12 = 13;
    /** Bytes per pixel by pixel format id (YUV422: 2 on average; the Bayer patterns: 1). */
    private static final int[] bpp = {0, 1, 2, 2, 2, 2, 3, 3, 4, 4, 2, 2, 6, 6, 1, 1, 1, 1};
    private static final int P = Native.POINTER_SIZE;
    private static final byte[] magic = {'g', 'x', 'i', 'm'};
    private static final Map<Long, Img> records = new HashMap<>();
    /** Released records stay allocated for a while, so a stale pointer finds no other image. */
    private static final ArrayDeque<Img> released = new ArrayDeque<>();

    /** One image: the native record and the pixel memory it points to. */
    static class Img
    {
        final Memory rec = new Memory(0x24 + P);
        Memory data;
        int format, width, height, sline, hres, vres;
        int refs = 1;

        Img()
        {
            rec.clear();
            records.put(Pointer.nativeValue(rec), this);
        }

        /** New pixel memory (zeroed) for this format and size; sline as checked by line(). */
        void shape(int format, int width, int height, int sline)
        {
            this.format = format;
            this.width = width;
            this.height = height;
            this.sline = sline;
            data = new Memory(Math.max(1L, (long) sline * height));
            data.clear();
            publish();
        }

        /** Writes the fields into the native record. */
        void publish()
        {
            rec.setPointer(0x08, data);
            rec.setInt(0x08 + P, sline * height);
            rec.setInt(0x0C + P, format);
            rec.setInt(0x10 + P, width);
            rec.setInt(0x14 + P, height);
            rec.setInt(0x18 + P, sline);
            rec.setInt(0x1C + P, hres);
            rec.setInt(0x20 + P, vres);
        }

        byte[] bytes()
        {
            return data == null ? new byte[0] : data.getByteArray(0, sline * height);
        }

        void copyFrom(Img src)
        {
            shape(src.format, src.width, src.height, src.sline);
            data.write(0, src.bytes(), 0, src.sline * src.height);
            hres = src.hres;
            vres = src.vres;
            publish();
        }
    }

    // ---- helpers for the other host parts ----

    /** An image variant made from a BufferedImage (Gray, BGRA with alpha, else RGB). */
    public static V variant(BufferedImage img, int id)
    {
        synchronized(Variants.lock)
        {
            Img im = new Img();
            fill(im, img);
            try
            {
                return V.bytes(id, encode(im));
            }
            finally
            {
                unref(im);
            }
        }
    }

    /** The image of an image variant as a BufferedImage (BYTE_GRAY for gray, INT_ARGB with alpha, else INT_RGB). */
    public static BufferedImage picture(V v) throws General
    {
        synchronized(Variants.lock)
        {
            Img im = decode(v);
            try
            {
                return image(im);
            }
            finally
            {
                unref(im);
            }
        }
    }

    // ---- the calls ----

    static void call(int code, Pointer p) throws General
    {
        if(code == 0x11040029)
        {
            save(p);
            return;
        }
        synchronized(Variants.lock)
        {
            switch(code)
            {
                case 0x11040007:
                    if(p == null)
                        throw new InvalidParameter("[gx] (pimage)");
                    p.setPointer(0, new Img().rec);
                    break;
                case 0x1104000b: create(p); break;
                case 0x11040016: at(p); break;
                case 0x11040009: at(p).refs++; break;
                case 0x1104000a: unref(at(p)); break;
                case 0x1104000c: convert(p); break;
                case 0x11040014: loadRaw(p); break;
                case 0x11040021: duplicate(p); break;
                case 0x11040022:
                {
                    Core.gxParmImageToVariant q = new Core.gxParmImageToVariant().over(p);
                    q.variant = V.bytes(q.varid, encode(at(q.pimage))).out();
                    q.writeField("variant");
                    break;
                }
                case 0x11040023:
                {
                    // The caller has already released the record it held, so a new one is made.
                    Core.gxParmImageFromVariant q = new Core.gxParmImageFromVariant().over(p);
                    q.pimage = decode(Variants.at(q.variant)).rec;
                    q.writeField("pimage");
                    break;
                }
                default: throw new InvalidFunction("[gx] unknown image call 0x" + Integer.toHexString(code));
            }
        }
    }

    static Img at(Pointer p) throws General
    {
        Img im = p == null ? null : records.get(Pointer.nativeValue(p));
        if(im == null)
            throw new InvalidParameter("[gx] invalid image");
        return im;
    }

    /** The live record behind p, or null. */
    private static Img live(Pointer p)
    {
        return p == null ? null : records.get(Pointer.nativeValue(p));
    }

    private static void unref(Img im)
    {
        if(--im.refs > 0)
            return;
        records.remove(Pointer.nativeValue(im.rec));
        im.rec.clear();
        im.data = null;
        released.addLast(im);
        if(released.size() > 1024)
            released.removeFirst();
    }

    /** Checks a format and size; gives the line size (0 = the natural one). */
    private static int line(int format, int width, int height, int sline) throws General
    {
        if(format < 1 || format >= bpp.length)
            throw new InvalidParameter("[gx] (format " + format + ")");
        if(width <= 0 || height <= 0 || (long) width * height * bpp[format] > Integer.MAX_VALUE)
            throw new InvalidParameter("[gx] (size " + width + "x" + height + ")");
        int natural = width * bpp[format];
        if(sline != 0 && (sline < natural || (long) sline * height > Integer.MAX_VALUE))
            throw new InvalidParameter("[gx] (sline " + sline + ")");
        return sline == 0 ? natural : sline;
    }

    private static void create(Pointer p) throws General
    {
        Core.gxParmCreateImage q = new Core.gxParmCreateImage().over(p);
        int sline = line(q.format, q.xsize, q.ysize, q.sline);
        Img im = live(q.pimage);
        if(im == null)
            im = new Img();
        im.shape(q.format, q.xsize, q.ysize, sline);
        q.pimage = im.rec;
        q.writeField("pimage");
    }

    private static void loadRaw(Pointer p) throws General
    {
        Core.gxParmLoadRawPixels q = new Core.gxParmLoadRawPixels().over(p);
        Img im = at(q.pimage);
        if(q.buffer == null || q.buflen < 0)
            throw new InvalidParameter("[gx] (buffer)");
        if(im.format == 0)
        {
            // An image with no shape yet takes the shape of an image file in the buffer.
            if(q.format != 0)
                throw new InvalidParameter("[gx] the image has no pixel format");
            fill(im, read(q.buffer.getByteArray(0, q.buflen)));
            return;
        }
        int n = im.width * im.height;
        if(q.format == -1)
        {
            if(q.buflen < n * 4L)
                throw new DataOutOfRange("[gx] (buflen)");
            put(im, q.buffer.getIntArray(0, n));
            return;
        }
        int f = q.format == 0 ? im.format : q.format;
        int natural = line(f, im.width, im.height, 0);
        byte[] in = q.buffer.getByteArray(0, q.buflen);
        if(f != im.format)
        {
            if(in.length < natural * im.height)
                throw new DataOutOfRange("[gx] (buflen)");
            put(im, argb(f, im.width, im.height, natural, in));
        }
        else if(in.length >= im.sline * im.height)
            im.data.write(0, in, 0, im.sline * im.height);
        else if(in.length >= natural * im.height)
        {
            for(int y = 0; y < im.height; y++)
                im.data.write((long) y * im.sline, in, y * natural, natural);
        }
        else
            throw new DataOutOfRange("[gx] (buflen)");
    }

    private static void convert(Pointer p) throws General
    {
        Core.gxParmConvertImage q = new Core.gxParmConvertImage().over(p);
        Img src = at(q.psrc);
        if(src.format == 0)
            throw new InvalidParameter("[gx] empty image");
        int f = q.format == 0 ? src.format : q.format;
        int w = q.xsize == 0 ? src.width : q.xsize;
        int h = q.ysize == 0 ? src.height : q.ysize;
        int sline = line(f, w, h, q.sline);
        boolean same = f == src.format && w == src.width && h == src.height;
        if(!same && (!convertible(f) || !convertible(src.format)))
            throw new InvalidFunction("[gx] no conversion between pixel formats " + src.format + " and " + f);
        byte[] bytes = src.bytes();
        int[] px = same ? null : argb(src.format, src.width, src.height, src.sline, bytes);
        if(px != null && (w != src.width || h != src.height))
            px = scale(px, src.width, src.height, w, h);
        int hres = (int) ((long) src.hres * w / src.width), vres = (int) ((long) src.vres * h / src.height);
        Img dst = live(q.pdest);
        if(dst == null)
            dst = new Img();
        dst.shape(f, w, h, sline);
        if(same)
        {
            for(int y = 0; y < h; y++)
                dst.data.write((long) y * sline, bytes, y * src.sline, w * bpp[f]);
        }
        else
            put(dst, px);
        dst.hres = hres;
        dst.vres = vres;
        dst.publish();
        q.pdest = dst.rec;
        q.writeField("pdest");
    }

    private static void duplicate(Pointer p) throws General
    {
        Core.gxParmDuplicateImage q = new Core.gxParmDuplicateImage().over(p);
        Img src = at(q.source);
        Img dst = live(q.target);
        if(dst == null)
            dst = new Img();
        if(dst != src)
        {
            if(src.format == 0)
            {
                dst.format = dst.width = dst.height = dst.sline = 0;
                dst.data = null;
                dst.publish();
            }
            else
                dst.copyFrom(src);
        }
        q.target = dst.rec;
        q.writeField("target");
    }

    private static void save(Pointer p) throws General
    {
        Core.gxParmSaveImageToMem2 q = new Core.gxParmSaveImageToMem2().over(p);
        if(q.buffer == null || q.buflen == null)
            throw new InvalidParameter("[gx] (buffer)");
        String ff = q.fileformat == null ? "" : q.fileformat;
        BufferedImage img;
        byte[] raw;
        List<String> comments = new ArrayList<>();
        synchronized(Variants.lock)
        {
            Img im = at(q.pimage);
            if(im.format == 0)
                throw new InvalidParameter("[gx] empty image");
            raw = ff.equals("raw") ? im.bytes() : null;
            img = raw == null && !ff.equals("wsq") ? image(im) : null;
            if(q.comments != null)
            {
                V c = Variants.at(q.comments);
                for(V item : c.type == Variants.List ? c.items : List.of(c))
                    comments.add(item.toText());
            }
        }
        byte[] out;
        switch(ff)
        {
            case "raw": out = raw; break;
            case "bmp": out = write("bmp", rgb(img), null, comments); break;
            case "jpeg": out = write("jpeg", rgb(img), null, comments); break;
            case "png": out = write("png", img, null, comments); break;
            case "jpeg2k_jpc": case "jpeg2k": out = write("jpeg2000", rgb(img), ff.equals("jpeg2k_jpc"), comments); break;
            case "wsq": throw new InvalidFunction("[gx] no WSQ encoder is available");
            default: throw new InvalidParameter("[gx] unknown file format '" + ff + "'");
        }
        q.buffer.setPointer(0, Host.alloc(out));
        q.buflen.setInt(0, out.length);
    }

    // ---- pixels ----

    /** Formats with a pixel-by-pixel conversion (not YUV422 nor the Bayer patterns). */
    private static boolean convertible(int f)
    {
        return f >= Gray && f <= BGR12 && f != 10;
    }

    private static int u16(byte[] b, int o)
    {
        return (b[o] & 0xFF) | (b[o + 1] & 0xFF) << 8;
    }

    private static int argb(int a, int r, int g, int b)
    {
        return a << 24 | r << 16 | g << 8 | b;
    }

    private static int c5(int v)
    {
        return v << 3 | v >> 2;
    }

    private static int c6(int v)
    {
        return v << 2 | v >> 4;
    }

    /** Pixels of the given format as ARGB ints, row after row. */
    private static int[] argb(int f, int w, int h, int sline, byte[] b) throws General
    {
        int[] out = new int[w * h];
        for(int y = 0; y < h; y++)
        {
            for(int x = 0; x < w; x++)
            {
                int o = y * sline + x * bpp[f], v;
                switch(f)
                {
                    case Gray: v = b[o] & 0xFF; v = argb(255, v, v, v); break;
                    case RGB555: v = u16(b, o); v = argb(255, c5(v >> 10 & 31), c5(v >> 5 & 31), c5(v & 31)); break;
                    case BGR555: v = u16(b, o); v = argb(255, c5(v & 31), c5(v >> 5 & 31), c5(v >> 10 & 31)); break;
                    case RGB565: v = u16(b, o); v = argb(255, c5(v >> 11 & 31), c6(v >> 5 & 63), c5(v & 31)); break;
                    case BGR565: v = u16(b, o); v = argb(255, c5(v & 31), c6(v >> 5 & 63), c5(v >> 11 & 31)); break;
                    case RGB: v = argb(255, b[o] & 0xFF, b[o + 1] & 0xFF, b[o + 2] & 0xFF); break;
                    case BGR: v = argb(255, b[o + 2] & 0xFF, b[o + 1] & 0xFF, b[o] & 0xFF); break;
                    case RGBA: v = argb(b[o + 3] & 0xFF, b[o] & 0xFF, b[o + 1] & 0xFF, b[o + 2] & 0xFF); break;
                    case BGRA: v = argb(b[o + 3] & 0xFF, b[o + 2] & 0xFF, b[o + 1] & 0xFF, b[o] & 0xFF); break;
                    case Gray12: v = Math.min(4095, u16(b, o)) >> 4; v = argb(255, v, v, v); break;
                    case RGB12: v = argb(255, Math.min(4095, u16(b, o)) >> 4, Math.min(4095, u16(b, o + 2)) >> 4, Math.min(4095, u16(b, o + 4)) >> 4); break;
                    case BGR12: v = argb(255, Math.min(4095, u16(b, o + 4)) >> 4, Math.min(4095, u16(b, o + 2)) >> 4, Math.min(4095, u16(b, o)) >> 4); break;
                    default: throw new InvalidFunction("[gx] no conversion from pixel format " + f);
                }
                out[y * w + x] = v;
            }
        }
        return out;
    }

    private static int[] argb(Img im) throws General
    {
        return argb(im.format, im.width, im.height, im.sline, im.bytes());
    }

    /** Writes ARGB pixels into the image in its own format. */
    private static void put(Img im, int[] px) throws General
    {
        int f = im.format, w = im.width, n = bpp[f];
        byte[] b = new byte[im.sline * im.height];
        for(int i = 0; i < w * im.height; i++)
        {
            int v = px[i], a = v >>> 24, r = v >> 16 & 0xFF, g = v >> 8 & 0xFF, bl = v & 0xFF;
            int gray = (r * 299 + g * 587 + bl * 114 + 500) / 1000;
            int o = i / w * im.sline + i % w * n, s;
            switch(f)
            {
                case Gray: b[o] = (byte) gray; continue;
                case RGB555: s = (r >> 3) << 10 | (g >> 3) << 5 | bl >> 3; break;
                case BGR555: s = (bl >> 3) << 10 | (g >> 3) << 5 | r >> 3; break;
                case RGB565: s = (r >> 3) << 11 | (g >> 2) << 5 | bl >> 3; break;
                case BGR565: s = (bl >> 3) << 11 | (g >> 2) << 5 | r >> 3; break;
                case RGB: b[o] = (byte) r; b[o + 1] = (byte) g; b[o + 2] = (byte) bl; continue;
                case BGR: b[o] = (byte) bl; b[o + 1] = (byte) g; b[o + 2] = (byte) r; continue;
                case RGBA: b[o] = (byte) r; b[o + 1] = (byte) g; b[o + 2] = (byte) bl; b[o + 3] = (byte) a; continue;
                case BGRA: b[o] = (byte) bl; b[o + 1] = (byte) g; b[o + 2] = (byte) r; b[o + 3] = (byte) a; continue;
                case Gray12: s = gray << 4 | gray >> 4; break;
                case RGB12: case BGR12:
                {
                    int first = f == RGB12 ? r : bl, last = f == RGB12 ? bl : r;
                    int[] c = {first, g, last};
                    for(int k = 0; k < 3; k++)
                    {
                        b[o + 2 * k] = (byte) (c[k] << 4 | c[k] >> 4);
                        b[o + 2 * k + 1] = (byte) (c[k] >> 4);
                    }
                    continue;
                }
                default: throw new InvalidFunction("[gx] no conversion to pixel format " + f);
            }
            b[o] = (byte) s;
            b[o + 1] = (byte) (s >> 8);
        }
        im.data.write(0, b, 0, b.length);
    }

    private static int[] scale(int[] px, int w, int h, int nw, int nh)
    {
        BufferedImage src = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        src.setRGB(0, 0, w, h, px, 0, w);
        BufferedImage dst = new BufferedImage(nw, nh, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = dst.createGraphics();
        g.setComposite(AlphaComposite.Src);
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(src, 0, 0, nw, nh, null);
        g.dispose();
        return dst.getRGB(0, 0, nw, nh, null, 0, nw);
    }

    /** Shapes the record after a BufferedImage and copies its pixels. */
    private static void fill(Img im, BufferedImage img)
    {
        int w = img.getWidth(), h = img.getHeight();
        Raster r = img.getRaster();
        if(img.getColorModel().getColorSpace().getType() == ColorSpace.TYPE_GRAY && r.getNumBands() == 1)
        {
            int shift = Math.max(0, img.getColorModel().getComponentSize(0) - 8);
            byte[] b = new byte[w * h];
            int[] s = r.getSamples(0, 0, w, h, 0, (int[]) null);
            for(int i = 0; i < b.length; i++)
                b[i] = (byte) (s[i] >> shift);
            im.shape(Gray, w, h, w);
            im.data.write(0, b, 0, b.length);
        }
        else
        {
            int f = img.getColorModel().hasAlpha() ? BGRA : RGB;
            im.shape(f, w, h, w * bpp[f]);
            try
            {
                put(im, img.getRGB(0, 0, w, h, null, 0, w));
            }
            catch(General ex)
            {
                throw new IllegalStateException(ex);
            }
        }
    }

    /** The image as a BufferedImage: BYTE_GRAY for gray, INT_ARGB with alpha, else INT_RGB. */
    private static BufferedImage image(Img im) throws General
    {
        if(im.format == 0)
            throw new InvalidParameter("[gx] empty image");
        int w = im.width, h = im.height;
        int[] px = argb(im);
        if(im.format == Gray || im.format == Gray12)
        {
            BufferedImage g = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_GRAY);
            int[] s = new int[px.length];
            for(int i = 0; i < s.length; i++)
                s[i] = px[i] & 0xFF;
            g.getRaster().setSamples(0, 0, w, h, 0, s);
            return g;
        }
        boolean alpha = im.format == RGBA || im.format == BGRA;
        BufferedImage c = new BufferedImage(w, h, alpha ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
        c.setRGB(0, 0, w, h, px, 0, w);
        return c;
    }

    /** The image without alpha, for the formats that keep none. */
    private static BufferedImage rgb(BufferedImage img)
    {
        if(img.getType() == BufferedImage.TYPE_BYTE_GRAY)
            return img;
        BufferedImage c = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_3BYTE_BGR);
        c.setRGB(0, 0, img.getWidth(), img.getHeight(), img.getRGB(0, 0, img.getWidth(), img.getHeight(), null, 0, img.getWidth()), 0, img.getWidth());
        return c;
    }

    /** Encodes with the first image writer of the format; j2kStream: codestream only (null: not JPEG 2000). */
    private static byte[] write(String format, BufferedImage img, Boolean j2kStream, List<String> comments) throws General
    {
        Iterator<ImageWriter> it = ImageIO.getImageWritersByFormatName(format);
        if(!it.hasNext())
            throw new InvalidFunction("[gx] no " + format + " encoder");
        ImageWriter writer = it.next();
        try
        {
            ImageWriteParam param = writer.getDefaultWriteParam();
            if(j2kStream != null)
            {
                ((J2KImageWriteParam) param).setWriteCodeStreamOnly(j2kStream);
                ((J2KImageWriteParam) param).setLossless(true);
            }
            IIOMetadata md = null;
            if(!comments.isEmpty() && (format.equals("png") || format.equals("jpeg")))
            {
                // The standard tree's text entries become png tEXt chunks and jpeg COM markers.
                md = writer.getDefaultImageMetadata(new ImageTypeSpecifier(img), param);
                IIOMetadataNode text = new IIOMetadataNode("Text");
                for(String c : comments)
                {
                    IIOMetadataNode e = new IIOMetadataNode("TextEntry");
                    e.setAttribute("keyword", "Comment");
                    e.setAttribute("value", c);
                    text.appendChild(e);
                }
                IIOMetadataNode root = new IIOMetadataNode("javax_imageio_1.0");
                root.appendChild(text);
                md.mergeTree("javax_imageio_1.0", root);
            }
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            try(MemoryCacheImageOutputStream out = new MemoryCacheImageOutputStream(bos))
            {
                writer.setOutput(out);
                writer.write(null, new IIOImage(img, null, md), param);
            }
            return bos.toByteArray();
        }
        catch(IOException | RuntimeException ex)
        {
            throw new ProgramFault("[gx] " + format + " encoding failed: " + ex);
        }
        finally
        {
            writer.dispose();
        }
    }

    private static BufferedImage read(byte[] file) throws General
    {
        BufferedImage img;
        try
        {
            img = ImageIO.read(new ByteArrayInputStream(file));
        }
        catch(IOException | RuntimeException ex)
        {
            img = null;
        }
        if(img == null)
            throw new InvalidParameter("[gx] the data is no image");
        return img;
    }

    // ---- images in variants ----

    /** Variant data: "gxim", format, width, height, sline, hres, vres (little endian), the pixels. */
    private static byte[] encode(Img im)
    {
        byte[] px = im.bytes();
        ByteBuffer b = ByteBuffer.allocate(28 + px.length).order(ByteOrder.LITTLE_ENDIAN);
        b.put(magic).putInt(im.format).putInt(im.width).putInt(im.height).putInt(im.sline)
            .putInt(im.hres).putInt(im.vres).put(px);
        return b.array();
    }

    /** A new record from variant data made by encode(), or from an image file. */
    private static Img decode(V v) throws General
    {
        byte[] d = v.type == Variants.Binary ? v.data : new byte[0];
        if(d.length >= 28 && d[0] == magic[0] && d[1] == magic[1] && d[2] == magic[2] && d[3] == magic[3])
        {
            ByteBuffer b = ByteBuffer.wrap(d).order(ByteOrder.LITTLE_ENDIAN);
            b.position(4);
            int f = b.getInt(), w = b.getInt(), h = b.getInt(), sline = b.getInt(), hres = b.getInt(), vres = b.getInt();
            Img im;
            if(f == 0)
                im = new Img();
            else
            {
                line(f, w, h, sline);
                if(d.length < 28L + (long) sline * h)
                    throw new InvalidParameter("[gx] truncated image variant");
                im = new Img();
                im.shape(f, w, h, sline);
                im.data.write(0, d, 28, sline * h);
            }
            im.hres = hres;
            im.vres = vres;
            im.publish();
            return im;
        }
        if(d.length == 0)
            throw new InvalidParameter("[gx] the variant holds no image");
        BufferedImage img = read(d);
        Img im = new Img();
        fill(im, img);
        return im;
    }
}
