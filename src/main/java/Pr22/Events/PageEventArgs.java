/*
 * Holds the page number and raw status code of a page-related scan event.
 */
package Pr22.Events;

import PrIns.Exceptions.ErrorCodes;

import java.util.EventObject;

/**
 * Parameterhandling für seitenbezogene Ereignisse beim Scannen.
 *
 */
public class PageEventArgs extends EventObject {
	public int page; // Seite
    public int status; // Zustand
    
    public PageEventArgs(Object source, int page, int status){
    	super(source);
    	this.page = page;
    	this.status = status;
    }
    
    /**
     * Decodes the stored raw status through ErrorCodes.fromInteger on each call.
     */
    public ErrorCodes getStatus(){
    	return ErrorCodes.fromInteger(status);
    }
}
