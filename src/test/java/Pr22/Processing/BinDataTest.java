package Pr22.Processing;

import PrIns.Exceptions.FileRead;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;

import javax.imageio.ImageIO;

import static org.junit.Assert.*;

/** Binary data kept, saved, loaded and recognized through BinData. */
public class BinDataTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Save and load of a file, setString / toString. */
    @Test
    public void saveLoadString() throws Exception
    {
        File f = new File(tmp.getRoot(), "data.bin");
        // A zero byte and a 0xFF byte check that the round trip keeps every byte value.
        byte[] bytes = {1, 2, 3, 0, (byte) 0xFF};
        new BinData(bytes).save(f.getPath());
        assertArrayEquals(bytes, new BinData().load(f.getPath()).toByteArray());
        BinData text = new BinData().setString("Hello, reader");
        assertEquals("Hello, reader", text.toString());
        assertEquals("txt", text.getDataFormat());
    }

    /** The engine tells the format of a png and of plain text from the bytes. */
    @Test
    public void dataFormat() throws Exception
    {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // An all-black 3x2 PNG is used. The format is told from the bytes alone, with no file
        // name.
        ImageIO.write(new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB), "png", png);
        assertEquals("png", new BinData(png.toByteArray()).getDataFormat());
        assertEquals("txt", new BinData("plain text\nline two\n".getBytes()).getDataFormat());
    }

    /** Loading a missing file fails with FileRead. */
    @Test(expected = FileRead.class)
    public void loadMissing() throws Exception
    {
        // The file is inside the temporary folder but was never written.
        new BinData().load(new File(tmp.getRoot(), "missing.bin").getPath());
    }
}
