/*
 * Enumerates card authentication processes with numeric ids 0 to 12. createCompat wraps a raw int
 * or string in a CompatEnum along with Unknown, and wellKnown is false only for Unknown.
 */
package Pr22.ECardHandling;

import Pr22.Util.CompatEnum;

/**
 * Authentication processes of an electronic card.
 */
public enum AuthProcess implements CompatEnum.Numeric {
    None(0),
    Passive(1),
    Terminal(2),
    PACE(3),
    BAC(4),
    Chip(5),
    Active(6),
    SelectApp(7),
    BAP(8),
    Block(9),
    InitTerminal(10),
    CompleteTerminal(11),
    StorageCard(12),
    /**
     * Unknown reuses id 0, the same as None.
     */
    Unknown(0);

    final int numId;

    AuthProcess(int numId) {
        this.numId = numId;
    }

    public int getNumId() {
        return numId;
    }

    public boolean wellKnown() {
        return this != Unknown;
    }

    public static CompatEnum<AuthProcess> createCompat(int value) {
        return new CompatEnum<AuthProcess>(Unknown, value);
    }

    public static CompatEnum<AuthProcess> createCompat(String value) {
        return new CompatEnum<AuthProcess>(Unknown, value);
    }
}
