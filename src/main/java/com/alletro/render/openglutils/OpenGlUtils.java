package com.alletro.render.openglutils;

import com.alletro.gl.util.TextureLoader;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;

/**
 * The preview filters' name for TextureLoader, with the two upload forms they call.
 */
public class OpenGlUtils extends TextureLoader {

    public static int loadTexture(IntBuffer pixels, int width, int height, int textureId) {
        return loadTexture(pixels, width, height, textureId, true);
    }

    public static int[] loadTextureYUV(ByteBuffer nv21, int width, int height, int[] textureIds) {
        return loadTextures(nv21, width, height, textureIds);
    }
}
