/*
 * Keeps a static catalogue of photo effects: the built-in presets, effects from downloaded filter
 * packages listed by FilterDbManager, and one group descriptor per group id, all filled when the
 * class initializes. `effects` is the master ordered list, and `currentEffects` is the working
 * list for the selected group, rebuilt by setCurrentGroup and loadCurrentGroup and read by the
 * next, previous, random and index methods. The selected group, tab and effect type persist
 * through PrefsUtil keys, so a restart restores the last group. computeSlotPosition pairs each
 * group with a run of `effects` and lays groups out in rows of four to find where a thumbnail
 * strip should scroll. Effects with an asset path can load their texture as a Bitmap or as raw
 * ARGB bytes.
 */
package app.effect;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;

import app.util.ApplicationUtils;
import app.util.MediaStorage;
import app.util.PrefsUtil;

import com.database.FilterDbManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import milero.R;
import milero.activity.WSApplication;

/**
 * Holds only static members, so all callers share one catalogue; only loadDownloadedEffects is
 * synchronized, so the other mutators rely on callers not racing with it.
 */
public final class EffectManager {

    /**
     * Prefix for the .flt files of several presets. The presets array concatenates it during class
     * initialization, so assigning a new value later does not change paths already stored in those
     * entries.
     */
    public static String basePath = "NewFilters" + File.separator + "L4L" +
            File.separator;
    /**
     * Shared generator used only by randomEffectId.
     */
    private static final Random random = new Random();

