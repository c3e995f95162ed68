package app.effect;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import app.util.PrefsUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EffectPresetsTest {

    @Test
    public void eachPresetGroupStartsOnAFreshRowOfFourAfterABlankRow() {
        PrefsUtil.init(RuntimeEnvironment.getApplication());
        // Effects (None, E1) fill row 0; the four films start after a blank row at slot 8; the
        // two dynamic effects start at slot 16, after the films' row and a blank one.
        assertEquals(0, EffectPresets.computeFilterOffset(11012, 0x2002));
        assertEquals(8, EffectPresets.computeFilterOffset(11013, 0x2009));
        assertEquals(8, EffectPresets.computeFilterOffset(11013, 0x200c));
        assertEquals(16, EffectPresets.computeFilterOffset(11014, 0x20CA));
    }
}
