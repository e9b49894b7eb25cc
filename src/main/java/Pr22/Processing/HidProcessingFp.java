/*
 * Package-private factory that builds a FingerCollection bound to a native module handle.
 */
package Pr22.Processing;

import Pr22.Task.FingerTask;

import PrIns.Core;

public class HidProcessingFp extends HidProcessing {

    static FingerCollection getFingerCollection(Core.gxModule _api, FingerTask t) { 
        return new FingerCollection(_api, t);
    }
}
