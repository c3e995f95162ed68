/*
 * Cuts a square block out of a YUV frame laid out as a full luma plane followed by a half-height
 * interleaved chroma plane. It converts the block to int pixels, runs the effect engine on it and
 * copies the engine's parameter array into the caller's output. setMode must run first, because
 * only it sets the block size.
 */
package com.alletro;

import com.rensabex.CSConvEngine;
import com.rensabex.EffectEngine;

public class EffectProcessor {
    private final EffectEngine engine = new EffectEngine();
    private int[] pixels;
    private float offsetX, offsetY;
    private int blockWidth, blockHeight;
    private byte[] yuvBuffer;

    protected void setMode(int mode) {
        // Any other mode changes nothing, so a processor that is never given one of these keeps a
        // zero block size.
        if (mode == 75 || mode == 63) {
            engine.setEffectType(mode);
            offsetX = 50.0f;
            offsetY = 50.0f;
            blockWidth = 32;
            blockHeight = 32;
        }
    }

    protected void release() {
        engine.release();
        pixels = null;
        yuvBuffer = null;
    }

    protected void setOffset(float x, float y) {
        offsetX = x;
        offsetY = y;
    }

    protected int process(byte[] input, int imgW, int imgH, int[] output) {
        if (input == null) return 0;
        // The buffers are sized once, at first use: 32x32 luma plus half as much chroma gives 1536
        // bytes. release() clears both buffers, so they are rebuilt on the next call.
        if (yuvBuffer == null) yuvBuffer = new byte[blockWidth * blockHeight + (blockWidth * blockHeight / 2)];
        if (pixels == null) pixels = new int[blockWidth * blockHeight];

        // Centres the block on the percentage offset and clamps it inside the image. For a 640x480
        // frame at 50,50, the block starts at column 304, row 224.
        int startX = (int) (imgW * offsetX * 0.01f) - blockWidth / 2;
        int startY = (int) (imgH * offsetY * 0.01f) - blockHeight / 2;
        startX = Math.min(Math.max(startX, 0), imgW - blockWidth);
        startY = Math.min(Math.max(startY, 0), imgH - blockHeight);
        startX = (startX / 4) * 4;
        // Both starts round down to multiples of 4, which keeps the column even for chroma pairs.
        // The row becomes a byte offset, so startY/2 below lands exactly on chroma row 112 (71680
        // bytes) in the example.
        startY = ((startY / 4) * 4) * imgW;

        // copy the luma rows of the block
        int srcOffset = startX + startY;
        int destOffset = 0;
        for (int row = 0; row < blockHeight; ++row) {
            System.arraycopy(input, srcOffset, yuvBuffer, destOffset, blockWidth);
            srcOffset += imgW;
            destOffset += blockWidth;
        }

        // copy the interleaved chroma rows that follow the luma plane
        int uvSrcOffset = startX + (startY / 2) + (imgW * imgH);
        int uvDestOffset = blockWidth * blockHeight;
        for (int row = 0; row < blockHeight / 2; ++row) {
            System.arraycopy(input, uvSrcOffset, yuvBuffer, uvDestOffset, blockWidth);
            uvSrcOffset += imgW;
            uvDestOffset += blockWidth;
        }

        CSConvEngine.convertBI(yuvBuffer, pixels, 4115, 8193, blockWidth, blockHeight);
        // The engine point is fixed at 50,50; offsetX and offsetY only choose which block is
        // cropped.
        engine.setPointValue(50.0f, 50.0f);
        engine.executeArray(pixels, blockWidth, blockHeight);
        engine.getParamArray(output);
        return 0;
    }
}
