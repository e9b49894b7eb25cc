/*
 * Checks RawImage on a small generated 7 by 5 colour image. It builds the image from a
 * BufferedImage, checks the line and size values that follow from its pixel format, saves to image
 * files and reads them back with ImageIO. It also covers conversion of pixel format and size,
 * loading raw bytes, duplicating, and carrying the image through a Variant. The asserted numbers
 * follow from bytes per pixel: 4 for BGRA, 1 for Gray and 3 for RGB.
 */
package Pr22.Imaging;

import Pr22.Imaging.RawImage.FileFormat;
import Pr22.Imaging.RawImage.PixelFormat;
import Pr22.Processing.BinData;
import Pr22.Util.Variant;
import Pr22.Util.VariantId;

import PrIns.Exceptions.InvalidFunction;
import PrIns.Exceptions.InvalidParameter;

import org.junit.Test;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;

import javax.imageio.ImageIO;

import static org.junit.Assert.*;

/** Raw images made, converted, saved and carried in variants through RawImage. */
public class RawImageTest
{
    /**
     * Each channel holds its own gradient: red x*37, green y*51, blue (x+y)*13. Their largest
     * values, 222, 204 and 130, stay under 256, so no channel spills into the next. Pixel (3, 2)
     * is 111, 102, 65.
     */
    private static BufferedImage sample()
    {
        BufferedImage img = new BufferedImage(7, 5, BufferedImage.TYPE_INT_RGB);
        for(int y = 0; y < 5; y++)
            for(int x = 0; x < 7; x++)
                img.setRGB(x, y, (x * 37) << 16 | (y * 51) << 8 | (x + y) * 13);
        return img;
    }

    /** fromImage, the record's fields, saved as Png, Bmp and Jpeg2k and read back. */
    @Test
    public void fromImageAndSave() throws Exception
    {
        BufferedImage src = sample();
        RawImage img = new RawImage().fromImage(src);
        assertTrue(img.isValid());
        assertEquals(new Dimension(7, 5), img.getSize());
        assertEquals(PixelFormat.BGRA, img.getPixelFormat());
        // A BGRA line is 7 pixels times 4 bytes, 28, with no padding. The raw size is 28 * 5 rows
        // = 140.
        assertEquals(28, img.getSLine());
        assertEquals(140, img.getRawSize());
        for(FileFormat f : new FileFormat[]{FileFormat.Png, FileFormat.Bmp, FileFormat.Jpeg2k})
        {
            BufferedImage back = ImageIO.read(new ByteArrayInputStream(img.save(f).toByteArray()));
            assertEquals(f + " size", new Dimension(7, 5), new Dimension(back.getWidth(), back.getHeight()));
            // Png and Bmp must keep every pixel exactly; Jpeg2k is checked for size only.
            for(int y = 0; f != FileFormat.Jpeg2k && y < 5; y++)
                for(int x = 0; x < 7; x++)
                    assertEquals(f + " pixel", src.getRGB(x, y), back.getRGB(x, y));
        }
    }

    /** Convert to Gray (and a resize) and back to a BufferedImage. */
    @Test
    public void convertToGray() throws Exception
    {
        // Here the zero width and height leave the size at 7 by 5, so a Gray line is 7 bytes.
        RawImage gray = new RawImage().fromImage(sample()).convert(PixelFormat.Gray, 0, 0, 0);
        assertEquals(PixelFormat.Gray, gray.getPixelFormat());
        assertEquals(7, gray.getSLine());
        // Pixel (3, 2) is 111, 102, 65. With the 299/587/114 luma weights and +500 for rounding,
        // (33189 + 59874 + 7410 + 500) / 1000 = 100.
        int rgb = gray.toImage().getRGB(3, 2), expected = (111 * 299 + 102 * 587 + 65 * 114 + 500) / 1000;
        // Multiplying by 0x10101 copies the gray level into red, green and blue with full alpha,
        // giving 0xFF646464.
        assertEquals(0xFF000000 | expected * 0x10101, rgb);
        RawImage big = gray.convert(PixelFormat.RGB, 14, 10, 0);
        assertEquals(new Dimension(14, 10), big.getSize());
        // Doubling to 14 by 10 in RGB gives 14 * 3 = 42 bytes a line.
        assertEquals(42, big.getSLine());
    }

    /** Create + load(BinData) gives the same bytes saved as Raw; duplicate and variants keep them. */
    @Test
    public void rawDuplicateVariant() throws Exception
    {
        // 24 bytes fill a 6 by 4 Gray image at one byte per pixel. Values above 127 wrap to
        // negative bytes, which does not matter for byte comparison.
        byte[] px = new byte[24];
        for(int i = 0; i < px.length; i++)
            px[i] = (byte) (i * 10);
        RawImage img = new RawImage().create(PixelFormat.Gray, 6, 4, 0).load(new BinData(px));
        // Raw output is exactly the loaded bytes, since the 6-byte lines carry no padding.
        assertArrayEquals(px, img.save(FileFormat.Raw).toByteArray());

        RawImage dup = img.duplicate();
        // Reloading the original with zeros must leave the duplicate's pixels untouched.
        img.load(new BinData(new byte[24]));
        assertArrayEquals(px, dup.save(FileFormat.Raw).toByteArray());
        assertArrayEquals(new byte[24], img.save(FileFormat.Raw).toByteArray());

        Variant v = dup.toVariant(VariantId.Image.id, "pic");
        v.addChild(new Variant(VariantId.Light.id, 3));
        RawImage back = new RawImage().fromVariant(v);
        assertEquals("pic", v.getName());
        // The Light child added after toVariant is read back through the variant itself.
        assertEquals(3, v.getChild(VariantId.Light.id, 0).toInt());
        assertEquals(PixelFormat.Gray, back.getPixelFormat());
        assertArrayEquals(px, back.save(FileFormat.Raw).toByteArray());

        // a copy that fails to load a variant with no image lets go of the shared image once only
        RawImage copy = new RawImage(back);
        assertThrows(InvalidParameter.class, () -> copy.fromVariant(new Variant(VariantId.Light.id, 3)));
        copy.fromVariant(v);
        assertArrayEquals(px, back.save(FileFormat.Raw).toByteArray());
    }

    /** No WSQ encoder. */
    @Test(expected = InvalidFunction.class)
    public void wsqFails() throws Exception
    {
        new RawImage().fromImage(sample()).save(FileFormat.Wsq);
    }
}
