/*
 * Whitens an image on the GPU. Each channel first goes through one shared tone curve, and the
 * shader then shifts colors in inverted (cyan-magenta-yellow) space. The shader is built from the
 * base class's global part plus two scalar helpers, with this class's own main body. setArrays
 * gives all three inherited channel arrays the same table. IsThisEffect matches a single effect
 * ID.
 */
package com.alletro.render.openglfilters;

public class WhiteningFilter extends LookupTableRGB256Filter {
    /**
     * Scalar min and max helpers. On ties both return the right-hand argument, and the shader's
     * median formula below relies on them.
     */
    private static final String GLOBAL_FRAGMENT_SHADER =
            "float WSMin(float fLeft, float fRight)" +
                    "{" +
                    "    if (fLeft<fRight)" +
                    "        return fLeft;" +
                    "    return fRight;" +
                    "}" +
                    "float WSMax(float fLeft, float fRight)" +
                    "{" +
                    "    if (fLeft>fRight)" +
                    "        return fLeft;" +
                    "    return fRight;" +
                    "}";
    /**
     * Channel order matters. For color (0.8, 0.6, 0.4), cmy = (0.2, 0.4, 0.6), max is red and mid
     * is 0.6, so lim = 0.2 and cmy1 ≈ (-0.04, -0.05, -0.076). Blue is the minimum with lim 0.2, so
     * cmy2 ≈ (-0.04, -0.08, -0.043). The third lim is 0.9922 - 0.3 - 0.1 ≈ 0.592, giving cmy3 ≈
     * (0, -0.059, -0.089). The output is about (0.88, 0.79, 0.61). Ties go to red in the max test
     * and to blue in the min test. When blue is the maximum, cmy1 stays zero.
     */
    public static final String WHITENING_FRAGMENT_SHADER =
            "    vec4 inBGRA = textureOrgColor;" +
                    "    vec4 color = inBGRA;" +
                    "    vec2 texPos;" +
                    "    texPos.r = inBGRA.b;" +
                    "    texPos.g = 1.0;" +
                    "    vec4 ColorFound = texture2D(u_textureColorLookupTable, texPos);" +
                    "    color.b = ColorFound.b;" +
                    "    texPos.r = inBGRA.g;" +
                    "    ColorFound = texture2D(u_textureColorLookupTable, texPos);" +
                    "    color.g = ColorFound.b;" +
                    "    texPos.r = inBGRA.r;" +
                    "    ColorFound = texture2D(u_textureColorLookupTable, texPos);" +
                    "    color.r = ColorFound.b;" +
                    "    vec3 white = vec3(1.0, 1.0, 1.0);" +
                    "    float lim = 0.0;" +
                    "    vec3 cmy = white - color.rgb;" +
                    "    vec3 cmy1 = vec3(0.0,0.0,0.0);" +
                    "    vec3 cmy2 = vec3(0.0,0.0,0.0);" +
                    "    vec3 cmy3 = vec3(0.0,0.0,0.0);" +
                    "    float max = WSMax(WSMax(color.r, color.g), color.b);" +
                    "    float min = WSMin(WSMin(color.r, color.g), color.b);" +
                    "    float mid = WSMax(WSMin(color.r, color.g), WSMin(WSMax(color.r, color.g), color.b));" +
                    "    lim = max - mid;" +
                    "    if(max == color.r)" +
                    "{" +
                    "        cmy1.r = -cmy.r * lim;" +
                    "        cmy1.g = -cmy.g * lim * 0.63;" +
                    "        cmy1.b = -cmy.b * lim * 0.63;" +
                    "    }" +
                    "    else if(max == color.g)" +
                    "{" +
                    "        cmy1.r = -cmy.r * lim;" +
                    "        cmy1.g = -cmy.g * lim;" +
                    "        cmy1.b = cmy.b * lim;" +
                    "    }" +
                    "    lim = mid - min;" +
                    "    if (min == color.b)" +
                    "{" +
                    "        cmy2.r = -cmy.r * lim;" +
                    "        cmy2.g = -cmy.g * lim;" +
                    "        cmy2.b = -cmy.b * lim * 0.36;" +
                    "    }" +
                    "    else if(min == color.r)" +
                    "{" +
                    "        cmy2.r = -cmy.r * lim;" +
                    "        cmy2.g = -cmy.g * lim;" +
                    "        cmy2.b = -cmy.b * lim;" +
                    "    }" +
                    "    else" +
                    "{" +
                    "        cmy2.g = -cmy.g * lim;" +
                    "    }" +
                    "    lim = 254.0/256.0 - abs(max - 0.5) - abs(min - 0.5);" +
                    "    cmy3.r = 0.0;" +
                    "    cmy3.g = -cmy.g * lim * 0.25;" +
                    "    cmy3.b = -cmy.b * lim * 0.25;" +
                    "    cmy = clamp(cmy + cmy1 + cmy2 + cmy3, 0.0, 1.0);" +
                    "    color.rgb = white - cmy;" +
                    "    color.a = inBGRA.a;" +
                    "    gl_FragColor = color;";
    /**
     * A rising curve from 0 to 255 that lifts the midtones; it is the one table used for every
     * channel.
     */
    private static final int[] g_FuncMap_WhiteAdjust = {
            0, 2, 3, 5, 6, 8, 9, 11, 13, 14, 16, 17, 19,
            20, 22, 24, 25, 27, 28, 30, 31, 33, 34,
            36, 38, 39, 41, 42, 44, 45, 47, 48, 50,
            51, 53, 55, 56, 58, 59, 61, 62, 64, 65,
            67, 68, 70, 71, 73, 74, 76, 77, 79, 80,
            82, 83, 84, 86, 87, 89, 90, 92, 93, 95,
            96, 97, 99, 100, 102, 103, 104, 106, 107,
            109, 110, 111, 113, 114, 115, 117, 118,
            120, 121, 122, 123, 125, 126, 127, 129,
            130, 131, 133, 134, 135, 136, 138, 139,
            140, 141, 142, 144, 145, 146, 147, 148,
            150, 151, 152, 153, 154, 155, 156, 158,
            159, 160, 161, 162, 163, 164, 165, 166,
            167, 168, 169, 170, 171, 172, 173, 174,
            175, 176, 177, 178, 179, 180, 181, 182,
            183, 184, 184, 185, 186, 187, 188, 189,
            190, 191, 191, 192, 193, 194, 195, 195,
            196, 197, 198, 199, 199, 200, 201, 202,
            202, 203, 204, 205, 205, 206, 207, 207,
            208, 209, 210, 210, 211, 212, 212, 213,
            214, 214, 215, 215, 216, 217, 217, 218,
            219, 219, 220, 220, 221, 222, 222, 223,
            223, 224, 225, 225, 226, 226, 227, 227,
            228, 229, 229, 230, 230, 231, 231, 232,
            232, 233, 233, 234, 234, 235, 235, 236,
            236, 237, 237, 238, 238, 239, 239, 240,
            240, 241, 241, 242, 242, 243, 243, 244,
            244, 245, 245, 246, 246, 247, 247, 248,
            248, 249, 249, 249, 250, 250, 251, 251,
            252, 252, 253, 253, 254, 254, 255, 255
    };

    public WhiteningFilter(int nColorFormatArg) {
        super(nColorFormatArg);
    }

    @Override
    public String GetFragmentGlobalPart() {
        return super.GetFragmentGlobalPart() + GLOBAL_FRAGMENT_SHADER;
    }

    @Override
    public String GetFragmentMainPart() {
        return WHITENING_FRAGMENT_SHADER;
    }

    @Override
    protected void setArrays() {
        // All three channels get the same table, so any channel the shader reads from the lookup
        // texture follows the same curve.
        mArrayRed = g_FuncMap_WhiteAdjust;
        mArrayGreen = g_FuncMap_WhiteAdjust;
        mArrayBlue = g_FuncMap_WhiteAdjust;
    }

    /**
     * True only for ID 70; any other value returns false.
     */
    public static boolean IsThisEffect(int nEffectID) {
        return (70 == nEffectID);
    }
}
