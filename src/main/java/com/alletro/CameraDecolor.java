/*
 * Samples a small square of a camera preview frame around a chosen point and runs an effect on it.
 * create picks the effect type and window size, and setEffectPosition moves the point. detect
 * crops the window from the frame, converts it and passes the pixels to EffectEngine. release
 * frees the engine and the buffers.
 */
package com.alletro;

import com.rensabex.CSConvEngine;
import com.rensabex.EffectEngine;

public class CameraDecolor {
	
	private final EffectEngine  effectEngine = new EffectEngine(); 
	private       int           dstWidth;          // 检测帧的宽度
	private       int           dstHeight;         // 检测帧的高度
	private       float         fx;                // 检测区域的中心点位于窗口的X百分比
	private       float         fy;                // 检测区域的中心点位于窗口的Y百分比
	private       byte[]        buffer;
	private       int[]         image;
	
	/**
	 * Only ids 75 and 63 set the effect type, a centred point and a 32 by 32 window; any other id
	 * leaves these fields unchanged.
	 */
	protected void create(int id) {
		switch (id) {
		case 75:
		case 63:
			
		    effectEngine.setEffectType(id);
			fx         = 50f;
			fy         = 50f;
			dstWidth   = 32;
			dstHeight  = 32;
			break;
		}
	}
	
    protected void release() {
    	effectEngine.release();
		
		// Nulling the buffers makes the next detect allocate them again at the current window
		// size.
		image  = null;
		buffer = null;
	}
    
    /** 设置取色点位置 */
    protected void setEffectPosition(float fx, float fy) {
    	this.fx = fx;
    	this.fy = fy;
    }
    
    /** 
	 * 更新帧数据，取色结果写入 decolor_color
	 * @return           始终为 0
	 */
	protected int detect(byte[] yuv, int width, int height, int[] decolor_color) {
		if (yuv != null) {
			// Buffers are allocated on first use and then reused; the extra half of the luma size
			// holds the 4:2:0 chroma rows.
			if (buffer == null) {
				buffer = new byte[dstWidth * dstHeight + dstWidth * dstHeight / 2];
			}
			if (image == null) {
				image = new int[dstWidth * dstHeight];
			}

			int x, y, j, i, row;
			// y is the column and x the row of the window's top-left corner; for a 640 by 480
			// frame at 50, 50 this gives y = 304 and x = 224.
			y = (int) (width * fx * 0.01f) - dstWidth / 2;
			x = (int) (height * fy * 0.01f) - dstHeight / 2;

			// Clamping keeps the window inside the frame, which assumes the frame is at least
			// dstWidth by dstHeight.
			x = Math.min(Math.max(x, 0), height - dstHeight);
			y = Math.min(Math.max(y, 0), width - dstWidth);

			// Rounding down to multiples of 4 keeps x and y even, so the half-height chroma rows
			// and the interleaved chroma pairs line up with the luma crop; 224 and 304 are
			// unchanged.
			x /= 4;
			x *= 4;

			y /= 4;
			y *= 4;

			j  = x * width + y;
			i  = 0;
			
			for (row = 0; row < dstHeight; row++) {
				System.arraycopy(yuv, j, buffer, i, dstWidth);
				j += width;
				i += dstWidth;
			}

			// The chroma plane starts after width*height luma bytes and has one row per two luma
			// rows; for the example this is 307200 + 224*640/2 + 304.
			j   = width * height  +  x * width / 2  +  y;
			i 	= dstWidth * dstHeight;
			
			for (row = 0; row < dstHeight / 2; row++) {
				System.arraycopy(yuv, j, buffer, i, dstWidth);
				j += width;
				i += dstWidth;
			}

			// YUV --> BI
			CSConvEngine.convertBI(buffer, image, 4115, 8193, dstWidth, dstHeight);
			// The crop was already placed around the chosen point, so the effect samples the
			// middle of the window.
			effectEngine.setPointValue(50f, 50f);
			effectEngine.executeArray(image, dstWidth, dstHeight);
			effectEngine.getParamArray(decolor_color);
		}

		// 0 is returned whether or not a frame was given.
		return 0;
	}
}
