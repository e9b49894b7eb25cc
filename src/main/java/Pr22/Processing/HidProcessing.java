package Pr22.Processing;

import Pr22.Util.HidUtil;
import Pr22.Util.Variant;

import PrIns.Exceptions.General;
import PrIns.Exceptions.ProgramFault;

import com.sun.jna.Pointer;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class HidProcessing {
	
	/**
	 * Invokes the first declared method with the given name via reflection; a missing name, a
	 * method not accessible from here or a failing call becomes ProgramFault.
	 */
	public static Object CLF(Object _me, String _what, Object[] parms) throws General {
		
		try {
			for( Method m : _me.getClass().getDeclaredMethods() ) {
				if( m.getName().equals(_what) )
					return m.invoke(_me, parms);
			}
			
			throw new ProgramFault("Internal call");
		} catch (IllegalArgumentException e) {
			throw new ProgramFault("Internal call");
		} catch (InvocationTargetException e) {
			throw new ProgramFault("Internal call");
		} catch (IllegalAccessException e) {
			throw new ProgramFault("Internal call");
		}
	}
	
	/**
	 * Both helpers reach Variant's pointer accessors through HidUtil.CLF by name, so renaming
	 * those methods breaks them.
	 */
	static Pointer setVariant(Variant v, Pointer pv) throws General { 
		Object [] args = {pv};
		return (Pointer)HidUtil.CLF(v, "setPointer", args);
	}
	static Pointer getVariant(Variant v) throws General { 
		return (Pointer)HidUtil.CLF(v, "getPointer", null);
	}
}
