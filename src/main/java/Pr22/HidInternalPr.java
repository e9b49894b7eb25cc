/*
 * Builds Certificates, Document and Page objects by reflectively calling same-named methods on new
 * HidECardHandling and HidProcessingPr instances. The arguments are packed into an Object array in
 * the order those methods take them.
 */
package Pr22;

import Pr22.ECardHandling.Certificates;
import Pr22.ECardHandling.HidECardHandling;
import Pr22.Processing.Document;
import Pr22.Processing.HidProcessingPr;
import Pr22.Processing.Page;
import Pr22.Util.Variant;

import PrIns.Core;
import PrIns.Exceptions.General;

class HidInternalPr extends HidInternal {


    static Certificates getCertificates(Core.gxModule ApiHandle, CertificateScope scope, String cvcaReference) throws General {

        HidECardHandling hidECardHandling = new HidECardHandling();

        Object[] args = new Object[3];
        args[0] = ApiHandle;
        // The scope goes in as its numeric id, not as the enum value.
        args[1] = scope.id;
        args[2] = cvcaReference;

        // The reflected result is cast without a check, so the target method must return a
        // Certificates.
        return (Certificates) HidECardHandling.CLF(hidECardHandling, "getCertificates", args);
    }


    /**
     * The arguments are handle, then document, in the order the reflected method takes them.
     */
    static Document getDocument(Core.gxModule handle, Variant document) throws General {

        HidProcessingPr processingPr = new HidProcessingPr();

        Object[] args = new Object[2];
        args[0] = handle;
        args[1] = document;

        // A result that is not a Document throws ClassCastException here.
        return (Document) HidProcessingPr.CLF(processingPr, "getDocument", args);
    }


    /**
     * The argument order handle, pageIndex, imageList must match the reflected "getPage" method.
     */
    static Page getPage(Core.gxModule handle, int pageIndex, Variant imageList) throws General {

        HidProcessingPr processingPr = new HidProcessingPr();

        Object[] args = new Object[3];
        args[0] = handle;
        // pageIndex is boxed to an Integer in the array, and Method.invoke unwraps it if the
        // target parameter is an int.
        args[1] = pageIndex;
        args[2] = imageList;

        return (Page) HidProcessingPr.CLF(processingPr, "getPage", args);
    }

}
