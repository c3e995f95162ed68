/*
 * Builds a two-tone yellow poster look on the GPU. The fragment shader reduces each pixel to Rec.
 * 601 luma and bends that value with a fixed sum of sines. It then uses the result to sample a
 * color lookup texture and keeps the source alpha. The three static curves go to the parent
 * through setArrays, and the shader text is supplied through the two GetFragment hooks.
 */
package com.alletro.render.openglfilters;

/**
 * 双色调滤镜
 */
public class YellowPosterFilter extends LookupTableRGB256Filter {
    
    private static final String GLOBAL_FRAGMENT_SHADER = "";
    
    /**
     * Red output curve indexed by tone: it stays 0 through the first twenty entries, then climbs
     * steeply and sits near 251 to 255 for the rest, so red saturates before the other channels.
     */
    private static final int[] g_TuneMap_YellowPosterR = new int[] {
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1,
        1, 2, 3, 5, 7, 10, 11, 13, 14, 17, 19, 20, 23, 29, 35, 43, 52, 68, 76, 77, 78, 89, 100, 111, 119, 126, 134,
        146, 162, 177, 181, 183, 189, 196, 201, 213, 216, 220, 224, 229, 234, 241, 245, 246, 245, 246, 246, 249,
        251, 253, 253, 254, 254, 254, 254, 254, 254, 254, 254, 255, 255, 255, 255, 255, 255, 253, 254, 255, 255,
        253, 253, 254, 254, 254, 254, 254, 255, 254, 255, 255, 253, 254, 255, 255, 255, 255, 254, 254, 255, 255,
        255, 254, 253, 254, 254, 255, 255, 255, 254, 253, 255, 255, 255, 255, 254, 254, 253, 255, 255, 254, 252,
        253, 254, 253, 253, 253, 253, 253, 252, 253, 253, 252, 252, 253, 252, 253, 254, 255, 255, 255, 255, 254,
        253, 254, 254, 252, 252, 251, 253, 252, 253, 253, 254, 254, 254, 253, 254, 253, 253, 254, 253, 252, 253,
        252, 253, 252, 253, 253, 253, 252, 253, 253, 252, 253, 253, 254, 253, 254, 252, 251, 251, 251, 251, 251,
        251, 251, 251, 251, 251, 251, 251, 251, 251, 251, 251, 251, 251, 251, 251, 251, 251, 251, 251, 251, 251,
        251, 251, 251, 251, 251, 251, 251, 251, 251, 251, 251, 251, 251, 251, 251, 251, 251, 251, 251, 251, 251,
        251, 251, 251, 251, 251, 251, 251, 251, 251, 251, 251, 251, 251, 251, 251, 251, 251, 251, 251
    };
    /**
     * Green rises more slowly, holds around 130 in the low middle and ends at 244, so a tone with
     * saturated red and mid green comes out orange.
     */
    private static final int[] g_TuneMap_YellowPosterG = new int[] {
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1,
        1, 1, 1, 2, 3, 5, 6, 6, 7, 8, 10, 12, 14, 17, 20, 22, 26, 32, 39, 43, 44, 44, 49, 53, 58, 65, 70, 74, 85,
        93, 92, 92, 96, 99, 104, 108, 110, 112, 117, 118, 119, 121, 123, 124, 125, 127, 127, 127, 130, 130, 130,
        131, 131, 131, 131, 131, 131, 131, 131, 129, 129, 130, 132, 132, 134, 135, 136, 135, 135, 135, 136, 137,
        140, 141, 143, 146, 149, 150, 153, 156, 157, 157, 163, 165, 169, 169, 172, 171, 174, 177, 180, 180, 183,
        184, 187, 188, 192, 192, 193, 193, 195, 196, 198, 198, 200, 201, 203, 205, 207, 208, 208, 209, 212, 214,
        214, 215, 215, 217, 219, 220, 222, 223, 224, 225, 224, 225, 226, 228, 228, 229, 230, 231, 231, 232, 234,
        234, 233, 233, 235, 237, 236, 237, 237, 237, 237, 238, 238, 238, 239, 239, 241, 241, 241, 241, 241, 241,
        241, 243, 243, 244, 244, 244, 243, 243, 243, 243, 244, 245, 244, 244, 244, 244, 244, 244, 244, 244, 244,
        244, 244, 244, 244, 244, 244, 244, 244, 244, 244, 244, 244, 244, 244, 244, 244, 244, 244, 244, 244, 244,
        244, 244, 244, 244, 244, 244, 244, 244, 244, 244, 244, 244, 244, 244, 244, 244, 244, 244, 244, 244, 244,
        244, 244, 244, 244, 244, 244, 244, 244, 244, 244, 244, 244, 244, 244, 244, 244
    };
    /**
     * Blue stays in single digits through the lower range, then climbs to 215; at the top end the
     * three tables give 251, 244, 215, a pale yellow, while the bottom entries give black.
     */
    private static final int[] g_TuneMap_YellowPosterB = new int[] {
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1,
        1, 0, 0, 0, 0, 1, 2, 0, 1, 1, 1, 0, 0, 1, 1, 1, 0, 0, 2, 0, 0, 2, 2, 3, 1, 0, 0, 0, 3, 7, 2, 1, 1, 2, 1, 1,
        0, 1, 3, 3, 2, 1, 0, 1, 2, 1, 1, 0, 0, 1, 0, 1, 1, 1, 1, 1, 1, 1, 1, 2, 2, 1, 2, 2, 3, 3, 4, 4, 4, 3, 4, 6,
        8, 9, 10, 11, 13, 15, 17, 19, 19, 24, 28, 32, 34, 36, 37, 39, 41, 43, 45, 47, 49, 54, 56, 61, 63, 66, 66,
        63, 65, 66, 67, 67, 68, 71, 72, 72, 73, 73, 73, 74, 76, 77, 77, 78, 78, 79, 80, 81, 82, 83, 81, 82, 80, 82,
        83, 89, 89, 92, 93, 93, 93, 95, 99, 100, 102, 105, 109, 112, 118, 124, 129, 133, 133, 137, 140, 147, 151,
        154, 159, 162, 169, 177, 183, 187, 189, 192, 194, 197, 201, 203, 204, 208, 208, 211, 211, 212, 212, 212,
        212, 215, 215, 215, 215, 215, 215, 215, 215, 215, 215, 215, 215, 215, 215, 215, 215, 215, 215, 215, 215,
        215, 215, 215, 215, 215, 215, 215, 215, 215, 215, 215, 215, 215, 215, 215, 215, 215, 215, 215, 215, 215,
        215, 215, 215, 215, 215, 215, 215, 215, 215, 215, 215, 215, 215, 215, 215, 215, 215, 215, 215, 215, 215,
        215, 215
    };
    

