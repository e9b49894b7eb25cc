package Pr22.Events;

import Pr22.ECard;
import Pr22.ECardHandling.AuthProcess;
import Pr22.Util.CompatEnum;

import PrIns.Exceptions.ErrorCodes;

import java.util.EventObject;

/**
 * Parameterhandling für die Ereignisse, die auftreten, sobald eine Authentifizierung beginnt bzw. 
 * endet.
 *
 */
public class AuthEventArgs extends EventObject {
	public ECard card; // Die angesprochene E-Card
	public CompatEnum<AuthProcess> authentication; // Das Authentifizierungsprotokoll gemäß Pr22.ECardHandling.AuthProcess
	public int result; // Ergebnis der Authentifizierung
	
	/**
	 * The result is stored as a raw int, and the card and process are stored as given.
	 */
	public AuthEventArgs(Object source, ECard card, CompatEnum<AuthProcess> authentication, int result){ 
		super(source);
		this.card = card; 
		this.authentication = authentication;
		this.result = result;	
	}
	
	/**
	 * The raw result stays in the public field; this maps it through ErrorCodes.fromInteger on
	 * each call.
	 */
	public ErrorCodes getResult() { 
		return ErrorCodes.fromInteger(result); // Authentifizierungsergebnis als kodierte Fehlermeldung
	}
}
