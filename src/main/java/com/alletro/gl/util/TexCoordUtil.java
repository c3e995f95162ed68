/*
 * Exposes TextureRotationUtil's unrotated coordinates and rotation lookup under other names.
 */
package com.alletro.gl.util;

import com.alletro.render.openglutils.TextureRotationUtil;

/**
 * The camera renderer's name for TextureRotationUtil.
 */
public class TexCoordUtil extends TextureRotationUtil {
    public static final float[] TEX_COORDS = TEXTURE_NO_ROTATION;

    public static float[] computeTexCoords(int mode, boolean flipX, boolean flipY) {
        // mode is passed on as the rotation.
        return getRotation(mode, flipX, flipY);
    }
}
