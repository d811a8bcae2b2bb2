/*
 * Rectangle given as top-left corner and size, in public fields that callers set directly.
 */
package zallenix.base;

public class Rect {
    public int x, y, width, height;

    public Rect() {
    }

    /**
     * From {x, y, width, height}.
     */
    public Rect(int[] values) {
        // An array with fewer than four entries throws ArrayIndexOutOfBoundsException, and entries
        // after the fourth are ignored.
        this(values[0], values[1], values[2], values[3]);
    }

    public Rect(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }
}
