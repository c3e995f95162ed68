package milero.activity.puzzle;

import android.view.View;

/**
 * Methods that throw must be overridden by the listener set on a cell.
 */
public class CellTouchListener {
    /**
     * value starts as NaN. Enum constants are single instances, so each constant's value is shared
     * by every listener and cell.
     */
    public enum ScaleResult {
        NORMAL, TOO_LARGE, TOO_SMALL;

        float value = Float.NaN;
    }

    public void onCellPicked(View v){
        throw new NullPointerException();
    }
    /**
     *  invoke on pointer up
     */
    public void onCellDrop(View v){
        throw new NullPointerException();
    }
    /**
     *  invoke on every pointer move
     */
    public void onCellMoved(View v){

    }
    /**
     *  invoke while two pointers rotate the cell
     */
    public void onRotate(View v, double degree){

    }
    /**
     *  invoke when the scale changes
     */
    public void onCellScaled(View v, float deltaScale){
        
    }

    public void onCellClick(View v){
        
    }
    /**
     *  invoke on the first pointer down and on the last pointer up
     */
    public void onCellTouchDown(View v){

    }
    public void onCellTouchUp(View v){

    }
    public void onDragMove(float x, float y, float xChange, float yChange){
        throw new NullPointerException();
    }

    public void onDragCell(View v, float x, float y, float xChange, float yChange){
        throw new NullPointerException();
    }
    /**
     * The default NORMAL leaves getZoomTarget to the superclass.
     */
    public ScaleResult checkScale(View v, float newScale){
        return ScaleResult.NORMAL;
    }
}
