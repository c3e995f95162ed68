/*
 * Builds a PreviewFilterBridge around a ThreeColorlookupTableFilter made for one effect id.
 */
package com.alletro.gl.effect;

import com.alletro.effect.PreviewFilterBridge;
import com.alletro.render.openglfilters.ThreeColorlookupTableFilter;

/**
 * The camera renderer's filter for the effects ThreeColorlookupTableFilter draws.
 */
public class EffectIdFilter extends PreviewFilterBridge {

    public EffectIdFilter(int effectId, int type) {
        super(type, new ThreeColorlookupTableFilter(effectId, type));
    }

    /**
     * True when ThreeColorlookupTableFilter handles this effect id.
     */
    public static boolean usesExtraFunctions(int effectId) {
        return ThreeColorlookupTableFilter.IsThisEffect(effectId);
    }
}
