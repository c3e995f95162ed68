/*
 * Picks one of three colour-table filters from the effect id and forwards every filter call to it,
 * so callers choose the effect by id and never see which class draws it. The inner filter is fixed
 * in the constructor. init and destroy go through the base's one-shot flags and then copy the
 * inner program id in, or set it back to -1, so the id held here follows the inner filter's life.
 */
package com.alletro.render.openglfilters;

import java.nio.FloatBuffer;

/**
 * The preview filter for the effects drawn by their own colour-table filters: old film noise
 * (OldNoiseFilter), soft skin (FuzzyFilter) and exfoliate (ExfoliateFilter). It stands for the one
 * the effect id names and hands every step to it.
 */
public class ThreeColorlookupTableFilter extends PreviewOnlyFilter {
    private final PreviewOnlyFilter mInner;

    /**
     * Any id that is neither old noise nor soft skin falls to ExfoliateFilter, even an id that
     * IsThisEffect below would reject.
     */
    public ThreeColorlookupTableFilter(int nEffectID, int nColorFormat) {
        super(nColorFormat);
        if (OldNoiseFilter.IsThisEffect(nEffectID)) {
            mInner = new OldNoiseFilter(nColorFormat);
        } else if (FuzzyFilter.IsThisEffect(nEffectID)) {
            mInner = new FuzzyFilter(nColorFormat);
        } else {
            mInner = new ExfoliateFilter(nColorFormat);
        }
    }

    public static boolean IsThisEffect(int nEffectID) {
        return OldNoiseFilter.IsThisEffect(nEffectID) || FuzzyFilter.IsThisEffect(nEffectID)
                || ExfoliateFilter.IsThisEffect(nEffectID);
    }

    @Override
    public String GetFragmentGlobalPart() {
        return mInner.GetFragmentGlobalPart();
    }

    @Override
    public String GetFragmentColorPart() {
        return mInner.GetFragmentColorPart();
    }

    @Override
    public String GetFragmentMainPart() {
        return mInner.GetFragmentMainPart();
    }

    @Override
    public void SetDecorateEffect(DecorateEffectFilter pDecorateEffect) {
        mInner.SetDecorateEffect(pDecorateEffect);
    }

    @Override
    public DecorateEffectFilter GetDecorateEffect() {
        return mInner.GetDecorateEffect();
    }

    @Override
    protected void onInit() {
        // Goes through the inner filter's public init, whose flag makes a repeated call do
        // nothing, then takes its program so the id here names the program the inner filter built.
        mInner.init();
        mGLProgId = mInner.getProgram();
    }

    /**
     * Left empty so nothing of the parent's onInitialized runs for this wrapper; the inner
     * filter's own setup has already run inside its init.
     */
    @Override
    protected void onInitialized() {
    }

    @Override
    protected void onDestroy() {
        mInner.destroy();
        // -1 marks that no program is held once the inner filter is destroyed.
        mGLProgId = -1;
    }

    @Override
    public void releaseNonUIRelativeRC() {
        mInner.releaseNonUIRelativeRC();
    }

    @Override
    public boolean Is2Pass() {
        return mInner.Is2Pass();
    }

    @Override
    public void adjustImageScaling(boolean bFlipHorizontal, int nWidth, int nHeight) {
        mInner.adjustImageScaling(bFlipHorizontal, nWidth, nHeight);
    }

    /**
     * Texture-unit numbering passes straight through: the inner filter gets the first free unit,
     * and its return value is the next free one for the caller.
     */
    @Override
    public int onDrawArraysPre(boolean b2ndPass, int nTextureIndexAvailable) {
        return mInner.onDrawArraysPre(b2ndPass, nTextureIndexAvailable);
    }

    @Override
    public int onDrawArraysPost(int nTextureIndexUsed) {
        return mInner.onDrawArraysPost(nTextureIndexUsed);
    }

    @Override
    public void draw(int[] nPreviewTextureId, FloatBuffer cube, FloatBuffer textureCoords, boolean b2ndPass) {
        mInner.draw(nPreviewTextureId, cube, textureCoords, b2ndPass);
    }
}
