package milero.activity.puzzle;

import android.view.View;

public class ThumbnailListener {
    /**
     * Called when a thumbnail other than the focused one is tapped.
     * @param index
     *  The index of the thumbnail
     * @param view
     *  The tapped view
     */
    public void onItemSelected(int index, View view){
        // Subclasses must override this, because the default throws. The other callbacks default
        // to doing nothing.
        throw new NullPointerException();
    }

    /**
     * The same as {@link #onItemSelected(int, android.view.View)} except that the thumbnail is marked.
     */
    public void onItemRemoved(int index, View view){
        
    }
    /**
     * Called when a thumbnail is long pressed
     */
    public void onItemBound(int index, View view){
        
    }
}
