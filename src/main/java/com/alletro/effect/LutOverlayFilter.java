package com.alletro.effect;

import com.alletro.render.openglfilters.LookupTableFilter;

/**
 * The lookup-table effects (ids from 4096, and every other effect drawn in GL that no other
 * filter claims): the table image of the effect is read from its encrypted pack by
 * LookupTableFilter and applied by this GpuFilter.
 */
public class LutOverlayFilter extends PreviewFilterBridge {

    public LutOverlayFilter(int type) {
        super(type, new LookupTableFilter(type));
    }

    public void setIntensity(float intensity) {
        ((LookupTableFilter) source).setIntensity(intensity);
    }

    public void loadLutResource(int effectId) {
        ((LookupTableFilter) source).setLookupTableByEffectID(effectId);
    }

    public void setEffectType(int effectId) {
        loadLutResource(effectId);
    }
}
