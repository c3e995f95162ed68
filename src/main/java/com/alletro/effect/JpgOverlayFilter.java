package com.alletro.effect;

import com.alletro.render.openglfilters.JpegAlphaFilter;

/**
 * The picture-frame decorations (decorate ids up to 8392): the frame image is read from its
 * encrypted pack by JpegAlphaFilter and blended over the frame inside the GpuFilter's program.
 */
public class JpgOverlayFilter extends DecorateFilterBridge {

    public JpgOverlayFilter() {
        super(new JpegAlphaFilter());
    }

    public void loadJpg(boolean mirrored, int decorateId) {
        ((JpegAlphaFilter) decoration).setJpegByEffectID(mirrored, decorateId);
    }
}
