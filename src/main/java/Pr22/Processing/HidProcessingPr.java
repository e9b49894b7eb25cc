/*
 * Package-private factories that bind Document and Page objects to a native module handle and a
 * result list.
 */
package Pr22.Processing;

import Pr22.Util.Variant;

import PrIns.Core;

public class HidProcessingPr extends HidProcessing {
 
	static Document getDocument(Core.gxModule _api, Variant q) { return new Document(_api, q); }
	static Page getPage(Core.gxModule _api, int page, Variant q) { return new Page(_api, page, q); }
}
