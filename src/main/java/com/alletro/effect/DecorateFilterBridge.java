/*
 * Adapts a DecorateEffectFilter to the ImageFilter hooks by forwarding each call to it: the shader
 * pieces, init and destroy, the queued draw tasks and the texture binding around a draw all go to
 * the decoration. The id passed to setTextureId is the host program's, and the decoration is given
 * that id so it can set its uniforms there.
 */
package com.alletro.effect;

import com.alletro.render.openglfilters.DecorateEffectFilter;

/**
 * Runs one of the preview renderer's decorations (a DecorateEffectFilter such as the frame,
 * snow or blossom decorations) as an ImageFilter inside a GpuFilter's program: its shader parts,
 * textures and settings come from that decoration.
 */
public class DecorateFilterBridge extends ImageFilter {
    protected final DecorateEffectFilter decoration;

    public DecorateFilterBridge(DecorateEffectFilter decoration) {
        this.decoration = decoration;
    }

    @Override
    public void setTextureId(int programId) {
        super.setTextureId(programId);
        decoration.SetProgID(programId);
    }

    @Override
    public void setTextureState(boolean flipped, int width, int height) {
        super.setTextureState(flipped, width, height);
        decoration.adjustImageScaling(flipped, width, height);
    }

    @Override
    public boolean isFlipped() {
        // Mirroring is read from the decoration, not from the flag ImageFilter keeps.
        return decoration.isFlipHorizontal();
    }

    @Override
    public void setFromCamera(boolean fromCamera) {
        super.setFromCamera(fromCamera);
        decoration.setReleaseUIRelativeRCOnly(fromCamera);
    }

    @Override
    public String getUniformDecl() {
        return decoration.GetFragmentGlobalPart();
    }

    @Override
    public String getMainBody() {
        return decoration.GetFragmentMainPart();
    }

    @Override
    protected void onInit() {
        decoration.init();
    }

    @Override
    protected void onDestroy() {
        decoration.destroy();
    }

    @Override
    public void runPendingTasks() {
        super.runPendingTasks();
        // The filter's own queued tasks run before the decoration's.
        decoration.runPendingOnDrawTasks();
    }

    @Override
    public int adjustTextureIndex(boolean secondPass, int index) {
        // The decoration binds its textures from unit index on and returns the next free unit.
        return decoration.onDrawArraysPre(secondPass, index);
    }

    @Override
    public int adjustTexture(int index) {
        return decoration.onDrawArraysPost(index);
    }
}
