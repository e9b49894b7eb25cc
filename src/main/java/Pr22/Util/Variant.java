package Pr22.Util;

import PrIns.Core;
import PrIns.Exceptions.EntryNotFound;
import PrIns.Exceptions.General;
import PrIns.Exceptions.InvalidParameter;
import PrIns.PrIns_2;

import com.sun.jna.Memory;
import com.sun.jna.Pointer;

import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Variant
{
    Pointer _variant;
    
    public Variant()
    {
    }

    @Override
    protected void finalize() throws Throwable
    {
        try
        {
            // Releases the native handle when the object is collected. A General failure is
            // swallowed so finalization still reaches super.finalize.
            leave();
        }
        catch (General ex) { }
        super.finalize();
    }

    boolean isValid()
    {
        return _variant != Pointer.NULL;
    }
    
    /**
     * Releases the referenced variant and clears the internal pointer.
     *
     * @return this
     */
    public Variant leave() throws General
    {
        // Unref is sent only for a held handle. The pointer is cleared afterwards, so a second
        // leave or finalization sends nothing.
        if(_variant != Pointer.NULL)
            call(CallCodes.Unref, _variant);
        _variant = Pointer.NULL;
        return this;
    }
    
    public int getId()
    {
        try
        {
            // Queries the info block without a name buffer. A failed query is logged and yields -1
            // instead of throwing.
            Core.gxParmGetVariantInfo varinfo = new Core.gxParmGetVariantInfo();
            varinfo.variant = _variant;
            varinfo.namebuff = null;
            varinfo.namebuffsize = 0;
            Memory m = varinfo.Create();
            call(CallCodes.GetInfo, m);
            varinfo.Read(m);
            return varinfo.id;
        }
        catch (General ex)
        {
            Logger.getLogger(Variant.class.getName()).log(Level.SEVERE, null, ex);
            return -1;
        }
    }
    
    public Variant setId(int id) throws General
    {
        Core.gxParmUpdateVariantID uvarid = new Core.gxParmUpdateVariantID();
        uvarid.variant = _variant;
        uvarid.id = id;
        Memory m = uvarid.Create();
        call(CallCodes.ChangeId, m);
        return this;
    }
    
    public String getName()
    {
        try
        {
            Core.gxParmGetVariantInfo varinfo = new Core.gxParmGetVariantInfo();
            varinfo.variant = _variant;
            // The buffer is filled with 256 spaces so the string passed is 256 characters long,
            // matching namebuffsize.
            char[] ca = new char[256];
            Arrays.fill(ca, ' ');
            varinfo.namebuff = new String(ca);
            varinfo.namebuffsize = 256;
            Memory m = varinfo.Create();
            call(CallCodes.GetInfo, m);
            varinfo.Read(m);
            return varinfo.namebuff;
        }
        catch (General ex)
        {
            Logger.getLogger(Variant.class.getName()).log(Level.SEVERE, null, ex);
            return "";
        }
    }
    
    public Variant setName(String name) throws General
    {
        Core.gxParmUpdateVariant parm = new Core.gxParmUpdateVariant();
        parm.variant = _variant;
        parm.name = name;
        Memory m = parm.Create();
        call(CallCodes.ChangeName, m);
        return this;
    }
    
    public Types getType()
    {
        try
        {
            // On a failed query the type reads as Null, which toStringEx then treats as a
            // non-string type.
            Core.gxParmGetVariantInfo varinfo = new Core.gxParmGetVariantInfo();
            varinfo.variant = _variant;
            varinfo.namebuff = null;
            varinfo.namebuffsize = 0;
            Memory m = varinfo.Create();
            call(CallCodes.GetInfo, m);
            varinfo.Read(m);
            return Types.fromInteger(varinfo.type);
        }
        catch (General ex)
        {
            Logger.getLogger(Variant.class.getName()).log(Level.SEVERE, null, ex);
            return Types.Null;
        }
    }

    public int getSize()
    {
        try
        {
            Core.gxParmGetVariantInfo varinfo = new Core.gxParmGetVariantInfo();
            varinfo.variant = _variant;
            varinfo.namebuff = null;
            varinfo.namebuffsize = 0;
            Memory m = varinfo.Create();
            call(CallCodes.GetInfo, m);
            varinfo.Read(m);
            return varinfo.size;
        }
        catch (General ex)
        {
            Logger.getLogger(Variant.class.getName()).log(Level.SEVERE, null, ex);
            return 0;
        }
    }
    
    public int getNItems()
    {
        try
        {
            Core.gxParmGetVariantInfo varinfo = new Core.gxParmGetVariantInfo();
            varinfo.variant = _variant;
            varinfo.namebuff = null;
            varinfo.namebuffsize = 0;
            Memory m = varinfo.Create();
            call(CallCodes.GetInfo, m);
            varinfo.Read(m);
            return varinfo.nitems;
        }
        catch (General ex)
        {
            Logger.getLogger(Variant.class.getName()).log(Level.SEVERE, null, ex);
            return 0;
        }
    }
    
    /**
     * Returns a separate native variant copied from this one, unlike ref, which shares the same
     * handle.
     */
    public Variant duplicate() throws General
    {
        Variant res = new Variant();
        Core.gxParmDuplicateVariant dupl = new Core.gxParmDuplicateVariant();
        dupl.source = _variant;
        Memory m = dupl.Create();
        call(CallCodes.Duplicate, m);
        dupl.Read(m);
        res._variant = dupl.target;
        return res;
    }
    
    /**
     * Copies source into a new native variant instead of sharing its handle.
     */
    public Variant(Variant source) throws General
    {
        Core.gxParmDuplicateVariant dupl = new Core.gxParmDuplicateVariant();
        dupl.source = source._variant;
        Memory m = dupl.Create();
        call(CallCodes.Duplicate, m);
        dupl.Read(m);
        _variant = dupl.target;
    }

    public final Variant ref() throws General
    {
        // The library reference is taken before the handle is shared. This object and the returned
        // one must each release it through leave or finalization.
        call(CallCodes.Ref, _variant);
        Variant res = new Variant();
        res._variant = this._variant;
        return res;
    }
    
    /**
     * Creates a new variant with no data (null variant)
     *
     * @param nullt
     * @param id variant id
     */
    public Variant(int id, Variant.NullT nullt) throws General
    {
        create(id, null);
    }
    
    /**
     * Creates a new variant with no data (null variant)
     *
     * @param nullt
     * @param name variant name
     */
    public Variant(String name, Variant.NullT nullt) throws General
    {
        create(0, name);
    }
    
    /**
     * Creates a new variant with no data (null variant)
     *
     * @param id variant id
     * @param name variant name
     */
    public final Variant create(int id, String name) throws General
    {
        // Replaces this instance's handle with a new variant of type Null carrying no data.
        return create(id, name, Variant.Types.Null, 0, Pointer.NULL, 0);
    }
    
    /**
     * Remove all data from the variant instance to get a null variant
     * @return this
     * @throws General
     */
    public final Variant clear() throws General
    {
        // Keeps the same handle and its id and name, and sets the type to Null with no data.
        return update(Types.Null, 0, Pointer.NULL, 0);
    }
    
    /**
     * Creates a new variant with the entry data
     *
     * @param id variant id
     * @param value entry value
     */
    public Variant(int id, int value) throws General
    {
        create(id, null, value);
    }
    
    /**
     * Creates a new variant with the entry data
     *
     * @param name variant name
     * @param value entry value
     */
    public Variant(String name, int value) throws General
    {
        create(0, name, value);
    }
    
    /**
     * Creates a new variant with the entry data
     *
     * @param id variant id
     * @param name variant name
     * @param value entry value
     */
    public final Variant create(int id, String name, int value) throws General
    {
        Memory data = new Memory(4);
        data.setInt(0, value);
        // Ints are stored as Types.Int with size 4. The long overloads use the same type with size
        // 8, so the width is carried by size alone.
        return create(id, name, Types.Int, 4, data, 1);
    }
    
    /**
     * Changes the variant to represent a value entry
     *
     * @param value entry value
     */
    public Variant update(int value) throws General
    {
        Memory data = new Memory(4);
        data.setInt(0, value);
        return update(Types.Int, 4, data, 1);
    }
    
    /**
     * Converts the Variant to a Int value
     */
    public int toInt() throws General
    {
        Memory m = new Memory(4);
        // Requests a 4-byte Int conversion. The item size and count take their defaults in
        // getData.
        getData(Types.Int, m, 4, 0, 0);
        return m.getInt(0);
    }
    
    /**
     * Creates a new variant with the entry value
     *
     * @param id variant id
     * @param value entry value
     */
    public Variant(int id, long value) throws General
    {
        create(id, null, value);
    }
    
    /**
     * Creates a new variant with the entry value
     *
     * @param name variant name
     * @param value entry value
     */
    public Variant(String name, long value) throws General
    {
        create(0, name, value);
    }
    
    /**
     * Creates a new variant with the entry data
     *
     * @param id variant id
     * @param name variant name
     * @param value entry value
     */
    public final Variant create(int id, String name, long value) throws General
    {
        Memory data = new Memory(8);
        data.setLong(0, value);
        return create(id, name, Types.Int, 8, data, 1);
    }
    
    /**
     * Changes the variant to represent a value entry
     *
     * @param value entry value
     */
    public Variant update(long value) throws General
    {
        Memory data = new Memory(8);
        data.setLong(0, value);
        return update(Types.Int, 8, data, 1);
    }
    
    /**
     * Converts the Variant to a Long value
     */
    public long toLong() throws General
    {
        Memory m = new Memory(8);
        getData(Types.Int, m, 8, 0, 0);
        return m.getLong(0);
    }
    
    /**
     * Creates a new variant with the entry value
     *
     * @param id variant id
     * @param value entry value
     */
    public Variant(int id, float value) throws General
    {
        create(id, null, value);
    }
    
    /**
     * Creates a new variant with the entry value
     *
     * @param name variant name
     * @param value entry value
     */
    public Variant(String name, float value) throws General
    {
        create(0, name, value);
    }
    
    /**
     * Creates a new variant with the entry value
     *
     * @param id variant id
     * @param name variant name
     * @param value entry value
     */
    public final Variant create(int id, String name, float value) throws General
    {
        // Floats and doubles both use Types.Float and are told apart by size 4 or 8.
        Memory data = new Memory(4);
        data.setFloat(0, value);
        return create(id, name, Types.Float, 4, data, 1);
    }
    
    /**
     * Changes the variant to represent a value entry
     *
     * @param value entry value
     */
    public Variant update(float value) throws General
    {
        Memory data = new Memory(4);
        data.setFloat(0, value);
        return update(Types.Float, 4, data, 1);
    }
    
    /**
     * Converts the Variant to a float value
     */
    public float toFloat() throws General
    {
        Memory m = new Memory(4);
        getData(Types.Float, m, 4, 0, 0);
        return m.getFloat(0);
    }
    
    /**
     * Creates a new variant with the entry value
     *
     * @param id variant id
     * @param value entry value
     */
    public Variant(int id, double value) throws General
    {
        create(id, null, value);
    }
    
    /**
     * Creates a new variant with the entry value
     *
     * @param name variant name
     * @param value entry value
     */
    public Variant(String name, double value) throws General
    {
        create(0, name, value);
    }
    
    /**
     * Creates a new variant with the entry value
     *
     * @param id variant id
     * @param name variant name
     * @param value entry value
     */
    public final Variant create(int id, String name, double value) throws General
    {
        Memory data = new Memory(8);
        data.setDouble(0, value);
        return create(id, name, Types.Float, 8, data, 1);
    }
    
    /**
     * Changes the variant to represent a value entry
     *
     * @param value entry value
     */
    public Variant update(double value) throws General
    {
        Memory data = new Memory(8);
        data.setDouble(0, value);
        return update(Types.Float, 8, data, 1);
    }
    
    /**
     * Converts the Variant to a double value
     */
    public double toDouble() throws General
    {
        Memory m = new Memory(8);
        getData(Types.Float, m, 8, 0, 0);
        return m.getDouble(0);
    }
    
    /**
     * Creates a new variant with the entry value
     *
     * @param id variant id
     * @param val entry value
     */
    public Variant(int id, String val) throws General
    {
        create(id, null, val);
    }
    
    /**
     * Creates a new variant with the entry value
     *
     * @param name variant name
     * @param val entry value
     */
    public Variant(String name, String val) throws General
    {
        create(0, name, val);
    }
    
    /**
     * Creates a new variant with the entry value
     *
     * @param id variant id
     * @param name variant name
     * @param val entry value
     */
    public final Variant create(int id, String name, String val) throws General
    {
        // A null string still creates a Unicode variant, but with no data, zero size and zero
        // items.
        if(val == null)
        {
            return create(id, name, Types.Unicode, 0, Pointer.NULL, 0);
        }
        else
        {
            // The size counts characters including the terminator, so "abc" is stored with size 4
            // and one item. val.length() counts UTF-16 units.
            Memory data = new Memory((val.length() + 1) * Core.ParamStructureBase.getCharSize());
            PrIns_2.UniStr.setString(data, val);
            return create(id, name, Types.Unicode, (val.length() + 1), data, 1);
        }
    }
    
    /**
     * Changes the variant to represent a string entry
     *
     * @param val entry value
     */
    public Variant update(String val) throws General
    {
        if(val == null)
        {
            return update(Types.Unicode, 0, Pointer.NULL, 1);
        }
        else
        {
            Memory data = new Memory((val.length() + 1) * Core.ParamStructureBase.getCharSize());
            PrIns_2.UniStr.setString(data, val);
            return update(Types.Unicode, (val.length() + 1), data, 1);
        }
    }
    
    /**
     * Converts the Variant to a string
     */
    public String toStringEx() throws General
    {
        // Non-string types are converted into a 64-character buffer. String types use their stored
        // size, which for strings created here is the character count plus a terminator.
        int buffsize = 64;
        int strlen;
        Types vt = getType();
        if(vt == Types.Ascii || vt == Types.Unicode)
            strlen = getSize();
        else
            strlen = buffsize;
        // A size of 0 comes from a string variant created from null, or from a failed getSize
        // call, which returns 0. Both are rejected instead of allocating an empty buffer.
        if(strlen <= 0)
            throw new InvalidParameter("[pr22] (size)");
        // Buffer bytes are characters times the char size. "abc" has size 4, so with 2-byte chars
        // the buffer is 8 bytes.
        Memory m = new Memory(strlen * Core.ParamStructureBase.getCharSize());
        // Starts the buffer as an empty terminated string before the conversion writes into it.
        PrIns_2.UniStr.setString(m, "");
        getData(Types.Unicode, m, strlen * Core.ParamStructureBase.getCharSize(), 0, 0);
        return PrIns_2.UniStr.getString(m);
    }

    @Override
    public String toString()
    {
        // Never throws; any General failure gives an empty string.
        try
        {
            return toStringEx();
        }
        catch(General Ex)
        {
            return "";
        }
    }
    
    /**
     * Creates a new variant with the array data
     *
     * @param id variant id
     * @param array entry data
     */
    public Variant(int id, int[] array) throws General
    {
        createArray(id, null, array);
    }
    
    /**
     * Creates a new variant with the array data
     *
     * @param name variant name
     * @param array entry data
     */
    public Variant(String name, int[] array) throws General
    {
        createArray(0, name, array);
    }
    
    /**
     * Creates a new variant with the array data
     *
     * @param id variant id
     * @param name variant name
     * @param array entry data
     */
    public final Variant createArray(int id, String name, int[] array) throws General
    {
        if(array == null)
        {
            // A null array gives an IntArray variant with element size 4 and no items.
            return create(id, name, Types.IntArray, 4, Pointer.NULL, 0);
        }
        else
        {
            // Four bytes per element: 3 ints need 12 bytes, passed as item size 4 and 3 items.
            Memory data = new Memory(array.length * 32 / 8);
            data.write((long) 0, array, 0, array.length);
            return create(id, name, Types.IntArray, 4, data, array.length);
        }
    }
    
    /**
     * Changes the variant to represent an array entry
     *
     * @param array entry data
     */
    public Variant updateArray(int[] array) throws General
    {
        if(array == null)
        {
            return update(Types.IntArray, 4, Pointer.NULL, 0);
        }
        else
        {
            Memory data = new Memory(array.length * 32 / 8);
            data.write((long) 0, array, 0, array.length);
            return update(Types.IntArray, 4, data, array.length);
        }
    }
    
    /**
     * Converts the Variant to an array of int
     */
    public int[] toIntArray() throws General
    {
        // getNItems returns 0 on a failed query, so a failure here yields an empty array rather
        // than an exception.
        int nitems = getNItems();
        if(nitems < 0)
            return null;
        if(nitems == 0)
            return new int[0];
        else
        {
            Memory data = new Memory(nitems * 32/8);
            // The element size 4 and the item count are passed explicitly so getData does not
            // treat the buffer as one item.
            getData(Types.IntArray, data, nitems*32/8, 4, nitems);
            return data.getIntArray(0, nitems);
        }
    }
    
    /**
     * Creates a new variant with the array data
     *
     * @param id variant id
     * @param array entry data
     */
    public Variant(int id, byte[] array) throws General
    {
        createArray(id, null, array);
    }
    
    /**
     * Creates a new variant with the array data
     *
     * @param name variant name
     * @param array entry data
     */
    public Variant(String name, byte[] array) throws General
    {
        createArray(0, name, array);
    }
    
    /**
     * Creates a new variant with the array data
     *
     * @param id variant id
     * @param name variant name
     * @param array entry data
     */
    public final Variant createArray(int id, String name, byte[] array) throws General
    {
        if(array == null)
        {
            // A null array gives a UintArray variant with element size 1 and no items.
            return create(id, name, Types.UintArray, 1, Pointer.NULL, 0);
        }
        else
        {
            Memory data = new Memory(array.length);
            data.write((long) 0, array, 0, array.length);
            return create(id, name, Types.UintArray, 1, data, array.length);
        }
    }
    
    /**
     * Changes the Variant to represent an array entry
     *
     * @param array entry data
     */
    public Variant updateArray(byte[] array) throws General
    {
        if(array == null)
        {
            return update(Types.UintArray, 1, Pointer.NULL, 0);
        }
        else
        {
            Memory data = new Memory(array.length);
            data.write((long) 0, array, 0, array.length);
            return update(Types.UintArray, 1, data, array.length);
        }
    }
    
    /**
     * Converts the Variant to an array of bytes
     */
    public byte[] toByteArray() throws General
    {
        int nitems = getNItems();
        int size = getSize();
        // A negative product of item count and item size returns null.
        if(nitems * size < 0)
            return null;
        // The byte length is items times item size, so 3 items of 2 bytes give 6. The data is then
        // requested as 6 one-byte items.
        int length = nitems * size;
        if(length == 0)
            return new byte[0];
        else
        {
            Memory data = new Memory(length);
            getData(Types.UintArray, data, length, 1, length);
            return data.getByteArray(0, length);
        }
    }
    
    /**
     * Creates a new variant with the frame data
     *
     * @param id variant id
     * @param frame entry data
     */
    public Variant(int id, Frame frame) throws General
    {
        create(id, null, frame);
    }
    
    /**
     * Creates a new variant with the frame data
     *
     * @param name variant name
     * @param frame entry data
     */
    public Variant(String name, Frame frame) throws General
    {
        create(0, name, frame);
    }
    
    /**
     * Creates a new variant with the frame data
     *
     * @param id variant id
     * @param name variant name
     * @param frame entry data
     */
    public final Variant create(int id, String name, Frame frame) throws General
    {
        // A frame is 8 ints (32 bytes), written as x1, y1 through x4, y4. toFrame reads them back
        // in the same order, so both must change together.
        Memory data = new Memory(32);
        data.setInt(0, frame.x1);
        data.setInt(4, frame.y1);
        data.setInt(8, frame.x2);
        data.setInt(12, frame.y2);
        data.setInt(16, frame.x3);
        data.setInt(20, frame.y3);
        data.setInt(24, frame.x4);
        data.setInt(28, frame.y4);
        return create(id, name, Types.IntArray, 4, data, 8);
    }
    
    /**
     * Changes the Variant to represent a frame entry
     *
     * @param frame entry data
     */
    public Variant update(Frame frame) throws General
    {
        Memory data = new Memory(32);
        data.setInt(0, frame.x1);
        data.setInt(4, frame.y1);
        data.setInt(8, frame.x2);
        data.setInt(12, frame.y2);
        data.setInt(16, frame.x3);
        data.setInt(20, frame.y3);
        data.setInt(24, frame.x4);
        data.setInt(28, frame.y4);
        return update(Types.IntArray, 4, data, 8);
    }
    
    /**
     * Converts the Variant to a frame
     */
    public Frame toFrame() throws General
    {
        // Reads 8 four-byte items in the order that create and update write them.
        Memory data = new Memory(32);
        getData(Types.IntArray, data, 32, 4, 8);
        return new Frame(data.getIntArray(0, 8));
        
    }
    
    /**
     * ListT and NullT are marker types that select the list and null constructors. Their values
     * are not read.
     */
    public enum ListT
    {
        List
    }
    
    public enum NullT
    {
        Null
    }
    
    /**
     * Creates a new variant with the data list
     *
     * @param id variant id
     * @param listt empty list
     */
    public Variant(int id, Variant.ListT listt) throws General
    {
        createList(id, null);
    }
    
    /**
     * Creates a new variant with the data list
     *
     * @param name variant name
     * @param listt empty list
     */
    public Variant(String name, Variant.ListT listt) throws General
    {
        createList(0, name);
    }
    
    /**
     * Get a list sub-item by list index.
     *
     * @param ix the index of the list sub-item.
     *
     * @exception General
     *
     * @return The item found, as a new variant referencing the list entry.
     */
    public Variant at(int ix) throws General
    {
        return getListItem(ix);
    }
    
    /**
     * Creates a new variant with the data list
     *
     * @param id variant id
     * @param name variant name
     */
    public final Variant createList(int id, String name) throws General
    {
        // A list starts empty, with no data and zero items.
        return create(id, name, Types.List, 0, Pointer.NULL, 0);
    }
    
    /**
     * Converts an existing variant to an empty list value.
     */
    public Variant changeToList() throws General
    {
        return update(Types.List, 0, Pointer.NULL, 0);
    }
    
    /**
     * Adds a variant to the end of the internal variant list.
     *
     * @param item The variant that is to be added as a sub-item to the list.
     *
     * @return this
     */
    public Variant addListItem(Variant item) throws General
    {
        return addListItem(item, VariantPos.last());
    }
    
    /**
     * Adds a variant to the internal variant list.
     *
     * @param position This parameter specifies where the item is to be placed inside the internal
     * list.
     *
     * @param item The variant that is to be added as a sub-item to the list.
     *
     * @return this
     */
    public Variant addListItem(Variant item, VariantPos position) throws General
    {
        // The position's flags, id, name and index are copied field by field, and the item's
        // handle is passed as it stands.
        Core.gxParmVariantItem varItem = new Core.gxParmVariantItem();
        varItem.parent = _variant;
        varItem.flags = position.flags;
        varItem.id = position.id;
        varItem.name = position.name;
        varItem.ix = position.ix;
        varItem.item = item._variant;
        call(CallCodes.AddItem, varItem.Create());
        return this;
    }
    
    /**
     * Get a list sub-item by list index.
     *
     * @param index the index of the list sub-item.
     *
     * @return The item found, as a new variant referencing the list entry.
     */
    public Variant getListItem(int index) throws General
    {
        return getListItem(VariantPos.byIndex(index));
    }
    
    /**
     * Get a list sub-item.
     *
     * @param position specifies search criterias.
     *
     * @return The item found, as a new variant referencing the list entry.
     */
    public Variant getListItem(VariantPos position) throws General
    {
        Core.gxParmVariantItem varItem = new Core.gxParmVariantItem();
        varItem.parent = _variant;
        varItem.flags = position.flags;
        varItem.id = position.id;
        varItem.name = position.name;
        varItem.ix = position.ix;
        Memory m = varItem.Create();
        call(CallCodes.GetItem, m);
        varItem.Read(m);
        Variant res = new Variant();
        // The result holds the handle returned by the lookup, and this code sends no Ref for it.
        res._variant = varItem.item;
        return res;
    }
    
    /**
     * Gets a sub-child of the variant by id. If no matching child is found then a new child with
     * the id is created, added and returned.
     *
     * @param id specifies the child ID to match.
     */
    public Variant member(int id) throws General
    {
        return member(id, 0);
    }
    
    /**
     * Gets a sub-child of the variant by id and index. If no matching child is found and the index
     * is 0, then a new child with the id is created, added and returned.
     *
     * @param id specifies the child ID to match.
     *
     * @param ix specifies the child index to match.
     *
     * @exception EntryNotFound Thrown if ix is specified and no element was found.
     */
    public Variant member(int id, int ix) throws General
    {
        Variant res;
        try
        {
            res = getChild(id, ix);
        }
        catch(EntryNotFound Ex)
        {
            String searched = Ex.getMessage();
            // Only index 0 creates a missing child: a null variant with this id and no name,
            // appended through addChild. Any other index rethrows with the "[pr22] " prefix.
            if(ix != 0)
            {
                throw new EntryNotFound("[pr22] " + searched);
            }
            else
            {
                res = new Variant();
                res.create(id, null);
                addChild(res);
            }
        }
        return res;
    }
    
    /**
     * Gets a sub-child of the variant by name. If no matching child is found then a new child with
     * the name is created, added and returned.
     *
     * @param name The name to match against the named of children in the container
     */
    public Variant member(String name) throws General
    {
        return member(name, 0);
    }
    
    /**
     * Gets a sub-child of the variant by name and unique instance index. If no matching child is
     * found and the index is 0, then a new child with the name is created, added and returned.
     *
     * @param name The name to match against the named of children in the container
     *
     * @param ix the unique instance index for the name match.
     *
     * @exception EntryNotFound Thrown if ix is specified and no element was found.
     *
     */
    public Variant member(String name, int ix) throws General
    {
        Variant res;
        try
        {
            res = getChild(name, ix);
        }
        catch(EntryNotFound Ex)
        {
            // The same rule as the id form applies: index 0 creates and appends a named null child
            // with id 0, and any other index rethrows the original exception unchanged.
            if(ix != 0)
            {
                throw Ex;
            }
            else
            {
                res = new Variant();
                res.create(0, name);
                addChild(res);
            }
        }
        return res;
    }
    
    /**
     * Retrieves the number of children on an container item
     */
    public int getNChildren()
    {
        try
        {
            Core.gxParmGetVariantInfo varinfo = new Core.gxParmGetVariantInfo();
            varinfo.variant = _variant;
            varinfo.namebuff = null;
            varinfo.namebuffsize = 0;
            Memory m = varinfo.Create();
            call(CallCodes.GetInfo, m);
            varinfo.Read(m);
            return varinfo.nchildren;
        }
        catch (General ex)
        {
            Logger.getLogger(Variant.class.getName()).log(Level.SEVERE, null, ex);
            return 0;
        }
    }
    
    /**
     * Adds a Variant to the end of the internal variant container as a child item.
     *
     * @param item specifies the item to add as a child.
     *
     * @return this
     */
    public Variant addChild(Variant item) throws General
    {
        return addChild(item, VariantPos.last());
    }
    
    /**
     * Adds a Variant to the internal variant container as a child item.
     *
     * @param position specifies where the item is to be placed.
     *
     * @param item specifies the item to add as a child.
     *
     * @return this
     */
    public Variant addChild(Variant item, VariantPos position) throws General
    {
        Core.gxParmVariantItem varItem = new Core.gxParmVariantItem();
        varItem.parent = _variant;
        varItem.flags = position.flags;
        varItem.id = position.id;
        varItem.name = position.name;
        varItem.ix = position.ix;
        varItem.item = item._variant;
        call(CallCodes.AddChild, varItem.Create());
        return this;
    }
    
    /**
     * Gets a sub-child of the variant by child index.
     *
     * @param ix the index of the child
     *
     * @return The item found, as a new variant referencing the child entry.
     */
    public Variant getChildByIndex(int ix) throws General
    {
        return getChild(VariantPos.byIndex(ix));
    }
    
    /**
     * Gets a sub-child of the variant by id and index.
     *
     * @param id the ID of the child to search for.
     *
     * @param ix the unique index of the child of the variant.
     *
     * @return The item found, as a new variant referencing the child entry.
     */
    public Variant getChild(int id, int ix) throws General
    {
        return getChild(VariantPos.byId(id, ix));
    }
    
    /**
     * Gets a sub-child of the variant by name and index.
     *
     * @param ix the unique index of the child of the variant.
     *
     * @param name the name of the child to search for.
     *
     * @return The item found, as a new variant referencing the child entry.
     */
    public Variant getChild(String name, int ix) throws General
    {
        return getChild(VariantPos.byName(name, ix));
    }
    
    /**
     * Gets a sub-child of the variant.
     *
     * @param position specifies search criterias.
     *
     * @return The item found, as a new variant referencing the child entry.
     */
    public Variant getChild(VariantPos position) throws General
    {
        Core.gxParmVariantItem varItem = new Core.gxParmVariantItem();
        varItem.parent = _variant;
        varItem.flags = position.flags;
        varItem.id = position.id;
        varItem.name = position.name;
        varItem.ix = position.ix;
        // The item handle is cleared before the lookup. The found handle is read back from the
        // same memory.
        varItem.item = Pointer.NULL;
        Memory m = varItem.Create();
        call(CallCodes.GetChild, m);
        varItem.Read(m);
        Variant res = new Variant();
        res._variant = varItem.item;
        return res;
    }
    
    private Variant create(int id, String name, Variant.Types type, int size, Pointer data, int nitems) throws General
    {
        // Releases any handle this instance already holds before a new one is created, so
        // re-creating an existing Variant does not keep the old native variant referenced through
        // this object.
        leave();
        Core.gxParmUpdateVariant parmVar = new Core.gxParmUpdateVariant();
        // A null variant handle asks the library for a new variant. The created handle is read
        // back from the same memory block.
        parmVar.variant = Pointer.NULL;
        parmVar.id = id;
        parmVar.name = name;
        parmVar.type = type.id;
        parmVar.size = size;
        parmVar.nitems = nitems;
        parmVar.data = data;
        Memory m = parmVar.Create();
        call(CallCodes.Create, m);
        parmVar.Read(m);
        _variant = parmVar.variant;
        return this;
    }
    
    /**
     * Changes the type and data of the existing handle in place. The id and name fields of the
     * request are left unset.
     */
    private Variant update(Variant.Types type, int size, Pointer data, int nitems) throws General
    {
        Core.gxParmUpdateVariant parmVar = new Core.gxParmUpdateVariant();
        parmVar.variant = _variant;
        parmVar.type = type.id;
        parmVar.size = size;
        parmVar.nitems = nitems;
        parmVar.data = data;
        call(CallCodes.UpdateData, parmVar.Create());
        return this;
    }
    
    private Variant getData(Types type, Pointer target, int tgtlen, int size, int nitems) throws General
    {
        Core.gxParmConvertVariant parm = new Core.gxParmConvertVariant();
        parm.variant = _variant;
        parm.type = type.id;
        // A zero size or item count means a single item filling the whole target. For example,
        // toInt passes tgtlen 4 and gets size 4 with nitems 1.
        parm.size = size != 0 ? size : tgtlen;
        parm.nitems = nitems != 0 ? nitems : 1;
        parm.target = target;
        parm.tgtlen = tgtlen;
        Memory m = parm.Create();
        call(CallCodes.Convert, m);
        return this;
    }
    
    /**
     * Retrieves an item by its path.
     *
     * @param path
     *
     * @return The item found, as a new variant referencing the entry.
     *
     * @exception General
     */
    public Variant getItemByPath(String path) throws General
    {
        Variant res = new Variant();
        Core.gxParmGetVariantByPath parm = new Core.gxParmGetVariantByPath();
        parm.root = _variant;
        parm.path = path;
        Memory m = parm.Create();
        // Called on res before its handle is set. call reads no instance state, so this is the
        // same as calling it on this.
        res.call(CallCodes.GetByPath, m);
        parm.Read(m);
        res._variant = parm.item;
        return res;
    }
    
    public enum Types
    {
        Null(0x0000),
        Int(0x0001),
        Uint(0x0002),
        Float(0x0003),
        DateTime(0x0004),
        Array(0x0040),
        /**
         * Array types are the scalar code with the 0x40 flag set, so Int 0x01 becomes IntArray
         * 0x41.
         */
        IntArray(Int.id | Array.id),
        UintArray(Uint.id | Array.id),
        FloatArray(Float.id | Array.id),
        DateTimeArray(DateTime.id | Array.id),
        List(0x0080),
        Binary(0x0081),
        Ascii(0x0082),
        Unicode(0x0083),
        Container(0x0084),
        ACAscii((0x1000 | Ascii.id)),
        /**
         * The bits OR'd in here already lie inside the base code. 0x1000 | 0x03 | 0x83 is 0x1083,
         * the same as 0x1000 | 0x83.
         */
        ACUnicode((0x1000 | Float.id | Unicode.id)),
        ASAscii((0x2000 | Ascii.id)),
        /**
         * Likewise 0x2000 | 0x01 | 0x83 gives 0x2083, since 0x01 is already set in 0x83.
         */
        ASUnicode((0x2000 | Int.id | Unicode.id)),
        /**
         * Unknown shares code 0 with Null. fromInteger scans in declaration order, so code 0
         * always maps to Null, and Unknown is returned only for codes that match no constant.
         */
        Unknown(0x0000);
        final int id;

        Types(int id)
        {
            this.id = id;
        }

        static Types fromInteger(int x)
        {
            // Returns the first constant whose code matches, so declaration order decides
            // duplicates.
            for(Types t : values())
                if(t.id == x)
                    return t;
            return Unknown;
        }
    }

    /**
     * Calls a function in the Variant interface. This is done
     * by calling the general gx_call with the Variant code.
     * @param code command code
     * @param parm Input parameter memory buffer
     * @return this
     * @throws General
     */
    final Variant call(int code, Pointer parm) throws General
    {
        // A fresh handle object is built for every call, and no instance field is read. call
        // therefore works the same on a Variant whose handle is null.
        Core.gxHANDLE h = new Core.gxHANDLE();
        int retcode = Core.GX_CALL.gxlib.gx_call(h.handle, code, parm);
        // A zero return code means the call failed. The exception comes from
        // General.throwException.
        if(retcode == 0)
        {
            General.throwException();
        }
        return this;
    }    
    
    
    /**
     * Command codes for gx_call. All share the 0x1004 high half, and VariantCallCodes has the same
     * value as Ref.
     */
    private class CallCodes
    {
        public static final int VariantCallCodes = 0x10040000;
        /*
         * Variant interface
         */
        public static final int Ref = 0x10040000;
        public static final int Unref = 0x10040001;
        public static final int Duplicate = 0x10040004;
        public static final int Create = 0x1004001e;
        public static final int Update = 0x1004001f;
        public static final int UpdateData = 0x10040020;
        public static final int Convert = 0x10040008;
        public static final int GetItem = 0x10040023;
        public static final int CutItem = 0x10040024;
        public static final int FindItem = 0x10040025;
        public static final int AddItem = 0x10040026;
        public static final int GetChild = 0x10040027;
        public static final int CutChild = 0x10040028;
        public static final int FindChild = 0x10040029;
        public static final int AddChild = 0x1004002a;
        public static final int GetValue = 0x10040013;
        public static final int CutValue = 0x10040014;
        public static final int AddValue = 0x10040016;
        public static final int GetByPath = 0x10040018;
        public static final int ConvertByPath = 0x1004001a;
        public static final int ChangeId = 0x1004001d;
        public static final int ChangeName = 0x10040021;
        public static final int GetInfo = 0x10040022;        
    }
    
    /**
     * Replaces the handle without releasing the one already held. If the old handle is owned here,
     * leave must be called first.
     */
    Pointer setPointer(Pointer ptr)
    {
        _variant = ptr;
        return ptr;
    }
    
    Pointer getPointer()
    {
        return _variant;
    }
}
