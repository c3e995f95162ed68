/*
 * Exercises the place picker under Robolectric against a local stub server that answers the share
 * endpoints. Each test fakes a GPS state and a last known fix, builds LocationActivity, and polls
 * until the background search fills the list. It then checks one of four things: the picked row
 * returned as the result, a keyword search narrowing the list, a new search replacing an earlier
 * check, or the GPS-off dialog leading to the location settings. setUp must run before any
 * activity is built, because it points the "share.server" property at the stub; tearDown clears
 * the property and stops the server.
 */
package milero.activity.share.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import com.location.GeoAddress;

import milero.activity.R;
import milero.activity.share.ShareJobsTest;
import stubs.server.ShareHandlers;
import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class LocationPickTest {
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        // The stub is started fresh per test, so places and results from one test never leak into
        // the next.
        server = StubServer.start();
        ShareHandlers.registerOn(server);
        System.setProperty("share.server", server.getBaseUrl());
    }

    @After
    public void tearDown() {
        // Cleared before stopping, so nothing reads the address of a server that is already down.
        System.clearProperty("share.server");
        server.stop();
    }

    /**
     * Sets the GPS provider on or off and always stores a last known fix stamped with the current
     * time, even when the provider is disabled.
     */
    private void gps(boolean enabled) {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, enabled);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(39.9);
        here.setLongitude(116.4);
        here.setTime(System.currentTimeMillis());
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
    }

    /** Waits until the place list shows (the search runs on its own thread). */
    private ListView waitForList(Activity activity) throws Exception {
        ListView list = (ListView) activity.findViewById(R.id.location_list);
        for (int i = 0; i < 200 && (list.getVisibility() != View.VISIBLE || list.getAdapter() == null); i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(View.VISIBLE, list.getVisibility());
        // Without a measure and layout pass the ListView creates no child rows, and getChildAt
        // would return null.
        list.measure(0, 0);
        list.layout(0, 0, 320, 2000);
        return list;
    }

    @Test
    public void nearbyPlaceIsPickedAndReturned() throws Exception {
        gps(true);
        ActivityController<LocationActivity> c = Robolectric.buildActivity(LocationActivity.class).setup();
        LocationActivity activity = c.get();
        ListView list = waitForList(activity);
        // The stub's nearby search yields four places; row 1 is the one the test picks.
        assertEquals(4, list.getAdapter().getCount());

        View row = list.getChildAt(1);
        assertEquals("City Library", ((TextView) row.findViewById(R.id.location_name)).getText().toString());
        ((CheckBox) row.findViewById(R.id.snslist_checkBox)).setChecked(true);
        activity.findViewById(R.id.gps_ok).performClick();

        // Pressing OK with a checked row must finish with RESULT_OK and put the place's name, its
        // id "p1" and a GeoAddress in the result intent.
        assertTrue(activity.isFinishing());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("City Library", result.getStringExtra("name"));
        assertEquals("p1", result.getStringExtra("id"));
        assertEquals("City Library", ((GeoAddress) result.getParcelableExtra("location")).name);
    }

    @Test
    public void keywordSearchListsOnlyMatchingPlaces() throws Exception {
        gps(true);
        LocationActivity activity = Robolectric.buildActivity(LocationActivity.class).setup().get();
        waitForList(activity);
        ((EditText) activity.findViewById(R.id.location_key_word_edit)).setText("park");
        activity.findViewById(R.id.location_search_butn).performClick();
        ListView list = (ListView) activity.findViewById(R.id.location_list);
        // The old adapter still holds four places, so this waits for the count to drop to exactly
        // two rather than only for a non-null adapter.
        for (int i = 0; i < 200 && list.getAdapter().getCount() != 2; i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(2, list.getAdapter().getCount());
        // Laid out again so the child rows show the filtered data and not the rows of the first
        // search.
        list.layout(0, 0, 320, 2000);
        assertEquals("Riverside Park", ((TextView) list.getChildAt(1).findViewById(R.id.location_name)).getText().toString());
    }

    /** Types the keyword, taps Search and waits until the list holds count places. */
    private void search(LocationActivity activity, String keyword, int count) throws Exception {
        ((EditText) activity.findViewById(R.id.location_key_word_edit)).setText(keyword);
        ShareJobsTest.tap(activity.findViewById(R.id.location_search_butn));
        ListView list = (ListView) activity.findViewById(R.id.location_list);
        // Same polling limit as waitForList; a count of 0 is allowed, which the empty-search test
        // relies on.
        for (int i = 0; i < 200 && list.getAdapter().getCount() != count; i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(count, list.getAdapter().getCount());
    }

    @Test
    public void placeCheckedAfterANewSearchIsTheOneReturned() throws Exception {
        gps(true);
        LocationActivity activity = Robolectric.buildActivity(LocationActivity.class).setup().get();
        ListView list = waitForList(activity);
        // Row 2 is checked before the search; the result below proves that this earlier check is
        // not what OK returns.
        ShareJobsTest.tap(list.getChildAt(2).findViewById(R.id.snslist_checkBox));
        search(activity, "park", 2);
        ShareJobsTest.tap(list.getChildAt(0).findViewById(R.id.snslist_checkBox));
        ShareJobsTest.tap(activity.findViewById(R.id.gps_ok));
        assertEquals("Central Park Cafe", shadowOf(activity).getResultIntent().getStringExtra("name"));
    }

    @Test
    public void searchWithoutResultsAfterAFilledListShowsTheEmptyList() throws Exception {
        gps(true);
        LocationActivity activity = Robolectric.buildActivity(LocationActivity.class).setup().get();
        ListView list = waitForList(activity);
        // A keyword with no matches must replace the filled list with an empty one.
        search(activity, "museum", 0);
        list.layout(0, 0, 320, 2000);
        // After a relayout there are no rows, the list itself stays visible, and the progress
        // indicator is hidden.
        assertEquals(0, list.getChildCount());
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.location_progress).getVisibility());
    }

    @Test
    public void gpsOffAsksToOpenLocationSettings() {
        // With GPS off, the activity shows its error text and a dialog at once, so no waiting is
        // needed.
        gps(false);
        LocationActivity activity = Robolectric.buildActivity(LocationActivity.class).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.location_error_msg_text).getVisibility());
        // The dialog's first button must open the system location-source settings and finish the
        // picker.
        ShadowDialog.getLatestDialog().findViewById(R.id.dlg_first_button).performClick();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(activity.isFinishing());
    }
}
