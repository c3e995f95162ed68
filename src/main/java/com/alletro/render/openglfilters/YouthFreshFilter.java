package com.alletro.render.openglfilters;

/**
 * The "youth fresh" beauty effect (id 69): a colour table that lifts the shadows and mid tones
 * and leans slightly toward cyan, drawn through LookupTableRGB256Filter.
 */
public class YouthFreshFilter extends LookupTableRGB256Filter {

    public YouthFreshFilter(int nColorFormat) {
        super(nColorFormat);
    }

    public static boolean IsThisEffect(int nEffectID) {
        return 69 == nEffectID;
    }

    @Override
    protected void setArrays() {
        mArrayRed = new int[256];
        mArrayGreen = new int[256];
        mArrayBlue = new int[256];
        for (int i = 0; i < 256; i++) {
            // A gamma of 0.8 brightens the mid tones; red is held back a little against green and blue.
            int lifted = (int) Math.round(255.0 * Math.pow(i / 255.0, 0.8));
            mArrayRed[i] = Math.max(0, lifted - 6);
            mArrayGreen[i] = Math.min(255, lifted + 2);
            mArrayBlue[i] = Math.min(255, lifted + 6);
        }
    }
}
