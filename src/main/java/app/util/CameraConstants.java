package app.util;

import java.util.Arrays;
import java.util.List;

/**
 * Names the pickers treat as the camera's own folders; index 1 is the app's photo folder at the
 * root of the external storage (see {@link MediaStorage#getRootDir()}).
 */
public final class CameraConstants {

    public static final List<String> appNames = Arrays.asList("Camera", "MileRo");
}
