/*
 * Stand-in for the missing PrIns exceptions (our own code, written from their callers in src/):
 * General with throwException(), which turns the error the host stand-in recorded for the failed
 * call into the matching subclass, and the error codes.
 */
package PrIns;

public class Exceptions
{
    public enum ErrorCodes
    {
        NoErr(0, null),
        InvalidParameter(1, Exceptions.InvalidParameter.class),
        NoSuchDevice(2, Exceptions.NoSuchDevice.class),
        EntryNotFound(3, Exceptions.EntryNotFound.class),
        InvalidFunction(4, Exceptions.InvalidFunction.class),
        DataOutOfRange(5, Exceptions.DataOutOfRange.class),
        FileRead(6, Exceptions.FileRead.class),
        FileOpen(7, Exceptions.FileOpen.class),
        InvalidVersion(8, Exceptions.InvalidVersion.class),
        ProgramFault(9, Exceptions.ProgramFault.class),
        Failed(10, General.class);

        public final int id;
        final Class<? extends General> type;

        ErrorCodes(int id, Class<? extends General> type)
        {
            this.id = id;
            this.type = type;
        }

        /** Codes that match no constant map to Failed. */
        public static ErrorCodes fromInteger(int code)
        {
            for(ErrorCodes c : values())
                if(c.id == code)
                    return c;
            return Failed;
        }

        /** The code of an exception, by its class. */
        public static ErrorCodes of(General ex)
        {
            for(ErrorCodes c : values())
                if(c.type == ex.getClass())
                    return c;
            return Failed;
        }
    }

    public static class General extends Exception
    {
        public General(String message)
        {
            super(message);
        }

        /** Throws the exception of the error recorded for the last failed call of this thread. */
        public static void throwException() throws General
        {
            ErrorCodes code = ErrorCodes.fromInteger(Core.GX_CALL.gxlib.gx_geterror());
            String message = Core.GX_CALL.gxlib.gx_geterrormessage();
            if(code.type == null)
                throw new General(message);
            try
            {
                throw code.type.getConstructor(String.class).newInstance(message);
            }
            catch(ReflectiveOperationException ex)
            {
                throw new General(message);
            }
        }
    }

    public static class InvalidParameter extends General
    {
        public InvalidParameter(String message) { super(message); }
    }

    public static class NoSuchDevice extends General
    {
        public NoSuchDevice(String message) { super(message); }
    }

    public static class EntryNotFound extends General
    {
        public EntryNotFound(String message) { super(message); }
    }

    public static class InvalidFunction extends General
    {
        public InvalidFunction(String message) { super(message); }
    }

    public static class DataOutOfRange extends General
    {
        public DataOutOfRange(String message) { super(message); }
    }

    public static class FileRead extends General
    {
        public FileRead(String message) { super(message); }
    }

    public static class FileOpen extends General
    {
        public FileOpen(String message) { super(message); }
    }

    public static class InvalidVersion extends General
    {
        public InvalidVersion(String message) { super(message); }
    }

    public static class ProgramFault extends General
    {
        public ProgramFault(String message) { super(message); }
    }
}
