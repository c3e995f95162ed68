/*
 * Picks one of several per-pixel colour effects by an integer mode and supplies its GLSL text to
 * GpuFilter, which splices it into a fragment shader. GpuFilter's header provides GetRGB for the
 * input format, and its main start declares textureOrgColor. getFragmentHeader here adds helper
 * functions for modes 103 and 104. getMainBody returns statements that read textureOrgColor (and,
 * for 156 and 157, textureCoordinate) and write gl_FragColor. Both methods read mode on every
 * call, so the mode must be set before onInit or setNextFilter assembles the shader text.
 */
package com.alletro.effect;

/**
 * Keeps GpuFilter's vertex shader, texture binding and draw path, and overrides only the fragment
 * header and main body hooks.
 */
public class ColorEffectFilter extends GpuFilter {

    /**
     * Selects the case in getMainBody and the helper set in getFragmentHeader; a value with no
     * case yields an empty body.
     */
    int mode = 0;

    /**
     * type is passed to GpuFilter, so it selects how the input is sampled: 8193
     * swizzled BGRA, 8209 direct RGBA, anything else Y plus UV planes.
     */
    public ColorEffectFilter(int type, int mode) {
        super(type);
        this.mode = mode;
    }

    /**
     * Static, so a caller can test a mode before creating a filter. It returns true only for 103,
     * 104, 156 and 157; every other value returns false, including modes that getMainBody handles.
     */
    public static boolean usesExtraFunctions(int mode) {
        if ((103==mode) || (104==mode)
            || (156==mode) || (157==mode)) {
            return true;
        } else {
            return false;
        }
    }

    // modes 103 and 104 need helper functions in front of main()
    @Override
    public String getFragmentHeader() {
        if (103 == mode){
            // Appended after the base header so the precision line and GetRGB come first. WSMax
            // and WSMin are two-argument max and min that return elem2 when the arguments are
            // equal; mode 103's body nests them to sort the three channels.
            return super.getFragmentHeader() +
                   "lowp float WSMax(lowp float elem1, lowp float elem2)" +
                           "{" +
                           "\tif(elem1>elem2)" +
                           "       return elem1;" +
                           "    return elem2;" +
                           "}" +
                           "lowp float WSMin(lowp float elem1, lowp float elem2)" +
                           "{" +
                           "\tif(elem1<elem2)" +
                           "       return elem1;" +
                           "    return elem2;" +
                           "}";
        } else if (104 == mode){
            // Mode 104's body calls screen, WS_DoOverlayPerChannel, RGBA2GRAY, WSMax and WSMin, so
            // all of them must be declared before main(). WS_DoOverlayPerChannel multiplies below
            // 0.5 and screens otherwise: base 0.25 with blend 0.5 gives 2*0.25*0.5 = 0.25, and
            // base 0.75 with blend 0.5 gives 1-2*0.25*0.5 = 0.75. RGBA2GRAY keeps alpha and puts
            // the weighted grey in all three colour channels.
            return super.getFragmentHeader() +
                    "vec4 screen(vec4 base, vec4 blend){" +
                    "    vec4 white = vec4(1.0);" +
                    "    vec4 result = white - ((white - blend) * (white - base));" +
                    "    return result;" +
                    "}" +
                    "vec4 DoOverlay(vec4 base, vec4 blend){" +
                    "    vec4 result;" +
                    "    vec4 lumCoeff = vec4(0.0721, 0.7154, 0.2125, 0.0);" +
                    "    vec4 white = vec4(1.0, 1.0, 1.0, 1.0);" +
                    "    float luminance = dot(base, lumCoeff);" +
                    "    if (luminance < 0.45)" +
                    "        result = 2.0 * blend * base;" +
                    "    else if (luminance > 0.55)" +
                    "        result = white - 2.0 * (white - blend) * (white - base);" +
                    "    else {" +
                    "        vec4 result1 = 2.0 * blend * base;" +
                    "        vec4 result2 = white - 2.0 * (white - blend) * (white - base);" +
                    "        result = mix(result1, result2, (luminance - 0.45) * 10.0);" +
                    "    }" +
                    "    return result;" +
                    "}" +
                    "float WS_DoOverlayPerChannel(float baseVal, float blendVal){" +
                    "    float result;" +
                    "    if(baseVal < 0.5){" +
                    "        result = 2.0 * baseVal * blendVal;" +
                    "    }" +
                    "    else" +
                    "        result = 1.0 - 2.0 * (1.0 - baseVal) * (1.0 - blendVal);" +
                    "    return result;" +
                    "}" +
                    "lowp float WSMax(lowp float elem1, lowp float elem2)" +
                    "{" +
                    "\tif(elem1>elem2)" +
                    "       return elem1;" +
                    "    return elem2;" +
                    "}" +
                    "lowp float WSMin(lowp float elem1, lowp float elem2)" +
                    "{" +
                    "\tif(elem1<elem2)" +
                    "       return elem1;" +
                    "    return elem2;" +
                    "}" +
                    "vec4 RGBA2GRAY(vec4 inRGBA)" +
                    "{" +
                    "    float gray = dot(inRGBA.rgb, vec3(0.299, 0.587, 0.114));" +
                    "    return vec4(vec3(gray, gray, gray), inRGBA.a);" +
                    "}";
        } else {
            // Every other mode needs only what the base header declares: the precision line, the
            // varying, the samplers and GetRGB.
            return super.getFragmentHeader();
        }
    }

