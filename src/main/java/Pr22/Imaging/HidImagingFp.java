/*
 * Package-level factory that builds a FingerImage from a finger variant, position and impression
 * type, passing the module handle through.
 */
package Pr22.Imaging;

import Pr22.Util.Variant;

import PrIns.Core;
import PrIns.Exceptions.General;

public class HidImagingFp
        extends HidImaging
{
    static FingerImage getFingerImage(Core.gxModule ApiHandle, Variant fpVar,
                                      FingerPosition position,
                                      ImpressionType imptype)
            throws General
    {
        return new FingerImage(ApiHandle, fpVar, position, imptype);
    }
}
