/*
 * Maps result check codes onto statuses; codes with no exact match fall back to the nearest
 * category.
 */
package Pr22.Processing;

public enum Status {

	Ok(0),
	NoChecksum(1),
	Warning(100),
	DataIntegrity(Warning.id+1),
	OCRWarning(Warning.id+2),
	Error(200),
	InvalidChar((Error.id+1)),
	InvalidChecksum((Error.id+2)),
	ChecksumError(Error.id+3);

    final int id;

    private Status(int i) { id=i; }

    public static Status fromInteger(int x) {
    	for( Status s : Status.values() )
    		if( s.id == x )
    			return s;
   
        // Above 200 means Error, above 100 means Warning, and anything else, including negatives,
        // means NoChecksum; e.g. 150 gives Warning.
        return (x>Error.id)?Error:((x>Warning.id)?Warning:NoChecksum);
    }
}