    /**
     * Built-in effects in display order. Index 0 must stay the None entry (id 0), because
     * loadCurrentGroup, getMenuEffects and getEffectList use presets[0] as None. Entries that
     * share a group id (10102 to 10109) are listed together and in ascending group order.
     * computeSlotPosition finds group boundaries where the group value changes between neighbours,
     * so an entry placed among another group would split that group into two segments.
     */
    public static final EffectInfo[] presets = {
            new EffectInfo(0, R.string.filter_preview_none,
                    "None", "filter_none.png", 10102, false, "", false),
            new EffectInfo(153, R.string.effect_holiday, "假日", "holiday.png",
                    10102, false),
            new EffectInfo(108, R.string.effect_foundation, "魔力", "foundation.png",
                    10102, false),
            new EffectInfo(69, R.string.effect_freshness, "小清新",
                    "freshness.png", 10102, false),
            new EffectInfo(70, R.string.effect_whitening,
                    "美白", "whitening.png", 10102, false),
            new EffectInfo(103, R.string.effect_shallow, "素颜",
                    "Shallow.png", 10102, false),
            new EffectInfo(5, R.string.effect_exposure, "牛奶色",
                    "exposure.png", 10102, false),
            new EffectInfo(104, R.string.effect_sweet, "唯美",
                    "sweet.png", 10102, false),
            new EffectInfo(107, R.string.effect_fuzzy, "萌主",
                    "fuzzy.png", 10102, false),

            new EffectInfo(4103, R.string.ag_Coral, "玫红", "Coral.png",
                    10103, false, basePath + "coral2.flt", false),
            new EffectInfo(154, R.string.effect_fresh, "午后", "FRESH_NEW.png",
                    10103, false, null, false),
            new EffectInfo(4101, R.string.ag_Lg, "炭灰", "Lg.png",
                    10103, false, basePath + "lg2.flt", false),
            new EffectInfo(4099, R.string.ag_Lemon, "柠檬", "Lemon.png",
                    10103, false, basePath + "lemon2.flt",
                    false),
            new EffectInfo(4104, R.string.ag_film, "岁月", "Film.png",
                    10103, false, basePath + "film2.flt", false),
            new EffectInfo(145, R.string.effect_quiet, "宁静", "PURPLEGREEN.png",
                    10103, false, null, false),
            new EffectInfo(55, R.string.effect_black, "夜色", "KCinnamon.png",
                    10103, false, null, false),
            new EffectInfo(4108, R.string.ag_mocha, "摩卡", "Mocha.png",
                    10103, false, basePath + "Mocha2.flt", false),
            new EffectInfo(148, R.string.effect_GREEN, "森林", "BLUEGREEN.png",
                    10103, false, null, false),
            new EffectInfo(4107, R.string.ag_indigo, "靛蓝", "Indigo.png",
                    10103, false, basePath + "Indigo2.flt",
                    false),
            new EffectInfo(4097, R.string.ag_Glow, "晚霞", "Glow.png",
                    10103, false, basePath + "glow2.flt", false),
            new EffectInfo(4106, R.string.ag_comper, "暗紫", "D_Purple.png",
                    10103, false, basePath + "D-Purple2.flt",
                    false),
            new EffectInfo(4098, R.string.ag_Like4like, "薰衣草", "Like4like.png",
                    10103, false, basePath + "like4like2.flt",
                    false),
            new EffectInfo(146, R.string.effect_yellow, "栗色", "BROWNGREEN.png",
                    10103, false, null, false),
            new EffectInfo(4102, R.string.ag_Jade, "薄荷", "Jade.png",
                    10103, false, basePath + "jade2.flt", false),
            new EffectInfo(4100, R.string.ag_Laguna, "蓝莓", "Laguna.png",
                    10103, false, basePath + "laguna2.flt", false),
            new EffectInfo(4109, R.string.ag_emerald, "祖母绿", "Emerald.png",
                    10103, false, basePath + "Emerald2.flt",
                    false),
            new EffectInfo(147, R.string.effect_GREY, "雾霭", "BROWNGRAY.png",
                    10103, false, null, false),
            new EffectInfo(4105, R.string.ag_firefly, "萤光", "Firefly.png",
                    10103, false, basePath + "Firefly2.flt",
                    false),

            new EffectInfo(52, R.string.filter_preview_cross, "CrossPro",
                    "cross_process.png",
                    10104, false),
            new EffectInfo(72, R.string.effect_blue, "深蓝泪雨",
                    "blue_tears.png",
                    10104, false),
            new EffectInfo(2209, R.string.filter_preview_september, "秋语",
                    "september.png",
                    10104, false),
            new EffectInfo(135, R.string.effect_gloaming, "暮色", "gloaming.png",
                    10104, false),
            new EffectInfo(49, R.string.effect_japanese, "日系", "japanese.png",
                    10104, false),
            new EffectInfo(79, R.string.effect_sunflower, "太阳花", "sunflower.png",
                    10104, false),
            new EffectInfo(73, R.string.effect_purple, "紫色迷情",
                    "purple_love.png",
                    10104, false),
            new EffectInfo(134, R.string.effect_delight, "喜悦", "delight.png",
                    10104, false),
            new EffectInfo(2211, R.string.filter_preview_romantic, "浪漫",
                    "romantic.png",
                    10104, false),
            new EffectInfo(74, R.string.effect_backyard,
                    "后院时光", "backyard.png", 10104, false),
            new EffectInfo(2216, R.string.effect_garden, "花园", "Garden.png",
                    10104, false),
            new EffectInfo(100, R.string.ag_child, "童年", "childhood2.png",
                    10104, false),
            new EffectInfo(31, R.string.ag_Chocolate, "巧克力", "chocolate.png",
                    10104, false),
            new EffectInfo(32, R.string.effect_memory2, "泛黄记忆",
                    "wheat.png", 10104, false),
            new EffectInfo(56, R.string.ag_xpro, "XPRO", "xpro.png",
                    10104, false),
            new EffectInfo(48, R.string.effect_memory, "记忆往事",
                    "siena.png", 10104, false),
            new EffectInfo(47, R.string.effect_years, "金色年华",
                    "70s.png", 10104, false),
            new EffectInfo(44, R.string.effect_moive, "老电影",
                    "old_movie.png", 10104, false),
            new EffectInfo(45, R.string.effect_old,
                    "老照片", "1839.png", 10104, false),
            new EffectInfo(101, R.string.ag_TV, "老电视", "Old_TV.png",
                    10104, false),
            new EffectInfo(68, R.string.effect_lomo, "紫调Lomo",
                    "purple_lomo.png", 10105, false),
            new EffectInfo(2197, R.string.effect_vintage,
                    "陈酿", "vintage.png", 10105, false),
            new EffectInfo(155, R.string.effect_aegean, "爱琴海", "aegean.png",
                    10105, false),
            new EffectInfo(156, R.string.effect_chaplin,
                    "卓别林", "chaplin.png", 10105, false),
            new EffectInfo(71, R.string.effect_lomo1, "胶片",
                    "fehling.png", 10105, false),
            new EffectInfo(2198, R.string.filter_preview_retro, "怀旧",
                    "retro.png", 10105, false),
            new EffectInfo(157, R.string.effect_western,
                    "西部片", "western.png", 10105, false),
            new EffectInfo(50, R.string.ag_cyan, "青调Lomo", "cyan.png",
                    10105, false),
            new EffectInfo(98, R.string.ag_Storm, "风暴", "Storm.png",
                    10105, false),

            new EffectInfo(95, R.string.ag_Normal, "标准", "Normal.png",
                    10106, false),
            new EffectInfo(99, R.string.ag_Strong, "强烈", "Strong.png",
                    10106, false),
            new EffectInfo(11, R.string.filter_preview_gray, "灰色世界",
                    "gray_scale.png", 10106, false),
            new EffectInfo(97, R.string.effect_history, "往事",
                    "worldwar_ii.png", 10106, false),

            new EffectInfo(78, R.string.ag_Minnesota, "明尼苏达",
                    "Minnesota.png", 10107, false),
            new EffectInfo(2207, R.string.filter_preview_nevada, "内华达",
                    "nevada.png", 10107, false),
            new EffectInfo(2208, R.string.ag_florida, "佛罗里达",
                    "florida.png", 10107, false),
            new EffectInfo(2212, R.string.filter_preview_arizona, "亚利桑那",
                    "arizona.png", 10107, false),

            new EffectInfo(2214, R.string.filter_preview_texas, "德克萨斯",
                    "Texas.png", 10107, false),
            new EffectInfo(51, R.string.ag_dream, "梦巴黎", "movie.png",
                    10107, false),
            new EffectInfo(30, R.string.ag_warm, "古罗马", "brown.png",
                    10107, false),

            new EffectInfo(1040, R.string.effect_neona, "彩铅画Ⅰ",
                    "neon_c.png", 10108, false),
            new EffectInfo(1039, R.string.effect_neon_b, "彩铅画Ⅱ",
                    "neon_b.png", 10108, false),
            new EffectInfo(1028, R.string.effect_sketcha, "素描Ⅰ",
                    "sketch.png", 10108, false),
            new EffectInfo(1038, R.string.effect_sketch_b, "素描Ⅱ",
                    "sketch_b.png", 10108, false),
            new EffectInfo(65, R.string.effect_seasons_v, "四季",
                    "seasons_v.png", 10108, false),
            new EffectInfo(123, R.string.effect_rainbow, "彩虹",
                    "rainbow2.png", 10108, false),
            new EffectInfo(12, R.string.effect_binary, "版画",
                    "binary.png", 10108, false),
            new EffectInfo(59, R.string.effect_ink, "水墨",
                    "ink.png", 10108, false),
            new EffectInfo(67, R.string.effect_posterize,
                    "分色", "posterize.png", 10108, false),
            new EffectInfo(142, R.string.effect_yellow_poster,
                    "希望", "yellow_poster.png", 10108, false),
            new EffectInfo(143, R.string.effect_pink_poster,
                    "纯真", "pink_poster.png", 10108, false),
            new EffectInfo(144, R.string.effect_cold_poster,
                    "冷静", "cold_poster.png", 10108, false),
            new EffectInfo(1029, R.string.effect_neon, "霓虹",
                    "neon.png", 10108, false),
            new EffectInfo(15, R.string.effect_thermal, "热感",
                    "thermal.png", 10108, false),
            new EffectInfo(13, R.string.effect_rays, "X透视",
                    "x_rays.png", 10108, false),
            new EffectInfo(14, R.string.effect_negative, "反转片",
                    "negative.png", 10108, false),
            new EffectInfo(16, R.string.effect_tritone, "三原色",
                    "tritone.png", 10108, false),
            new EffectInfo(17, R.string.effect_tritone_b, "黄青紫",
                    "tritone_b.png", 10108, false),
            new EffectInfo(2222, R.string.filter_preview_beach, "海滩",
                    "beach.png", 10108, false),
            new EffectInfo(2072, R.string.filter_preview_aurora,
                    "夏日晨光", "aurora.png", 10108, false),

            new EffectInfo(2100, R.string.filter_preview_starlight,
                    "星光熠熠", "starlight.png", 10108,
                    false),

            new EffectInfo(1054, R.string.ag_fish, "鱼眼", "fish_eye.png",
                    10109, false),
            new EffectInfo(23, R.string.effect_flip_x, "左右对称",
                    "mirror_x.png", 10109, false),
            new EffectInfo(22, R.string.effect_flip_y, "上下对称",
                    "mirror_y.png", 10109, false),
            new EffectInfo(1033, R.string.effect_enlarge, "面部膨胀",
                    "enlarge.png", 10109, false),
            new EffectInfo(1034, R.string.effect_narrow, "面部凹陷",
                    "narrow.png", 10109, false),
            new EffectInfo(20, R.string.effect_flip_xx, "左右翻转",
                    "flip_x.png", 10109, false),
            new EffectInfo(19, R.string.effect_flip_yy, "上下翻转",
                    "flip_y.png", 10109, false),
            new EffectInfo(21, R.string.effect_flip_aa, "全翻转",
                    "flip_a.png", 10109, false),

            new EffectInfo(4201, R.string.ag_Aquarius,
                "水瓶", "Aquarius.png",
                10109, false, basePath + "Aquarius.flt", false),
            new EffectInfo(4202, R.string.ag_Leo, "狮子", "Leo.png",
                    10109, false, basePath + "Leo.flt", false),
            new EffectInfo(4203, R.string.ag_Libra, "天秤", "Libra.png",
                10109, false, basePath + "Libra.flt", false),
            new EffectInfo(4204, R.string.ag_Taurus, "金牛", "Taurus.png",
                10109, false, basePath + "Taurus.flt", false),
            new EffectInfo(4196, R.string.ag_gchannel, "金星", "gchannel.png",
                10109, false, basePath + "Venus2.flt", false),
            new EffectInfo(4197, R.string.ag_Uranus, "天王星",
                    "e_kcold.png", 10109, false, basePath + "Uranus2.flt", false),
            new EffectInfo(4198, R.string.ag_mars, "火星", "e_khot.png",
                10109, false, basePath + "Mars2.flt", false),
            new EffectInfo(4199, R.string.ag_mercury, "水星",
                "e_kpurple.png", 10109, false, basePath + "Mercury2.flt",
                    false),
            new EffectInfo(4200, R.string.ag_saturn, "土星",
                "e_kyellow.png", 10109, false, basePath + "Saturn2.flt",
                    false),
            new EffectInfo(4205, R.string.ag_Pluto, "冥王星",
                "Pluto.png", 10109, false, basePath + "Pluto.flt", false)

    };

