/*
 * Defines the fixed catalogue of effect presets, grouped by category, and answers lookups over it.
 * The static initializer sizes the per-category arrays from thumbnailResIds, one entry per
 * category, then copies every preset into effectList and effectsById. computeFilterOffset fills
 * the shared category start, count and offset tables on each call and then maps an effect to a
 * position in a layout where each category takes whole rows of four.
 */
package app.effect;

import android.util.SparseArray;
import android.util.SparseIntArray;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import milero.activity.R;

public class EffectPresets {
    /**
     * Maps a category position (0, 1, 2) to its code; filled by computeFilterOffset.
     */
    public static Map<Integer, Integer> categoryCodeByIndex;
    public static SparseIntArray categoryIndexByCode;
    public static int[] categoryCounts;
    /**
     * Position at which each category's block begins, in units of single slots, counting four
     * slots per row.
     */
    public static SparseIntArray categoryOffsetByCode;
    /**
     * Index into presets where each category's run begins; filled by computeFilterOffset.
     */
    public static int[] categoryStarts;
    /**
     * Static fields initialise in textual order, so this must stay above presets; moved below, the
     * preset paths would begin with "null".
     */
    public static String filterDirectory = "NewFilters" + File.separator + "Special" + File.separator;
    /**
     * Presets of one category must stay contiguous and in category order, because
     * computeFilterOffset finds category boundaries only where neighbouring entries differ.
     */
    public static final EffectInfo[] presets = new EffectInfo[]{
            new EffectInfo(0, R.string.e_none, "None", "effect_none.png", 11012, false, "", false),
            new EffectInfo(0x2002, R.string.special_lomo_2, "E1", "L2.png", 11012, false, EffectPresets.filterDirectory + "L2.flt", false),
            new EffectInfo(0x2009, R.string.special_film_1, "E2", "F1.png", 11013, false, EffectPresets.filterDirectory + "F1.flt", false),
            new EffectInfo(0x200a, R.string.special_film_2, "E3", "F2.png", 11013, false, EffectPresets.filterDirectory + "F2.flt", false),
            new EffectInfo(0x200b, R.string.special_film_3, "E4", "F3.png", 11013, false, EffectPresets.filterDirectory + "F3.flt", false),
            new EffectInfo(0x200c, R.string.special_film_4, "E5", "F4.png", 11013, false, EffectPresets.filterDirectory + "F4.flt", false),
            new EffectInfo(0x20C9, R.string.special_dynamic_snow, "snow", "snow.png", 11014, false, EffectPresets.filterDirectory + "snow.flt", false),
            new EffectInfo(0x20CA, R.string.special_dynamic_sakura, "sakura", "sakura.png", 11014, false, EffectPresets.filterDirectory + "sakura_1.flt," + EffectPresets.filterDirectory + "sakura_2.flt," + EffectPresets.filterDirectory + "sakura_3.flt", false)};
    protected static ArrayList<EffectInfo> effectList;
    protected static SparseArray<EffectInfo> effectsById;
    /**
     * Its length, three here, fixes how many categories the start and count arrays hold.
     */
    public static final int[] thumbnailResIds = new int[]{R.drawable.preset_group_effects, R.drawable.preset_group_films, R.drawable.preset_group_dynamic};

    static {
        categoryStarts = new int[thumbnailResIds.length];
        categoryCounts = new int[thumbnailResIds.length];
        categoryIndexByCode = new SparseIntArray();
        categoryCodeByIndex = new HashMap();
        categoryOffsetByCode = new SparseIntArray();
        effectList = new ArrayList();
        effectsById = new SparseArray();
        // Must run after effectList and effectsById are created a few lines above.
        initEffects();
    }

