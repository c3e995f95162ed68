/*
 * Callback interface whose single method, change(), takes no arguments and passes no data.
 */
package milero.activity.collage;

public interface PuzzleChangeListener {
	public void change();
}
