/*
 * Host stand-in for the variant calls (0x1004xxxx, Pr22.Util.Variant.CallCodes): the real thing,
 * in Java. A variant has an id, a name, a type with its data, children and, for a List, items.
 * Its handle is an opaque native pointer; Ref / Unref count references, and a parent holds one
 * reference on each of its children and items. All calls take one lock, so finalizers running on
 * other threads are safe. The other host parts build and read trees through V.
 */
package gxhost;

import PrIns.Core;
import PrIns.Exceptions.DataOutOfRange;
import PrIns.Exceptions.EntryNotFound;
import PrIns.Exceptions.General;
import PrIns.Exceptions.InvalidFunction;
import PrIns.Exceptions.InvalidParameter;

import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Maps each variant to the address of its own 8-byte native block, registered in the handles map
 * when the variant is built. Handles given out go through out(), and at() turns one back into its
 * variant or throws InvalidParameter. call() takes the shared lock and dispatches a call code to a
 * handler. The handler overlays the matching Core parameter struct on the pointer, resolves
 * handles with at(), and writes results back with writeField(). When release() brings a count to
 * zero or below, it drops the handle from the map and releases every child and item in turn.
 */
public class Variants
{
    public static final int Null = 0, Int = 1, Uint = 2, Float = 3, Array = 0x40, IntArray = 0x41,
        UintArray = 0x42, FloatArray = 0x43, List = 0x80, Binary = 0x81, Ascii = 0x82, Unicode = 0x83;

    static final Object lock = new Object();
    private static final Map<Long, V> handles = new ConcurrentHashMap<>();

    /** One variant. */
    public static class V
    {
        public int id;
        public String name;
        public int type;
        public int size;
        public int nitems;
        public byte[] data = new byte[0];
        public String text;
        public final List<V> children = new ArrayList<>();
        public final List<V> items = new ArrayList<>();
        /** Extra content another host part keeps with the variant (the image a field was read off). */
        public Object payload;
        int refs;
        final Memory handle = new Memory(8);

        V(int id, String name)
        {
            this.id = id;
            this.name = name;
            synchronized(lock)
            {
                handles.put(Pointer.nativeValue(handle), this);
            }
        }

        public static V nul(int id)
        {
            return new V(id, null);
        }

        public static V list(int id)
        {
            V v = new V(id, null);
            v.type = List;
            return v;
        }

        public static V of(int id, int value)
        {
            V v = new V(id, null);
            v.setInts(Int, new int[]{value});
            return v;
        }

        public static V of(int id, String value)
        {
            V v = new V(id, null);
            v.setText(value);
            return v;
        }

        public static V ints(int id, int... values)
        {
            V v = new V(id, null);
            v.setInts(IntArray, values);
            return v;
        }

        public static V bytes(int id, byte[] value)
        {
            V v = new V(id, null);
            v.type = Binary;
            v.size = 1;
            v.nitems = value.length;
            v.data = value.clone();
            return v;
        }

        void setInts(int type, int[] values)
        {
            ByteBuffer b = ByteBuffer.allocate(values.length * 4).order(ByteOrder.nativeOrder());
            for(int x : values)
                b.putInt(x);
            this.type = type;
            this.size = 4;
            this.nitems = values.length;
            this.data = b.array();
            this.text = null;
        }

        void setText(String value)
        {
            type = Unicode;
            text = value;
            size = value == null ? 0 : value.length() + 1;
            nitems = value == null ? 0 : 1;
            data = new byte[0];
        }

        /** Adds a child; the parent takes its own reference. */
        public V add(V child)
        {
            synchronized(lock)
            {
                child.refs++;
                children.add(child);
            }
            return this;
        }

        /** Adds a list item; the list takes its own reference. */
        public V item(V item)
        {
            synchronized(lock)
            {
                item.refs++;
                items.add(item);
            }
            return this;
        }

        /** Takes a reference for a holder inside the host (a module keeping a tree). */
        public V keep()
        {
            synchronized(lock)
            {
                refs++;
            }
            return this;
        }

        /** Releases a reference taken with keep(). */
        public void drop()
        {
            synchronized(lock)
            {
                release();
            }
        }

        /** The first child with this id, or null. */
        public V child(int cid)
        {
            synchronized(lock)
            {
                for(V c : children)
                    if(c.id == cid)
                        return c;
                return null;
            }
        }

        /** The handle for a caller, with a new reference that the caller's Unref releases. */
        public Pointer out()
        {
            synchronized(lock)
            {
                refs++;
                return handle;
            }
        }

