/*
 * Splits the preview into square cells and handles each fragment in one of two ways. If the pixel
 * lies on one of its cell's two diagonals, it paints a fixed dark colour. Otherwise it shows the
 * colour sampled at the cell's corner, brightened by 1.4. The constructor records the preview
 * size, and onInitialized looks up three uniforms and sets them once: the image size, a stitch
 * size of 4 and a zoom ratio whose first component scales it.
 */
package com.alletro.render.openglfilters;

import android.opengl.GLES20;

public class HalftoneFilter extends NormalEffectFilter {
    /**
     * Preview width and height in pixels, sent as u_imgWH to turn texture coordinates into pixel
     * positions.
     */
    private float[] mImageWH = new float[2] ;
	/**
	 * With u_stitching_size 4 and zoom x 1, cells are 4 pixels wide. For cPos (9.5, 6.2) the code
	 * gives tlPos (8, 4), remX 1, remY 2 and blPos (8, 7). Since 9 - 8 equals 7 - 6, the pixel is
	 * on the anti-diagonal and gets the dark colour.
	 */
	private static final String GLOBAL_FRAGMENT_SHADER = "uniform vec2 u_imgWH;" +
														"uniform float u_stitching_size;" +
														"uniform vec2 u_zoomRatio;" +
														"vec4 PostFX(sampler2D tex, vec2 uv){" +
                                                        "    vec4 c = vec4(0.0);" +
                                                        "    float size = floor(u_stitching_size * u_zoomRatio.r);" +
                                                        "    vec2 cPos = uv * u_imgWH;" +
                                                        "    vec2 tlPos = floor(cPos / vec2(size, size));" +
                                                        "    tlPos *= size;" +
                                                        "    int remX = int(mod(cPos.x, size));" +
                                                        "    int remY = int(mod(cPos.y, size));" +
                                                        "    vec2 blPos = tlPos;" +
                                                        "    blPos.y += (size - 1.0);" +
                                                        "    if ((remX == remY) || (((int(cPos.x) - int(blPos.x)) == (int(blPos.y) - int(cPos.y))))){" +
                                                        "        c = vec4(0.2, 0.15, 0.05, 1.0);" +
                                                        "    }" +
                                                        "    else{" +
                                                        "        c = texture2D(tex, tlPos / u_imgWH)* 1.4;" +
                                                        "    }" +
                                                        "    return c;" +
                                                        "}";
	/**
	 * Keeps the source pixel's alpha rather than the alpha PostFX returns.
	 */
	private static final String HALFTONE_FRAGMENT_SHADER = "    vec4 originalPixel = textureOrgColor;" +
		                                                   "    gl_FragColor = PostFX(y_texture, textureCoordinate);" +
		                                                   "    gl_FragColor.a = originalPixel.a;" +
		                                                   "}";
	
	private int mGLUniformImageSize = -1;
	private int mGLUniformStitchingSize = -1;
	private int mGLUniformZoomRatio = -1;

	public HalftoneFilter(int nPreviewWidth,int nPreviewHeight,int nColorFormat) {
		super(nColorFormat, 149);
		   mImageWH[0] = nPreviewWidth;
		   mImageWH[1] = nPreviewHeight;
	}

	@Override
	public String GetFragmentGlobalPart() {
		return super.GetFragmentGlobalPart() + GLOBAL_FRAGMENT_SHADER;
	}

	@Override
	public String GetFragmentMainPart() {
		return HALFTONE_FRAGMENT_SHADER;
	}

	@Override
	protected void onInitialized() {
		mGLUniformImageSize = GLES20.glGetUniformLocation(getProgram(), "u_imgWH");
		mGLUniformStitchingSize = GLES20.glGetUniformLocation(getProgram(), "u_stitching_size");
		mGLUniformZoomRatio = GLES20.glGetUniformLocation(getProgram(), "u_zoomRatio");
		setFloatVec2(mGLUniformImageSize, mImageWH);
		setFloat(mGLUniformStitchingSize, 4);
		// Only the first component, 1, reaches the shader, through floor(u_stitching_size *
		// u_zoomRatio.r).
		setFloatVec2(mGLUniformZoomRatio, new float[] { 1 , 4 });
	}

}
