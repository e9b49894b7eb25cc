package Pr22.Imaging;

import Pr22.Processing.BinData;
import Pr22.Util.Variant;

import PrIns.Core;
import PrIns.Exceptions.General;

import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

import java.awt.Dimension;
import java.awt.image.BufferedImage;

/** Class for working with images at low level. */
public class RawImage
{
    /**
     * Image file formats.
     */
    public enum FileFormat
    {
        /**
         * Ids start at 1 and are also indexes into the format-name table in save, where slot 0 is
         * never selected.
         */
        Bmp(1),
        Jpeg(2),
        Jpeg2k_Stream(3),
        Jpeg2k(4),
        Raw(5),
        Png(6),
        Wsq(7);

        private final int id;

        FileFormat(int id)
        {
            this.id = id;
        }
    }

    /** Image pixel format enum. */
    public static enum PixelFormat
    {
        Undef(0),
        Gray(1),
        RGB555(2),
        BGR555(3),
        RGB565(4),
        BGR565(5),
        RGB(6),
        BGR(7),
        RGBA(8),
        BGRA(9),
        YUV422(10),
        Gray12(11),
        RGB12(12),
        BGR12(13),
        GBRG(14),
        BGGR(15),
        RGGB(16),
        GRBG(17);

        private final int id;

        private PixelFormat(int id)
        {
            this.id = id;
        }

        /**
         * Codes that match no listed format map to Undef.
         */
        static PixelFormat fromInteger(int code)
        {
            for (PixelFormat f : PixelFormat.values())
            {
                if (f.id == code)
                    return f;
            }

            return PixelFormat.Undef;
        }
    }

    //Pointer to Image record
    Pointer pimage = Pointer.NULL;

    /**
     * Default Ctor prepares empty manager. Use alloc() To create image
     * structure.
     */
    public RawImage()
    {
    }

    /**
     * Releases this object's reference on the native image. Errors are swallowed because a
     * finalizer has no caller to report them to.
     */
    @Override
    protected void finalize()
            throws Throwable
    {
        try
        {
            this._UnrefImage();
        }
        catch (General ex)
        {
            //Problem while destructing object.
        }
        super.finalize();
    }

    /**
     * Object ctor that takes over handle to same image. If building new image from new data,
     * this will result in changes to original object, because it will use same handle.
     * User should call duplicate to get duplicate of data.
     * @param copy Image to share.
     * @throws General
     */
    public RawImage(RawImage copy)
            throws General
    {
        // The reference is added before the pointer is shared, so each holder's finalizer releases
        // exactly one reference.
        copy._RefImage();
        this.pimage = copy.pimage;
    }

    /**
     * Check validity.
     * @return Is is valid ?
     */
    public boolean isValid()
    {
        try
        {
            // Any General raised by the validity check counts as invalid, including a NULL
            // pointer.
            call(CallCodes.IsValid, this.pimage);
        }
        catch (General ex)
        {
            return false;
        }
        return true;
    }


    /**
     * Pixel format of image.
     * @return Numeric pixel format.
     */
    int getPxFmt()
    {
        // The header starts with fields up to the data pointer at 0x8; later fields are shifted by
        // the pointer width. With 8-byte pointers the pixel format is at 0x0C + 8 = 20.
        if (this.pimage != Pointer.NULL)
        {
            return this.pimage.getInt(0x0C + Native.POINTER_SIZE);
        }

        // With no image record the code 0 is returned, which maps to Undef.
        return 0;
    }

    /**
     * Pixel format of image.
     * @return Pixel format.
     */
    public PixelFormat getPixelFormat()
    {
        return PixelFormat.fromInteger(getPxFmt());
    }

    /**
     * Image size.
     * @return Image Size.
     */
    public java.awt.Dimension getSize()
    {
        Dimension size = new Dimension();

        // With no image record the size stays 0 x 0.
        if (this.pimage != Pointer.NULL)
        {
            size.width = this.pimage.getInt(0x10 + Native.POINTER_SIZE);
            size.height = this.pimage.getInt(0x14 + Native.POINTER_SIZE);
        }

        return size;
    }

    /**
     * Stride, or size of horizontal line. Length in bytes.
     * @return Length in bytes of a horizontal line.
     */
    public int getSLine()
    {
        if (this.pimage != Pointer.NULL)
        {
            return this.pimage.getInt(0x18 + Native.POINTER_SIZE);
        }

        // -1 marks that there is no image record for stride, raw size and both resolutions.
        return -1;
    }

