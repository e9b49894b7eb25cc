/*
 * Presence states with numeric ids. fromInteger scans in declaration order, so 0 yields Empty
 * rather than Unknown, which shares that id, and any unlisted id such as 7 yields Unknown.
 */
package Pr22.Util;

public enum PresenceState {
    Empty(0),
    Moving(1),
    NoMove(2),
    Dirty(3),
    Present(4),
    Preparing(5),

    Unknown(0), 
    ;
        
    final int id;
    PresenceState(int id) {
        this.id = id;
    }
    public static PresenceState fromInteger(int v) {
        for (PresenceState b : PresenceState.values()) {
            if (b.id == v) {
                return b;
            }
        }
        return Unknown;        
    }
}
