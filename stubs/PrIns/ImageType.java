/*
 * Stand-in for the missing PrIns image types (our own code, written from their callers in src/):
 * which image a prGETIMAGEV / fpsGETIMAGEV request asks for.
 */
package PrIns;

public enum ImageType
{
    Original(0),
    Preview(1),
    Document(2),
    Finger(3);

    public final int id;

    ImageType(int id)
    {
        this.id = id;
    }
}