    /**
     * Pointer to image raw data. Can be NULL.
     * @return Raw data pointer.
     */
    public Pointer getRawData()
    {
        if (this.pimage != Pointer.NULL)
        {
            // The data pointer sits at 0x8, before the pointer-width shift that applies to the
            // later fields.
            return this.pimage.getPointer(0x8);
        }

        return Pointer.NULL;
    }

    /**
     * Size of Raw Data in bytes.
     * @return Raw data size.
     */
    public int getRawSize()
    {
        if (this.pimage != Pointer.NULL)
        {
            return this.pimage.getInt(0x08 + Native.POINTER_SIZE);
        }

        return -1;
    }

    /**
     * Horizontal resolution.
     * @return Horizontal resolution.
     */
    public int getHRes()
    {
        if (this.pimage != Pointer.NULL)
        {
            return this.pimage.getInt(0x1C + Native.POINTER_SIZE);
        }

        return -1;
    }

    /**
     * Vertical resolution.
     * @return Vertical resolution.
     */
    public int getVRes()
    {
        if (this.pimage != Pointer.NULL)
        {
            return this.pimage.getInt(0x20 + Native.POINTER_SIZE);
        }

        return -1;
    }

    /**
     * Allocates image raw structure.
     * Destroys old image.
     * @throws General System call errors.
     */
    RawImage alloc()
            throws General
    {
        // Releases the old record first so the replaced image does not keep a reference held by
        // this object.
        if (this.pimage != Pointer.NULL)
            this._UnrefImage();

        // Pointer-sized slot, zeroed, into which the native allocator writes the new record
        // pointer.
        Memory m = new Memory(Native.POINTER_SIZE);
        m.setPointer(0, Pointer.NULL);
        call(CallCodes.Alloc, m);
        this.pimage = m.getPointer(0);
        return this;
    }

    /**
     * Creates an empty image with specified pixel format, sline and size.
     * @param Format Pixel format.
     * @param xsize Image width.
     * @param ysize Image height.
     * @param SLine Line length in bytes.
     * @return This image.
     * @throws General
     */
    public RawImage create(PixelFormat Format,
                           int xsize,
                           int ysize,
                           int SLine)
            throws General
    {
        Core.gxParmCreateImage parm = new Core.gxParmCreateImage();

        // The native call may replace the record, so the pointer is read back after the call.
        parm.pimage = this.pimage;
        parm.format = Format.id;
        parm.xsize = xsize;
        parm.ysize = ysize;
        parm.sline = SLine;

        Memory m = parm.Create();
        call(CallCodes.Create, m);
        parm.Read(m);

        this.pimage = parm.pimage;
        return this;
    }

    /**
     * Loads raw pixel data.
     * @param data Raw data.
     * @return This image.
     * @throws General
     */
    public RawImage load(BinData data)
            throws General
    {
        if (this.pimage == Pointer.NULL)
        {
            alloc();
        }

        Core.gxParmLoadRawPixels params = new Core.gxParmLoadRawPixels();
        params.pimage = this.pimage;

        // The bytes are copied into native memory, so the call never sees the Java array.
        byte[] managedData = data.toByteArray();

        params.buflen = managedData.length;
        params.buffer = new Memory(params.buflen);
        params.buffer.write(0, managedData, 0, params.buflen);

        call(CallCodes.LoadRAWPixels, params.Create());

        return this;
    }

    /**
     * Loads rgb image data. Every integer will be 32bit and contain rgb data.
     * @param data Pixel data.
     * @return This image.
     * @throws General
     */
    private RawImage load(int[] data)
            throws General
    {
        if (this.pimage == Pointer.NULL)
        {
            alloc();
        }

        Core.gxParmLoadRawPixels params = new Core.gxParmLoadRawPixels();
        params.pimage = this.pimage;

        // Four bytes per int pixel: 100 pixels give a 400-byte buffer.
        params.buflen = data.length * 32 / 8;

        params.buffer = new Memory(params.buflen);
        params.buffer.write(0, data, 0, data.length);
        // A format of -1 is passed with the int pixel data; the image was already created as BGRA
        // in fromImage.
        params.format = -1;

        call(CallCodes.LoadRAWPixels, params.Create());

        return this;
    }

    /**
     * Save image in memory buffer.
     * @param Format Output format type.
     * @return Managed memory.
     * @throws General
     */
    public BinData save(FileFormat Format)
            throws General
    {
        return save(Format, null, null);
    }

