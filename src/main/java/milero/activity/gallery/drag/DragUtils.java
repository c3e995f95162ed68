/*
 * Static helpers for drag reordering: moving a list element and measuring half of a view's
 * laid-out height or width.
 */
package milero.activity.gallery.drag;

import android.view.View;

import java.util.List;

public class DragUtils {

    public static void move(List items, int from, int to) {
        // Removing first shifts the later items, so [A,B,C,D] with from 0 and to 2 gives
        // [B,C,A,D].
        items.add(to, items.remove(from));
    }

    public static float getHalfHeight(View view) {
        return Math.abs((view.getBottom() - view.getTop()) / 2);
    }

    public static float getHalfWidth(View view) {
        return Math.abs((view.getRight() - view.getLeft()) / 2);
    }
}
