package Pr22.Events;

import java.util.EventObject;

/**
 * Parameterhandling für Geräteaktualisierungsereignisse.
 * 
*/
public class UpdateEventArgs extends EventObject {
	/**
	 * Teil des Aktualisierungsvorgangs
	 */
	public int part;

	/**
	 * part is kept as a raw int; no mapping is applied.
	 */
	public UpdateEventArgs(Object source, int part) {
		super(source);
		this.part = part;
	}
}
