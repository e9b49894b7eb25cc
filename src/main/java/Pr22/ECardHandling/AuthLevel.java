package Pr22.ECardHandling;

/**
 * Level of authentication.
 */
public enum AuthLevel {
    /**
     * Maximum security level.
     */
    Max(0),
    /**
     * Minimum security level.
     */
    Min(1),
    /**
     * Optimal security level.
     */
    Opt(2);

    /**
     * id matches declaration order: Max 0, Min 1, Opt 2.
     */
    final int id;
    AuthLevel(int id) {
        this.id = id;
    }
}
