/*
 * Builds an electronic card read task from a list of file ids, positive to include and negated to
 * exclude, plus the authentication level to use.
 */
package Pr22.Task;

import Pr22.ECardHandling.AuthLevel;
import Pr22.ECardHandling.File;
import Pr22.ECardHandling.FileId;

import java.util.ArrayList;

public class ECardTask {
    public ECardTask add(FileId file) {
        return add(new File(file));
    }
    public ECardTask add(File file) {
        // Ids are compared because add(FileId) wraps the value in a fresh File, so comparing File
        // objects would not find All.
        if (file.id == FileId.All.id) files.clear();
        files.add(file.id);
        return this;
    }
    public ECardTask add(File[] addFiles) {
        // Files are added in array order, so an All inside the array drops every entry added
        // before it.
        for (int i = 0; i < addFiles.length; i++) {
            add(addFiles[i]);
        }
        return this;
    }
    public ECardTask del(FileId file) {
        return del(new File(file));
    }
    public ECardTask del(File file) {
        // Deleting All empties the list and records nothing for it.
        if (file.id == FileId.All.id)
            files.clear();
        else
            files.add(-file.id); // negative id marks removal
        return this;
    }
    public ArrayList<Integer> files = new ArrayList<Integer>();

    /**
     * Starts at Max, the first AuthLevel, until setAuthLevel is called.
     */
    public AuthLevel getAuthLevel() { return _SecurityLevel; }
    public void setAuthLevel(AuthLevel value) { _SecurityLevel = value; }
    AuthLevel _SecurityLevel = AuthLevel.Max;
}
