package Pr22.Events;

import Pr22.ECard;
import Pr22.ECardHandling.File;

import PrIns.Exceptions.ErrorCodes;

import java.util.EventObject;

/**
 * Parameterhandling für die Ereignisse zu einem Datenbereich der Karte.
 *
 */

public class FileEventArgs extends EventObject {
	public ECard card; // Die angesprochene E-Card
	public File fileId; // Der aktuelle Datenbereich
	public int result;  // Ergebnis
	
	public FileEventArgs(Object source, ECard card, File fileId, int result) {
		super(source);
		this.card = card; // E-Card
		this.fileId = fileId;
		this.result = result;
	}
	
	/**
	 * Decodes the raw result through ErrorCodes on every call; the int itself stays public and
	 * writable.
	 */
	public ErrorCodes getResult() {
		return ErrorCodes.fromInteger(result);
	}
}
