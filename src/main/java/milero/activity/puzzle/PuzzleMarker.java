package milero.activity.puzzle;

/**
 * Empty marker interface.
 */
public interface PuzzleMarker {
}
