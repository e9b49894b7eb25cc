/*
 * Collects light selections for a document scan as an ordered list of numeric ids, where a
 * positive id adds a light and a negated id removes it.
 */
package Pr22.Task;

import Pr22.Util.CompatEnum;

import java.util.ArrayList;

public class DocScannerTask {
    public ArrayList<Integer> lights = new ArrayList<Integer>();

    public DocScannerTask add(Pr22.Imaging.Light light) {
        return add(new CompatEnum<Pr22.Imaging.Light>(light));
    }
    public DocScannerTask add(CompatEnum<Pr22.Imaging.Light> light) {
        // Selecting All discards every earlier entry first, then records All's id.
        if (light.value == Pr22.Imaging.Light.All) lights.clear();
        lights.add(light.getNumId());
        return this;
    }
    public DocScannerTask del(Pr22.Imaging.Light light) {
        return del(new CompatEnum<Pr22.Imaging.Light>(light));
    }
    public DocScannerTask del(CompatEnum<Pr22.Imaging.Light> light) {
        // Removing All leaves the list empty instead of recording a negative entry; for a light
        // with id 5, add then del gives [5, -5].
        if (light.value == Pr22.Imaging.Light.All)
            lights.clear();
        else
            lights.add(-light.getNumId()); // negative id marks removal
        return this;
    }
    public int objectWindow = 0;
}
