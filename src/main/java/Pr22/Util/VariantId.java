/*
 * Gives each variant item kind a fixed integer id, built by OR-ing a small code into a group's
 * base value. Each constant reads the `id` of a constant declared above it, so the declaration
 * order matters: a group base must come before its members.
 */
package Pr22.Util;

/**
 * Ids for variant items.
 */
public enum VariantId
{
    /*
     * Root level ids
     */
    Root((0 << 28) | (0 << 16)),
    /**
     * Root's expression evaluates to 0, so OR-ing it changes nothing: PageList is 1 and TaskList
     * is 2.
     */
    PageList(Root.id | 0x0001),
    TaskList(Root.id | 0x0002),
    /*
     * Document ids
     */
    Document(0xD0000000),
    /**
     * A hex base above 0x7FFFFFFF, such as 0xD0000000, is a negative Java int, so every id derived
     * from it is negative too.
     */
    FieldList(Document.id | 0x0001),
    Field(Document.id | 0x0002),
    FieldValue(Document.id | 0x0003),
    Checksum(Document.id | 0x0004),
    Confidence(Document.id | 0x0005),
    WindowFrame(Document.id | 0x0006),
    WindowFullFrame(Document.id | 0x0007),
    FormattedValue(Document.id | 0x0009),
    StandardizedValue(Document.id | 0x000a),
    Correction(Document.id | 0x000b),
    FieldCompares(Document.id | 0x000c),
    CheckDetails(Document.id | 0x000d),
    AMID(Document.id | 0x000e),
    /*
     * Image ids
     */
    Image(0xD0100000),
    ImageList(Image.id | 0x0001),
    ImageFrame(Image.id | 0x0002),
    Sample(Image.id | 0x0003),
    /*
     * Device info ids
     */
    DeviceInfo(0xD0200000),
    DeviceId(DeviceInfo.id | 0x0001),
    Light(DeviceInfo.id | 0x0002),
    CapTime(DeviceInfo.id | 0x0003),
    Page(DeviceInfo.id | 0x0004),
    HWType(DeviceInfo.id | 0x0009),
    StatledList(DeviceInfo.id | 0x000a),
    Keyboard(DeviceInfo.id | 0x000b),
    Power(DeviceInfo.id | 0x000c),
    Version(DeviceInfo.id | 0x000d),
    WindowList(DeviceInfo.id | 0x000e),
    Capability(DeviceInfo.id | 0x000f),
    Display(DeviceInfo.id | 0x0010),
    /*
     * Barcode ids
     */
    Barcode(0xD0300000),
    BarcodeValue(Barcode.id | 0x0001),
    BarcodeList(Barcode.id | 0x0002),
    /*
     * Ocr ids
     */
    Ocr(0xD0400000),
    OcrRowList(Ocr.id | 0x0001),
    OcrRow(Ocr.id | 0x0002),
    OcrChar(Ocr.id | 0x0003),
    /* Ocr quality ids */
    OQCA(Ocr.id | 0x0008 << 16),
    /**
     * Shift binds tighter than OR, so OQCA is 0xD0400000 | 0x00080000 = 0xD0480000, and
     * OQCRotation becomes 0xD0480001.
     */
    OQCRotation(OQCA.id | 0x0001),
    OQCHeight(OQCA.id | 0x0002),
    OQCWidth(OQCA.id | 0x0003),
    OQCHangout(OQCA.id | 0x0004),
    OQCDistance(OQCA.id | 0x0005),
    OQCContrast(OQCA.id | 0x0006),
    OQCShape(OQCA.id | 0x0007),
    /* Engine ids */
    Engine(Ocr.id | 0x000a << 16),
    /**
     * Engine sits at 0xD04A0000 by the same shift, so these three ids are 0xD04A0001 to
     * 0xD04A0003.
     */
    EngineLicense(Engine.id | 0x0001),
    EngineLicDate(Engine.id | 0x0002),
    EngineLicType(Engine.id | 0x0003),
    /*
     * ECard ids
     */
    ECard(0xD0500000),
    ECardFileList(ECard.id | 0x0002),
    ECardFile(ECard.id | 0x0003),
    ECardFileData(ECard.id | 0x0004),
    CertIdList(ECard.id | 0x0005),
    DGList(ECard.id | 0x0006),
    /*
     * Card ids
     */
    Card(0xD0600000),
    CardType(Card.id | 0x0001),
    CardAtr(Card.id | 0x0002),
    MemorySize(Card.id | 0x0004),
    MemoryBlock(Card.id | 0x0005),
    CardCap(Card.id | 0x0006),
    ChipType(Card.id | 0x0007),
    /*
     * Common ids
     */
    Common(0xD0700000),
    TimeStamp(Common.id | 0x0001),
    Duration(Common.id | 0x0002),
    WarnList(Common.id | 0x0003),
    Task(Common.id | 0x0004),
    OData(Common.id | 0x0005),
    /*
     * Finger ids
     */
    Finger(0xD0800000),
    FingerType(Finger.id | 0x0001),
    FingerNistQuality(Finger.id | 0x0002),
    FingerDryWet(Finger.id | 0x0003),
    FingerFraction(Finger.id | 0x0004);
    /**
     * Holds the raw value callers use where an integer id is needed; two constants with equal
     * values would still be distinct enum entries.
     */
    public final int id;

    private VariantId(int _id)
    {
        this.id = _id;
    }
}
