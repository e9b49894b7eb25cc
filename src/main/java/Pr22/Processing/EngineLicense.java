/*
 * Maps engine license ids to named constants. fromInteger searches all values in order and returns
 * Unknown for any id without a constant.
 */
package Pr22.Processing;

public enum EngineLicense {

        MrzOcrBarcodeReading(244), MrzOcrBarcodeReadingL(116), MrzOcrBarcodeReadingF(132), VizOcrCountry(16), VizOcrRegion(
                        17), VizOcrWorld(18), VizOcrAuthCountry(19), VizOcrAuthRegion(20), VizOcrAuthWorld(21), PRSoftware(
                        161), PRAutoFill(162), ECard(236), HotelInterface(250),

        Unknown(0);
        
        public final int id;

        EngineLicense(int id)
        {
                this.id = id;
        }

        /**
         * Linear search; the first constant with an equal id is returned.
         */
        public static EngineLicense fromInteger(int i)
        {
                for (EngineLicense o : values())
                        if (o.id == i)
                                return o;
                return Unknown;
        }
}