    public YellowPosterFilter( int nColorFormat ) {
        super( nColorFormat );
    }

    @Override
    public String GetFragmentGlobalPart() {
        // The class's own global text is placed ahead of the parent's, so anything it declares
        // comes before what the parent emits.
        return GLOBAL_FRAGMENT_SHADER + super.GetFragmentGlobalPart();
    }

    /**
     * Gray uses the 0.299/0.587/0.114 luma weights, then the sine sum remaps it: gray 0 gives
     * about 0.0007 and gray 1 about 0.974, so the far end of the lookup is not quite reached. The
     * lookup is read at x = remapped gray, y = 1.0, and blue, green and red each come from that
     * sample.
     */
    public static final String YELLOWPOSTER_FRAGMENT_SHADER =
    	"    vec4 color = vec4(0.0);" +
    	"    vec4 tempColor = textureOrgColor;" +
        "    float gray = dot(tempColor.rgb, vec3(0.299, 0.587, 0.114));" +
        "    gray = 1.053 * sin(1.446 * gray - 0.01438)" +
        " + 0.08649 * sin(7.452 * gray + 2.783)" +
        " + 0.02665 * sin(9.625 * gray + 3.72);" +
        "    vec2 texPos;" +
        "    texPos.r = gray;" +
        "    texPos.g = 1.0;" +
        "    vec4 ColorFound = texture2D(u_textureColorLookupTable, texPos);" +
        "    gl_FragColor.b = ColorFound.b;" +
        "    ColorFound = texture2D(u_textureColorLookupTable, texPos);" +
        "    gl_FragColor.g = ColorFound.g;" +
        "    ColorFound = texture2D(u_textureColorLookupTable, texPos);" +
        "    gl_FragColor.r = ColorFound.r;" +
        "    gl_FragColor.a = tempColor.a;";
    

    @Override
    public String GetFragmentMainPart() {
        // The body uses textureOrgColor and u_textureColorLookupTable without declaring them, so
        // it only compiles once wrapped in shader code that declares both.
        return YELLOWPOSTER_FRAGMENT_SHADER;
    }

	@Override
	protected void setArrays() {
        // All three arrays are read at the same remapped gray, so the entries at one index
        // together form the output color for that tone.
        mArrayRed   = g_TuneMap_YellowPosterR;
        mArrayGreen = g_TuneMap_YellowPosterG;
        mArrayBlue  = g_TuneMap_YellowPosterB;
	}
}
