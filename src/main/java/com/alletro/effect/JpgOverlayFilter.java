package com.alletro.effect;

import com.alletro.render.openglfilters.JpegAlphaFilter;

/**
 * The picture-frame decorations (decorate ids up to 8392): the frame image is read from its
 * encrypted pack by JpegAlphaFilter and blended over the frame inside the GpuFilter's program.
 */
public class JpgOverlayFilter extends ImageFilter {
    private final JpegAlphaFilter jpeg = new JpegAlphaFilter();

    public void loadJpg(boolean mirrored, int decorateId) {
        fromCamera = mirrored;
        jpeg.setJpegByEffectID(mirrored, decorateId);
    }

    @Override
    public void setTextureId(int programId) {
        super.setTextureId(programId);
        jpeg.SetProgID(programId);
    }

    @Override
    public void setTextureState(boolean flipped, int width, int height) {
        super.setTextureState(flipped, width, height);
        jpeg.adjustImageScaling(flipped, width, height);
    }

    @Override
    public void setFromCamera(boolean fromCamera) {
        super.setFromCamera(fromCamera);
        jpeg.setReleaseUIRelativeRCOnly(fromCamera);
    }

    @Override
    public String getUniformDecl() {
        return jpeg.GetFragmentGlobalPart();
    }

    @Override
    public String getMainBody() {
        return jpeg.GetFragmentMainPart();
    }

    @Override
    protected void onInit() {
        jpeg.init();
    }

    @Override
    protected void onDestroy() {
        jpeg.destroy();
    }

    @Override
    public void runPendingTasks() {
        super.runPendingTasks();
        jpeg.runPendingOnDrawTasks();
    }

    @Override
    public int adjustTextureIndex(boolean usePreIndex, int index) {
        return jpeg.onDrawArraysPre(usePreIndex, index);
    }

    @Override
    public int adjustTexture(int index) {
        return jpeg.onDrawArraysPost(index);
    }
}
