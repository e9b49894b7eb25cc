package Pr22.Imaging;

/** Images Impression type. */
public enum ImpressionType
{
    Plain(0),
    /**
     * Rolled images have no NFIQ value; FingerImage.getNFIQ throws for them.
     */
    Rolled(1);

    /** Id of object. */
    public final int id;

    ImpressionType(int id)
    {
        this.id = id;
    }
}