    /**
     * With the current presets, the starts become [0, 2, 6] and the counts [2, 4, 2]. The code
     * offsets are 11012 at 0, 11013 at 8 and 11014 at 16. The effect's position from
     * EffectManager.indexOfEffect, minus its category start, is rounded down to a multiple of four
     * and added to that offset. For category 11013 and a position of 4, the result is 8 + (4 - 2)
     * / 4 * 4 = 8.
     */
    public static int computeFilterOffset(int requestedCategory, int effectId) {
        categoryStarts[0] = 0;
        int i = 1;
        int nextCategory = 1;
        while (i < presets.length) {
            // A start already found stays nonzero, so later calls skip it and leave the table
            // unchanged.
            if ((categoryStarts[nextCategory] == 0)) {
                if ((presets[i - 1].category != presets[i].category)) {
                    categoryStarts[nextCategory] = i;
                    nextCategory++;
                }
            }
            // Stops once every category after the first has a start, for example at i = 6 when the
            // films end.
            if ((nextCategory == thumbnailResIds.length)) {
                break;
            }
            i++;
        }
        int j = 0;
        while (j < categoryCounts.length - 1) {
            categoryCounts[j] = (categoryStarts[j + 1] - categoryStarts[j]);
            j++;
        }
        // The last category runs to the end of presets: 8 - 6 = 2.
        categoryCounts[categoryCounts.length - 1] = presets.length - categoryStarts[categoryCounts.length - 1];
        categoryCodeByIndex.put(0, 11012);
        categoryCodeByIndex.put(1, 11013);
        categoryCodeByIndex.put(2, 11014);
        int offset = 0;
        int category = 0;
        while (category < categoryCounts.length) {
            int code = categoryCodeByIndex.get(category);
            if ((category == 0)) {
                categoryOffsetByCode.put(code, offset);
            } else {
                int index = category - 1;
                // Each block takes its rows of four rounded up plus one more row. A count of 4
                // adds (1 + 1) * 4 = 8, and a count of 2 adds (0 + 2) * 4 = 8.
                if ((categoryCounts[index] % 4 == 0)) {
                    offset += (categoryCounts[index] / 4 + 1) * 4;
                } else {
                    offset += (categoryCounts[index] / 4 + 2) * 4;
                }
                categoryOffsetByCode.put(code, offset);
            }
            category++;
        }
        categoryIndexByCode.put(11012, 0);
        categoryIndexByCode.put(11013, 1);
        categoryIndexByCode.put(11014, 2);
        // An unknown category code falls back to offset 0 and category start 0 through the lookup
        // defaults.
        return categoryOffsetByCode.get(requestedCategory, 0) + (EffectManager.indexOfEffect(effectList, effectId) - categoryStarts[categoryIndexByCode.get(requestedCategory, 0)]) / 4 * 4;
    }

    /**
     * If two presets shared an id, effectsById would keep the later one while effectList kept
     * both.
     */
    private static void initEffects() {
        for (int i = 0; i < presets.length; i++) {
            effectList.add(presets[i]);
            effectsById.put(presets[i].id, presets[i]);
        }
    }

    public static EffectInfo getEffectById(int id) {
        return EffectPresets.effectsById.get(id);
    }

    public static List<EffectInfo> getAllEffects() {
        // ArrayList.clone is shallow: callers may reorder or trim the returned list freely, but
        // the EffectInfo objects are shared.
        return (ArrayList) effectList.clone();
    }

    /**
     * The first match in list order wins; a null name matches nothing and returns null.
     */
    public static EffectInfo findEffectByName(String name) {
        for (int i = 0; i < effectList.size(); i++) {
            if (name != null) {
                if (name.equals(effectList.get(i).getName())) {
                    return effectList.get(i);
                }
            }
        }

        return null;
    }

    /**
     * A linear scan in list order, so with duplicate ids it returns the first preset, while
     * getEffectById returns the last one stored.
     */
    public static EffectInfo findEffectById(int id) {
        for (int i = 0; i < effectList.size(); i++) {
            if ((id == effectList.get(i).getId())) {
                return effectList.get(i);
            }
        }

        return null;
    }
}
