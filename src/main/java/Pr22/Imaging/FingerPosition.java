package Pr22.Imaging;

/** Finger position on scanner plate. */
public enum FingerPosition
{
    /** Finger position is unknown. */
    Unknown(0),
    /**
     * Ids 1 to 15 follow one after another; BothIndexes breaks the sequence at 0x2E (46).
     */
    RightThumb(1),
    RightIndex(2),
    RightMiddle(3),
    RightRing(4),
    RightLittle(5),
    LeftThumb(6),
    LeftIndex(7),
    LeftMiddle(8),
    LeftRing(9),
    LeftLittle(10),
    PlainRightThumb(11),
    PlainLeftThumb(12),
    /** Right hand. */
    PlainRight4Fingers(13),
    /** Left hand. */
    PlainLeft4Fingers(14),
    /** Both thumbs. */
    PlainThumbs(15),
    BothIndexes(0x2E);


    /** Id of object. */
    public final int id;

    FingerPosition(int id)
    {
        this.id = id;
    }

    /**
     * Linear search by id. An id with no match, such as 16, maps to Unknown rather than throwing.
     */
    public static FingerPosition fromInteger(int id)
    {
        for (FingerPosition finger : FingerPosition.values())
        {
            if (id == finger.id)
                return finger;
        }

        return FingerPosition.Unknown;
    }
}
