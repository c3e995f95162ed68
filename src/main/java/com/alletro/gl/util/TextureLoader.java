/*
 * Static GL helpers: a shared Random for range picks, shader compile and link, and uploads of
 * bitmaps, RGBA buffers and NV21 frames into 2D textures. Every upload goes through bind, which
 * treats -1 as no texture yet and creates one with linear filtering and edge clamping. A fresh
 * texture gets its storage from a full TexImage call, while an existing one is overwritten in
 * place with TexSubImage, so its size and format must match. All GL calls need a current context
 * on the calling thread, and uploads leave the last texture they wrote bound to GL_TEXTURE_2D.
 */
package com.alletro.gl.util;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.util.Log;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Random;

/**
 * Texture uploads, shader programs and the random helpers the effects and screens share.
 */
public class TextureLoader {
    private static final Random random = new Random();

    /** A value from min up to, but not including, max. */
    public static int randomIndex(int min, int max) {
        // Example: min 2, max 5 gives nextInt(3), so 2, 3 or 4; an empty or reversed range gives
        // min.
        return max <= min ? min : min + random.nextInt(max - min);
    }

    /** A value from min to max, both included. */
    public static int randomInRange(int min, int max) {
        // Example: min 2, max 5 gives nextInt(4), so 2 to 5.
        return max <= min ? min : min + random.nextInt(max - min + 1);
    }

    public static int loadProgram(String vertexSource, String fragmentSource) {
        int vertex = loadShader(GLES20.GL_VERTEX_SHADER, vertexSource);
        int fragment = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vertex);
        GLES20.glAttachShader(program, fragment);
        GLES20.glLinkProgram(program);
        int[] status = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        // The shaders stay attached, so GL frees them only when the program is deleted.
        GLES20.glDeleteShader(vertex);
        GLES20.glDeleteShader(fragment);
        // Compile errors are not checked and a failed link is only logged; the program id is
        // returned either way.
        if (status[0] == 0) {
            Log.d("TextureLoader", "link failed");
        }
        return program;
    }

    private static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }

    /** Binds textureId, or a new texture when it is -1, with linear filtering; returns the id. */
    private static int bind(int textureId) {
        if (textureId == -1) {
            int[] ids = new int[1];
            GLES20.glGenTextures(1, ids, 0);
            textureId = ids[0];
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
            // Filtering and wrap are set only on newly created textures.
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        } else {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        }
        return textureId;
    }

    /** Uploads a bitmap; recycle frees the bitmap afterwards. */
    public static int loadTexture(Bitmap bitmap, int textureId, boolean recycle) {
        if (bitmap == null) {
            return textureId;
        }
        boolean fresh = textureId == -1;
        textureId = bind(textureId);
        if (fresh) {
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        } else {
            // Writes into the existing storage, so the bitmap must not exceed the texture's size.
            GLUtils.texSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, bitmap);
        }
        if (recycle) {
            bitmap.recycle();
        }
        return textureId;
    }

    /** Uploads width x height RGBA pixels. */
    public static int loadTexture(Buffer pixels, int width, int height, int textureId, boolean reuse) {
        // reuse false deletes the old texture and makes a new one, so the storage is reallocated
        // at the given width and height.
        boolean fresh = textureId == -1 || !reuse;
        if (fresh && textureId != -1) {
            GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
            textureId = -1;
        }
        textureId = bind(textureId);
        // GL reads from the buffer's current position, so it is rewound first.
        pixels.position(0);
        if (fresh) {
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0,
                    GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
        } else {
            GLES20.glTexSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, width, height,
                    GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
        }
        return textureId;
    }

    public static int uploadBuffer(Buffer pixels, int width, int height, int textureId, boolean reuse) {
        return loadTexture(pixels, width, height, textureId, reuse);
    }

    public static int uploadBitmap(Bitmap bitmap, int textureId, boolean recycle) {
        return loadTexture(bitmap, textureId, recycle);
    }

    /**
     * Uploads an NV21 frame as two textures: the Y plane as luminance and the interleaved VU plane
     * (half size) as luminance-alpha, so V reads as red and U as alpha.
     */
    public static int[] loadTextures(ByteBuffer nv21, int width, int height, int[] textureIds) {
        // NV21 example at 640x480: the Y plane is the first 307200 bytes; the VU pairs start at
        // 307200 and fill a 320x240 luminance-alpha texture of 153600 bytes.
        boolean fresh = textureIds[0] == -1;
        textureIds[0] = bind(textureIds[0]);
        nv21.position(0);
        if (fresh) {
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, width, height, 0,
                    GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, nv21);
        } else {
            GLES20.glTexSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, width, height,
                    GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, nv21);
        }
        fresh = textureIds[1] == -1;
        textureIds[1] = bind(textureIds[1]);
        nv21.position(width * height);
        if (fresh) {
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE_ALPHA, width / 2, height / 2, 0,
                    GLES20.GL_LUMINANCE_ALPHA, GLES20.GL_UNSIGNED_BYTE, nv21);
        } else {
            GLES20.glTexSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, width / 2, height / 2,
                    GLES20.GL_LUMINANCE_ALPHA, GLES20.GL_UNSIGNED_BYTE, nv21);
        }
        // The position is rewound so the caller sees the buffer from the start; textureIds is
        // filled in place and returned.
        nv21.position(0);
        return textureIds;
    }
}
