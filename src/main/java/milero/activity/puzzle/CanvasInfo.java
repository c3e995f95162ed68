/*
 * Mutable holder of canvas dimensions; baseWidth is the reference width that template margins are
 * scaled from.
 */
package milero.activity.puzzle;

import android.graphics.Rect;

public class CanvasInfo {
    public int width;
    public int height;
    public int baseWidth;
    public int baseHeight;
    public Rect bounds;
}
