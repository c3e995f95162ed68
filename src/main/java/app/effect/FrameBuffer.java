/*
 * Plain holder for a raw frame's bytes with its width, height and row stride.
 */
package app.effect;

public class FrameBuffer {
    public byte[] data = null;
    public int width = 0;
    public int height = 0;
    public int stride = 0;
}
