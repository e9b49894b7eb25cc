/*
 * Lists the applications an electronic card can carry, each with a numeric id from getNumId;
 * createCompat wraps a raw int or string in a CompatEnum along with Unknown.
 */
package Pr22.ECardHandling;

import Pr22.Util.CompatEnum;

/**
 * Anwendungen auf einer elektronischen Karte.
 */
public enum Application implements CompatEnum.Numeric {
    None(0),
    Passport(1),
    ID(2),
    Sign(3),
    ISODL(4),
    NFC(5),
    EDL(6),
    /**
     * Unknown shares id 0 with None, so the id alone cannot tell them apart.
     */
    Unknown(0);

    final int numId;

    Application(int numId) {
        this.numId = numId;
    }

    public int getNumId() {
        return numId;
    }

    public boolean wellKnown() {
        return this != Unknown;
    }

    public static CompatEnum<Application> createCompat(int value) {
        return new CompatEnum<Application>(Unknown, value);
    }

    public static CompatEnum<Application> createCompat(String value) {
        return new CompatEnum<Application>(Unknown, value);
    }
}
