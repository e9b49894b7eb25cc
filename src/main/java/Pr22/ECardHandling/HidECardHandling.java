/*
 * CLF calls a method by name through reflection, and getCertificates builds a Certificates bound
 * to a module handle, scope and owner.
 */
package Pr22.ECardHandling;

import PrIns.Core;
import PrIns.Exceptions.General;
import PrIns.Exceptions.ProgramFault;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 *  Hilfsfunktionen für interne Aufrufe.
 */

public class HidECardHandling {

	/* Invokes the first declared method of the object's class with the given name */
	public static Object CLF(Object objInstance, String methodToInvoke,  Object argument[]) throws General {
		try {
			Method[] methods;
			methods = objInstance.getClass().getDeclaredMethods();
		    // Only the name is matched, so among overloads the first in getDeclaredMethods order
		    // wins; inherited methods are not searched.
		    for(Method m : methods) {
		    	if(m.getName().equals(methodToInvoke)){
		    		return m.invoke(objInstance, argument);	
		    	}
		    }
			throw new ProgramFault("Internal call");
		} catch (IllegalArgumentException e) {
 			// Every reflection failure, including an exception thrown by the invoked method,
 			// becomes ProgramFault without its cause.
 			throw new ProgramFault("Internal call");
		} catch (InvocationTargetException e) {
			throw new ProgramFault("Internal call");
		} catch (IllegalAccessException e) {
			throw new ProgramFault("Internal call");
		} 
	}

	static Certificates getCertificates(Core.gxModule handle, int scope, String owner){
		return new Certificates(handle, scope, owner);
	}

}
