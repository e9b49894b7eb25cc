/*
 * Stand-in for the missing PrIns core (our own code, written from its callers in src/): module
 * handles, the gx_call entry point and the request blocks of the variant and image calls. The
 * object behind GX_CALL.gxlib is the host stand-in in stubs/gxhost.
 */
package PrIns;

import PrIns.Exceptions.General;

import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.DefaultTypeMapper;
import com.sun.jna.FromNativeContext;
import com.sun.jna.StructureWriteContext;
import com.sun.jna.ToNativeContext;
import com.sun.jna.TypeConverter;
import com.sun.jna.WString;

import java.util.ArrayList;
import java.util.List;

public class Core
{
    public static class gxHANDLE
    {
        public int handle;
    }

    /** The entry points of the host library. Each returns 0 (a string: null) on failure. */
    public interface GX_CALL
    {
        GX_CALL gxlib = new gxhost.Host();

        int gx_call(int handle, int code, Pointer param);
        int gx_openmodule(String module, String instance);
        int gx_closehandle(int handle);
        int gx_setmoduleproperty(int handle, String name, String value);
        String gx_getmoduleproperty(int handle, String name);
        int gx_globalfree(Pointer mem);
        int gx_geterror();
        String gx_geterrormessage();
    }

    public static class gxModule
    {
        public final gxHANDLE handle = new gxHANDLE();

        public gxModule()
        {
        }

        public gxModule(String module, String instance) throws General
        {
            handle.handle = GX_CALL.gxlib.gx_openmodule(module, instance);
            if(handle.handle == 0)
                General.throwException();
        }

        public void Call(int code, Pointer param) throws General
        {
            if(GX_CALL.gxlib.gx_call(handle.handle, code, param) == 0)
                General.throwException();
        }

        public void setProperty(String name, String value) throws General
        {
            if(GX_CALL.gxlib.gx_setmoduleproperty(handle.handle, name, value) == 0)
                General.throwException();
        }

        public String getProperty(String name) throws General
        {
            String value = GX_CALL.gxlib.gx_getmoduleproperty(handle.handle, name);
            if(value == null)
                General.throwException();
            return value;
        }

        public void setIntProperty(String name, int value) throws General
        {
            setProperty(name, Integer.toString(value));
        }

        public int getIntProperty(String name) throws General
        {
            try
            {
                return Integer.parseInt(getProperty(name).trim());
            }
            catch(NumberFormatException ex)
            {
                throw new Exceptions.InvalidParameter("[gx] (" + name + ")");
            }
        }

        public boolean isValid()
        {
            return handle.handle != 0;
        }

        public void close()
        {
            if(handle.handle != 0)
                GX_CALL.gxlib.gx_closehandle(handle.handle);
            handle.handle = 0;
        }

        public void GlobalFree(Pointer mem) throws General
        {
            if(mem != null && GX_CALL.gxlib.gx_globalfree(mem) == 0)
                General.throwException();
        }
    }

    /**
     * A request block: a structure whose strings are wchar_t strings and whose byte arrays are
     * passed as a pointer to their length (int) followed by the bytes. Create() writes it into its
     * own native memory, Read() copies the block back after the call.
     */
    public static abstract class ParamStructureBase extends Structure
    {
        private static final DefaultTypeMapper mapper = new DefaultTypeMapper();
        static
        {
            mapper.addTypeConverter(String.class, new TypeConverter()
            {
                public Object toNative(Object value, ToNativeContext context)
                {
                    return value == null ? null : new WString((String) value);
                }

                public Object fromNative(Object value, FromNativeContext context)
                {
                    return value == null ? null : value.toString();
                }

                public Class<?> nativeType()
                {
                    return WString.class;
                }
            });
            mapper.addTypeConverter(byte[].class, new TypeConverter()
            {
                public Object toNative(Object value, ToNativeContext context)
                {
                    if(value == null)
                        return null;
                    byte[] b = (byte[]) value;
                    Memory m = new Memory(4 + Math.max(1, b.length));
                    m.setInt(0, b.length);
                    m.write(4, b, 0, b.length);
                    if(context instanceof StructureWriteContext)
                        ((ParamStructureBase) ((StructureWriteContext) context).getStructure()).kept.add(m);
                    return m;
                }

                public Object fromNative(Object value, FromNativeContext context)
                {
                    Pointer p = (Pointer) value;
                    return p == null ? null : p.getByteArray(4, p.getInt(0));
                }

                public Class<?> nativeType()
                {
                    return Pointer.class;
                }
            });
        }

        private final List<Memory> kept = new ArrayList<>();

