package Pr22.Imaging;

import Pr22.Processing.Document;
import Pr22.Processing.HidProcessingPr;
import Pr22.Processing.Page;
import Pr22.Util.CompatEnum;
import Pr22.Util.Variant;
import Pr22.Util.VariantId;

import PrIns.Core;
import PrIns.Exceptions.General;
import PrIns.ImageType;
import PrIns.PrIns_2;

import com.sun.jna.Memory;
import com.sun.jna.Pointer;

import java.awt.image.BufferedImage;

/** Page image. */
public class DocImage
{
    /**
     * Shared module handle used for every native call this image makes.
     */
    private final Core.gxModule ApiHandle;

    /** Document light. */
    public final CompatEnum<Light> light;
    /** Image type. */
    final ImageType Type;
    /** Page number. */
    final int PageNumber;
    /** Native handle to GetImage Variant. */
    public Variant image;

    /**
     * Builds an original-type image. The light is read from the variant's Light child at index 0,
     * so a variant without that child fails here.
     */
    DocImage(Core.gxModule ApiHandle, Variant ImagePointer, int PageNumber)
            throws General
    {
        this.ApiHandle = ApiHandle;

        this.Type = ImageType.Original;

        this.image = ImagePointer;
        // Light ids that are not listed are kept as a numeric value, with Unknown passed as the
        // fallback constant.
        this.light = Light.createCompat(this.image.getChild(VariantId.Light.id,
                                                           0)
                                                  .toInt());
        this.PageNumber = PageNumber;
    }

    /**
     * Same as the other constructor, but keeps the given type. Non-original types are fetched from
     * the native side in getImage.
     */
    DocImage(Core.gxModule ApiHandle, Variant ImagePointer, ImageType Type,
                    int PageNumber)
                    throws General
    {
        this.ApiHandle = ApiHandle;
        this.Type = Type;
        this.image = ImagePointer;
        this.light = Light.createCompat(this.image.getChild(VariantId.Light.id,
                                                           0)
                                                   .toInt());
        this.PageNumber = PageNumber;
    }

    public BufferedImage toImage()
            throws General
    {
        return this.getImage()
                .toImage();
    }

    /**
     * Get the image associated with this page.
     * @return Image.
     * @throws General
     */
    public RawImage getImage()
            throws General
    {
        RawImage retVal = new RawImage();
        // An original image is decoded straight from the held variant. Any other type asks the
        // native side to render page, light and type again.
        if (((Type == ImageType.Original)))
        {
            retVal.fromVariant(image);
            return retVal;
        } else
        {
            Variant ImagePointer = new Variant();

            PrIns_2.prGETIMAGEV getImageParams = new PrIns_2.prGETIMAGEV();
            getImageParams.Page = this.PageNumber;
            getImageParams.Light = this.light.getNumId();
            getImageParams.Type = Type.id;
            // Img starts as NULL and is filled in by the call; it is read back after Read(m).
            getImageParams.Img = Pointer.NULL;

            Memory m = getImageParams.Create();
            ApiHandle.Call(0x20080082, m); //prGETIMAGEV

            getImageParams.Read(m);

            HidImaging.setVariant(ImagePointer, getImageParams.Img);
            retVal.fromVariant(ImagePointer);
        }
        return retVal;
    }

    /**
     * Returns this image in document view.
     * @return New DocImage object of document type pointing to same image.
     * @throws General
     */
    public DocImage docView()
            throws General
    {
        return new DocImage(this.ApiHandle,
                            this.image,
                            ImageType.Document,
                            this.PageNumber);
    }

    /**
     * Returns this image and extra information about it on Page.
     * @return Page with image and description.
     * @throws General
     */
    public Page toPage()
            throws General
    {
        // getPage expects a list of images, so this single image is wrapped as a one-item
        // ImageList.
        Variant PageImage = new Variant(VariantId.ImageList.id, Variant.ListT.List);
        PageImage.addListItem(this.image);

        return HidImagingPr.getPage(this.ApiHandle, this.PageNumber, PageImage);
    }

    /**
     * Generate Latent Image analysis data
     * @param DecPar Decoding parameters.
     * @return Latent raw image.
     * @throws General System call errors.
     */
    public RawImage generateLatentImage(String DecPar)
            throws General
    {
        // The latent image is decoded for this object's page, light and type. DecPar is passed
        // through unchanged.
        PrIns_2.prDECODELATENTIMAGE decodeLatentImageParams = new PrIns_2.prDECODELATENTIMAGE();
        decodeLatentImageParams.Decpar = DecPar;
        decodeLatentImageParams.Light = this.light.getNumId();
        decodeLatentImageParams.Page = this.PageNumber;
        decodeLatentImageParams.Type = this.Type.id;

        Memory m = decodeLatentImageParams.Create();
        ApiHandle.Call(0x2008009A, m); //prDECODELATENTIMAGE

        decodeLatentImageParams.Read(m);

        RawImage ret = new RawImage();
        Variant resVariant = new Variant();
        HidImaging.setVariant(resVariant, decodeLatentImageParams.Image);
        ret.fromVariant(resVariant);
        return ret;
    }

    /**
     * For internal use only. Creates proper document class.
     * @param ApiHandle Api handle.
     * @param DocVariant Variant that contains document.
     * @return Document object.
     * @throws General
     */
    static Document getDocument(Core.gxModule ApiHandle, Variant DocVariant)
            throws General
    {
        return (Document) HidProcessingPr.CLF(new HidProcessingPr(),
                                              "getDocument",
                                              new Object[]{ApiHandle,
                                                           DocVariant});
    }

    /**
     * Uses OCR to read field on current image.
     * @param FieldVariant Variant describing the field.
     * @return Read Result of OCR.
     */
    public Document readField(Variant FieldVariant)
            throws General
    {
        // OCR runs on this page, light and type. The field description is passed as its native
        // variant pointer.
        PrIns_2.prGETOCRV ocr = new PrIns_2.prGETOCRV();
        ocr.Light = this.light.getNumId();
        ocr.Page = this.PageNumber;
        ocr.Type = this.Type.id;
        ocr.Params = HidImaging.getVariant(FieldVariant);

        Memory Minput = ocr.Create();

        ApiHandle.Call(0x20080061, Minput); //PrINS.prGETOCRV
        ocr.Read(Minput);

        Variant retVar = new Variant();
        HidImaging.setVariant(retVar,
                              ocr.Doc);
        return getDocument(this.ApiHandle,
                           retVar);
    }
}