    /**
     * Registered only in effectsById and never added to `effects`. As a result getPresetById and
     * getEffectIconId find it, while getEffectById, the group lists and the navigation methods do
     * not, and isSelectable reports it as not selectable.
     */
    private static final EffectInfo[] tiltShiftEffects = {
            new EffectInfo(1041, R.string.tilt_shift, "移轴", "")
    };

    /**
     * Master list. It starts with presets in order, and loadDownloadedEffects inserts downloaded
     * effects at index 1, right after None, so index 0 is always None.
     */
    protected static ArrayList<EffectInfo> effects = new ArrayList<EffectInfo>();

    /**
     * Id lookup over presets, tilt-shift entries and downloaded effects. reloadEffects rebuilds it
     * from the first two only.
     */
    protected static SparseArray<EffectInfo> effectsById = new SparseArray<EffectInfo>();

    /**
     * Effect id to asset file. Only ids listed here can be loaded by loadRawPixels and loadBitmap.
     * Several ids share one file.
     */
    protected static SparseArray<String> assetPaths = new SparseArray<String>();

    /**
     * Working list for the selected group. For groups 10000 and 11000 loadCurrentGroup assigns a
     * new list object to this field, so a reference kept elsewhere does not follow later rebuilds.
     */
    public static ArrayList<EffectInfo> currentEffects = new ArrayList<EffectInfo>();

    /**
     * Effects built from downloaded packages. loadDownloadedEffects and reloadEffects use this
     * list to strip them back out of `effects` with removeAll before rebuilding or clearing.
     */
    public static ArrayList<EffectInfo> downloadedEffects = new ArrayList<EffectInfo>();

    /**
     * Package id to package title, filled by loadDownloadedEffects.
     */
    public static SparseArray<String> groupNames = new SparseArray<String>();

    /**
     * Group id to descriptor. computeSlotPosition takes its size as the number of groups, so it
     * must hold exactly one entry per group that has a run of effects.
     */
    public static HashMap<Integer, EffectParam> groupsById = new HashMap<Integer, EffectParam>();
    /**
     * Maps a group title string resource to a group id. Ids 11000 and 10000 appear here and in
     * resIdByGroupId but have no descriptor in groupsById.
     */
    public static SparseIntArray groupIdByResId = new SparseIntArray();
    /**
     * Reverse map. For 11000 and 10000 it returns different string resources than the ones
     * groupIdByResId is keyed on, so the two maps are not exact inverses for those ids.
     */
    public static SparseIntArray resIdByGroupId = new SparseIntArray();

    // 分组算法依赖的参数
    public static SparseIntArray positionByGroupId = new SparseIntArray();
    /**
     * Slot index to the index in `effects` where that slot's run of effects begins.
     */
    public static SparseIntArray segmentStart = new SparseIntArray();
    /**
     * Slot index to the number of effects in that slot's run, derived from consecutive starts.
     */
    public static SparseIntArray segmentLength = new SparseIntArray();
    /**
     * Slot index to group id, in the order groups are shown.
     */
    public static SparseIntArray groupIdBySlot = new SparseIntArray();

