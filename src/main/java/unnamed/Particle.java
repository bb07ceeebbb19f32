/*
 * Mutable holder of four public ints, a position and a per-axis step, with no behaviour.
 */
package unnamed;

public final class Particle {
    public int x;
    public int y;
    public int stepX;
    public int stepY;
}
