package Pr22.Imaging;

/** Position in pages, used for moving between pages. */
public enum PagePosition
{
    /**
     * Ids 0 to 2 are the numeric values for native calls; the field is package-private.
     */
    Next(0), Current(1), First(2);

    final int id;

    private PagePosition(int id)
    {
        this.id = id;
    }
}
