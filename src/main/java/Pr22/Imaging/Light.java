/*
 * Document lights with numeric ids, wrapped by createCompat in a CompatEnum that falls back to
 * Unknown for ids with no constant.
 */
package Pr22.Imaging;

import Pr22.Util.CompatEnum;

/** List of document's lights. */
public enum Light
        implements CompatEnum.Numeric
{
    /**
     * Off, All and Unknown share id 0, so a 0 alone does not say which was meant.
     */
    Off(0),
    All(0),
    White(1),
    Infra(2),
    UV(3),
    Coaxial(4),
    OVD(5),
    Photo(6),
    Blue(0x10),
    Red(0x11),
    CleanUV(0x13),
    CleanOVD(0x15),
    Edge(0x19),
    Unknown(0x00);

    /** Id of object. */
    final int id;

    Light(int id)
    {
        this.id = id;
    }

    @Override
    public int getNumId()
    {
        return this.id;
    }

    @Override
    public boolean wellKnown()
    {
        // Only Unknown reports false, even though its id matches Off and All.
        return this != Light.Unknown;
    }

    static public CompatEnum<Light> createCompat(int id)
    {
        return new CompatEnum<>(Light.Unknown, id);
    }

    static public CompatEnum<Light> createCompat(String id)
    {
        return new CompatEnum<>(Light.Unknown, id);
    }

}