    /**
     * Save image in memory buffer.
     * @param Format Output format type.
     * @param props Additional properties. Leave null if there are no new props.
     * @param comments Comment text. Leave null if there is no comment.
     * @return Managed memory.
     * @throws General
     */
    public BinData save(FileFormat Format, Variant props, String comments)
            throws General
    {
        Core.gxParmSaveImageToMem2 params = new Core.gxParmSaveImageToMem2();
        params.pimage = this.pimage;

        //Prepare memory storage items.
        params.buffer = new Memory(Native.POINTER_SIZE);
        // Both out-slots start empty. The native call fills in a buffer pointer and its length.
        params.buffer.setPointer(0, Pointer.NULL);
        params.buflen = new Memory(4);
        params.buflen.setInt(0, 0);

        //Set proper file format.
        params.fileformat = (new String[]{"", "bmp", "jpeg", "jpeg2k_jpc", "jpeg2k",
                                          "raw", "png", "wsq"})[Format.id];

        if (props != null)
            params.properties = HidImaging.getVariant(props);
        if (comments != null)
        {
            // Comments are passed as a one-item list variant.
            Variant commentList = new Variant(0, Variant.ListT.List);
            commentList.addListItem(new Variant(0, comments));
            params.comments = HidImaging.getVariant(commentList);
        }

        Memory m = params.Create();

        this.call(CallCodes.SaveImageToMem2, m);
        params.Read(m);

        // The native bytes are copied into a Java array, then the native buffer is freed. The
        // returned BinData therefore holds no native memory.
        int length = params.buflen.getInt(0);
        byte[] retval = new byte[length];
        Pointer b = params.buffer.getPointer(0);
        b.read(0, retval, 0, length);
        new Core.gxModule().GlobalFree(b);
        return new BinData(retval);
    }

    /**
     * Converts image to a new image.
     * @param Format New pixel format. If Undef then current value will be used.
     * @param xsize New image size. If zero value then current value will be used.
     * @param ysize New image size. If zero value then current value will be used.
     * @param SLine New image SLine.
     * @return New Image.
     * @throws General
     */
    public RawImage convert(PixelFormat Format, int xsize, int ysize, int SLine)
            throws General
    {
        // The destination is allocated first, and its pointer is read back because the call may
        // replace it.
        RawImage newImageRes = new RawImage();

        newImageRes.alloc();

        Core.gxParmConvertImage parm = new Core.gxParmConvertImage();

        parm.psrc = this.pimage;
        parm.pdest = newImageRes.pimage;
        // Undef and zero sizes keep the current values: convert(BGRA, 0, 0, 0) on a 640 x 480
        // image gives a 640 x 480 BGRA image.
        parm.format = (Format != PixelFormat.Undef) ? Format.id : this.getPxFmt();
        parm.sline = SLine;
        parm.xsize = (xsize != 0) ? xsize : this.getSize().width;
        parm.ysize = (ysize != 0) ? ysize : this.getSize().height;

        Memory m = parm.Create();

        //Call function with extracted parameter.
        call(CallCodes.Convert, m);
        parm.Read(m);

        newImageRes.pimage = parm.pdest;
        return newImageRes;
    }

    /**
     * Duplicate image.
     * @return Duplicated image.
     */
    public RawImage duplicate()
            throws General
    {
        Core.gxParmDuplicateImage parm = new Core.gxParmDuplicateImage();

        RawImage copyImg = new RawImage();
        // The target is allocated before the call, and the resulting pointer is read back after
        // it.
        copyImg.alloc();
        parm.target = copyImg.pimage;
        parm.source = this.pimage;

        Memory m = parm.Create();
        call(CallCodes.Duplicate, m);
        parm.Read(m);

        copyImg.pimage = parm.target;

        return copyImg;
    }

    /**
     * Converts image to variant.
     * @param OrigProp Original property variable id.
     * @param Name Name of the new variant, if not empty.
     * @return New Variant.
     * @throws General
     */
    public Variant toVariant(int OrigProp, String Name)
            throws General
    {
        Core.gxParmImageToVariant parm = new Core.gxParmImageToVariant();
        parm.pimage = this.pimage;
        parm.varid = OrigProp;

        Memory m = parm.Create();
        call(CallCodes.ImageToVariant, m);
        parm.Read(m);

        Variant retVariant = new Variant();
        HidImaging.setVariant(retVariant, parm.variant);
        // A null or empty name leaves the variant unnamed.
        if (Name != null && Name.length() > 0)
            retVariant.setName(Name);
        return retVariant;
    }

    /**
     * Loads image from variant.
     * @param ImageVar Variant of image.
     * @return Same ImageObject.
     * @throws General
     */
    public RawImage fromVariant(Variant ImageVar)
            throws General
    {
        Core.gxParmImageFromVariant params = new Core.gxParmImageFromVariant();

        // The old reference is released and dropped before decoding, so the previous image is not
        // kept by this object, nor released again if decoding fails.
        if (this.pimage != Pointer.NULL)
        {
            //Free old image.
            this._UnrefImage();
            this.pimage = Pointer.NULL;
        }

        params.variant = HidImaging.getVariant(ImageVar);
        params.pimage = this.pimage;

        Memory m = params.Create();
        call(CallCodes.ImageFromVariant, m);
        params.Read(m);

        this.pimage = params.pimage;
        return this;
    }

