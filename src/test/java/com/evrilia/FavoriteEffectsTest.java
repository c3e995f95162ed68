/*
 * Checks that favourite effects are listed in the order they were last marked. Marking 70, then
 * 103, then 70 again leaves a single 70, placed after 103 at the end of the favourite list read
 * through EffectHelper. Removing 103 then takes it out of that list.
 */
package com.evrilia;

import static org.junit.Assert.assertEquals;

import com.database.DataBaseManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FavoriteEffectsTest {

    private static List<Integer> favoriteIds() {
        List<Integer> ids = new ArrayList<Integer>();
        // Reads favourites through EffectHelper rather than the database, so the order checked is
        // what getEffectList callers see.
        for (EffectItem item : EffectHelper.getEffectList(EffectHelper.TYPE_FAVORITE, 0)) {
            ids.add(item.getId());
        }
        return ids;
    }

    @Test
    public void favoritesListInTheOrderTheyWereLastMarked() {
        DataBaseManager db = DataBaseManager.getInstance();
        db.updateFavoriteItem(EffectHelper.findItemById(70));
        db.updateFavoriteItem(EffectHelper.findItemById(103));
        db.updateFavoriteItem(EffectHelper.findItemById(70));

        List<Integer> ids = favoriteIds();
        // Equal first and last index means 70 appears at most once; the next checks rule out that
        // it is absent.
        assertEquals(ids.indexOf(70), ids.lastIndexOf(70));
        assertEquals(Integer.valueOf(103), ids.get(ids.size() - 2));
        assertEquals(Integer.valueOf(70), ids.get(ids.size() - 1));

        db.removeFavoriteItem(103);
        assertEquals(-1, favoriteIds().indexOf(103));
    }
}
