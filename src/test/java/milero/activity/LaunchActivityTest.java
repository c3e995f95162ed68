package milero.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class LaunchActivityTest {

    @Test
    public void launcherWithNoSavedOptionOpensHomeWithItsModeGrid() {
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        Intent next = shadowOf(launch).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(launch.isFinishing());

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, next).setup().get();
        // The splash intro (icon flight, then fade) builds the pages when it ends.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        ViewPager pager = home.findViewById(R.id.pager);
        assertNotNull(pager.getAdapter());
        assertTrue(pager.getAdapter().getCount() >= 1);
        GridView grid = (GridView) pager.getChildAt(0);
        // The first page holds the fixed modes: edit, collage, gallery, camera, grid, fragment ...
        assertTrue(grid.getAdapter().getCount() >= 8);
        assertEquals(View.VISIBLE, home.findViewById(R.id.title).getVisibility());
        // The splash's fade, kept after it ends, leaves it transparent over the home screen.
        Animation fade = home.findViewById(R.id.splash).getAnimation();
        Transformation end = new Transformation();
        fade.getTransformation(0, end);
        fade.getTransformation(10000, end);
        assertEquals(0f, end.getAlpha(), 0f);

        // The home screen's recommend button opens the list of recommended apps, the bundled ones
        // with their icons.
        home.findViewById(R.id.btn_recommend).performClick();
        Intent recommend = shadowOf(home).getNextStartedActivity();
        assertEquals(PopularizeActivity.class.getName(), recommend.getComponent().getClassName());
        PopularizeActivity apps = Robolectric.buildActivity(PopularizeActivity.class, recommend).setup().get();
        ListView list = apps.findViewById(R.id.list);
        assertEquals(3, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Notes", ((TextView) row.findViewById(R.id.title)).getText().toString());
        assertNotNull(((ImageView) row.findViewById(R.id.icon)).getDrawable());
    }
}