    /**
     * 计算将某个filter放在第几个位置，
     * @param noFilter false 包含none特效， true不包括none
     * @param currentGroupId 当前组（第一级缩略图条）
     * @param effectId 当前filter的ID
     * @return 直接返回返回第几个位置
     */
    public static int computeSlotPosition(boolean noFilter, int currentGroupId, int effectId) {

        // When downloaded filters exist, package 1 (group 12001) takes slot 0 and shifts every
        // other group down by one.
        boolean isEmpty = true;
        if (FilterDbManager.getInstance().hasDownloadedFilters()) {
            isEmpty = false;
        }
        // Counts the slots handed out so far in groupIdBySlot.
        int offset = 0;

        if (!isEmpty) {
            EffectManager.groupIdBySlot.put(offset++, 12001);
        }
        // The other package groups take the slots right after 12001, as id + 12000, in the map's
        // iteration order. offset jumps past all of them first, so the built-in groups follow.
        // Slot i is paired with the i-th run in `effects`, so this order has to match the order
        // loadDownloadedEffects inserted the effects in.
        int groupOffset = offset;
        offset += FilterDbManager.getInstance().getAvailablePackageTitles().size();
        for (Map.Entry<Integer, String> entry : FilterDbManager.getInstance().getAvailablePackageTitles().entrySet()) {
            Integer gid = entry.getKey();
            EffectManager.groupIdBySlot.put(groupOffset++, gid + 12000);
        }
        // The eight built-in groups take the last slots, in the same order they appear in presets.
        EffectManager.groupIdBySlot.put(offset++, 10102);
        EffectManager.groupIdBySlot.put(offset++, 10103);
        EffectManager.groupIdBySlot.put(offset++, 10104);
        EffectManager.groupIdBySlot.put(offset++, 10105);
        EffectManager.groupIdBySlot.put(offset++, 10106);
        EffectManager.groupIdBySlot.put(offset++, 10107);
        EffectManager.groupIdBySlot.put(offset++, 10108);
        EffectManager.groupIdBySlot.put(offset++, 10109);
        // Number of runs to find in `effects`, one per slot.
        int maxGroupNum = EffectManager.groupsById.size();
        // Must be cleared because the scan below writes a slot only while its start is still 0.
        segmentStart.clear();
        // Slot 0 starts at index 1 when noFilter is true, which leaves out None, and at 0
        // otherwise.
        segmentStart.put(0, noFilter ? 1 : 0);
        // Scanning starts one past slot 0's start and compares each entry with the one before it.
        int index = 1 + segmentStart.get(0);
        int lastCategory = 1;
        for (; index < EffectManager.effects.size(); index++) {
            // A new run is recorded at the first index whose group differs from its predecessor.
            // When noFilter is false, index 1 is skipped so None joins the first run. Example: for
            // [None 10102, D1 12001, D2 12001, Holiday 10102, ...], index 1 is skipped and index 3
            // differs, so segmentStart[1] = 3 and slot 0 holds 3 entries including None.
            if ((noFilter || index != 1)
                    && segmentStart.get(lastCategory) == 0
                    && EffectManager.effects.get(index - 1).category != EffectManager.effects.get(index).category) {
                segmentStart.put(lastCategory++, index);
            }

            // Stops as soon as every slot has a start, so later changes in group are ignored.
            if (lastCategory == maxGroupNum) {
                break;
            }
        }

        // Each run's length is the gap to the next start, and the last run extends to the end of
        // `effects`.
        for (int i=0; i<maxGroupNum-1; i++) {
            int next = segmentStart.get(i+1);
            int cur = segmentStart.get(i);
            segmentLength.put(i, next - cur);
        }
        segmentLength.put(maxGroupNum - 1, EffectManager.effects.size() - segmentStart.get(maxGroupNum - 1));

        // Each group takes ceil(n / 4) + 1 rows of four positions, because an exact multiple of 4
        // gives n/4+1 rows and any remainder gives n/4+2. Example: runs of 9 and 8 place group 1
        // at 4 * 4 = 16 and group 2 at 16 + 4 * 3 = 28.
        int pos = 0;
        for (int i=0; i<maxGroupNum; i++) {
            int id = EffectManager.groupIdBySlot.get(i);
            if (i==0) {
                EffectManager.positionByGroupId.put(id, pos);
            } else {
                int last = i-1;
                int lastSegmentSize =
                        (segmentLength.get(last) % 4 == 0 ? segmentLength.get(last) / 4 + 1 : segmentLength.get(last) / 4 + 2);
                pos += 4 * (lastSegmentSize);
                EffectManager.positionByGroupId.put(id, pos);
            }
        }
        // Starting position of the requested group. An unknown group id yields 0, the
        // SparseIntArray default.
        int startPosition = EffectManager.positionByGroupId.get(currentGroupId);
        // When effectId is absent, indexOfEffect returns the stored default group id instead of an
        // index, and that value is used as the index below.
        int indexInEffects = EffectManager.indexOfEffect(EffectManager.effects, effectId);
        for (int i=0; i<maxGroupNum; i++) {
            if (EffectManager.groupIdBySlot.get(i) == currentGroupId) {
                // Adds the row of the effect inside its group, rounded down to a multiple of four.
                // Example: index 30 in a run starting at 21 gives nx = 9, which adds 8.
                int nx = indexInEffects - segmentStart.get(i);
                startPosition+= nx/4*4;
                break;
            }
        }
        return startPosition;
    }

    static {
        // initEffects must run first: downloaded effects are inserted at index 1 of `effects`,
        // which assumes presets are already there. Both steps call setCurrentGroup, so
        // currentEffects ends up reflecting the downloads.
        initEffects();
        loadDownloadedEffects();
    }

    /**
     * 移除已下载的滤镜，恢复内置的特效组
     */
    public static void reloadEffects() {
        // Does nothing unless downloaded effects are loaded.
        if (downloadedEffects.size() > 0) {
            int curType = PrefsUtil.getInt("effect_type_id", 0);
            // Values from 4297 to 8191 cover the ids loadDownloadedEffects gives packages with
            // small ids. A stored type in that range is reset to 0, and the current group falls
            // back to 10102.
            if (curType > 4296 && curType < 8192) {
                curType = 0;
                PrefsUtil.putInt("effect_type_id", curType);
                setCurrentGroup(10102);
            }
            // Strips every downloaded entry from the master list. Built-in presets and None stay
            // in place.
            effects.removeAll(downloadedEffects);
            downloadedEffects.clear();
            // Rebuilds the descriptor map with only the eight built-in groups. This also brings
            // the group count used by computeSlotPosition back to eight.
            groupsById.clear();
            groupsById.put(10102, new EffectParam(10102,
                    R.string.category_effect_presets_color, R.drawable.ic_effect_default));
            groupsById.put(10103, new EffectParam(
                    10103, R.string.category_effect_itormobile,
                    R.drawable.ic_effect_default));
            groupsById.put(10104, new EffectParam(
                    10104,
                    R.string.category_effect_presets_black_white,
                    R.drawable.ic_effect_default));
            groupsById.put(10105, new EffectParam(
                    10105, R.string.category_effect_presets_silver,
                    R.drawable.ic_effect_default));
            groupsById.put(10106, new EffectParam(
                    10106, R.string.category_effect_presets_america,
                    R.drawable.ic_effect_default));
            groupsById.put(10107, new EffectParam(
                    10107,
                    R.string.category_effect_presets_creative,
                    R.drawable.ic_effect_default));
            groupsById.put(10108, new EffectParam(
                    10108,
                    R.string.category_effect_presets_transform,
                    R.drawable.ic_effect_default));
            groupsById.put(10109, new EffectParam(10109,
                    R.string.category_effect_presets_astrology,
                    R.drawable.ic_effect_default));


            // Rebuilt from presets and tilt-shift entries only, so downloaded ids stop resolving
            // in getPresetById and getEffectNameById.
            effectsById.clear();
            for (int i = 0; i < presets.length; i++) {
                effectsById.put(presets[i].id, presets[i]);
            }
            for (int i = 0; i < tiltShiftEffects.length; i++) {
                effectsById.put(tiltShiftEffects[i].id, tiltShiftEffects[i]);
            }
        }
    }

