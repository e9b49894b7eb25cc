package Pr22.Events;

import Pr22.Imaging.Light;
import Pr22.Util.CompatEnum;

import java.util.EventObject;

/**
 * Parameterhandling für die Ereignisse, die auftreten, sobald ein Bild eingelesen wurde.
 *
 */

public class ImageEventArgs extends EventObject {
	public int page; // (Aktuelle) Seite
	public CompatEnum<Light> light;  // (Aktuelle) Beleuchtungsquelle
	
	/**
	 * With this constructor, page stays 0 and light stays null until set.
	 */
	public ImageEventArgs(Object source){
		super(source);
	}
	
	public ImageEventArgs(Object source, int page, CompatEnum<Light> light) {
		super(source);
		this.page = page;
		this.light = light;
	}
	
}
