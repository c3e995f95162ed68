/*
 * Drives CameraRenderer through its GL callbacks with null arguments and reads its private preview
 * filter by reflection. An effect id stored in PrefsUtil and passed to setSpecialEffect should
 * pick a filter of a certain class, and choosing the same id twice should keep an equal filter.
 */
package com.alletro.gl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;

import app.util.PrefsUtil;

import com.alletro.effect.ColorEffectFilter;
import com.alletro.effect.GpuFilter;
import com.alletro.effect.LutOverlayFilter;
import com.alletro.effect.PreviewFilterBridge;
import com.alletro.gl.effect.ProgramEffectFilter;
import com.alletro.render.openglfilters.TwoTextureFilter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class CameraRendererEffectTest {
    private CameraRenderer renderer;

    @Before
    public void setUp() {
        PrefsUtil.init(RuntimeEnvironment.getApplication());
        // Set before the renderer is built, so the renderer starts in capture mode 0.
        PrefsUtil.putInt("capture_mode", 0);
        renderer = new CameraRenderer();
        // The surface callbacks get null GL handles; they give the renderer a 480 by 640 surface
        // before any frame.
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 480, 640);
    }

    private GpuFilter previewFilter() throws Exception {
        // The chosen filter is held privately, so the test reads it by reflection.
        Field field = CameraRenderer.class.getDeclaredField("currentFilter");
        field.setAccessible(true);
        return (GpuFilter) field.get(renderer);
    }

    private void choose(int effectId) {
        PrefsUtil.putInt("effect_type_id", effectId);
        renderer.setSpecialEffect(effectId);
        // The id is stored in the prefs and passed to setSpecialEffect, and then one frame is
        // drawn before the filter is read.
        renderer.onDrawFrame(null);
    }

    @Test
    public void choosingAnEffectChangesThePreviewFilter() throws Exception {
        choose(103);
        GpuFilter first = previewFilter();
        assertTrue(first instanceof ColorEffectFilter);

        choose(70);
        assertTrue(previewFilter() instanceof ProgramEffectFilter);
        // Effect 70's program filter reports that it works on YUV input.
        assertTrue(previewFilter().isYuv());
    }

    @Test
    public void effectsWithoutAShaderOfTheirOwnDrawThroughTheirEncryptedLookupTable() throws Exception {
        choose(4103);
        assertTrue(previewFilter() instanceof LutOverlayFilter);
        // Two reflective hops follow: from the bridge to its source filter, then to that
        // two-texture filter's bitmap.
        Field source = PreviewFilterBridge.class.getDeclaredField("source");
        source.setAccessible(true);
        Field table = TwoTextureFilter.class.getDeclaredField("mBitmap");
        table.setAccessible(true);
        Bitmap lut = (Bitmap) table.get(source.get(previewFilter()));
        // The table bitmap decoded for effect 4103 must be 512 pixels wide.
        assertEquals(512, lut.getWidth());
    }

    @Test
    public void theSameEffectKeepsItsFilter() throws Exception {
        choose(70);
        GpuFilter filter = previewFilter();
        choose(70);
        // A repeat of id 70 must leave the same filter, as compared by equals.
        assertEquals(filter, previewFilter());
    }
}
