/*
 * Wraps an enum constant together with a numeric id, so ids that match no constant can still be
 * carried; in that case the wrapped value falls back to a given constant. toString prints the
 * constant name for well-known values and otherwise the enum's simple name plus the id, the same
 * form the String constructor parses back.
 */
package Pr22.Util;

public class CompatEnum<
  E extends Enum<E> & CompatEnum.Numeric
> {
    public interface Numeric {
        public boolean wellKnown();
        public int getNumId();        
    }

    public int getNumId() { return numId; }
    final int numId;
    public final E value;
    public CompatEnum(E v) {
        value = v;
        numId = v.getNumId();
    }
    
    /**
     * Scans every constant of the enum for a matching id; if none matches, value stays the
     * fallback while numId keeps num, so getNumId then differs from value's own id.
     */
    public CompatEnum(E en, int num) {
        for (E v : en.getDeclaringClass().getEnumConstants()) {
            if (v.getNumId() == num) {
                value = v;
                numId = num;
                return;
            }
        }
        value = en;
        numId = num;
    }
    // Accepts a constant name or the enum's simple name followed by a numeric id.
    public CompatEnum(E en, String name) {
        E resol = en;
        int num;
        try {
            resol = Enum.valueOf(en.getDeclaringClass(), name);
            num = resol.getNumId();
        } catch (IllegalArgumentException ex) {
            // For an enum named X, the name X7 gives value en and numId 7, while X12a throws
            // NumberFormatException.
            String enName = en.getDeclaringClass().getSimpleName();
            if (name.startsWith(enName)) 
                num = Integer.parseInt(name.substring(enName.length()));
            else {
                // A name of neither form rethrows the original IllegalArgumentException.
                throw ex;
            }
        }
        value = resol;
        numId = num;
    }
    @Override
    public String toString() {
        if (value.wellKnown())
            return value.toString();
        else
            return value.getDeclaringClass().getSimpleName()+Integer.toString(numId);
    }
}