    public static void resetEffectStates() {
        if (effects != null) {
            for (int i = 0; i < effects.size(); i++) {
                // Changes the shared EffectInfo objects themselves, so the presets array and any
                // list holding these entries see the change too.
                effects.get(i).setEnabled(false);
            }
        }
    }

    /**
     * 获取默认的特效组ID
     */
    public static int getDefaultGroupId() {
        // Reads the key written by setCurrentGroup, with 10102 when unset. indexOfEffect also
        // returns this value as its not-found result.
        return PrefsUtil.getInt("effect_group_id", 10102);
    }

    /**
     * 当前特效列表长度
     */
    public static int getCurrentSize() {
        return currentEffects.size();
    }

    /**
     * 获取tab应该选中的位置
     */
    public static int getTabType() {
        // Written by setTabType. Defaults to 10000.
        return PrefsUtil.getInt("effect_tab_type", 10000);
    }

    public static String getEffectName(int id) {
        // The argument is used as a position in currentEffects, not as an effect id. An
        // out-of-range value gives the name of entry 0.
        return getCurrentEffect(id).name;
    }

    private static void initEffects() {
        // Descriptors for the eight built-in groups. reloadEffects restores the same set.
        groupsById.put(
                10102,
                new EffectParam(10102,
                        R.string.category_effect_presets_color,
                        R.drawable.ic_effect_default));
        groupsById.put(
                10103,
                new EffectParam(10103,
                        R.string.category_effect_itormobile,
                        R.drawable.ic_effect_default));
        groupsById.put(
                10104,
                new EffectParam(10104,
                        R.string.category_effect_presets_black_white,
                        R.drawable.ic_effect_default));
        groupsById.put(
                10105,
                new EffectParam(10105,
                        R.string.category_effect_presets_silver,
                        R.drawable.ic_effect_default));
        groupsById.put(
                10106,
                new EffectParam(10106,
                        R.string.category_effect_presets_america,
                        R.drawable.ic_effect_default));
        groupsById.put(
                10107,
                new EffectParam(10107,
                        R.string.category_effect_presets_creative,
                        R.drawable.ic_effect_default));
        groupsById.put(
                10108,
                new EffectParam(10108,
                        R.string.category_effect_presets_transform,
                        R.drawable.ic_effect_default));
        groupsById.put(
                10109,
                new EffectParam(10109,
                        R.string.category_effect_presets_astrology,
                        R.drawable.ic_effect_default));

        // Adds presets in order, which puts None at index 0 of `effects`.
        for (int i = 0; i < presets.length; i++) {
            effects.add(presets[i]);
            effectsById.put(presets[i].id, presets[i]);
        }
        // Tilt-shift entries go only into the id map, never into `effects`.
        for (int i = 0; i < tiltShiftEffects.length; i++) {
            effectsById.put(tiltShiftEffects[i].id, tiltShiftEffects[i]);
        }
        // Textures for effects that need an overlay image. Ids 2074 and 2097 have no entry in
        // presets but can still be loaded by id.
        assetPaths.put(2074, "effect/pf_bubble2.png");
        assetPaths.put(2097, "effect/pf_lightning1.png");

        assetPaths.put(2072, "effect/color_explosion.png"); // 夏日晨光
        assetPaths.put(2100, "effect/pf_star_light1.png"); // 星光熠熠

        assetPaths.put(2197, "effect/dark.png"); // 陈酿
        assetPaths.put(2198, "effect/dark.png"); // 怀旧

        assetPaths.put(2207, "effect/ColorTuneCircle01.png"); // 内华达
        assetPaths.put(2208, "effect/ColorTuneCircle01.png"); // 佛罗里达
        assetPaths.put(2209, "effect/ColorTuneCircle01.png"); // 秋语
        assetPaths.put(2211, "effect/ColorTuneCircle01.png"); // 浪漫

        assetPaths.put(2212, "effect/ColorTuneCircle01.png"); // 亚利桑那
        assetPaths.put(2214, "effect/ColorTuneCircle01.png"); // 德克萨斯
        assetPaths.put(2216, "effect/ColorTuneCircle01.png"); // 花园
        assetPaths.put(2222, "effect/BeachVintage.png"); // 海滩

        // 声明初始化种类
        PrefsUtil.putInt("effect_type_id", PrefsUtil.getInt("effect_type_id", 0));
        // Fills the resource and group-id maps before any group is selected.
        initResourceMappings();
        // Builds currentEffects from the stored group. loadDownloadedEffects rebuilds it again
        // right after, once downloads are in `effects`.
        setCurrentGroup(PrefsUtil.getInt("effect_group_id", 10102));
    }

    private static void initResourceMappings() {
        groupIdByResId.put(R.string.category_effect_presets_color, 10102);
        groupIdByResId.put(R.string.category_effect_itormobile,
                10103);
        groupIdByResId.put(R.string.category_effect_presets_black_white,
                10104);
        groupIdByResId.put(R.string.category_effect_presets_silver,
                10105);
        groupIdByResId.put(R.string.category_effect_presets_america,
                10106);
        groupIdByResId.put(R.string.category_effect_presets_creative,
                10107);
        groupIdByResId.put(R.string.category_effect_presets_transform,
                10108);
        groupIdByResId.put(R.string.category_effect_presets_astrology,
                10109);
        groupIdByResId.put(R.string.effect_favorite, 11000);
        groupIdByResId.put(R.string.effect_all, 10000);

        resIdByGroupId.put(10102,
                R.string.category_effect_presets_color);
        resIdByGroupId.put(10103,
                R.string.category_effect_itormobile);
        resIdByGroupId.put(10104,
                R.string.category_effect_presets_black_white);
        resIdByGroupId.put(10107,
                R.string.category_effect_presets_creative);
        resIdByGroupId
                .put(10105,
                        R.string.category_effect_presets_silver);
        resIdByGroupId.put(10106,
                R.string.category_effect_presets_america);
        resIdByGroupId.put(
                10108,
                R.string.category_effect_presets_transform);
        resIdByGroupId.put(
                10109,
                R.string.category_effect_presets_astrology);
        resIdByGroupId.put(11000, R.string.favorite_effect_text);
        resIdByGroupId.put(10000, R.string.all_effect_text);
    }

