/*
 * Declares the event callback shape, in a default and a stdcall form, each taking an event id, two
 * ints and a pointer.
 */
package Pr22;

import com.sun.jna.Callback;
import com.sun.jna.Library;
import com.sun.jna.Pointer;
import com.sun.jna.win32.StdCallLibrary;

interface EventFunction extends Library, StdCallLibrary {

public interface javaEventFunc extends Callback {
 	 void invoke(int id, int param1, int param2, Pointer param3);
	}

public interface stdjavaEventFunc extends StdCallCallback {
 	 void invoke(int id, int param1, int param2, Pointer param3);
	}
}
