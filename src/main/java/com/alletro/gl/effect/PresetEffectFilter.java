package com.alletro.gl.effect;

import com.alletro.effect.PreviewFilterBridge;
import com.alletro.render.openglfilters.YouthFreshFilter;

/**
 * The camera renderer's filter for the youth-fresh effect, drawn by YouthFreshFilter's table.
 */
public class PresetEffectFilter extends PreviewFilterBridge {

    public PresetEffectFilter(int type) {
        super(type, new YouthFreshFilter(type));
    }

    public static boolean usesExtraFunctions(int effectId) {
        return YouthFreshFilter.IsThisEffect(effectId);
    }
}