    /**
     * Converts current instance to BufferedImage.
     * @return New BufferedImage.
     * @throws General
     */
    public BufferedImage toImage()
            throws General
    {
        // The Java image always uses TYPE_INT_ARGB, which setRGB fills from the BGRA native
        // pixels.
        BufferedImage retVal = new BufferedImage(this.getSize().width, this.getSize().height, BufferedImage.TYPE_INT_ARGB);
        //replace original image for replaced format.
        RawImage orig = this;

        //If BGRA is not present, then change, and update pars.
        if (this.getPixelFormat() != RawImage.PixelFormat.BGRA)
        {
            // The extra reference only holds the source during conversion. convert returns a
            // separate image, and the shared copy's finalizer releases the reference.
            orig = new RawImage(this);

            //Create new encoding format.
            orig = orig.convert(PixelFormat.BGRA, 0, 0, 0);
        }

        //Warning! Only works on little endian machines.
        int[] fromNativeMemory = orig.getRawData()
                .getIntArray(0, this.getSize().width * this.getSize().height);

        retVal.setRGB(0, 0, this.getSize().width, this.getSize().height, fromNativeMemory, 0, this.getSize().width);
        orig.getHRes();

        return retVal;
    }

    /**
     * Creates image from a BufferedImage.
     * @param img Image data.
     * @return This image.
     * @throws General System call errors.
     */
    public RawImage fromImage(BufferedImage img)
            throws General
    {
        int width = img.getWidth();
        int height = img.getHeight();

        //Export to RGB array
        final int[] data = new int[width * height];
        // getRGB gives one packed int per pixel, row after row, with scan width equal to the image
        // width.
        img.getRGB(0, 0, width, height, data, 0, width);

        //convert to raw image data.
        this.alloc();
        // alloc, create and load must run in this order: create shapes the record that load then
        // fills.
        this.create(RawImage.PixelFormat.BGRA, width, height, 0);
        this.load(data);

        return this;
    }

    /**
     * Global gx_call function that is used for this Raw Image.
     * @param CallCode Function code, as define in header.
     * @param Param Function parameter.
     * @return Object with fluent interface.
     * @throws General When anything is wrong.
     */
    final RawImage call(int CallCode, Pointer Param)
            throws General
    {
        // Every RawImage operation uses this fixed module handle, independent of any device
        // module.
        Core.gxHANDLE createdHandle = new Core.gxHANDLE();
        createdHandle.handle = -61180;

        // A zero result means failure and is turned into an exception; any other value counts as
        // success.
        if (0 == Core.GX_CALL.gxlib.gx_call(createdHandle.handle, CallCode, Param))
        {
            General.throwException();
        }

        return this;
    }

    /**
     * Adds a reference to the image.
     * @return Object with fluent interface.
     * @throws General When anything is wrong.
     */
    final RawImage _RefImage()
            throws General
    {
        return call(CallCodes.Ref, this.pimage);
    }

    /**
     * Un-Refs Image to delete it from memory.
     * @return Object with fluent interface.
     * @throws General When anything is wrong.
     */
    final RawImage _UnrefImage()
            throws General
    {
        // The native image is freed once its last reference is released; the pointer here is not
        // cleared.
        return call(CallCodes.Unref, this.pimage);
    }


    /**
     * Sets the pointer to the image record.
     *
     * @return The pointer that was set.
     */
    Pointer setPointer(Pointer Param)
    {
        // Takes the pointer as is, with no reference added.
        this.pimage = Param;
        return Param;
    }

    static class CallCodes
    {
        public static final int RawImageCallCodes = 0x11040000;
        //Objects.
        public static final int Alloc = 0x11040007;
        public static final int Create = 0x1104000b;
        public static final int IsValid = 0x11040016;
        public static final int Ref = 0x11040009;
        public static final int Unref = 0x1104000a;

        public static final int GetPixelSize = 0x11040000;
        public static final int ConvertPixelFormat = 0x11040001;
        public static final int Convert = 0x1104000c;
        public static final int ImageToVariant = 0x11040022;
        public static final int ImageFromVariant = 0x11040023;

        public static final int LoadRAWPixels = 0x11040014;
        public static final int Duplicate = 0x11040021;

        public static final int SaveImageToMem2 = 0x11040029;
    }
}
