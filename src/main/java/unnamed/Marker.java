/*
 * Plain holder for a name string and a text string.
 */
package unnamed;

public final class Marker
{
    public String name;
    public String text;

    public Marker()
    {
    }
}
