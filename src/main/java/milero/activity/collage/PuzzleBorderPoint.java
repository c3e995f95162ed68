/*
 * An ImageView that carries a location pair and an int of direction flags. CHANGE_H and CHANGE_V
 * occupy distinct bits, so they can be combined with OR in changeDirection.
 */
package milero.activity.collage;

import android.content.Context;
import android.widget.ImageView;

import com.utils.Pair;

public class PuzzleBorderPoint extends ImageView {
	public static final int CHANGE_H = 0x01;
	public static final int CHANGE_V = 0x02;
	public Pair<Integer, Integer> location;
	public int changeDirection;
	
	public PuzzleBorderPoint(Context context, Pair<Integer, Integer> location, int changeDirection) {
		super(context);
		this.location = location;
		this.changeDirection = changeDirection;
	}
	
	public void setLocation(Pair<Integer, Integer> location){
		this.location = location;
	}
	
	public void setChangeDirection(int changeDirection){
		this.changeDirection = changeDirection;
	}
}
