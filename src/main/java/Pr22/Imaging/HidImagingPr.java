/*
 * Factories for page objects: getPage builds a Page by calling HidProcessingPr's getPage by name,
 * and getDocImage wraps an image variant.
 */
package Pr22.Imaging;

import Pr22.Processing.HidProcessingPr;
import Pr22.Processing.Page;
import Pr22.Util.Variant;

import PrIns.Core;
import PrIns.Exceptions.General;

/** Class with functions for getting some pr22 objects. */
public class HidImagingPr
        extends HidImaging
{
    static Page getPage(Core.gxModule ApiHandle, int Num, Variant Image)
            throws General
    {
        return (Page) HidProcessingPr.CLF(new HidProcessingPr(),
                                          "getPage",
                                          new Object[]{ApiHandle,
                                                       Num, Image});
    }

    static DocImage getDocImage(Core.gxModule ApiHandle, Variant ImagePointer,
                                int PageNumber)
            throws General
    {
        // This constructor fixes the image type to Original and reads the light from the variant's
        // Light child.
        return new DocImage(ApiHandle, ImagePointer, PageNumber);
    }
}
