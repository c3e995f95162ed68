/*
 * Runs a two-pass fragment shader that mixes each pixel with a log-curved copy of itself. Each
 * pass blurs along one axis with 15 weighted taps and builds a mask from the green channel's
 * difference to that blur. The shader text goes to the parent through GetFragmentGlobalPart and
 * GetFragmentMainPart, onInitialized looks up the uniforms, and draw sets the step and direction
 * for each pass before delegating.
 */
package com.alletro.render.openglfilters;

import android.opengl.GLES20;

import java.nio.FloatBuffer;

public class ExfoliateFilter extends PreviewOnlyFilter {
	/**
	 * logCurve maps each channel c to log(c*(b-1)+1)/log(b), which keeps 0 at 0 and 1 at 1 and
	 * lifts the values between; with b=2, c=0.5 gives about 0.585.
	 */
	private static final String GLOBAL_FRAGMENT_SHADER = "uniform lowp float logBelta;" +
												  		 "uniform float textureWH;" +
												  		 "uniform int horizontalPass;" +
  						          						 "const int blurSize = 14;" +
											              "lowp vec4 logCurve(lowp vec4 clr, lowp float belta)" +
													      "{" + 
														  "	lowp vec4 ev = clr * (belta -1.0) + 1.0;" +
														  "	return ( log(ev)/log(belta) );" +
													      "}" + 
												          "lowp float WSMax(lowp float elem1, lowp float elem2)" + 
											              "{" +
													      "	if(elem1>elem2)" +
													      "       return elem1;" +
													      "    return elem2;" +
									 					  "}";
	
	/**
	 * The weights start at 1.9947114, and each step multiplies x by y and y by z, so the next
	 * weight is about 1.9552; dividing by coefficientSum makes the weights total 1. G - blurredG +
	 * 0.5 is pushed away from 0.5 by four contrast steps (0.25 becomes 0.125, then 0.03125), while
	 * 0.5 stays at 0.5. The result is then scaled by 2*red when red is under 0.5, less a small
	 * blue term, floored at 0.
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
												              "    lowp vec4 centralColor = textureOrgColor;" +
														      "    lowp float G = centralColor.g;" + 
														      "    lowp float fg = dstColor.g;" +
														      "    lowp float G1 = clamp( G - fg + 0.5, 0.0, 1.0);" + 
														      "    lowp float base = G1;" + 
														      "    lowp float resultColor;" + 
														      "    for (int nLoop=0;nLoop<4; ++nLoop){" +
														      "        if(base <= 0.5)" + 
														      "            resultColor = base * base * 2.0;" + 
														      "        else" + 
														      "            resultColor = 1.0 - (1.0 - base) * (1.0 - base) * 2.0;" + 
														      "        base = resultColor;" + 
														      "    }" + 
														      "    lowp float G2 = resultColor;" + 
														      "    lowp float Red = dstColor.r;" +
														      "    lowp float Blue = dstColor.b;" + 
														      "    lowp float alphaValue;" + 
														      "    if(Red < 0.5)" +
														      "        alphaValue = 1.0 - (0.5 - Red) * 2.0;" +
														      "    else" + 
														      "        alphaValue = 1.0;" + 
														      "    lowp float G3 = G2 * WSMax(0.0, alphaValue - Blue * 0.0019608);" + 
														      "    lowp float alpha = G3;" + 
														      "    lowp vec4 arrayColor = logCurve(centralColor, logBelta);" + 
														      "    gl_FragColor = centralColor * alpha + arrayColor * (1.0 - alpha);";
	/**
	 * Uniform locations for the blur step and the pass direction, looked up once and written on
	 * every draw.
	 */
	private int mGLUniformTexWH;
	private int mGLUniformHorPass;

	/**
	 * The final colour is original*alpha + curved*(1-alpha), so where the mask is 0 the pixel is
	 * fully the curved copy.
	 */
	private int mLogBeltaLocation;
	/**
	 * Must be set through setWidthHeight before draw, since the shader divides 1.0 by textureWH.
	 */
	private int mWidth;
	private int mHeight;
	
	public ExfoliateFilter(int nColorFormat) {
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
		mLogBeltaLocation = GLES20.glGetUniformLocation(getProgram(), "logBelta");
		mGLUniformTexWH = GLES20.glGetUniformLocation(getProgram(),"textureWH");
		mGLUniformHorPass = GLES20.glGetUniformLocation(getProgram(),"horizontalPass");
	    // logBelta becomes 1.05 + 0.95 = 2.0, so logCurve reduces to log2(c + 1).
	    float degree = 0.95f;
	    float baselogBeta = 1.05f;
	    setFloat(mLogBeltaLocation, baselogBeta + degree); 
		super.onInitialized();
	}

	@Override
	public void draw(int[] nPreviewTextureId, FloatBuffer GLPrviewCubeBuffer, FloatBuffer GLPreviewTextureCordsBuffer, boolean b2ndPass)
	{
       // Nothing is drawn before initialization.
       if (mIsInitialized)
       {
      	// First pass: step 1/width along x; second pass: step 1/height along y.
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
	  * Declares the two passes that draw's b2ndPass branch expects.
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
	    * True only for effect ID 108.
	    */
	   public static boolean IsThisEffect(int nEffectID)
	   {
	       return (108 == nEffectID);
	   }
}
