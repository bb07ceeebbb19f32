package unnamed;

public final class Particle {
    public int left;
    public int top;
    public int width;
    public int height;
}
