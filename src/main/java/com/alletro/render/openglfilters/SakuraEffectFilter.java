package com.alletro.render.openglfilters;

/**
 * The falling-blossom decoration (decorate id 8394): the same animated icons as the snow
 * decoration, with the blossom icon its effect item names.
 */
public class SakuraEffectFilter extends SnowEffectFilter {

    public SakuraEffectFilter(int nGLProgId) {
        super(nGLProgId);
    }
}
