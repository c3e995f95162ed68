/*
 * Callback base with empty methods, so users override only the events they need; PuzzleErect calls
 * baseAction, dragAction and showPopupEdit.
 */
package milero.activity.collage;

import android.view.View;

public class PuzzleListener {
    public void baseAction(boolean change) {
    }

    public void editAction(int action, int position) {
    }

    public void dragAction(int fromPosition, int toPosition) {
    }

    public void scaleAction(int position, int scale) {
    }

    public void showPopupEdit(int pos, View cell, float x, float y) {
    }
}
