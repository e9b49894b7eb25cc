/*
 * Host stand-in for the engine's data format detection (prGETDATAFORMAT, 0x200800CA, behind
 * Pr22.Processing.BinData.getDataFormat): the file type is told from the bytes themselves, by
 * their signature, and plain text by its characters. The answer is the usual file extension.
 * EnginePart calls answer() for 0x200800CA.
 */
package gxhost;

import PrIns.PrIns_2;

import com.sun.jna.Pointer;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;

public class DataFormat
{
    /** "bmp", "jpg", "png", "jp2", "j2k", "xml", "zip", "txt" or "" when unknown. */
    public static String dataFormat(byte[] data)
    {
        if(data == null || data.length == 0)
            return "";
        if(starts(data, 0x89, 'P', 'N', 'G', 0x0D, 0x0A, 0x1A, 0x0A))
            return "png";
        if(starts(data, 0xFF, 0xD8, 0xFF))
            return "jpg";
        if(starts(data, 0, 0, 0, 0x0C, 'j', 'P', ' ', ' ', 0x0D, 0x0A, 0x87, 0x0A))
            return "jp2";
        if(starts(data, 0xFF, 0x4F, 0xFF, 0x51))
            return "j2k";
        if(starts(data, 'B', 'M') && data.length >= 18 && java.util.Set.of(12, 40, 52, 56, 64, 108, 124).contains(
            (data[14] & 0xFF) | (data[15] & 0xFF) << 8 | (data[16] & 0xFF) << 16 | (data[17] & 0xFF) << 24))
            return "bmp";
        if(starts(data, 'P', 'K', 3, 4) || starts(data, 'P', 'K', 5, 6))
            return "zip";
        String text = text(data);
        if(text == null)
            return "";
        String t = text.strip();
        return t.startsWith("<?xml") || t.startsWith("<") && t.endsWith(">") ? "xml" : "txt";
    }

    /** Answers a prGETDATAFORMAT block: reads Data, writes Format (a string kept until GlobalFree). */
    public static void answer(Pointer p)
    {
        PrIns_2.prGETDATAFORMAT q = new PrIns_2.prGETDATAFORMAT().over(p);
        q.setSlot("Format", Host.allocString(dataFormat(q.Data)));
    }

    private static boolean starts(byte[] data, int... sig)
    {
        if(data.length < sig.length)
            return false;
        for(int i = 0; i < sig.length; i++)
            if((data[i] & 0xFF) != sig[i])
                return false;
        return true;
    }

    /** The bytes as text (UTF-8, or UTF-16 with a byte order mark; trailing zeros dropped), or null. */
    private static String text(byte[] data)
    {
        int n = data.length;
        while(n > 0 && data[n - 1] == 0)
            n--;
        Charset cs = StandardCharsets.UTF_8;
        int from = 0;
        if(starts(data, 0xEF, 0xBB, 0xBF))
            from = 3;
        else if(starts(data, 0xFF, 0xFE) || starts(data, 0xFE, 0xFF))
        {
            cs = StandardCharsets.UTF_16;
            n = Math.min(data.length, n + (n & 1));
        }
        String s;
        try
        {
            s = cs.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(data, from, n - from)).toString();
        }
        catch(CharacterCodingException ex)
        {
            // Not UTF-8: a single-byte text is still text when it has no control characters.
            s = new String(data, 0, n, StandardCharsets.ISO_8859_1);
        }
        if(s.isEmpty())
            return null;
        for(int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            if(c < 0x20 && c != '\t' && c != '\n' && c != '\r' && c != '\f' || c >= 0x7F && c < 0xA0)
                return null;
        }
        return s;
    }
}
