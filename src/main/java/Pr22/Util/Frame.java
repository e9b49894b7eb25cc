package Pr22.Util;

/**
 * A quadrangle given by its four corner points.
 */
public class Frame
{
    /**
     * The corners go in order 1 to 4. The tests read x3 - x1 as the width and y3 - y1 as the
     * height.
     */
    public int x1, y1, x2, y2, x3, y3, x4, y4;

    /**
     * @param coords the 8 coordinates x1, y1, x2, y2, x3, y3, x4, y4 in this order
     */
    public Frame(int[] coords)
    {
        // coords needs at least 8 entries. A shorter array throws ArrayIndexOutOfBoundsException.
        x1 = coords[0];
        y1 = coords[1];
        x2 = coords[2];
        y2 = coords[3];
        x3 = coords[4];
        y3 = coords[5];
        x4 = coords[6];
        y4 = coords[7];
    }
}
