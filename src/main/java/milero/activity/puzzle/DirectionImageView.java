/*
 * An ImageView that carries a public location pair and an integer direction value. Both are set by
 * the constructor and can be replaced through the setters or by writing the public fields
 * directly.
 */
package milero.activity.puzzle;

import android.content.Context;
import android.widget.ImageView;

import app.util.Pair;

public class DirectionImageView extends ImageView {
    public Pair<Integer, Integer> location;
    public int changeDirection;
    public DirectionImageView(Context context, Pair<Integer, Integer> location, int changeDirection) {
       super(context);
       this.location = location;
       this.changeDirection = changeDirection;
    }

    public void setChangeDirection(int orientation) {
        changeDirection = orientation;
    }

    public void setLocation(Pair<Integer, Integer> pair) {
        location = pair;
    }
}
