/*
 * Blurs the preview in two passes, along x and then along y, with 21 weighted taps. It passes each
 * blurred channel through a 256-entry curve, overlay-blends that with the original channel, and
 * passes the result through the curve again, writing an opaque colour. setArrays gives the parent
 * the same curve for red, green and blue, onInitialized looks up the blur uniforms, and draw sets
 * the step and direction for each pass before delegating. setWidthHeight supplies the sizes that
 * divide the step.
 */
package com.alletro.render.openglfilters;

import android.opengl.GLES20;

import java.nio.FloatBuffer;

public class FuzzyFilter extends LookupTableRGB256Filter{
	/**
	 * ChannelBlend_Overlay returns 2BL when B is below 0.5 and 1-2(1-B)(1-L) otherwise; with
	 * L=0.6, B=0.25 gives 0.3 and B=0.75 gives 0.8. blurSize 20 gives 10 taps per side.
	 */
	private static final String GLOBAL_FRAGMENT_SHADER = "uniform float textureWH;" +
			                                             "uniform int horizontalPass;" +
	                                                     "const int blurSize = 20;" +
			  								             "float ChannelBlend_Overlay(float B, float L)" + 
												         "{ return (B < 0.5) ? (B*L*2.0): (1.0 - ((1.0-B)*(1.0-L)*2.0));}";
	
	/**
	 * The weights start at 1.9947114 and shrink step by step (next about 1.9552), and dividing by
	 * coefficientSum normalizes them. Each channel value is used as the x coordinate into
	 * u_textureColorLookupTable at y = 1.0, keeping the matching channel of the sample. The
	 * overlay takes the curved blur as B and the original as L, and its output is looked up once
	 * more. Alpha is forced to 1.0.
	 */
	private static final String NEW_EFFECT_FILTER_FRAGMENT_SHADER = 
														      "    int numBlurPixelsPerSide = blurSize/2;" + 
														      "    vec2 blurMultiplyVec = 0< horizontalPass ? vec2(1.0, 0.0) : vec2(0.0, 1.0);" + 
									                          "    vec3 incrementalGaussian;" + // Incremental Gaussian coefficient calculation
														      "    incrementalGaussian.x = 1.9947114;" + 
														      "    incrementalGaussian.y = 0.98019867;" + 
														      "    incrementalGaussian.z = 0.9607894;" + 
														      "" +
														      "    vec4 avgValue = textureOrgColor*incrementalGaussian.x;" +
														      "    float coefficientSum = incrementalGaussian.x;" + 
														      "    incrementalGaussian.xy *= incrementalGaussian.yz;" + 
																
														      "    float fOffset = 1.0/textureWH;" +
														      "    vec2 neighborPixelOffset;" +
														      "    for(int i=1; i <= numBlurPixelsPerSide; ++i){" + 
														      "        neighborPixelOffset = float(i)*fOffset*blurMultiplyVec;" + 
														      "        avgValue += (GetRGB(textureCoordinate.st-neighborPixelOffset)+GetRGB(textureCoordinate.st+neighborPixelOffset))*incrementalGaussian.x;" +
														      "        coefficientSum += 2.0*incrementalGaussian.x;" +
														      "        incrementalGaussian.xy *= incrementalGaussian.yz;" + 
														      "    }" + 
														      "    lowp vec4 dstColor = avgValue/coefficientSum;" +
														      "    vec2 texPos;" +
														      "    texPos.r = dstColor.b;" + 
														      "    texPos.g = 1.0;" + 
														      "    dstColor.b = texture2D(u_textureColorLookupTable, texPos).b;" +
														      "    texPos.r = dstColor.g;" + 
														      "    dstColor.g = texture2D(u_textureColorLookupTable, texPos).g;" +
														      "    texPos.r = dstColor.r;" +
														      "    dstColor.r = texture2D(u_textureColorLookupTable, texPos).r;" +
														      "    texPos.r = ChannelBlend_Overlay(dstColor.b, textureOrgColor.b);" +
														      "    dstColor.b = texture2D(u_textureColorLookupTable, texPos).b;" +
														      "    texPos.r = ChannelBlend_Overlay(dstColor.g, textureOrgColor.g);" +
														      "    dstColor.g = texture2D(u_textureColorLookupTable, texPos).g;" +
														      "    texPos.r = ChannelBlend_Overlay(dstColor.r, textureOrgColor.r);" +
														      "    dstColor.r = texture2D(u_textureColorLookupTable, texPos).r;" +
														      "    gl_FragColor.rgb = dstColor.rgb;" + 
														      "    gl_FragColor.a = 1.0;";
	
