/*
 * Packs a data source and a field id into one int code, with an index for repeated fields, and
 * unpacks it again for display, equality and lookup. Electronic-card fields use fixed codes or ids
 * in a hundred-wide range above COM. Below that range the code is the source id plus the field id.
 * The static converters map the low half of the COM range (offsets 0–49) to card files and the
 * upper half (50–99) to authentication processes.
 */
package Pr22.Processing;

import Pr22.ECardHandling.AuthProcess;
import Pr22.ECardHandling.File;
import Pr22.Util.CompatEnum;

import PrIns.Exceptions.DataOutOfRange;

public class FieldReference {

	/**
	 * Combined source and field code; getSource, getFid and getId all derive their results from
	 * it.
	 */
	public int code;
	/**
	 * Tells apart repeated occurrences of the same field; it takes part in equality and is printed
	 * in parentheses only when positive.
	 */
	public int index;
	
	/**
	 * Package-private empty reference whose code is filled in directly by fromAuthProcess.
	 */
	FieldReference() { code = 0; index=0; }
	
	public FieldReference(FieldSource source, FieldId id) {
		index = 0;
		if(source==FieldSource.ECard) {
			switch(id) {
			case Face : code = 4325376; return;
			case Fingerprint : code = 4390912; return;
			case Signature : code = 4521984; return;
			case Iris : code = 4456448; return;
			case CompositeMrz : code = 4259840; return;
			// Card ids from COM up to COM+99 are already complete codes, so they are stored
			// without any source offset.
			default: if(id.id >= FieldId.COM.id && id.id < FieldId.COM.id+100) {
				code = id.id; 
				return; 
			}
			}
		}
		
		// These four ids keep their own value whatever the source, so getId can recognise them by
		// exact code; any other pair adds, e.g. Viz (2000) with field id 12 gives 2012.
		if(id==FieldId.CompositeVizAuth || id==FieldId.SecurityFibres ||id==FieldId.DullCheck || id==FieldId.B900)
			code = id.id;
		else code = source.id+id.id;
	}
	
	public FieldSource getSource() { 
		// Rounds down to whole thousands, e.g. 2012 gives 2000 and so Viz; a thousands value
		// matching no listed source, such as 5000, yields null.
		if( code < FieldSource.ECard.id ) return FieldSource.fromInteger(code/1000*1000); else return FieldSource.ECard; 
	}
	
	// "Normalised" field id
	private int getFid() {
		int posToRemove = (getSource()!=null)?getSource().id:0;
		// Strips the source part, e.g. 2012 gives 12; with a null source only the remainder modulo
		// 1000 is kept.
		return (code - posToRemove)%1000;
	}
	
	public FieldId getId() {
		if(code > FieldSource.ECard.id) 
			switch(code) { 
			case 4456448 : return FieldId.Iris;
			case 4259840: return FieldId.CompositeMrz; 
			case 4521984: return FieldId.Signature; 
			case 4390912: return FieldId.Fingerprint; 
			case 4325376: return FieldId.Face; 
			default: if(code>=FieldId.COM.id && code < FieldId.COM.id+100) return FieldId.fromInteger(code);
			}
		// The source-independent codes from the constructor are matched exactly before the generic
		// decode.
		switch(code) { 
			case 2551: return FieldId.DullCheck;
			case 2553: return FieldId.SecurityFibres;
			case 2500: return FieldId.CompositeVizAuth;
			case 1551: return FieldId.B900;
		}
		return FieldId.fromInteger(getFid());
	}
	
	@Override
	public String toString() {
		return toString("");
	}
	
	public String toString(String l) {
		String idx = (index>0)?("("+index+")"):"";
		String name = getId().toString();
		
		if( getId() == FieldId.Unknown ) {
			int fi = getFid();
			// Names an unknown field from its number: 512 gives "Authenticity12", 7 gives
			// "Composite7", other values print as digits.
			name = (fi/100 == 5)?("Authenticity"+(fi-500)):( (fi/100 == 0)?("Composite"+fi):(Integer.toString(fi)) );
		}
		// When the source is unknown, the raw thousands of the code are printed instead of a
		// source name.
		String src = (getSource()!=null)?getSource().toString():Integer.toString(code/1000);
		return src+l+name+idx;
	}
	
	@Override
	public boolean equals(Object o) {
		
		if(o instanceof FieldReference) {
			FieldReference rf = (FieldReference)o;
			return code==rf.code && index==rf.index;
		}
		return false;
	}

	@Override
	public int hashCode() {
		// Uses the same two fields as equals, so equal references hash alike.
		return 47*(47*5+code)+index;
	}

	public static File toFile(FieldReference r) throws DataOutOfRange {
		
		// An offset from 0 to 49 above COM names a data group, e.g. COM+3 gives data group 3.
		int offs = r.code-FieldId.COM.id;
		
		if( offs >= 0 && offs < 50 )
			return File.DG(offs);
		
		throw new DataOutOfRange("[pr22] No file!");
	}
	
	public static FieldReference fromFile(File f) throws DataOutOfRange {
		
		if( f.id >= 0 && f.id < 50 )
			return new FieldReference(FieldSource.ECard, FieldId.fromInteger( FieldId.COM.id+f.id ));
		else
			throw new DataOutOfRange("[pr22] No data group!");
	}
        
        public static CompatEnum<AuthProcess> toAuthProcess(FieldReference r) throws DataOutOfRange {
            
            // Authentication processes occupy offsets 50 to 99 above COM, just past the data
            // groups.
            int offs = r.code-FieldId.COM.id-50;

            if( offs >= 0 && offs < 50 )
                return AuthProcess.createCompat(offs);
		
            throw new DataOutOfRange("[pr22] No auth!");
        }
        
        public static FieldReference fromAuthProcess(CompatEnum<AuthProcess> a) throws DataOutOfRange {
            
            int offs = a.getNumId();

            if( offs >= 0 && offs < 50 ) {
                FieldReference res = new FieldReference();
                res.code = FieldId.COM.id + 50 + a.getNumId();
                return res;
            }

            throw new DataOutOfRange("[pr22] No auth!");
        }
	
}
