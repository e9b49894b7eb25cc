/*
 * Holds the image list of one scanned page and lets the caller drop images by light, fetch one by
 * light or position, or run a field analysis over the whole list that yields a Document.
 */
package Pr22.Processing;

import Pr22.Imaging.DocImage;
import Pr22.Imaging.HidImagingPr;
import Pr22.Imaging.Light;
import Pr22.Task.EngineTask;
import Pr22.Util.CompatEnum;
import Pr22.Util.Variant;
import Pr22.Util.VariantId;

import PrIns.Core;
import PrIns.Exceptions.DataOutOfRange;
import PrIns.Exceptions.EntryNotFound;
import PrIns.Exceptions.General;
import PrIns.PrIns_2;

import com.sun.jna.Memory;

public class Page {

	Core.gxModule apiHandle;
	int pageNumber;
	Variant ImageList;
	
	Page(Core.gxModule _api, int _page, Variant _il) { 
		apiHandle=_api; pageNumber=_page; ImageList=_il;
	}
	
	public Page del(Light l) throws General { return del(new CompatEnum<Light>(l)); }
        /**
         * Rebuilds the list without every image whose light child equals the given light, replaces
         * the held list and returns this page so calls can be chained.
         */
        public Page del(CompatEnum<Light> l) throws General {
                Variant tmp = new Variant(VariantId.ImageList.id, Variant.ListT.List);
                for( int i = 0; i < ImageList.getNItems(); ++i )
                         if( ImageList.at(i).getChild( VariantId.Light.id, 0 ).toInt() != l.getNumId() )
                                 tmp.addListItem(ImageList.at(i));
		
		ImageList = tmp;
		return this;
	}
        
	static DocImage getDocImage(Core.gxModule api, Variant q, int page) throws General { 
		Object [] args = {api, q, page};
		// The image is created by a method looked up by name on HidImagingPr and invoked through
		// reflection.
		return (DocImage)HidImagingPr.CLF(new HidImagingPr(), "getDocImage", args);
	}
	
	public DocImage select(Light l) throws General { return select(new CompatEnum<Light>(l)); }
        /**
         * Takes the first image with the matching light; when the loop runs off the end, i equals
         * the item count and EntryNotFound is thrown.
         */
        public DocImage select(CompatEnum<Light> l) throws General {
		
                int i;
		for( i = 0; i < ImageList.getNItems(); ++i )
                         if( ImageList.at(i).getChild( VariantId.Light.id, 0).toInt() == l.getNumId() )
                                 break;
		
		if( ImageList.getNItems() <= i )
			throw new EntryNotFound("[pr22] (light)");
		
		return getDocImage(apiHandle, ImageList.at(i), pageNumber);
	}
	
	
	public DocImage selectByIndex(int index) throws General {
		
		if( ImageList.getNItems() > index )
			return getDocImage(apiHandle, ImageList.at(index), pageNumber);
		
		throw new DataOutOfRange("[pr22] (index)");
	}
	
	
	public Document analyze(EngineTask t) throws General {
	
		PrIns_2.prANALYZE pa = new PrIns_2.prANALYZE();
		
		pa.Page = HidProcessing.getVariant(ImageList);
		
		// An empty task throws before any native memory is set up.
		if( t.fields.isEmpty() )
			throw new EntryNotFound("[pr22] Nothing to do!");
		
		// Each requested field id is written as a 4-byte int, so three fields need 12 bytes at
		// offsets 0, 4 and 8.
		pa.Task = new Memory( t.fields.size()*32/8 );
		
		for(int i=0; i<t.fields.size(); ++i )
			pa.Task.setInt(i*32/8, t.fields.get(i));
		
		pa.Tasklen = t.fields.size();
		
		Memory mem = pa.Create();
		
		apiHandle.Call(537395384, mem);
		
		// Reads the native results back into pa so that its Doc pointer can be wrapped as the new
		// Document's data.
		pa.Read(mem);
		
		Variant v = new Variant();
		
		HidProcessing.setVariant(v, pa.Doc);
		
		return new Document(apiHandle, v);
	}
	
	
}