    public static List<EffectInfo> getEffectsByType(int type) {
        List list = new ArrayList();
        // 10000 returns a shallow copy of all effects, None included. Any other id filters by
        // category, so None appears only while its category equals type (10102 as declared).
        if (type == 10000) {
            list = (ArrayList) effects.clone();
        } else {
            for (int i = 0; i < effects.size(); i++) {
                EffectInfo effectInfo = effects.get(i);
                if (effectInfo.getCategory() == type) {
                    list.add(effectInfo);
                }
            }
        }
        return list;
    }

    public static void loadCurrentGroup(int type) {
        // For ordinary groups the list gets None at index 0, then every member except id 0, so the
        // group's own effects start at index 1. getNextEffectId, getPrevEffectId and
        // randomEffectId depend on this layout.
        currentEffects.clear();
        currentEffects.add(presets[0]);
        // Group 10000 replaces the list with a shallow clone of `effects`, and 11000 replaces it
        // with getMenuEffects(true). Both still begin with None, because `effects` starts with it
        // and the menu list adds it first. The clear and add above only last in the last branch.
        if (type == 10000) {
            currentEffects = (ArrayList) effects.clone();
        } else if (type == 11000) {
            currentEffects = (ArrayList) getMenuEffects(true);
        } else {
            for (int i = 0; i < effects.size(); i++) {
                EffectInfo effectInfo = effects.get(i);
                if (effectInfo.getCategory() == type && effectInfo.getId() != 0) {
                    currentEffects.add(effectInfo);
                }
            }
        }
    }

