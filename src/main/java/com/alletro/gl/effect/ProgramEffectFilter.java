package com.alletro.gl.effect;

import com.alletro.effect.PreviewFilterBridge;
import com.alletro.render.openglfilters.WhiteningFilter;

/**
 * The camera renderer's filter for the whitening effect, drawn by WhiteningFilter's table.
 */
public class ProgramEffectFilter extends PreviewFilterBridge {

    public ProgramEffectFilter(int type) {
        super(type, new WhiteningFilter(type));
    }

    public static boolean usesExtraFunctions(int effectId) {
        return WhiteningFilter.IsThisEffect(effectId);
    }
}