	/**
	 * Uniform locations for the step size and pass direction, filled in onInitialized.
	 */
	private int mGLUniformTexWH;
	private int mGLUniformHorPass;
	/**
	 * Preview size. Width divides the step in the first pass and height in the second, so both
	 * must be set before draw.
	 */
	private int mWidth;
	private int mHeight;
		
	/**
	 * 256 entries, one per 8-bit input level, used for all three channels.
	 */
	private static final int g_FuncMap_Fuzzy[] = { 0,   2,   3,   5,   6,   8,   9,   11,  13,  14,  16,  17,  19,  20,  22,  24,  25,  27,  28,  30, 
	                                               31,  33,  34,  36,  38,  39,  41,  42,  44,  45,  47,  48,  50,  51,  53,  55,  56,  58,  59,  61, 
	                                               62,  64,  65,  67,  68,  70,  71,  73,  74,  76,  77,  79,  80,  82,  83,  84,  86,  87,  89,  90, 
	                                               92,  93,  95,  96,  97,  99,  100, 102, 103, 104, 106, 107, 109, 110, 111, 113, 114, 115, 117, 118, 
	                                               120, 121, 122, 123, 125, 126, 127, 129, 130, 131, 133, 134, 135, 136, 138, 139, 140, 141, 142, 144, 
	                                               145, 146, 147, 148, 150, 151, 152, 153, 154, 155, 156, 158, 159, 160, 161, 162, 163, 164, 165, 166, 
	                                               167, 168, 169, 170, 171, 172, 173, 174, 175, 176, 177, 178, 179, 180, 181, 182, 183, 184, 184, 185, 
	                                               186, 187, 188, 189, 190, 191, 191, 192, 193, 194, 195, 195, 196, 197, 198, 199, 199, 200, 201, 202, 
	                                               202, 203, 204, 205, 205, 206, 207, 207, 208, 209, 210, 210, 211, 212, 212, 213, 214, 214, 215, 215, 
	                                               216, 217, 217, 218, 219, 219, 220, 220, 221, 222, 222, 223, 223, 224, 225, 225, 226, 226, 227, 227, 
	                                               228, 229, 229, 230, 230, 231, 231, 232, 232, 233, 233, 234, 234, 235, 235, 236, 236, 237, 237, 238, 
	                                               238, 239, 239, 240, 240, 241, 241, 242, 242, 243, 243, 244, 244, 245, 245, 246, 246, 247, 247, 248, 
	                                               248, 249, 249, 249, 250, 250, 251, 251, 252, 252, 253, 253, 254, 254, 255, 255 };
	public FuzzyFilter(int nColorFormat) {
		super(nColorFormat);
	}

	@Override
	public String GetFragmentGlobalPart() {
		return super.GetFragmentGlobalPart() + GLOBAL_FRAGMENT_SHADER;
	}

	@Override
	public String GetFragmentMainPart() {
		return NEW_EFFECT_FILTER_FRAGMENT_SHADER;
	}

	@Override
	protected void onInitialized() {
		// The two blur uniforms are looked up before the parent's initialization runs.
		mGLUniformTexWH = GLES20.glGetUniformLocation(getProgram(),"textureWH");
		mGLUniformHorPass = GLES20.glGetUniformLocation(getProgram(),"horizontalPass");
		super.onInitialized();
	}
	@Override
	protected void setArrays() {
		mArrayRed = g_FuncMap_Fuzzy;
		mArrayGreen = g_FuncMap_Fuzzy;
		mArrayBlue = g_FuncMap_Fuzzy;
	}

	@Override
	public void draw(int[] nPreviewTextureId, FloatBuffer GLPrviewCubeBuffer, FloatBuffer GLPreviewTextureCordsBuffer, boolean b2ndPass)
	{
       // Skips the pass entirely until initialized.
       if (mIsInitialized)
       {
      	// horizontalPass 1 selects x and 0 selects y. For a width of 640 the step is 1/640 of the
      	// texture, so the 10 taps reach 10 pixels to each side.
      	if (!b2ndPass){
      		setFloat(mGLUniformTexWH,mWidth);
      		setInteger(mGLUniformHorPass, 1);
          }else{
         	 setFloat(mGLUniformTexWH,mHeight);
         	 setInteger(mGLUniformHorPass, 0);
          }

      	super.draw(nPreviewTextureId, GLPrviewCubeBuffer, GLPreviewTextureCordsBuffer, b2ndPass);
       }
	}
	 /**
	  * Declares the two passes that draw's b2ndPass branch relies on.
	  */
	 public boolean Is2Pass()
	 {
	   return true;
	 }
	public void setWidthHeight(int nWidth, int nHeight){
    	mWidth = nWidth;
    	mHeight = nHeight;
    }
	   /**
	    * True only for effect ID 107.
	    */
	   public static boolean IsThisEffect(int nEffectID)
	   {
	       return (107 == nEffectID);
	   }
}