    /**
     * Returns null when the id has no asset path, the asset cannot be opened, or decoding fails.
     */
    public static FrameBuffer loadRawPixels(int key) {
        FrameBuffer frameBuffer = null;
        String path = assetPaths.get(key);
        if (path != null) {
            InputStream inputStream = null;
            try {
                inputStream = WSApplication.getAppContext().getAssets().open(
                        path);
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (inputStream != null) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // ARGB_8888 uses 4 bytes per pixel, so the buffer is getRowBytes() * height.
                // Example: a 100 x 50 image has 400-byte rows and needs 20000 bytes.
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                options.inInputShareable = true;
                options.inPurgeable = true;
                Bitmap bitmap = BitmapFactory.decodeStream(inputStream,
                        null, options);
                if (bitmap != null) {
                    frameBuffer = new FrameBuffer();
                    ByteBuffer byteBuffer = ByteBuffer.allocate(bitmap
                            .getHeight() * bitmap.getRowBytes());
                    // The bytes keep the bitmap's in-memory pixel layout. ByteBuffer.allocate
                    // creates a heap buffer, so array() returns the same storage the pixels were
                    // copied into.
                    bitmap.copyPixelsToBuffer(byteBuffer);
                    frameBuffer.data = byteBuffer.array();
                    frameBuffer.width = bitmap.getWidth();
                    frameBuffer.height = bitmap.getHeight();
                    frameBuffer.stride = 8193;
                    // Recycling is possible here because the pixels already live in
                    // frameBuffer.data.
                    bitmap.recycle();
                    // clear() only resets position and limit. The bytes stay reachable through
                    // frameBuffer.data, which is the backing array.
                    byteBuffer.clear();
                    System.gc();
                }
                // Closed only when opening succeeded, whether or not the decode produced a bitmap.
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return frameBuffer;
    }

    /**
     * Returns null for an unknown id, an asset that cannot be opened, a failed decode, or an
     * OutOfMemoryError during decoding, which is caught without logging. The caller owns the
     * returned bitmap.
     */
    public static Bitmap loadBitmap(int key) {
        Bitmap bitmap = null;
        String path = assetPaths.get(key);
        if (path != null) {
            InputStream inputStream = null;
            try {
                inputStream = WSApplication.getAppContext().getAssets().open(
                        path);
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (inputStream != null) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                options.inPurgeable = true;
                options.inInputShareable = true;
                try {
                    bitmap = BitmapFactory.decodeStream(inputStream,
                            null, options);
                } catch (OutOfMemoryError e) {
                }
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return bitmap;
    }

    public static int getCurrentEffectIconId(int index) {
        // Looks up by position in currentEffects, falling back to entry 0, and returns the entry's
        // nameResId.
        return getCurrentEffect(index).nameResId;
    }

    public static final int getNextEffectId(int id) {
        // A list holding only None has nowhere to move, so the same id is returned.
        if (currentEffects.size() == 1) {
            return id;
        }
        // An id that is not in the list counts as position 0, so the next result is the entry at
        // 1.
        int index = 0;
        for (int i = 0; i < currentEffects.size(); i++) {
            if (currentEffects.get(i).id == id) {
                index = i;
                break;
            }
        }
        index++;
        // Wraps past the end to 1, skipping None. Example: with 5 entries, the entry at 4 moves to
        // 5, which equals the size, so the result is the entry at 1.
        if (index == currentEffects.size())
            index = 1;
        return currentEffects.get(index).id;
    }

    public static final int getPrevEffectId(int id) {
        // A list holding only None returns the id unchanged.
        if (currentEffects.size() == 1) {
            return id;
        }
        int i = 0;
        for (int j = 0; j < currentEffects.size(); j++) {
            if (currentEffects.get(j).id == id) {
                i = j;
                break;
            }
        }
        i--;
        // Moving back from the first real entry (1 becomes 0) or from None or an absent id (0
        // becomes -1) wraps to the last entry. Example: with 5 entries, 1 gives 4 and 3 gives 2.
        if ((i == 0) || (i == -1))
            i = currentEffects.size() - 1;
        return currentEffects.get(i).id;
    }

    public static void setCurrentGroup(int group) {
        // Persists the group before rebuilding, so getDefaultGroupId and later class
        // initializations see it.
        PrefsUtil.putInt("effect_group_id", group);
        loadCurrentGroup(group);
    }

    public static void setTabType(int tab_type) {
        // Only stores the value that getTabType reads back.
        PrefsUtil.putInt("effect_tab_type", tab_type);
    }

    public static boolean isSelectable(int id) {
        // Returns false only for tilt-shift ids. Every other value, known or not, counts as
        // selectable.
        for (EffectInfo info : tiltShiftEffects) {
            if (info.getId() == id) {
                return false;
            }
        }
        return true;
    }

    // 实体
    public static EffectInfo getEffectById(int id) {
        // Linear search of `effects`, so tilt-shift ids return null here even though getPresetById
        // finds them.
        for (int i = 0; i < effects.size(); i++) {
            if (effects.get(i).id == id) {
                return effects.get(i);
            }
        }
        return null;
    }

    public static int getGroupType(int id) {
        // Returns the group of the first matching entry, or 10102 for an id not in `effects`.
        for (int i = 0; i < effects.size(); i++) {
            EffectInfo effect = effects.get(i);
            if (effect.id == id) {
                return effect.getCategory();
            }
        }
        return 10102;
    }

    public static EffectInfo getCurrentEffect(int index) {
        // An out-of-range index falls back to entry 0, which is None in every list
        // loadCurrentGroup builds.
        if (index >= 0 && index < currentEffects.size()) {
            return currentEffects.get(index);
        }
        return currentEffects.get(0);
    }

    public static ArrayList<Integer> getGroupTypes() {
        ArrayList<Integer> arrayList = new ArrayList<Integer>();
        // Starts at 1 to skip None and keeps groups in first-seen order, so downloaded package
        // groups come before the built-in ones.
        for (int i = 1; i < effects.size(); i++) {
            if (!arrayList.contains(effects.get(i).category)) {
                arrayList.add(effects.get(i).category);
            }
        }
        Log.d("EffectManager", "group type list size===>" + arrayList.size());
        return arrayList;
    }

    public static int getEffectIconId(int id) {
        // Returns the entry's nameResId through the id map, or 0 when the id is unknown.
        EffectInfo info = effectsById.get(id);
        if (info != null) {
            return info.nameResId;
        }
        return 0;
    }

    public static final int randomEffectId() {
        int index = 0;
        // Indices 0 and 1 are never picked when currentEffects holds at least three entries; with
        // fewer, the last entry is returned.
        if (currentEffects.size() < 3) {
            return currentEffects.get(currentEffects.size() - 1).id;
        }
        // Draws again until the index is at least 2. Example: with 10 entries, each draw is
        // accepted with probability 8/10.
        do {
            index = random.nextInt(currentEffects.size());
        } while (index < 2);
        return currentEffects.get(index).id;
    }

    public static String getEffectLabel(int id) {
        // Ids 75 and 63 get fixed labels before the map is consulted. Unknown ids give an empty
        // string.
        if (id == 75) {
            return "移色：移除某一颜色";
        } else if (id == 63) {
            return "移色：保留某一颜色";
        }
        EffectInfo info = effectsById.get(id);
        if (info != null) {
            return info.name;
        }
        return "";
    }

    public static EffectInfo getPresetById(int id) {
        // Unlike getEffectById, this also finds tilt-shift and downloaded entries, because it
        // reads effectsById.
        return effectsById.get(id);
    }

    public static IntBuffer toIntBuffer(Bitmap bitmap) {
        IntBuffer intBuffer = null;
        try {
            // Sized as one int per pixel. An OutOfMemoryError is swallowed and null is returned.
            // After the copy the buffer position sits at the end of the written data, so a reader
            // must rewind first.
            intBuffer = IntBuffer.allocate(bitmap.getWidth()
                    * bitmap.getHeight());
        } catch (OutOfMemoryError e) {

        }
        if (intBuffer != null) {
            bitmap.copyPixelsToBuffer(intBuffer);
        }
        return intBuffer;
    }

    public static EffectInfo[] getEffectsForGroup(int type) {
        // Works on a shallow clone so removing None does not touch the master list. Only the first
        // entry with id 0 is removed.
        ArrayList<EffectInfo> allEffects = (ArrayList) effects.clone();
        for (int i = 0; i < allEffects.size(); i++) {
            EffectInfo effectInfo = allEffects.get(i);
            if (effectInfo.getId() == 0) {
                allEffects.remove(i);
                break;
            }
        }
        ArrayList<EffectInfo> groupEffects = new ArrayList<EffectInfo>();
        for (int j = 0; j < allEffects.size(); j++) {
            EffectInfo effectInfo = allEffects.get(j);
            if (type == effectInfo.category) {
                // In group 10109, the four flip and mirror entries are replaced by new objects
                // whose ids are swapped in pairs. For example, the preset with effect_flip_xx has
                // id 20, but here it gets id 19, and effect_flip_x goes from 23 to 22. These new
                // objects do not share state such as setEnabled with the presets. All other
                // entries are passed through as the same objects.
                if (type == 10109) {
                    switch (allEffects.get(j).nameResId) {
                        case R.string.effect_flip_xx:
                            groupEffects.add(new EffectInfo(19,
                                    R.string.effect_flip_xx, "左右翻转",
                                    "flip_x.png",
                                    10109, false));
                            break;
                        case R.string.effect_flip_yy:
                            groupEffects.add(new EffectInfo(20,
                                    R.string.effect_flip_yy, "上下翻转",
                                    "flip_y.png",
                                    10109, false));
                            break;
                        case R.string.effect_flip_x:
                            groupEffects.add(new EffectInfo(22,
                                    R.string.effect_flip_x, "左右对称",
                                    "mirror_x.png",
                                    10109, false));
                            break;
                        case R.string.effect_flip_y:
                            groupEffects.add(new EffectInfo(23,
                                    R.string.effect_flip_y, "上下对称",
                                    "mirror_y.png",
                                    10109, false));
                            break;
                        default:
                            groupEffects.add(allEffects.get(j));
                    }
                } else {
                    groupEffects.add(allEffects.get(j));
                }
            }
        }
        // Copies into an array in the order the effects were collected.
        EffectInfo[] effectArray = new EffectInfo[groupEffects.size()];
        for (int k = 0; k < groupEffects.size(); k++) {
            effectArray[k] = groupEffects.get(k);
        }
        // Clears only the two temporary lists. The EffectInfo objects now held by the array are
        // unaffected.
        allEffects.clear();
        groupEffects.clear();
        return effectArray;
    }

    /**
     * 加载下载的特效
     */
    public static synchronized void loadDownloadedEffects() {
        // Removes the previous download entries first, so repeated calls do not duplicate them in
        // `effects`.
        effects.removeAll(downloadedEffects);
        downloadedEffects.clear();
        // Package 1 is read separately. File names and titles are paired by index, so both lists
        // must have the same length and order.
        List<String> fileNames = FilterDbManager.getInstance().getFilterFileNames(1);
        List<String> titles = FilterDbManager.getInstance().getFilterTitles(1);
        for (int i = 0; i < fileNames.size(); i++) {
            String p = fileNames.get(i);
            // Only files that pass verifyFileSize against their .zip are added. A skipped file
            // still uses up its index, so ids can have gaps.
            if (ApplicationUtils.verifyFileSize(p, MediaStorage.getFiltersDir() + "1" + File.separator + "filter_1" + File.separator + p + ".zip")) {
                String path = MediaStorage.getFiltersDir() + "1" + File.separator
                        + "filter_1" + File.separator + fileNames.get(i);
                // Package 1 ids start at 4316. Example: the third file gets 4318 and belongs to
                // group 12001.
                int j = 4316 + i;
                EffectInfo effect = new EffectInfo(j, titles.get(i),
                        path + ".png",
                        12001, false, path + ".flt", PrefsUtil.getBoolean("" + j, true));
                downloadedEffects.add(effect);
                effectsById.put(effect.id, effect);
            }
            // The 12001 descriptor is registered when the list is non-empty, using the first
            // file's image, whether or not that file passed the size check.
            if (i == 0) {
                String groupName = FilterDbManager.getInstance().getPackageTitle(1);
                String imgURL = MediaStorage.getFiltersDir() + "1" + File.separator
                        + "filter_1" + File.separator + fileNames.get(0);
                groupsById.put(12001, new EffectParam(
                        12001, groupName, imgURL + ".png"));
                groupNames.put(1, groupName);
            }
        }

        // Every other available package becomes group id + 12000, and its title is stored in
        // groupNames.
        for (Map.Entry<Integer, String> entry : FilterDbManager.getInstance().getAvailablePackageTitles().entrySet()) {
            Integer id = entry.getKey();
            String name = entry.getValue();
            groupNames.put(id, name);

            List<String> packageFileNames = FilterDbManager.getInstance().getFilterFileNames(id);
            List<String> packageTitles = FilterDbManager.getInstance().getFilterTitles(id);

            for (int i = 0; i < packageFileNames.size(); i++) {
                String path = MediaStorage.getFiltersDir() + id + File.separator + "filter_" + id + File.separator + packageFileNames.get(i);
                // Each package id gets a block of 20 ids starting at id * 20 + 4296. Example:
                // package 3, file 2 gives 60 + 4296 + 2 = 4358.
                int j = id*20 + 4296+i;
                EffectInfo effect = new EffectInfo(j, packageTitles.get(i),
                        path + ".png",
                        id + 12000, false, path + ".flt", PrefsUtil.getBoolean("" + j, true));
                downloadedEffects.add(effect);
                effectsById.put(effect.id, effect);
            }

            // A package with no files gets no descriptor, which also keeps it out of the group
            // count used by computeSlotPosition.
            if (packageFileNames.size() > 0) {
                groupsById.put(id + 12000, new EffectParam(
                        id + 12000, name, MediaStorage.getFiltersDir() + id + File.separator
                        + "filter_" + id + File.separator + packageFileNames.get(0) + ".png"));
            }
        }

        // Inserts all downloads at index 1, after None and before the presets: package 1 first,
        // then the other packages in map order.
        effects.addAll(1, downloadedEffects);
        // Rebuilds currentEffects so a stored download group picks up the new entries.
        setCurrentGroup(PrefsUtil.getInt("effect_group_id", 10102));
    }

    /**
     * 跟据id获取特效名称
     * */
    public static String getEffectNameById(int id) {
        // Returns an empty string for ids missing from the map, including downloads removed by
        // reloadEffects.
        if (effectsById != null && effectsById.get(id) != null) {
            return effectsById.get(id).name;
        }
        return "";
    }

    public static List<EffectInfo> getEffectList(int groupId, int id) {
        ArrayList list = new ArrayList();
        // For 10000 this is a shallow clone of `effects`. Any id other than 10 drops None. With id
        // 10, None is kept and presets[0] itself takes the group of the entry at index 1, which
        // changes what getEffectsByType later returns for that group. Example: with downloads
        // loaded, entry 1 is in group 12001, so None moves to 12001.
        if (groupId == 10000) {
            list = (ArrayList) effects.clone();
            if (id != 10) {
                list.remove(presets[0]);
            } else {
                EffectInfo effectInfo = (EffectInfo) list.get(1);
                int i = effectInfo.getCategory();
                effectInfo = (EffectInfo) list.get(0);
                effectInfo.setCategory(i);
            }
        } else if (groupId == 11000) {
            list = (ArrayList) getMenuEffects(false);
        }
        return list;
    }

    private static List<EffectInfo> getMenuEffects(boolean isPreviewFragment) {
        List list = new ArrayList();
        // The preview list starts with None, and the download tasks follow in the order
        // FilterDbManager returns them.
        if (isPreviewFragment) {
            list.add(presets[0]);
        }
        list.addAll(FilterDbManager.getInstance().getDownloadTasks());
        return list;
    }

    public static EffectInfo findEffectByName(String filterName) {
        EffectInfo effectInfo = null;
        // Returns the first entry whose name matches exactly. A null name or no match returns
        // null.
        for (int i = 0; i < effects.size(); i++) {
            if (filterName != null && filterName.equals(effects.get(i).getName())) {
                effectInfo = effects.get(i);
                break;
            }
        }
        return effectInfo;
    }

    public static int indexOfEffect(List<EffectInfo> effectList, int id) {
        // When the id is not found, this returns the stored default group id (10102 unless
        // changed) rather than a negative value, so callers cannot tell a miss from an index by
        // sign.
        for (int i = 0; i < effectList.size(); i++) {
            if (effectList.get(i).id == id) {
                return i;
            }
        }
        return getDefaultGroupId();
    }

    public static int indexInGroup(int id, boolean fromEnd) {
        // Searches only the working list, so an id from another group is treated the same as a
        // missing one.
        for (int i = 0; i < currentEffects.size(); i++) {
            if (currentEffects.get(i).id == id) {
                if (fromEnd) {
                    // With fromEnd true the index counts from the end: size 10 and index 2
                    // give 7. An absent id gives 0 either way.
                    return -1 + currentEffects.size() - i;
                }
                return i;
            }
        }
        return 0;
    }

    public static ByteBuffer toByteBuffer(Bitmap bitmap) {
        ByteBuffer byteBuffer = null;
        try {
            // Sized from the bitmap's own row stride. An OutOfMemoryError is swallowed and null is
            // returned.
            byteBuffer = ByteBuffer.allocate(bitmap.getRowBytes() * bitmap.getHeight());
        } catch (OutOfMemoryError e) {

        }
        if (byteBuffer != null) {
            // Native byte order is set before copying. As with toIntBuffer, the position ends
            // after the written data.
            byteBuffer.order(ByteOrder.nativeOrder());
            bitmap.copyPixelsToBuffer(byteBuffer);
        }
        return byteBuffer;
    }

    public static boolean isExtraEffect(int id) {
        // True for 2049 through 2223. Example: 2072 and 2222 qualify, while 2048 does not.
        return (id > 2048) && (id < 2224);
    }

    public static boolean isValidEffect(int id) {
        // True for 1 through 2223. None (0), the 4096-range presets and all downloaded ids fall
        // outside.
        return (id > 0) && (id < 2224);
    }
}