        /** The value as a long (numbers and the first array item). */
        public long toLong() throws General
        {
            if(type == Unicode || type == Ascii)
            {
                try
                {
                    return Long.parseLong(text.trim());
                }
                catch(RuntimeException ex)
                {
                    throw new InvalidParameter("[gx] not a number: " + text);
                }
            }
            if(type == Float || type == FloatArray)
                return (long) toDouble();
            if(nitems < 1 || data.length < size)
                throw new InvalidParameter("[gx] no value to convert");
            ByteBuffer b = ByteBuffer.wrap(data).order(ByteOrder.nativeOrder());
            switch(size)
            {
                case 1: return type == Int ? b.get(0) : b.get(0) & 0xFF;
                case 2: return type == Int ? b.getShort(0) : b.getShort(0) & 0xFFFF;
                case 4: return type == Int || type == IntArray ? b.getInt(0) : b.getInt(0) & 0xFFFFFFFFL;
                default: return b.getLong(0);
            }
        }

        public double toDouble() throws General
        {
            if(type == Float || type == FloatArray)
            {
                ByteBuffer b = ByteBuffer.wrap(data).order(ByteOrder.nativeOrder());
                return size == 4 ? b.getFloat(0) : b.getDouble(0);
            }
            if(type == Unicode || type == Ascii)
            {
                try
                {
                    return Double.parseDouble(text.trim());
                }
                catch(RuntimeException ex)
                {
                    throw new InvalidParameter("[gx] not a number: " + text);
                }
            }
            return toLong();
        }

        /** The value as text. */
        public String toText() throws General
        {
            switch(type)
            {
                case Null: return "";
                case Unicode: case Ascii: return text == null ? "" : text;
                case Float: return Double.toString(toDouble());
                case Int: case Uint: return Long.toString(toLong());
                case IntArray: case UintArray:
                {
                    StringBuilder sb = new StringBuilder();
                    for(int x : toInts())
                        sb.append(sb.length() > 0 ? "," : "").append(x);
                    return sb.toString();
                }
                default: throw new InvalidFunction("[gx] no text form of type " + type);
            }
        }

        /** The items of a number or array as ints. */
        public int[] toInts() throws General
        {
            if(type == Unicode || type == Ascii || type == Float || type == FloatArray)
                return new int[]{(int) toLong()};
            if(type == Null || type == List)
                return new int[0];
            ByteBuffer b = ByteBuffer.wrap(data).order(ByteOrder.nativeOrder());
            int n = size == 0 ? 0 : data.length / size;
            int[] res = new int[n];
            for(int i = 0; i < n; i++)
            {
                switch(size)
                {
                    case 1: res[i] = type == Int || type == IntArray ? b.get(i) : b.get(i) & 0xFF; break;
                    case 2: res[i] = type == Int || type == IntArray ? b.getShort(2 * i) : b.getShort(2 * i) & 0xFFFF; break;
                    case 4: res[i] = b.getInt(4 * i); break;
                    default: res[i] = (int) b.getLong(8 * i); break;
                }
            }
            return res;
        }

        /** The raw bytes (arrays, binary, text as its characters and the terminating zero). */
        public byte[] toBytes()
        {
            if(type == Unicode || type == Ascii)
                return text == null ? new byte[0] : (text + "\0").getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
            return data;
        }

        /** A deep copy with no references from outside. */
        public V copy()
        {
            V v = new V(id, name);
            v.type = type;
            v.size = size;
            v.nitems = nitems;
            v.data = data.clone();
            v.text = text;
            v.payload = payload;
            synchronized(lock)
            {
                for(V c : children)
                    v.add(c.copy());
                for(V i : items)
                    v.item(i.copy());
            }
            return v;
        }

        void release()
        {
            if(--refs > 0)
                return;
            handles.remove(Pointer.nativeValue(handle));
            for(V c : children)
                c.release();
            for(V i : items)
                i.release();
        }
    }

    /** The variant behind a handle. */
    public static V at(Pointer p) throws General
    {
        V v = p == null ? null : handles.get(Pointer.nativeValue(p));
        if(v == null)
            throw new InvalidParameter("[gx] invalid variant handle");
        return v;
    }

    static void call(int code, Pointer p) throws General
    {
        synchronized(lock)
        {
            switch(code)
            {
                case 0x10040000: at(p).refs++; break;
                case 0x10040001: at(p).release(); break;
                case 0x10040004: duplicate(p); break;
                case 0x1004001e: create(p); break;
                case 0x10040020: updateData(p); break;
                case 0x10040008: convert(p); break;
                case 0x10040023: get(p, true); break;
                case 0x10040027: get(p, false); break;
                case 0x10040026: add(p, true); break;
                case 0x1004002a: add(p, false); break;
                case 0x10040018: byPath(p); break;
                case 0x1004001d:
                {
                    Core.gxParmUpdateVariantID q = new Core.gxParmUpdateVariantID().over(p);
                    at(q.variant).id = q.id;
                    break;
                }
                case 0x10040021:
                {
                    Core.gxParmUpdateVariant q = new Core.gxParmUpdateVariant().over(p);
                    at(q.variant).name = q.name;
                    break;
                }
                case 0x10040022: info(p); break;
                default: throw new InvalidFunction("[gx] unknown variant call 0x" + Integer.toHexString(code));
            }
        }
    }

