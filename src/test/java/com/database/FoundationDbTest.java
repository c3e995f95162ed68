/*
 * Exercises two database layers with the Robolectric application. DataBaseHelper's favourites
 * table is checked by the order its rows read back in. FilterDbManager stores filter packages with
 * their detail filters, and its mall listing hides vip packages until the vip level in preferences
 * is raised. favoriteIds queries the table directly, so the checks see the stored rows rather than
 * an accessor's view of them.
 */
package com.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.evrilia.EffectItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import milero.mall.FilterPackageInfor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.util.PrefsUtil;

@RunWith(RobolectricTestRunner.class)
public class FoundationDbTest {

	/**
	 * Reads fav_tab_id of each row of table_favorite in the cursor's order; there is no ORDER BY,
	 * so this is the order the rows are stored in. The cursor is closed before returning.
	 */
	private static List<Integer> favoriteIds(DataBaseHelper db) {
		List<Integer> ids = new ArrayList<Integer>();
		Cursor cursor = db.getReadableDatabase().query("table_favorite", new String[] { "fav_tab_id" },
				null, null, null, null, null);
		while (cursor.moveToNext()) {
			ids.add(cursor.getInt(0));
		}
		cursor.close();
		return ids;
	}

	@Test
	public void favoritesKeepTheirOrder() {
		DataBaseHelper db = new DataBaseHelper(RuntimeEnvironment.getApplication());
		db.orderFavoriteList(Arrays.asList(new EffectItem(30, 1, "c.png"), new EffectItem(10, 2, "a.png"),
				new EffectItem(20, 3, "b.png")));
		// The ids come back as given (30, 10, 20), not sorted.
		assertEquals(Arrays.asList(30, 10, 20), favoriteIds(db));
		assertTrue(db.isItemFavorite(10));

		// Updating an item puts it last; removing takes it out.
		db.updateFavoriteItem(new EffectItem(30, 1, "c.png"), true);
		assertEquals(Arrays.asList(10, 20, 30), favoriteIds(db));
		db.removeFavoriteItem(20);
		assertFalse(db.isItemFavorite(20));
		assertEquals(Arrays.asList(10, 30), favoriteIds(db));
	}

	@Test
	public void filterPackagesRoundTripInOrder() {
		FilterDbManager filters = FilterDbManager.getInstance();
		// Inserted out of id order (7, 3, 5); the listing below puts 7 before 3, so it is not
		// sorted by ascending id.
		filters.insertFilterPackage(7, "pic7", "filters7", 1, 2, "Seven", "desc7", "", "");
		filters.insertFilterPackage(3, "pic3", "filters3", 1, 1, "Three", "desc3", "", "");
		filters.insertFilterPackage(5, "pic5", "filters5", 0, 1, "Vip", "desc5", "", "");
		Map<String, String> detail = new LinkedHashMap<String, String>();
		detail.put("f1.zip", "First");
		detail.put("f2.zip", "Second");
		// LinkedHashMap keeps insertion order, so the titles are expected as First, then Second.
		filters.insertDetailFilters(3, detail);

		assertEquals("Seven", filters.getPackageTitle(7));
		assertEquals(Arrays.asList("First", "Second"), filters.getFilterTitles(3));

		// Type 0 (vip) packages are listed only above vip level 1.
		List<FilterPackageInfor> listed = filters.getMallPackages();
		assertEquals(2, listed.size());
		assertEquals(7, listed.get(0).getPackageID());
		assertEquals(3, listed.get(1).getPackageID());
		PrefsUtil.putInt("viplevel", 2);
		// At vip level 2, the type-0 package 5 joins the list, making 3 entries.
		assertEquals(3, filters.getMallPackages().size());

		filters.deletePackage(7);
		// Once the package is deleted, the title lookup gives null.
		assertNull(filters.getPackageTitle(7));
	}
}
