package com.lannonia;

import com.alletro.render.PreviewGL20Renderer;

/**
 * The renderer CameraPreview draws with: the GLES 2 preview renderer, whose preview mapping is its
 * scale type (0 centre inside, 1 centre crop).
 */
public class OpenGLRenderer extends PreviewGL20Renderer {

    public void setPreviewMapping(int mapping) {
        setScaleType(mapping);
    }
}
