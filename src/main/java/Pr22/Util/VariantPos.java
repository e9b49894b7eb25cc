/*
 * Builds selectors that locate a variant by index, by id or by name, each with an order index, or
 * as the last one, packing the mode into a flags bit set; append() then adds the Append bit to a
 * selector already built.
 */
package Pr22.Util;

public class VariantPos {
    int flags;
    int ix;
    int id;
    String name;
    VariantPos() {
        flags = 0;
        ix = 0;
        id = 0;
        name = null;
    }
    VariantPos(int flags, int ix, int id, String name) {
        this.flags = flags;
        this.ix = ix;
        this.id = id;
        this.name = name;
    }
    public static VariantPos byIndex(int index) {
        return new VariantPos(VpFlags.ByIndex.id, index,0,null);
    }
    public static VariantPos byId(int id) {
        return byId(id,0);
    }
    /**
     * The one-argument byId passes order index 0.
     */
    public static VariantPos byId(int id, int index) {
        return new VariantPos(VpFlags.ByOrderAndId.id, index, id, null);
    }
    public static VariantPos byName(String name) {
        return byName(name,0);
    }
    public static VariantPos byName(String name, int index) {
        return new VariantPos(VpFlags.ByOrderAndName.id,index,0, name);
    }
    public static VariantPos last() {
        return new VariantPos(VpFlags.Last.id,0,0,null);
    }
    /**
     * Mutates and returns this same instance, so calling it twice leaves flags unchanged.
     */
    public VariantPos append() {
        this.flags |= VpFlags.Append.id;
        return this;
    }

    /**
     * Combined constants are bit unions: ByIndexAndId 0x03 is ById 0x01 | ByIndex 0x02, and
     * ByIndexAndName 0xA is ByIndex 0x02 | ByName 0x08.
     */
    private enum VpFlags{
        ByIndex(0x02),
        ById(0x01),
        ByIndexAndId(0x03),
        ByOrderAndId(0x04),
        ByName(0x08),
        ByIndexAndName(0xA),
        ByOrderAndName(0x20),
        Append(0x100),
        Last(0x200);
        public final int id;
        VpFlags(int id){
            this.id = id;
        }
    }
}
