package com.alletro.render.openglutils;

/**
 * Texture coordinates for the full-screen quad (-1,-1), (1,-1), (-1,1), (1,1), turned by a
 * multiple of 90 degrees and mirrored.
 */
public class TextureRotationUtil {
    public static final float[] TEXTURE_NO_ROTATION = {0f, 1f, 1f, 1f, 0f, 0f, 1f, 0f};

    /** rotation counts quarter turns clockwise (0..3). */
    public static float[] getRotation(int rotation, boolean flipHorizontal, boolean flipVertical) {
        float[] result = TEXTURE_NO_ROTATION.clone();
        for (int r = ((rotation % 4) + 4) % 4; r > 0; r--) {
            // A quarter turn maps (s, t) to (t, 1 - s).
            for (int i = 0; i < 8; i += 2) {
                float s = result[i];
                result[i] = result[i + 1];
                result[i + 1] = 1f - s;
            }
        }
        for (int i = 0; i < 8; i += 2) {
            if (flipHorizontal) result[i] = 1f - result[i];
            if (flipVertical) result[i + 1] = 1f - result[i + 1];
        }
        return result;
    }
}
