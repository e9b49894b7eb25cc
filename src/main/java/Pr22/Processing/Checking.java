package Pr22.Processing;

/**
 * This type describes a check type or the result of a check.
 */
public enum Checking {
    /**
     * Missing data. This usually indicates that a zone (field) that was supposed
     * to appear in input document does not occur. It may sometimes indicate an
     * error in the application settings (configuration).
     */
    Missing(-804782077),
    /**
     * A self check was made and data fields was found consistent.
     */
    SelfCheckOk(-804782064),
    /**
     * A self check was made and the fields was not found consistent.
     */
    SelfCheckInvalid(SelfCheckOk.id+2),
    /**
     * An internal error occurred during the self check (like erroneously
     * recognized field).
     */
    SelfCheckFailed(SelfCheckOk.id+3),
    /**
     * Document format check was ok.
     */
    FormatOk(-804782048),
    /**
     * An invalid format of a recognizable field has been detected.
     * The value of the field is actually visible but somehow altered.
     * It happens that this error is returned when there is an internal error
     * that has nothing to do with the document.
     */
    FormatInvalid(FormatOk.id+3),
    /**
     * Document date check was ok: valid and not already expired.
     */
    DateOk(-804782032),
    /**
     * The date of document is invalid, e.g. 30/02.
     */
    DateInvalid(DateOk.id+2),
    /**
     * The date of document has expired.
     */
    DateExpired(DateOk.id+3),
    /**
     * Revoke check. The document should not be anymore usable, because it was
     * canceled by an authority.
     */
    Revoked(-804782013),
    /**
     * Check type for any unknown value.
     */
    Unknown(0)
    ;

    /**
     * Invalid, Failed and Expired values are offsets from their Ok value, so changing an Ok id
     * moves them too.
     */
    final int id;

    Checking(int id)
    {
        this.id = id;
    }

    /**
     * Linear scan; any id not listed, including 0, yields Unknown rather than null.
     */
    public static Checking fromInteger(int i)
    {
        for (Checking item : values())
                if (item.id == i)
                        return item;
        return Unknown;
    }
}