    private static void duplicate(Pointer p) throws General
    {
        Core.gxParmDuplicateVariant q = new Core.gxParmDuplicateVariant().over(p);
        q.target = at(q.source).copy().out();
        q.writeField("target");
    }

    private static void setData(V v, Core.gxParmUpdateVariant q) throws General
    {
        int type = q.type;
        if(type == Unicode || type == Ascii)
        {
            if(q.data == null || q.size == 0)
                v.setText(null);
            else
                v.setText(type == Unicode ? q.data.getWideString(0) : q.data.getString(0, "ISO-8859-1"));
            v.type = type;
            return;
        }
        if(type == List || type == Null)
        {
            v.type = type;
            v.size = 0;
            v.nitems = 0;
            v.data = new byte[0];
            v.text = null;
            return;
        }
        if(q.size < 0 || q.nitems < 0)
            throw new InvalidParameter("[gx] (size)");
        v.type = type;
        v.size = q.size;
        v.nitems = q.nitems;
        v.text = null;
        v.data = q.data == null ? new byte[0] : q.data.getByteArray(0, q.size * q.nitems);
    }

    private static void create(Pointer p) throws General
    {
        Core.gxParmUpdateVariant q = new Core.gxParmUpdateVariant().over(p);
        V v = new V(q.id, q.name);
        setData(v, q);
        q.variant = v.out();
        q.writeField("variant");
    }

    private static void updateData(Pointer p) throws General
    {
        Core.gxParmUpdateVariant q = new Core.gxParmUpdateVariant().over(p);
        V v = at(q.variant);
        if(q.type != List)
        {
            for(V i : v.items)
                i.release();
            v.items.clear();
        }
        setData(v, q);
    }

    private static void info(Pointer p) throws General
    {
        Core.gxParmGetVariantInfo q = new Core.gxParmGetVariantInfo().over(p);
        V v = at(q.variant);
        q.id = v.id;
        q.type = v.type;
        q.size = v.size;
        q.nitems = v.type == List ? v.items.size() : v.nitems;
        q.nchildren = v.children.size();
        for(String f : new String[]{"id", "type", "size", "nitems", "nchildren"})
            q.writeField(f);
        Pointer buf = q.slot("namebuff");
        if(buf != null && q.namebuffsize > 0)
        {
            String name = v.name == null ? "" : v.name;
            if(name.length() >= q.namebuffsize)
                name = name.substring(0, q.namebuffsize - 1);
            buf.setWideString(0, name);
        }
    }

    private static void convert(Pointer p) throws General
    {
        Core.gxParmConvertVariant q = new Core.gxParmConvertVariant().over(p);
        V v = at(q.variant);
        if(q.target == null)
            throw new InvalidParameter("[gx] (target)");
        switch(q.type)
        {
            case Int: case Uint:
                if(q.tgtlen < q.size)
                    throw new DataOutOfRange("[gx] (tgtlen)");
                if(q.size == 8)
                    q.target.setLong(0, v.toLong());
                else
                    q.target.setInt(0, (int) v.toLong());
                break;
            case Float:
                if(q.tgtlen < q.size)
                    throw new DataOutOfRange("[gx] (tgtlen)");
                if(q.size == 8)
                    q.target.setDouble(0, v.toDouble());
                else
                    q.target.setFloat(0, (float) v.toDouble());
                break;
            case Unicode:
            {
                String s = v.toText();
                if((s.length() + 1L) * Native.WCHAR_SIZE > q.tgtlen)
                    throw new DataOutOfRange("[gx] the text does not fit in the buffer");
                q.target.setWideString(0, s);
                break;
            }
            case IntArray:
            {
                int[] a = v.toInts();
                if(a.length < q.nitems || q.nitems * 4L > q.tgtlen)
                    throw new DataOutOfRange("[gx] (nitems)");
                q.target.write(0, a, 0, q.nitems);
                break;
            }
            case UintArray:
            {
                byte[] b = v.toBytes();
                int n = Math.min(q.nitems * Math.max(1, q.size), q.tgtlen);
                if(b.length < n)
                    throw new DataOutOfRange("[gx] (nitems)");
                q.target.write(0, b, 0, n);
                break;
            }
            default: throw new InvalidFunction("[gx] no conversion to type " + q.type);
        }
    }

