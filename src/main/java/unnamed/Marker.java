package unnamed;

public final class Marker
{
    public Marker()
    {
    }
}
