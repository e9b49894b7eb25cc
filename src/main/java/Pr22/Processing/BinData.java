package Pr22.Processing;

import PrIns.Core;
import PrIns.Exceptions.FileRead;
import PrIns.Exceptions.General;
import PrIns.PrIns_2;

import com.sun.jna.Memory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Class representing abstract binary data.
 * The data may be a text file, it may contain an image, or another kind of binary data.
 */
public class BinData
{
/**
 * Retrieves the format (file type) of the binary data.
 * The format is determined by the engine on first use and cached afterwards.
 * @return File type which data contains, e.g. "jpg", "txt", etc.
 */
public String getDataFormat() throws General
{
  // The engine is asked only once; the result, even an empty one, stays cached until load or
  // setByteArray resets it to null.
  if (_DataFormat == null)
  {
    // This is set before the engine call, so if the call throws, the format stays empty and later
    // calls return it without asking again.
    _DataFormat = "";
    Core.gxModule ApiHandle = new Core.gxModule("prapi","default");
    PrIns_2.prGETDATAFORMAT args = new PrIns_2.prGETDATAFORMAT();
    args.Data = _RawData;
    Memory mem = args.Create();
    ApiHandle.Call(537395402,mem);
    args.Read(mem);
    _DataFormat = args.Format;
  }
  return _DataFormat;
}
String _DataFormat = null;
/**
 * Retrieves user comment which has been added to BinData (if exists, usually empty).
 * @return String containing user comment.
 */
public String getComment() {return _Comment;}
byte[] _RawData;
String _FileName;
String _Comment;
/**
 * Creates a new BinData object using a byte array.
 * @param data byte array with data
 */
public BinData(byte[] data) {_RawData=data; _FileName=""; _Comment="";}
/**
 * Creates a new BinData object using a byte array.
 * Allows you to specify a comment.
 * @param data byte array with data
 * @param comment Comment for the data
 */
public BinData(byte[] data, String comment) {_RawData=data; _FileName=""; _Comment=comment;}
/**
 * Creates a new BinData object.
 */
public BinData() {_FileName=""; _Comment="";}

public BinData load(String fileName) throws IOException, FileRead
{
    File f = new File(fileName);
    if (!f.isFile() || !f.canRead())
        throw new FileRead("[pr22] "+fileName); // can't access file
    _RawData = new byte[(int)f.length()];
    try (FileInputStream fis = new FileInputStream(fileName)) {
        fis.read(_RawData);
    }
    _FileName=fileName;
    // Reset so that the next getDataFormat asks the engine about the new content.
    _DataFormat=null;
    _Comment = "";
    return this;
}

public BinData save(String fileName) throws IOException
{
        try (FileOutputStream fos = new FileOutputStream(fileName)) {
                // With no data set, an empty file is written.
                if (_RawData != null)
                        fos.write(_RawData);
        }
        return this;
}

public BinData setString(String s)
{
        // Encodes with the platform default charset, as toString decodes. The format is set to
        // "txt" directly, with no engine call.
        _RawData = s.getBytes();
        _FileName="";
        _DataFormat="txt";
        _Comment ="";
        return this;
};

public BinData setString(ArrayList<String> list)
{
        // Items are joined with line breaks, e.g. ["a","b"] becomes "a\nb"; an empty list gives
        // "".
        String s = "";
        for (String item : list)
                s += item + "\n";
        // Drop the trailing line break, if any
        return setString(s.isEmpty() ? s : s.substring(0, s.length()-1));
}
/**
 * Sets raw binary data of the BinData object.
 * Erases old data.
 * @param buffer Data in form of a byte array
 * @return BinData containing given data
 */
public BinData setByteArray(byte[] buffer)
{
  _RawData = buffer;
  _FileName="";
  _DataFormat=null;
  _Comment ="";
  return this;
}
/**
 * Retrieves the raw binary data.
 * @return Raw data of BinData
 */  
public byte[] toByteArray()
{
        // Returns the stored array itself, so writing to it changes this object's data.
        return _RawData;
}

public String toString()
{
        // With no data set, as save writes an empty file, the text is empty.
        return _RawData == null ? "" : new String(_RawData);
}
} // class BinData