    private static final int ById = 0x01, ByIndex = 0x02, ByOrderAndId = 0x04, ByName = 0x08,
        ByOrderAndName = 0x20, Append = 0x100, Last = 0x200;

    /** The index in list of the element that flags/id/name/ix select, or -1. */
    static int find(List<V> list, int flags, int id, String name, int ix)
    {
        if((flags & Last) != 0)
            return list.size() - 1;
        boolean byId = (flags & (ById | ByOrderAndId)) != 0;
        boolean byName = (flags & (ByName | ByOrderAndName)) != 0;
        if(!byId && !byName)
            return (flags & ByIndex) != 0 && ix >= 0 && ix < list.size() ? ix : -1;
        boolean order = (flags & (ByOrderAndId | ByOrderAndName)) != 0;
        int seen = 0;
        for(int i = 0; i < list.size(); i++)
        {
            V e = list.get(i);
            if(byId && e.id != id || byName && !java.util.Objects.equals(e.name, name))
                continue;
            if((flags & ByIndex) != 0 ? i == ix : !order || seen == ix)
                return i;
            seen++;
        }
        return -1;
    }

    private static String what(int flags, int id, String name, int ix)
    {
        return "[gx] no entry (" + ((flags & (ById | ByOrderAndId)) != 0 ? "id=" + id + " " : "")
            + (name != null ? "name=" + name + " " : "") + "ix=" + ix + ")";
    }

    private static void get(Pointer p, boolean item) throws General
    {
        Core.gxParmVariantItem q = new Core.gxParmVariantItem().over(p);
        V parent = at(q.parent);
        List<V> list = item ? parent.items : parent.children;
        int i = find(list, q.flags, q.id, q.name, q.ix);
        if(i < 0)
            throw new EntryNotFound(what(q.flags, q.id, q.name, q.ix));
        q.item = list.get(i).out();
        q.writeField("item");
    }

    private static void add(Pointer p, boolean item) throws General
    {
        Core.gxParmVariantItem q = new Core.gxParmVariantItem().over(p);
        V parent = at(q.parent);
        V v = at(q.item);
        if(item && parent.type != List)
            throw new InvalidParameter("[gx] not a list");
        List<V> list = item ? parent.items : parent.children;
        int flags = q.flags & ~(Append | Last);
        int i = flags == 0 ? list.size() : find(list, flags, q.id, q.name, q.ix);
        if(i < 0 && (q.flags & (Append | Last)) != 0)
            i = list.size();
        if(i < 0)
            throw new EntryNotFound(what(q.flags, q.id, q.name, q.ix));
        v.refs++;
        list.add(i, v);
    }

    private static void byPath(Pointer p) throws General
    {
        Core.gxParmGetVariantByPath q = new Core.gxParmGetVariantByPath().over(p);
        V cur = at(q.root);
        if(q.path == null)
            throw new InvalidParameter("[gx] (path)");
        for(String comp : q.path.split("/"))
        {
            List<V> list = cur.children;
            String[] conds = comp.split(",");
            int from = 0;
            if(conds.length > 0 && (conds[0].equals("L") || conds[0].equals("C")))
            {
                list = conds[0].equals("L") ? cur.items : cur.children;
                from = 1;
            }
            Integer id = null, value = null;
            String name = null;
            int x = 0;
            for(int c = from; c < conds.length; c++)
            {
                String cond = conds[c].trim();
                if(cond.isEmpty())
                    continue;
                if(cond.length() < 2 || cond.charAt(1) != '=')
                    throw new InvalidParameter("[gx] bad path: " + q.path);
                String arg = cond.substring(2);
                try
                {
                    switch(cond.charAt(0))
                    {
                        case 'D': id = Integer.decode(arg); break;
                        case 'V': value = Integer.decode(arg); break;
                        case 'N': name = arg; break;
                        case 'X': x = Integer.decode(arg); break;
                        default: throw new InvalidParameter("[gx] bad path: " + q.path);
                    }
                }
                catch(NumberFormatException ex)
                {
                    throw new InvalidParameter("[gx] bad path: " + q.path);
                }
            }
            V found = null;
            int seen = 0;
            for(V e : list)
            {
                if(id != null && e.id != id || name != null && !name.equals(e.name))
                    continue;
                if(value != null)
                {
                    try
                    {
                        if(e.type == List || e.type == Null || e.toLong() != value)
                            continue;
                    }
                    catch(General ex)
                    {
                        continue;
                    }
                }
                if(seen++ == x)
                {
                    found = e;
                    break;
                }
            }
            if(found == null)
                throw new EntryNotFound("[gx] no entry for path " + q.path);
            cur = found;
        }
        q.item = cur.out();
        q.writeField("item");
    }
}
