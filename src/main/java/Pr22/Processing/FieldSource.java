/*
 * Lists the field sources with the base values that FieldReference adds to field ids; fromInteger
 * returns null when nothing matches, and callers test for that.
 */
package Pr22.Processing;

public enum FieldSource {

	All(0),
	Mrz(1000),
	Viz(2000),
	Barcode(3000),
	MagStripe(4000),
	ECard(4194304);

    final int id;

    private FieldSource(int i) { id=i; }

    public static FieldSource fromInteger(int x) {
    	for( FieldSource s : FieldSource.values() )
    		if( s.id == x )
    			return s;
        return null;
    }
}
