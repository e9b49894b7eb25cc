/*
 * Turns the captured finger states of a task into a binary file in one of two formats by asking
 * the native module to serialise them.
 */
package Pr22.Processing;

import Pr22.Task.FingerTask;
import Pr22.Util.Variant;

import PrIns.Core;
import PrIns.Exceptions.General;
import PrIns.PrIns_2;

import com.sun.jna.Memory;

public class FingerCollection {

    Core.gxModule apiHandle;
    int[] fingers;

    FingerCollection(Core.gxModule _api, FingerTask t) {
	apiHandle = _api;
	fingers = t.fingers;
    }

    /**
     * Builds a bitmask with bit i set when finger i is Available, e.g. states 3,0,3 give 0b101 =
     * 5, and stores it as member 1 of the option list. The list is created empty when q is null.
     * It then calls the native operation for the chosen format and copies buflen bytes from the
     * returned buffer. The buffer is freed only after that copy, since the bytes are read from the
     * native memory.
     */
    public BinData save(FileFormat cfg, Variant q) throws General {
	PrIns_2.fpsFingerCollectionToMem ftm = new PrIns_2.fpsFingerCollectionToMem();

	if (q == null) {
	    q = new Variant(0, Variant.ListT.List);
	}

	int map = 0;
	for (int i = 0; i < fingers.length; ++i) {
	    if (fingers[i] == FingerCondition.Available.id) {
		map |= 1 << i;
	    }
	}

	q.member(1).update(map);

	ftm.fields = HidProcessing.getVariant(q);
	Memory mem = ftm.Create();
	if (cfg == FileFormat.Nist) {
	    apiHandle.Call(537395341, mem);
	}
	if (cfg == FileFormat.FingerMinutiaRecord) {
	    apiHandle.Call(537395388, mem);
	}

        byte [] data = ftm.buffer.getPointer(0).getByteArray(0, ftm.buflen.getInt(0));
        apiHandle.GlobalFree(ftm.buffer.getPointer(0));

	return new BinData(data) ; 
    }

    public enum FileFormat {
        Nist(0),
        FingerMinutiaRecord(1);
        private final int id;
        FileFormat(int i) {
	    id = i;
	}
    }
}
