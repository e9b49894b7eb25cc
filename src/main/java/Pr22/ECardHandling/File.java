package Pr22.ECardHandling;

/**
 * Zugriff auf vordefinierte und explizit bestimmte Bereiche innerhalb der Karte.
 */
public class File {
    public int id;

    /* Blocks start at 0x20000000, addresses at 0x40000000, sectors at 0x60000000; bits 16-23 hold the extra selector */
    public File(int id) {
        this.id = id;
    }

    public File(FileId fileId) {
        id = fileId.id;
    }

    /**
     * Data group numbers are used directly as ids, with no type bits set.
     */
    public static File DG(int dgNumber) {
        return new File(dgNumber);
    }

    /**
     * Block address.
     *
     * @param blockAddress   Memory address of the block
     * @param securityMethod Selector 0..255, other values are replaced by 0
     */
    public static File block(int blockAddress, int securityMethod) {
        // Example: block(5, 2) gives 0x20000000 + 0x20000 + 5 = 0x20020005. The address is added,
        // not masked, so values above 0xFFFF spill into the selector bits.
        return new File(0x20000000 + (securityMethod > 255 || securityMethod < 0 ? 0 : securityMethod << 16) + blockAddress);
    }

    public static File block(int blockAddress) {
        return block(blockAddress, 0);
    }

    /**
     * Memory address.
     *
     * @param memAddress     Memory address
     * @param securityMethod Selector 0..255, other values are replaced by 0
     */
    public static File memAddress(int memAddress, int securityMethod) {
        return new File(0x40000000 + (securityMethod > 255 || securityMethod < 0 ? 0 : securityMethod << 16) + memAddress);
    }

    public static File memAddress(int memAddress) {
        return memAddress(memAddress, 0);
    }

    /**
     * Sector.
     *
     * @param index          Sector index
     * @param securityMethod Selector 0..255, other values are replaced by 0
     */
    public static File sector(int index, int securityMethod) {
        return new File(0x60000000 + (securityMethod > 255 || securityMethod < 0 ? 0 : securityMethod << 16) + index);
    }

    public static File sector(int index) {
        return sector(index, 0);
    }

    @Override
    public String toString() {
        // Predefined ids take precedence, so 0x1C prints as CardAccess and 0 as Com.
        FileId fid = FileId.fromInteger(id);
        if (fid != null) return fid.toString();
        String[] dict = new String[]{"DG", "Block", "Address", "Sector"};
        // The top three bits pick the kind, and a negative id falls back to DG. Only the low 16
        // bits are printed, so the selector is dropped.
        int dictId = id >> 29;
        return dict[dictId >= 0 && dictId <= 3 ? dictId : 0] + (id & 0xFFFF);
    }
}