        protected ParamStructureBase()
        {
            super(mapper);
        }

        public Memory Create()
        {
            write();
            return (Memory) getPointer();
        }

        public void Read(Memory mem)
        {
            if(mem != getPointer())
                useMemory(mem);
            read();
        }

        public static int getCharSize()
        {
            return Native.WCHAR_SIZE;
        }

        /** Host side: lays the block over the caller's memory and reads it. */
        public <T extends ParamStructureBase> T over(Pointer mem)
        {
            useMemory(mem);
            read();
            @SuppressWarnings("unchecked") T self = (T) this;
            return self;
        }

        /** Host side: the pointer stored in a field (a caller's buffer). */
        public Pointer slot(String field)
        {
            return getPointer().getPointer(fieldOffset(field));
        }

        /** Host side: stores a pointer (a buffer handed to the caller) in a field of the block. */
        public void setSlot(String field, Pointer value)
        {
            getPointer().setPointer(fieldOffset(field), value);
        }
    }

    @Structure.FieldOrder({"variant", "id", "namebuff", "namebuffsize", "type", "size", "nitems", "nchildren"})
    public static class gxParmGetVariantInfo extends ParamStructureBase
    {
        public Pointer variant;
        public int id;
        public String namebuff;
        public int namebuffsize;
        public int type;
        public int size;
        public int nitems;
        public int nchildren;
    }

    @Structure.FieldOrder({"variant", "id"})
    public static class gxParmUpdateVariantID extends ParamStructureBase
    {
        public Pointer variant;
        public int id;
    }

    @Structure.FieldOrder({"variant", "id", "name", "type", "size", "nitems", "data"})
    public static class gxParmUpdateVariant extends ParamStructureBase
    {
        public Pointer variant;
        public int id;
        public String name;
        public int type;
        public int size;
        public int nitems;
        public Pointer data;
    }

    @Structure.FieldOrder({"source", "target"})
    public static class gxParmDuplicateVariant extends ParamStructureBase
    {
        public Pointer source;
        public Pointer target;
    }

    @Structure.FieldOrder({"parent", "flags", "id", "name", "ix", "item"})
    public static class gxParmVariantItem extends ParamStructureBase
    {
        public Pointer parent;
        public int flags;
        public int id;
        public String name;
        public int ix;
        public Pointer item;
    }

    @Structure.FieldOrder({"variant", "type", "size", "nitems", "target", "tgtlen"})
    public static class gxParmConvertVariant extends ParamStructureBase
    {
        public Pointer variant;
        public int type;
        public int size;
        public int nitems;
        public Pointer target;
        public int tgtlen;
    }

    @Structure.FieldOrder({"root", "path", "item"})
    public static class gxParmGetVariantByPath extends ParamStructureBase
    {
        public Pointer root;
        public String path;
        public Pointer item;
    }

    @Structure.FieldOrder({"pimage", "format", "xsize", "ysize", "sline"})
    public static class gxParmCreateImage extends ParamStructureBase
    {
        public Pointer pimage;
        public int format;
        public int xsize;
        public int ysize;
        public int sline;
    }

    @Structure.FieldOrder({"pimage", "buffer", "buflen", "format"})
    public static class gxParmLoadRawPixels extends ParamStructureBase
    {
        public Pointer pimage;
        public Pointer buffer;
        public int buflen;
        public int format;
    }

    @Structure.FieldOrder({"pimage", "buffer", "buflen", "fileformat", "properties", "comments"})
    public static class gxParmSaveImageToMem2 extends ParamStructureBase
    {
        public Pointer pimage;
        public Pointer buffer;
        public Pointer buflen;
        public String fileformat;
        public Pointer properties;
        public Pointer comments;
    }

    @Structure.FieldOrder({"psrc", "pdest", "format", "xsize", "ysize", "sline"})
    public static class gxParmConvertImage extends ParamStructureBase
    {
        public Pointer psrc;
        public Pointer pdest;
        public int format;
        public int xsize;
        public int ysize;
        public int sline;
    }

    @Structure.FieldOrder({"target", "source"})
    public static class gxParmDuplicateImage extends ParamStructureBase
    {
        public Pointer target;
        public Pointer source;
    }

    @Structure.FieldOrder({"pimage", "varid", "variant"})
    public static class gxParmImageToVariant extends ParamStructureBase
    {
        public Pointer pimage;
        public int varid;
        public Pointer variant;
    }

    @Structure.FieldOrder({"variant", "pimage"})
    public static class gxParmImageFromVariant extends ParamStructureBase
    {
        public Pointer variant;
        public Pointer pimage;
    }
}
