/*
 * Holds one int constant that javac copies into each class referencing it.
 */
package app.resources.ids;

public final class IntegerIds {
public static final int tt_video_progress_max = 2131296265;
}
