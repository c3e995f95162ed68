package app.util;

/**
 * Makes the thumbnail file of a saved photo: {@link Thumbnail#makeThumbnail}.
 */
public final class ThumbnailMaker {

    public static boolean create(String path) {
        return Thumbnail.makeThumbnail(path);
    }
}
