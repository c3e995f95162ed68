package com.alletro.effect;

/**
 * A decoration drawn inside another filter's program: its uniforms and main-body code are spliced
 * into the GpuFilter's shader, and it binds its textures after the GpuFilter's own. It knows the
 * frame size and whether the frame is mirrored. A filter taken over from the camera preview
 * (setFromCamera) keeps its built data when reset, so the preview can go on using it.
 */
public class ImageFilter extends GlFilterBase {
    protected int textureId = -1;
    protected boolean fromCamera;
    protected boolean released;
    protected int width = 640;
    protected int height = 480;

    public ImageFilter() {
        super("", "");
    }

    /** The program of the GpuFilter this decoration is drawn in. */
    public void setTextureId(int programId) {
        textureId = programId;
    }

    public int getTextureId() {
        return textureId;
    }

    public int getProgram() {
        return textureId;
    }

    public String getUniformDecl() {
        return "";
    }

    public String getMainBody() {
        return "";
    }

    public void setFromCamera(boolean fromCamera) {
        released = fromCamera;
    }

    /** The frame is mirrored and has this size; a filter kept from the camera keeps its size. */
    public void setTextureState(boolean flipped, int width, int height) {
        fromCamera = flipped;
        if (!released) {
            this.width = width;
            this.height = height;
        }
    }

    public boolean isFlipped() {
        return fromCamera;
    }

    /** Readies the decoration for one frame drawn off screen; the base has nothing to do. */
    public void prepare() {
    }
}
