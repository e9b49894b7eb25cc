package Pr22.Imaging;

import Pr22.Util.Variant;
import Pr22.Util.VariantId;

import PrIns.Core;
import PrIns.Exceptions.EntryNotFound;
import PrIns.Exceptions.General;
import PrIns.Exceptions.InvalidFunction;
import PrIns.PrIns_2;

import com.sun.jna.Memory;

import java.awt.image.BufferedImage;

/** Finger image. */
public class FingerImage
{
    /** Gx module handle. */
    private final Core.gxModule ApiHandle;
    /** Finger image. */
    public Variant image;
    /** Position of finger. */
    public final FingerPosition position;
    /** Type of impression. */
    public final ImpressionType imptype;

    /**
     * Stores the variant without copying, so the image, quality and cached NFIQ values all come
     * from the same variant.
     */
    FingerImage(Core.gxModule ApiHandle, Variant image, FingerPosition pos,
                ImpressionType imptype)
            throws General
    {
        this.ApiHandle = ApiHandle;
        this.image = image;
        this.position = pos;
        this.imptype = imptype;
    }

    /**
     * Get image.
     * @return Image as java Image.
     * @throws General
     */
    public BufferedImage toImage()
            throws General
    {
        return this.getImage()
                .toImage();
    }

    /**
     * Get image.
     * @return Image as gx RawImage.
     * @throws General
     */
    public RawImage getImage()
            throws General
    {
        // A fresh RawImage is decoded on each call, so repeated calls give separate image handles.
        RawImage retRaw = new RawImage();
        retRaw.fromVariant(this.image);
        return retRaw;
    }

    /**
     * Get quality value.
     * @return Quality value.
     * @throws General
     */
    public int getQuality()
            throws General
    {
        // Each quality getter reads a child of the image variant at index 0. A variant without
        // that child throws instead of returning a default.
        return this.image.getChild(VariantId.Confidence.id, 0)
                .toInt();
    }

    /**
     * Get drywet quality value.
     * @return Dry/wet quality value.
     * @throws General
     */
    public int getDryWetQuality()
            throws General
    {
        return this.image.getChild(VariantId.FingerDryWet.id, 0)
                .toInt();
    }

    /**
     * Get fraction quality value.
     * @return Fraction value.
     * @throws General
     */
    public int getFraction()
            throws General
    {
        return this.image.getChild(VariantId.FingerFraction.id, 0)
                .toInt();
    }

    /**
     * Get NIST quality value. Value is taken from the image data if present.
     * @return Quality value.
     * @throws General
     */
    public int getNFIQ()
            throws General
    {
        //Rolled impressions have no NFIQ value.
        if (this.imptype == Pr22.Imaging.ImpressionType.Rolled)
        {
            // Rolled impressions are refused before any lookup or native call.
            throw new InvalidFunction("[pr22] (rolled quality)");
        }

        // A stored NFIQ value is used first. Only EntryNotFound falls through to the native
        // computation; other errors propagate.
        try
        {
            //First in cache.
            return this.image.getChild(VariantId.FingerNistQuality.id, 0)
                    .toInt();
        }
        catch (EntryNotFound ex)
        {
        }

        //Else call function.
        PrIns_2.fpsNFIQ fparams = new PrIns_2.fpsNFIQ();
        // The native computation is selected only by finger position, so it does not use this
        // object's own image variant.
        fparams.Position = this.position.id;

        Memory m = fparams.Create();
        this.ApiHandle.Call(0x20080096, m); //fpsNFIQ
        fparams.Read(m);

        return fparams.Quality;
    }
}
