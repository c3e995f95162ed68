package com.alletro.effect;

import com.alletro.render.openglfilters.PreviewOnlyFilter;

/**
 * Runs one of the preview renderer's filters inside the camera renderer: the shader parts, the
 * colour tables and the extra textures come from that filter, drawn by this GpuFilter's program.
 */
public class PreviewFilterBridge extends GpuFilter {
    protected final PreviewOnlyFilter source;

    public PreviewFilterBridge(int type, PreviewOnlyFilter source) {
        super(type);
        this.source = source;
    }

    @Override
    public String getFragmentHeader() {
        return source.GetFragmentGlobalPart();
    }

    @Override
    public String getMainStart() {
        return source.GetFragmentColorPart();
    }

    @Override
    public String getMainBody() {
        return source.GetFragmentMainPart();
    }

    @Override
    protected void onInit() {
        super.onInit();
        // The source builds its tables and texture handles, then draws with this program.
        source.init();
        source.SetProgID(getProgram());
    }

    @Override
    public int adjustTextureIndex(boolean secondPass, int index) {
        source.runPendingOnDrawTasks();
        return source.onDrawArraysPre(secondPass, index);
    }

    @Override
    public int adjustTexture(int index) {
        return source.onDrawArraysPost(index);
    }

    @Override
    public boolean usesOwnDraw() {
        return source.Is2Pass();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        source.destroy();
    }
}