    /**
     * The returned statements go between getMainStart and getMainEnd, so they may use
     * textureOrgColor, textureCoordinate and any helper from getFragmentHeader. When a filter is
     * chained through setNextFilter, its body follows this text in the same main().
     */
    @Override
    public String getMainBody() {

        // Stays empty for any mode without a case, which leaves main() with only the sampling
        // line.
        String mainBody = "";

        switch (mode) {
            // Applies a hard black-and-white threshold to the weighted grey and keeps alpha.
            // Example: (0.6, 0.6, 0.6) gives grey 0.6, which is above 0.5, so the pixel turns
            // white; (0.5, 0.5, 0.5) is not above 0.5, so it turns black.
            case 12:
                mainBody = "    vec4 tempColor = textureOrgColor;" +
                        "    float gray = dot(tempColor.rgb, vec3(0.299, 0.587, 0.114));" +
                        "    if(gray > 0.5)" +
                        "        gl_FragColor = vec4(1.0, 1.0, 1.0, tempColor.a);" +
                        "    else" +
                        "        gl_FragColor = vec4(0.0, 0.0, 0.0, tempColor.a);";
                break;

            // Passes grey through an S-shaped curve that maps 0 to 0 and 1 to 1 and satisfies
            // f(1-x) = 1-f(x). Example: grey 0.25 gives 0.0625+0.049 = 0.1115, and grey 0.75 gives
            // 1.647-0.5625-0.196 = 0.8885.
            case 59:
                mainBody = "    vec4 tempColor = textureOrgColor;" +
                        "    float gray = dot(tempColor.rgb, vec3(0.299, 0.587, 0.114));" +
                        "    if(gray < 0.5){" +
                        "        gray = gray * gray + 0.196 * gray;" +
                        "    }" +
                        "    else{" +
                        "        gray = 2.196 * gray - gray * gray - 0.196;" +
                        "    }" +
                        "    gl_FragColor = vec4(vec3(gray), tempColor.a);";
                break;

            // Runs each channel through its own polynomial, then blends the result as
            // 0.6275*sqrt(c) + 0.3725*c. Example: a black red channel becomes 0.1123 after the
            // polynomial, then 0.6275*0.3351 + 0.3725*0.1123 ≈ 0.252. Alpha is saved first because
            // only rgb is rewritten.
            case 74:
                mainBody = "    vec4 tempColor = textureOrgColor;" +
                        "    float originalAlpha = tempColor.a;" +

                        "    vec3 color = tempColor.rgb;" +
                        "    vec3 Square = color * color;" +
                        "    vec3 Cubic = Square * color;" +

                        "    color.r = 8.558 * Cubic.r * Square.r - 21.13 * Square.r * Square.r + 14.5 * Cubic.r - 0.8 * Square.r - 0.2486 * color.r + 0.1123;" +
                        "    color.g = -1.962 * Cubic.g + 3.456 * Square.g - 0.6664 * color.g + 0.1518;" +
                        "    color.b = -0.04515 * Cubic.b + 0.5487 * Square.b + 0.05156 * color.b + 0.1492;" +

                        "    vec3 temp = sqrt(color);" +
                        "    color = mix(temp, color, 0.3725);" +

                        "    gl_FragColor.rgb = color;" +
                        "    gl_FragColor.a = originalAlpha;";
                break;

            // mix with weight 1.5 extrapolates past the input, pushing each channel 50% further
            // from the weighted intensity: intensity 0.5 and channel 0.6 give 0.5 + 1.5*0.1 =
            // 0.65. The channels then go through a sine curve and are shifted by blend minus
            // white, which lowers red by 0.0392. Each channel finishes with its own two-sine
            // curve, and alpha comes from the input.
            case 134:
                mainBody = "    vec4 tempColor = textureOrgColor;" +
                        "    vec4 color = vec4(1.0);" +
                        "    vec3 white = vec3(1.0);" +
                        "    vec3 blend = vec3(.9608, .949, .73725);" +

                        "    vec3 lumCoeff = vec3(.0721, .7154, .2125);" +
                        "    vec3 intensity = vec3(dot(tempColor.rgb, lumCoeff));" +
                        "    color.rgb = mix(intensity, tempColor.rgb, 1.5);" +

                        "    color.rgb = 250.8 * sin(1.413465 * color.rgb + 0.01569) / 255.0;" +
                        "    color.rgb = blend + color.rgb - white;" +
                        "    color.r = (261.6 * sin(1.47492 * color.r - 0.07164) + 20.8 * sin(5.06685 * color.r + 1.021)) / 255.0;" +
                        "    color.g = (609.1 * sin(1.44075 * color.g + 0.3198) + 410.1 * sin(1.662855 * color.g + 3.626)) / 255.0;" +
                        "    color.b = (2159.0 * sin(1.597575 * color.b + 0.9483) + 2076.0 * sin(1.65495 * color.b + 4.148)) / 255.0;" +
                        "    color.a = tempColor.a;" +

                        "    gl_FragColor = color;";
                break;

            // Tints the weighted grey by adding the same three offsets to every pixel, derived
            // from cb and cr of the constant pixel. cb ≈ -0.0722 and cr ≈ 0.0787 give addR ≈
            // 408*0.0787/255 ≈ 0.126, addG ≈ -(16.38 - 7.22)/255 ≈ -0.036 and addB ≈
            // 516*(-0.0722)/255 ≈ -0.146. Grey 0.5 thus becomes about (0.626, 0.464, 0.354).
            case 31:
                mainBody = "    vec4 tempColor = textureOrgColor;" +
                        "    vec4 pixel = vec4(.361, .2, .09, 1.0);" +

                        "    float gray = dot(tempColor.rgb, vec3(0.299, 0.587, 0.114));" +
                        "    float cb = dot(pixel.rgb, vec3(-0.149, -0.29, 0.44));" +
                        "    float cr = dot(pixel.rgb, vec3(0.44, -0.369, -0.07));" +

                        "    float addB = 516.0 * cb / 255.0;" +
                        "    float addG = -(208.0 * cr + 100.0 * cb)/ 255.0;" +
                        "    float addR = 408.0 * cr / 255.0;" +

                        "    gl_FragColor = vec4(vec3(gray + addR, gray + addG, gray + addB), tempColor.a);";
                break;

            // Scales the weighted grey by a fixed tint, so grey 1.0 gives exactly (0.961, 0.871,
            // 0.702) and black stays black.
            case 32:
                mainBody = "    vec4 tempColor = textureOrgColor;" +
                        "    float gray = dot(tempColor.rgb, vec3(0.299, 0.587, 0.114));" +
                        "    gl_FragColor = vec4(gray * vec3(0.961, 0.871, 0.702), tempColor.a);";
                break;

            // Works in inverted space, cmy = 1 - rgb, and adds three negative corrections before
            // inverting back. cmy1 depends on which channel is largest and its gap to the middle
            // channel; cmy2 depends on which is smallest and its gap to the middle. cmy3 uses lim
            // = 1 - |max-0.5| - |min-0.5|. A tied maximum takes the red branch first, and cmy1
            // stays zero when blue alone is largest.
            case 103:
                // mid is the median, max(min(r,g), min(max(r,g), b)). Example: (0.8, 0.5, 0.2)
                // gives cmy (0.2, 0.5, 0.8). lim 0.3 gives cmy1 (-0.06, -0.096, -0.1536), and with
                // blue smallest cmy2 is (-0.06, -0.15, -0.24). lim 0.4 gives cmy3 (-0.02, -0.05,
                // -0.08). The clamped sum (0.06, 0.204, 0.3264) inverts to (0.94, 0.796, 0.6736).
                mainBody = "vec4 inBGRA = textureOrgColor;" +
                        "vec4 color = inBGRA;" +
                        "vec3 white = vec3(1.0, 1.0, 1.0);" +
                        "float lim = 0.0;" +
                        "vec3 cmy = white - color.rgb;" +
                        "vec3 cmy1 = vec3(0.0,0.0,0.0);" +
                        "vec3 cmy2 = vec3(0.0,0.0,0.0);" +
                        "vec3 cmy3 = vec3(0.0,0.0,0.0);" +

                        "float max = WSMax(WSMax(color.r, color.g), color.b);" +
                        "float min = WSMin(WSMin(color.r, color.g), color.b);" +
                        "float mid = WSMax(WSMin(color.r, color.g), WSMin(WSMax(color.r, color.g), color.b));" +
                        "lim = max - mid;" +
                        "if(max == color.r){" +
                        "    cmy1.r = -cmy.r * lim;" +
                        "    cmy1.g = -cmy.g * lim * 0.64;" +
                        "    cmy1.b = -cmy.b * lim * 0.64;" +
                        "}" +
                        "else if(max == color.g){" +
                        "    cmy1.r = -cmy.r * lim;" +
                        "    cmy1.g = -cmy.g * lim;" +
                        "    cmy1.b = cmy.b * lim;" +
                        "}" +

                        "lim = mid - min;" +
                        "if (min == color.b){" +
                        "    cmy2.r = -cmy.r * lim;" +
                        "    cmy2.g = -cmy.g * lim;" +
                        "    cmy2.b = -cmy.b * lim;" +
                        "}" +
                        "else if(min == color.r){" +
                        "    cmy2.r = -cmy.r * lim;" +
                        "    cmy2.g = -cmy.g * lim;" +
                        "    cmy2.b = -cmy.b * lim;" +
                        "}" +
                        "else" +
                        "    cmy2.g = -cmy.g * lim;" +

                        "lim = 1.0 - abs(max - 0.5) - abs(min - 0.5);" +
                        "cmy3.r = -cmy.r * lim * 0.25;" +
                        "cmy3.g = -cmy.g * lim * 0.25;" +
                        "cmy3.b = -cmy.b * lim * 0.25;" +
                        "cmy = clamp(cmy + cmy1 + cmy2 + cmy3, 0.0, 1.0);" +
                        "gl_FragColor.rgb = white - cmy;" +
                        "gl_FragColor.a = inBGRA.a;";
                break;

            // First lightens the pixel by screening it with its own grey: channel 0.5 with grey
            // 0.5 gives 1-0.5*0.5 = 0.75. It then applies mode 103's inverted-space corrections
            // with different weights, testing blue before green for the maximum. Finally it
            // overlays the result per channel with a constant colour that has also been screened
            // with the grey, and writes the input alpha last.
            case 104:
                mainBody = "    vec4 inBGRA = textureOrgColor;" +
                        "    vec4 color = inBGRA;" +
                        "    vec4 gray = RGBA2GRAY(inBGRA);" +
                        "    color = screen(color, gray);" +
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
                        "    if(max == color.r){" +
                        "        cmy1.r = -cmy.r * lim;" +
                        "        cmy1.g = -cmy.g * lim * 0.5;" +
                        "        cmy1.b = -cmy.b * lim * 0.25;" +
                        "    }" +
                        "    else if(max == color.b){" +
                        "        cmy1.r = -cmy.r * lim * 0.6;" +
                        "        cmy1.g = -cmy.g * lim * 0.25;" +
                        "        cmy1.b = cmy.b * lim * 0.25;" +
                        "    }" +
                        "    else if(max == color.g){" +
                        "        cmy1.r = -cmy.r * lim * 0.8;" +
                        "        cmy1.g = -cmy.g * lim * 0.1;" +
                        "        cmy1.b = cmy.b * lim;" +
                        "    }" +

                        "    lim = mid - min;" +
                        "    if (min == color.b){" +
                        "        cmy2.r = -cmy.r * lim * 0.75;" +
                        "        cmy2.g = cmy.g * lim * 0.08;" +
                        "        cmy2.b = cmy.b * lim * 0.08;" +
                        "    }" +
                        "    else if(min == color.g){" +
                        "        cmy2.r = -cmy.r * lim;" +
                        "        cmy2.g = -cmy.g * lim;" +
                        "        cmy2.b = -cmy.b * lim;" +
                        "    }" +
                        "    else" +
                        "        cmy2.g = -cmy.g * lim;" +

                        "    lim = 1.0 - abs(max - 0.5) - abs(min - 0.5);" +
                        "    cmy3.r = -cmy.r * lim * 0.25;" +
                        "    cmy3.g = -cmy.g * lim * 0.25;" +
                        "    cmy3.b = -cmy.b * lim * 0.25;" +
                        "    cmy = clamp(cmy + cmy1 + cmy2 + cmy3, 0.0, 1.0);" +
                        "    color.rgb = white - cmy;" +
                        "    vec4 temp = screen(vec4(0.3725, 0.2392, 0.2157, inBGRA.a), gray);" +
                        "    gl_FragColor.r = WS_DoOverlayPerChannel(color.r, temp.r);" +
                        "    gl_FragColor.g = WS_DoOverlayPerChannel(color.g, temp.g);" +
                        "    gl_FragColor.b = WS_DoOverlayPerChannel(color.b, temp.b);" +
                        "    gl_FragColor.a = inBGRA.a;";
                break;

            // Desaturates 70% toward the plain channel average, then screens with a fixed colour.
            // That colour's alpha is 0, so alpha passes through the screen unchanged. Last, it
            // darkens by distance from the centre. Example: channel 1.0 with average 0.4 becomes
            // 0.7*0.4 + 0.3*1.0 = 0.58 before the screen.
            case 157:
                // The vignette uses dmax = sqrt(0.5) ≈ 0.7071, inner radius dinr ≈ 0.3536, width
                // dr ≈ 0.495 and outer radius doutr ≈ 0.8485. Inside dinr the colour is untouched.
                // Between the radii it is scaled by (sin((t-0.5)*pi)+1)/2 with t =
                // (doutr-dnow)/dr, giving 1 at dinr. Example: a corner at dnow ≈ 0.7071 gives t ≈
                // 0.286 and a factor of about 0.19.
                mainBody =
                        "    vec4 tuneColor = textureOrgColor;" +
                        "    float originalA = tuneColor.a;" +
                        "    float deSaturateVal = 0.7;" +
                        "    float average = (tuneColor.r + tuneColor.g + tuneColor.b) / 3.0;" +
                        "    tuneColor = vec4(average) * deSaturateVal + tuneColor * (1.0 - deSaturateVal);" +

                        "    vec4 mergeVal = vec4(141.0*0.47/255.0, 107.0*0.47/255.0, 3.0*0.47/255.0, 0.0);" +
                        "    tuneColor = 1.0 - (1.0 - tuneColor) * (1.0 - mergeVal);" +

                        "    float cx = 0.5;" +
                        "    float cy = 0.5;" +
                        "    float dmax = 0.5;" +
                        "    float dnow = 0.5;" +

                        "    dmax = sqrt(dmax);" +

                        "    float fInRate  = 0.5;" +
                        "    float fOutRate = 1.2;" +
                        "    float dinr = dmax*fInRate;" +
                        "    float dr = dmax*(fOutRate - fInRate);" +
                        "    float doutr = dr + dinr;" +
                        "    dnow = (textureCoordinate.x-cx)*(textureCoordinate.x-cx) + (textureCoordinate.y-cy)*(textureCoordinate.y-cy);" +
                        "    dnow = sqrt(dnow);" +
                        "    if (dnow >= doutr)" +
                        "        tuneColor.r = tuneColor.g = tuneColor.b = 0.0;" +
                        "    else if (dnow > dinr && (doutr - dnow)<dr){" +
                        "        float val0 = (doutr - dnow)/dr;" +
                        "        float val1 = sin((val0 - 0.5)*3.1415926);" +
                        "        val0 = (val1 + 1.0)*0.5;" +
                        "        tuneColor.r = tuneColor.r*val0;" +
                        "        tuneColor.g = tuneColor.g*val0;" +
                        "        tuneColor.b = tuneColor.b*val0;" +
                        "    }" +

                        "    gl_FragColor = tuneColor;" +
                        "    gl_FragColor.a = originalA;";
                break;

            // Applies mode 157's vignette to the unweighted channel average, so the output is grey
            // scaled by the same factor; alpha comes from the input.
            case 156:
                mainBody =
                        "    vec4 tuneColor = textureOrgColor;" +
                        "    float originalA = tuneColor.a;" +
                        "    float average = (tuneColor.r + tuneColor.g + tuneColor.b) / 3.0;" +

                        "    float cx = 0.5;" +
                        "    float cy = 0.5;" +
                        "    float dmax = 0.5;" +
                        "    float dnow = 0.5;" +

                        "    dmax = sqrt(dmax);" +

                        "    float fInRate  = 0.5;" +
                        "    float fOutRate = 1.2;" +
                        "    float dinr = dmax*fInRate;" +
                        "    float dr = dmax*(fOutRate - fInRate);" +
                        "    float doutr = dr + dinr;" +
                        "    dnow = (textureCoordinate.x-cx)*(textureCoordinate.x-cx) + (textureCoordinate.y-cy)*(textureCoordinate.y-cy);" +
                        "    dnow = sqrt(dnow);" +
                        "    if (dnow >= doutr)" +
                        "        average = average = average = 0.0;" +
                        "    else if (dnow > dinr && (doutr - dnow)<dr){" +
                        "        float val0 = (doutr - dnow)/dr;" +
                        "        float val1 = sin((val0 - 0.5)*3.1415926);" +
                        "        val0 = (val1 + 1.0)*0.5;" +
                        "        average = average*val0;" +
                        "    }" +

                        "    gl_FragColor.rgb = vec3(average);" +
                        "    gl_FragColor.a = originalA;";
                break;


        }

        // The caller adds the opening and closing of main() around this text.
        return mainBody;
    }
}
