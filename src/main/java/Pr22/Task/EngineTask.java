/*
 * Gathers field references for a processing task as a list of field codes, with a negated code
 * marking a field to drop.
 */
package Pr22.Task;

import Pr22.Processing.FieldId;
import Pr22.Processing.FieldReference;
import Pr22.Processing.FieldSource;

import java.util.ArrayList;

public class EngineTask {
    public EngineTask add(FieldSource source, FieldId fieldId) {
        return add(new FieldReference(source, fieldId));
    }
    public EngineTask add(FieldReference field) {
        // Code 0 clears the list before being recorded, so it acts as a reset point.
        if (field.code == 0) fields.clear();
        fields.add(field.code);
        return this;
    }
    public EngineTask del(FieldSource source, FieldId fieldId) {
        return del(new FieldReference(source, fieldId));
    }
    public EngineTask del(FieldReference field) {
        // Deleting code 0 only clears the list; adding code 12 and then deleting it yields [12,
        // -12].
        if (field.code == 0)
            fields.clear();
        else
            fields.add(-field.code); // negative code marks removal
        return this;
    }

    public ArrayList<Integer> fields = new ArrayList<>();
}
