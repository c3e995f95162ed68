/*
 * Keeps the app's static catalog of photo filters and answers lookups, filtering and navigation
 * over it. At class initialization a built-in table is loaded into an ordered master list and an
 * id map. That table is grouped by type and headed by a None entry. Filters from installed
 * download packages, read through DataBaseManager, are then inserted right after None. The
 * selected group type is kept in shared preferences, and setCurType rebuilds mEffectListWithType
 * from it for the index-based getters, next, previous and random to read. Other helpers compute
 * grid scroll offsets per group, load overlay images from assets into pixel buffers and classify
 * effect ids by numeric range.
 */
package com.evrilia;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;

import com.database.DataBaseManager;
import com.utils.MediaFile;
import com.utils.SharedPrefsUtil;
import com.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import milero.activity.R;
import milero.activity.WSApplication;

public final class EffectHelper {

    /**
     * Group type codes, stored as belong_type on each EffectItem and as keys of mEffectGroupMap. A
     * downloaded package uses TYPE_DOWNLOAD plus its package id, so package 1 becomes 12001.
     */
    public static final int TYPE_ALL = 10000;
    public static final int TYPE_EXCLUSIVE = 10100;
    public static final int TYPE_BEAUTY = 10102;
    public static final int TYPE_RETRO = 10103;
    public static final int TYPE_CLASSICS = 10104;
    public static final int TYPE_LOMO = 10105;
    public static final int TYPE_BLACK_WRITE = 10106;
    public static final int TYPE_CITY = 10107;
    public static final int TYPE_ART = 10108;
    public static final int TYPE_FUNNY = 10109;
    public static final int TYPE_FAVORITE = 11000;
    public static final int TYPE_DOWNLOAD = 12000;
    /**
     * Id of the None entry, which sits at index 0 of mEffectArray and therefore of mEffectList.
     */
    public static final int KDefault = 0;  //default none for load normal resource

    /**
     * Registered groups keyed by type code. getTypeIndex takes its size as the number of groups
     * laid out, and clearDownloadEffects resets it to the eight built-in groups.
     */
    public static HashMap<Integer, EffectGroupItem> mEffectGroupMap = new HashMap<Integer, EffectGroupItem>();

    /**
     * Maps group-title string resource ids to type codes and is filled once by initName2TypeMap.
     * mEffectType2Name on the next line holds the reverse direction.
     */
    public static SparseIntArray mEffectName2Type = new SparseIntArray();
    public static SparseIntArray mEffectType2Name = new SparseIntArray();
    /**
     * Written by getTypeIndex: maps a type code to the first grid slot of that group. Each group
     * takes its item count rounded up to a multiple of four, plus four extra slots.
     */
    public static SparseIntArray mEffectType2Count = new SparseIntArray();
    /**
     * Written by getTypeIndex: maps a group ordinal to the position in mEffectList where that
     * group's items begin.
     */
    public static SparseIntArray mTypeIndex = new SparseIntArray();
    /**
     * Written by getTypeIndex: maps a group ordinal to the number of items in that group.
     */
    public static SparseIntArray mTypeCount = new SparseIntArray();
    /**
     * Maps a group ordinal to a type code, with download groups first and the eight built-in types
     * after them. getTypeIndex overwrites entries but never clears the array, so ordinals past the
     * current group count can hold earlier values.
     */
    public static SparseIntArray typeCountMap = new SparseIntArray();

    /**
     * Relative prefix that the shader-based built-in items put before their .flt file names.
     */
    public static String SHADER_SUPERB_PATH="NewFilters"+ File.separator+"L4L"+File.separator;
    public static String FRAME_SUPERB_PATH="frame"+File.separator;

    /**
     * Finds the grid slot where the four-wide row holding effect eid in group type begins, with
     * groups following one another in mEffectList order. contailNone says whether index 0 of
     * mEffectList is the None item to skip. Along the way it refills typeCountMap, mTypeIndex,
     * mTypeCount and mEffectType2Count.
     */
    public static int getTypeIndex(boolean contailNone,int type,int eid){
        int downtypenums = 0;
        int specialPackageNum = 0;
        // When package 1 is installed it takes ordinal 0 and the other packages follow from
        // ordinal 1; otherwise they start at 0.
        if(DataBaseManager.getInstance().isSpecialPackageInstalled())
        {
            typeCountMap.put(downtypenums++,TYPE_DOWNLOAD + 1);
            specialPackageNum =1;
        }
        // The ordinals assigned here must match the order in which those groups appear in
        // mEffectList, which addAllDownloadList set from the same database map.
        Map<Integer,String> typesmap = DataBaseManager.getInstance().getfilterpackageID_tilte();
        downtypenums = downtypenums + typesmap.size();
        Iterator iter=typesmap.entrySet().iterator();
        while(iter.hasNext()){
            Map.Entry entry=(Map.Entry)iter.next();
            Object key=entry.getKey();
            typeCountMap.put(specialPackageNum++,Integer.valueOf(key.toString())+TYPE_DOWNLOAD);
        }

        // Built-in types take the next eight ordinals in table order. With package 1 installed
        // plus two other packages, downtypenums is 3, so TYPE_BEAUTY is ordinal 3.
        typeCountMap.put(downtypenums+ 0,TYPE_BEAUTY);
        typeCountMap.put(downtypenums+ 1,TYPE_RETRO);
        typeCountMap.put(downtypenums+ 2,TYPE_CLASSICS);
        typeCountMap.put(downtypenums+ 3,TYPE_LOMO);
        typeCountMap.put(downtypenums+ 4,TYPE_BLACK_WRITE);
        typeCountMap.put(downtypenums+ 5,TYPE_CITY);
        typeCountMap.put(downtypenums+ 6,TYPE_ART);
        typeCountMap.put(downtypenums+ 7,TYPE_FUNNY);
        // The number of groups scanned comes from mEffectGroupMap, not from typeCountMap.
        int typesize = mEffectGroupMap.size();

        int index = 1;
        mTypeIndex.clear();
        // With contailNone, group 0 starts at position 1, after None; otherwise position 0 is
        // taken as its start.
        if (contailNone) {
            mTypeIndex.put(0,1);
        } else {
            mTypeIndex.put(0,0);
        }

        int i;
        // Records each position where belong_type differs from the previous item as the start of
        // the next group, and stops once every group has a start. Without contailNone, position 1
        // is skipped so the switch from None to the first real item is not counted as a boundary.
        for (i = mTypeIndex.get(0) + 1; i < mEffectList.size(); i++) {
            if ((contailNone || i != 1)
                    && mTypeIndex.get(index) == 0) {
                if (mEffectList.get(i-1).belong_type != mEffectList.get(i).belong_type) {
                    mTypeIndex.put(index,i);
                    index += 1;
                }
            }
            if (index == typesize) {
                break;
            }
        }

        // Each group's size is the gap to the next group's start; the last group runs to the end
        // of mEffectList.
        for (i = 0; i < typesize - 1; ++i) {
            int index1 = mTypeIndex.get(i+1);
            int index2 = mTypeIndex.get(i);
            mTypeCount.put(i,index1 - index2);
        }
        mTypeCount.put(typesize - 1,mEffectList.size() - mTypeIndex.get(typesize - 1));

        // Four items per grid row.
        int numPerlen = 4;
        int count = 0;
        for (int j = 0; j < typesize; ++j) {
            int typeid = typeCountMap.get(j);

            if (j == 0) {
                mEffectType2Count.put(typeid,count);
            } else {
                // Each later group begins after the previous group's items rounded up to whole
                // rows, plus one more row. So 8 items take (2+1)*4 = 12 slots and 9 items take
                // (2+2)*4 = 16.
                if (mTypeCount.get(j-1) % numPerlen == 0) {
                    i = (mTypeCount.get(j-1) / numPerlen + 1) * numPerlen;
                } else {
                        i = (mTypeCount.get(j-1) / numPerlen + 2) * numPerlen;
                }
                count += i;
                mEffectType2Count.put(typeid,count);
            }
        }

        // An unknown type reads 0 from the SparseIntArray.
        count = mEffectType2Count.get(type);
        // If eid is not in mEffectList, findEffectIndex returns the stored group type instead of a
        // position.
        index = findEffectIndex(mEffectList,eid);

        int dif = 0;
        // dif stays 0 when type is not in typeCountMap.
        for (i = 0; i < typesize; ++i) {
            if (typeCountMap.get(i) == type) {
                dif = index - mTypeIndex.get(i);
                break;
            }
        }

        // Rounds the offset within the group down to a row start. If the group starts at slot 16
        // and eid is 6 items into it, the result is 16 + 6/4*4 = 20.
        i = count + dif / numPerlen * numPerlen;
        return i;
    }

    /**
     * The order here matters. None must stay first, and each type's items must stay contiguous,
     * because getTypeIndex finds group boundaries where belong_type changes between neighbours.
     */
    public static final EffectItem[] mEffectArray = new EffectItem[]{
            new EffectItem(KDefault, R.string.f_none, "None", "filter_none.png", TYPE_BEAUTY, false, "", false),
            new EffectItem(153, R.string.beauty_holiday, "假日", "holiday.png", TYPE_BEAUTY, false),
            new EffectItem(108, R.string.beauty_betterskin, "魔力", "foundation.png", TYPE_BEAUTY, false),
            new EffectItem(69, R.string.beauty_youthfresh, "小清新", "freshness.png", TYPE_BEAUTY, false),
            new EffectItem(70, R.string.beauty_whitening, "美白", "whitening.png", TYPE_BEAUTY, false),
            new EffectItem(103, R.string.beauty_skinshallow, "素颜", "Shallow.png", TYPE_BEAUTY, false),
            new EffectItem(5, R.string.beauty_exposure, "牛奶色", "exposure.png", TYPE_BEAUTY, false),
            new EffectItem(104, R.string.beauty_beautify, "唯美", "sweet.png", TYPE_BEAUTY, false),
            new EffectItem(107, R.string.beauty_fuzzy, "萌主", "fuzzy.png", TYPE_BEAUTY, false),
            new EffectItem(4103, R.string.retro_coral, "玫红", "Coral.png", TYPE_RETRO, false, SHADER_SUPERB_PATH + "coral2.flt", false),
            new EffectItem(154, R.string.retro_freshnew, "午后", "FRESH_NEW.png", TYPE_RETRO, false, null, false),
            new EffectItem(4101, R.string.retro_lg, "炭灰", "Lg.png", TYPE_RETRO, false, SHADER_SUPERB_PATH + "lg2.flt", false),
            new EffectItem(4099, R.string.retro_lemon, "柠檬", "Lemon.png", TYPE_RETRO, false, SHADER_SUPERB_PATH + "lemon2.flt", false),
            new EffectItem(4104, R.string.retro_film, "岁月", "Film.png", TYPE_RETRO, false, SHADER_SUPERB_PATH + "film2.flt", false),
            new EffectItem(145, R.string.retro_tonepurplegreen, "宁静","PURPLEGREEN.png",TYPE_RETRO, false, null, false),
            new EffectItem(55, R.string.retro_cinnamon, "夜色", "KCinnamon.png", TYPE_RETRO, false, null, false),
            new EffectItem(4108, R.string.retro_mocha, "摩卡", "Mocha.png", TYPE_RETRO, false, SHADER_SUPERB_PATH + "Mocha2.flt", false),
            new EffectItem(148, R.string.retro_tonebluegreen, "森林", "BLUEGREEN.png",TYPE_RETRO, false, null, false),
            new EffectItem(4107, R.string.retro_indigo, "靛蓝", "Indigo.png", TYPE_RETRO, false, SHADER_SUPERB_PATH + "Indigo2.flt", false),
            new EffectItem(4097, R.string.retro_glow, "晚霞", "Glow.png", TYPE_RETRO, false, SHADER_SUPERB_PATH + "glow2.flt", false),

            new EffectItem(4106, R.string.retro_dpurple, "暗紫", "D_Purple.png", TYPE_RETRO, false, SHADER_SUPERB_PATH + "D-Purple2.flt", false),
            new EffectItem(4098, R.string.retro_afternoon, "薰衣草", "Like4like.png", TYPE_RETRO, false, SHADER_SUPERB_PATH + "like4like2.flt", false),
            new EffectItem(146, R.string.retro_tonebrowngreen, "栗色","BROWNGREEN.png",TYPE_RETRO, false, null, false),
            new EffectItem(4102, R.string.retro_jade, "薄荷", "Jade.png", TYPE_RETRO, false, SHADER_SUPERB_PATH + "jade2.flt", false),
            new EffectItem(4100, R.string.retro_laguna, "蓝莓", "Laguna.png", TYPE_RETRO, false, SHADER_SUPERB_PATH + "laguna2.flt", false),

            new EffectItem(4109, R.string.retro_emerald, "祖母绿", "Emerald.png", TYPE_RETRO, false, SHADER_SUPERB_PATH + "Emerald2.flt", false),

            new EffectItem(147, R.string.retro_tonebrowngray, "雾霭", "BROWNGRAY.png",TYPE_RETRO, false, null, false),
            new EffectItem(4105, R.string.retro_firefly, "萤光", "Firefly.png", TYPE_RETRO, false, SHADER_SUPERB_PATH + "Firefly2.flt", false),
            new EffectItem(52, R.string.e_crosspro, "CrossPro", "cross_process.png", TYPE_CLASSICS, false),
            new EffectItem(72, R.string.e_bluetears, "深蓝泪雨", "blue_tears.png", TYPE_CLASSICS, false),
            new EffectItem(2209, R.string.e_september, "秋语", "september.png", TYPE_CLASSICS, false),
            new EffectItem(135, R.string.e_gloaming, "暮色", "gloaming.png", TYPE_CLASSICS, false),
            new EffectItem(49, R.string.e_japanese, "日系", "japanese.png", TYPE_CLASSICS, false),
            new EffectItem(79, R.string.e_ct_zhoutian, "太阳花", "sunflower.png", TYPE_CLASSICS, false),
            new EffectItem(73, R.string.e_purplelove, "紫色迷情", "purple_love.png", TYPE_CLASSICS, false),
            new EffectItem(134, R.string.e_delight, "喜悦", "delight.png", TYPE_CLASSICS, false),
            new EffectItem(2211, R.string.e_romantic, "浪漫", "romantic.png", TYPE_CLASSICS, false),
            new EffectItem(74, R.string.e_oldphoto_hj, "后院时光", "backyard.png", TYPE_CLASSICS, false),
            new EffectItem(2216, R.string.e_garden, "花园", "Garden.png", TYPE_CLASSICS, false),
            new EffectItem(100, R.string.e_bw_oldyellow, "童年", "childhood2.png", TYPE_CLASSICS, false),
            new EffectItem(31, R.string.e_chocolate, "巧克力", "chocolate.png", TYPE_CLASSICS, false),
            new EffectItem(32, R.string.e_wheat, "泛黄记忆", "wheat.png", TYPE_CLASSICS, false),
            new EffectItem(56, R.string.e_xpro, "XPRO", "xpro.png", TYPE_CLASSICS, false),
            new EffectItem(48, R.string.e_siena, "记忆往事", "siena.png", TYPE_CLASSICS, false),
            new EffectItem(47, R.string.e_70s, "金色年华", "70s.png", TYPE_CLASSICS, false),
            new EffectItem(44, R.string.e_oldmovie, "老电影", "old_movie.png", TYPE_CLASSICS, false),
            new EffectItem(45, R.string.e_1839, "老照片", "1839.png", TYPE_CLASSICS, false),
            new EffectItem(101, R.string.e_kbwoldnoise, "老电视", "Old_TV.png", TYPE_CLASSICS, false),
            new EffectItem(68, R.string.e_japanlomo, "紫调Lomo", "purple_lomo.png", TYPE_LOMO, false),
            new EffectItem(2197, R.string.e_vintage, "陈酿", "vintage.png", TYPE_LOMO, false),
            new EffectItem(155, R.string.e_aegean, "爱琴海", "aegean.png", TYPE_LOMO, false),
            new EffectItem(156, R.string.e_chaplin, "卓别林", "chaplin.png", TYPE_LOMO, false),
            new EffectItem(71, R.string.e_fehlingstyle, "胶片", "fehling.png", TYPE_LOMO, false),
            new EffectItem(2198, R.string.e_retro, "怀旧", "retro.png", TYPE_LOMO, false),
            new EffectItem(157, R.string.e_western, "西部片", "western.png", TYPE_LOMO, false),
            new EffectItem(50, R.string.e_lomocyan, "青调Lomo", "cyan.png", TYPE_LOMO, false),
            new EffectItem(98, R.string.e_kbwvignette, "风暴", "Storm.png", TYPE_LOMO, false),
            new EffectItem(95, R.string.e_kbwlikenew, "标准", "Normal.png", TYPE_BLACK_WRITE, false),
            new EffectItem(99, R.string.e_kbwoldwhite, "强烈", "Strong.png", TYPE_BLACK_WRITE, false),
            new EffectItem(11, R.string.e_grayscale, "灰色世界", "gray_scale.png", TYPE_BLACK_WRITE, false),
            new EffectItem(97, R.string.e_bw_oldcyan, "往事", "worldwar_ii.png", TYPE_BLACK_WRITE, false),
            new EffectItem(78, R.string.e_ct_cushan, "明尼苏达", "Minnesota.png", TYPE_CITY, false),
            new EffectItem(2207, R.string.e_nevada, "内华达", "nevada.png", TYPE_CITY, false),
            new EffectItem(2208, R.string.e_florida, "佛罗里达", "florida.png", TYPE_CITY, false),
            new EffectItem(2212, R.string.e_arizona, "亚利桑那", "arizona.png", TYPE_CITY, false),
            new EffectItem(2214, R.string.e_texas, "德克萨斯", "Texas.png", TYPE_CITY, false),
            new EffectItem(51, R.string.e_moive, "梦巴黎", "movie.png", TYPE_CITY, false),
            new EffectItem(30, R.string.e_brown, "古罗马", "brown.png", TYPE_CITY, false),
            new EffectItem(1040, R.string.e_neon_c, "彩铅画Ⅰ", "neon_c.png", TYPE_ART, false),
            new EffectItem(1039, R.string.e_neon_b, "彩铅画Ⅱ", "neon_b.png", TYPE_ART, false),
            new EffectItem(1028, R.string.e_sketch, "素描Ⅰ", "sketch.png", TYPE_ART, false),
            new EffectItem(1038, R.string.e_sketch_b, "素描Ⅱ", "sketch_b.png", TYPE_ART, false),
            new EffectItem(65, R.string.e_seasons, "四季", "seasons_v.png", TYPE_ART, false),
            new EffectItem(123, R.string.e_rainbow2, "彩虹", "rainbow2.png", TYPE_ART, false),
            new EffectItem(12, R.string.e_binary, "版画", "binary.png", TYPE_ART, false),
            new EffectItem(59, R.string.e_ink, "水墨", "ink.png", TYPE_ART, false),
            new EffectItem(67, R.string.e_tri, "分色", "posterize.png", TYPE_ART, false),
            new EffectItem(142, R.string.e_yellow_poster, "希望", "yellow_poster.png", TYPE_ART, false),
            new EffectItem(143, R.string.e_pink_poster, "纯真", "pink_poster.png", TYPE_ART, false),
            new EffectItem(144, R.string.e_cold_poster, "冷静", "cold_poster.png", TYPE_ART, false),
            new EffectItem(1029, R.string.e_neon, "霓虹", "neon.png", TYPE_ART, false),
            new EffectItem(15, R.string.e_thermal, "热感", "thermal.png", TYPE_ART, false),
            new EffectItem(13, R.string.e_x_rays, "X透视", "x_rays.png", TYPE_ART, false),
            new EffectItem(14, R.string.e_negative, "反转片", "negative.png", TYPE_ART, false),
            new EffectItem(16, R.string.e_tritone, "三原色", "tritone.png", TYPE_ART, false),
            new EffectItem(17, R.string.e_tritone_b, "黄青紫", "tritone_b.png", TYPE_ART, false),

            new EffectItem(2222, R.string.e_beach, "海滩", "beach.png", TYPE_ART, false),
            new EffectItem(2072, R.string.e_blue_explosion, "夏日晨光", "aurora.png", TYPE_ART, false),
            new EffectItem(2100, R.string.e_starlight, "星光熠熠", "starlight.png", TYPE_ART, false),
            new EffectItem(1054, R.string.e_fish_eye, "鱼眼", "fish_eye.png", TYPE_FUNNY, false),
            new EffectItem(23, R.string.e_mirror_x, "左右对称", "mirror_x.png", TYPE_FUNNY, false),
            new EffectItem(22, R.string.e_mirror_y, "上下对称", "mirror_y.png", TYPE_FUNNY, false),
            new EffectItem(1033, R.string.e_enlarge, "面部膨胀", "enlarge.png", TYPE_FUNNY, false),
            new EffectItem(1034, R.string.e_narrow, "面部凹陷", "narrow.png", TYPE_FUNNY, false),
            new EffectItem(20, R.string.e_flip_x, "左右翻转", "flip_x.png", TYPE_FUNNY, false),
            new EffectItem(19, R.string.e_flip_y, "上下翻转", "flip_y.png", TYPE_FUNNY, false),
            new EffectItem(21, R.string.e_flip_a, "全翻转", "flip_a.png", TYPE_FUNNY, false),

            new EffectItem(4201, R.string.aquarius, "水瓶", "Aquarius.png", TYPE_FUNNY, false, SHADER_SUPERB_PATH + "Aquarius.flt", false),
            new EffectItem(4202, R.string.leo, "狮子", "Leo.png", TYPE_FUNNY, false, SHADER_SUPERB_PATH + "Leo.flt", false),
            new EffectItem(4203, R.string.libra, "天秤", "Libra.png", TYPE_FUNNY, false, SHADER_SUPERB_PATH + "Libra.flt", false),
            new EffectItem(4204, R.string.taurus, "金牛", "Taurus.png", TYPE_FUNNY, false, SHADER_SUPERB_PATH + "Taurus.flt", false),

            new EffectItem(4196, R.string.gchannel, "金星", "gchannel.png", TYPE_FUNNY, false, SHADER_SUPERB_PATH + "Venus2.flt", false),
            new EffectItem(4197, R.string.e_kcold, "天王星", "e_kcold.png", TYPE_FUNNY, false, SHADER_SUPERB_PATH + "Uranus2.flt", false),
            new EffectItem(4198, R.string.e_khot, "火星", "e_khot.png", TYPE_FUNNY, false, SHADER_SUPERB_PATH + "Mars2.flt", false),
            new EffectItem(4199, R.string.e_kpurple, "水星", "e_kpurple.png", TYPE_FUNNY, false, SHADER_SUPERB_PATH + "Mercury2.flt", false),
            new EffectItem(4200, R.string.e_kyellow, "土星", "e_kyellow.png", TYPE_FUNNY, false, SHADER_SUPERB_PATH + "Saturn2.flt", false),

            new EffectItem(4205, R.string.pluto, "冥王星", "Pluto.png", TYPE_FUNNY, false, SHADER_SUPERB_PATH + "Pluto.flt", false),
    };
    /**
     * Items reachable by id through mEffectMap but never placed in mEffectList.
     * supportRealtimeEffect reports every id listed here as unsupported.
     */
    private static final EffectItem[] mOtherArray = new EffectItem[]{
            new EffectItem(1041, R.string.e_tlitshift, "移轴", "")
    };
    /**
     * Master ordered list: None at 0, downloaded items from index 1 on, then the built-in items in
     * table order.
     */
    protected static ArrayList<EffectItem> mEffectList = new ArrayList<EffectItem>();
    /**
     * Maps an id to its item for built-in, other and downloaded items. Unlike mEffectList, it also
     * resolves the ids in mOtherArray.
     */
    protected static SparseArray<EffectItem> mEffectMap = new SparseArray<EffectItem>();

    /**
     * Maps an effect id to the asset path of the overlay image that getMergeImageBitmap loads.
     * Several ids share one image.
     */
    protected static SparseArray<String> mMergeImageArray = new SparseArray<String>();

    /**
     * Current filtered view, rebuilt by setCurType. It always holds the None item at index 0,
     * which next, previous and getByIndex depend on.
     */
    public static ArrayList<EffectItem> mEffectListWithType = new ArrayList<EffectItem>();
    private static final Random random = new Random();
    /**
     * Items built from installed packages by addAllDownloadList. The same objects are kept so they
     * can be removed from mEffectList before a rebuild.
     */
    static public ArrayList<EffectItem> mDownloadList = new ArrayList<EffectItem>();
    /**
     * Maps a package id to its package title, for getDownloadTitleById.
     */
    static public SparseArray<String> downloadTitleArray = new SparseArray<String>();

    /**
     * Fills the static tables for built-in effects and restores the selected group from
     * preferences. The eight group entries must match the types used in mEffectArray, because
     * getTypeIndex counts groups from mEffectGroupMap.
     */
    private static void initEffect() {

        mEffectGroupMap.put(TYPE_BEAUTY, new EffectGroupItem(TYPE_BEAUTY, R.string.type_beauty, R.drawable.group_magic_skin));
        mEffectGroupMap.put(TYPE_RETRO, new EffectGroupItem(TYPE_RETRO, R.string.type_retro, R.drawable.group_magic_skin));
        mEffectGroupMap.put(TYPE_CLASSICS, new EffectGroupItem(TYPE_CLASSICS, R.string.type_classics, R.drawable.group_magic_skin));
        mEffectGroupMap.put(TYPE_LOMO, new EffectGroupItem(TYPE_LOMO, R.string.type_lomo, R.drawable.group_magic_skin));
        mEffectGroupMap.put(TYPE_BLACK_WRITE, new EffectGroupItem(TYPE_BLACK_WRITE, R.string.type_black_write, R.drawable.group_magic_skin));
        mEffectGroupMap.put(TYPE_CITY, new EffectGroupItem(TYPE_CITY, R.string.type_city, R.drawable.group_magic_skin));
        mEffectGroupMap.put(TYPE_ART, new EffectGroupItem(TYPE_ART, R.string.type_art, R.drawable.group_magic_skin));
        mEffectGroupMap.put(TYPE_FUNNY, new EffectGroupItem(TYPE_FUNNY, R.string.type_funny, R.drawable.group_magic_skin));

        for (int i = 0; i < mEffectArray.length; i++) {
            mEffectList.add(mEffectArray[i]);
            mEffectMap.put(mEffectArray[i].getId(), mEffectArray[i]);
        }

        for (int i = 0; i < mOtherArray.length; i++) {
            mEffectMap.put(mOtherArray[i].getId(), mOtherArray[i]);
        }

        mMergeImageArray.put(2074, "effect/pf_bubble2.png");
        mMergeImageArray.put(2097, "effect/pf_lightning1.png");
        mMergeImageArray.put(2072, "effect/color_explosion.png");
        mMergeImageArray.put(2100, "effect/pf_star_light1.png");

        mMergeImageArray.put(2197, "effect/dark.png");
        mMergeImageArray.put(2198, "effect/dark.png");

        mMergeImageArray.put(2207, "effect/ColorTuneCircle01.png");
        mMergeImageArray.put(2208, "effect/ColorTuneCircle01.png");
        mMergeImageArray.put(2209, "effect/ColorTuneCircle01.png");
        mMergeImageArray.put(2211, "effect/ColorTuneCircle01.png");
        mMergeImageArray.put(2212, "effect/ColorTuneCircle01.png");
        mMergeImageArray.put(2214, "effect/ColorTuneCircle01.png");
        mMergeImageArray.put(2216, "effect/ColorTuneCircle01.png");
        mMergeImageArray.put(2222, "effect/BeachVintage.png");
        // Writes the stored selection back, or KDefault when none is stored, so the key exists for
        // later reads such as the one in clearDownloadEffects.
        SharedPrefsUtil.saveInt("effect_type_id", SharedPrefsUtil.getInt("effect_type_id", KDefault));

        initName2TypeMap();

        // Must run after mEffectList is filled, since setCurType filters that list into
        // mEffectListWithType.
        setCurType(SharedPrefsUtil.getInt("effect_group_id", TYPE_BEAUTY));
    }

    /**
     * Resets the flag only on items held in mEffectList; items that live only in mOtherArray are
     * not touched.
     */
    public static void clearFavorite() {
        if (null != mEffectList) {
            for (int i = 0; i < mEffectList.size(); i++) {
                mEffectList.get(i).setIsFavorite(false);

            }

        }
    }

    static {
        // initEffect must come first. addAllDownloadList inserts at index 1 of mEffectList, which
        // needs None already present; addAll at index 1 on an empty list throws
        // IndexOutOfBoundsException.
        initEffect();

        addAllDownloadList();

    }

    /**
     * Rebuilds the downloaded items from the database and re-inserts them into mEffectList. Each
     * call first removes the previous batch, so items are not doubled. The method is synchronized
     * on the class, but the other static methods that read the same lists are not.
     */
    public synchronized static void addAllDownloadList() {
        mEffectList.removeAll(mDownloadList);
        mDownloadList.clear();

        {
            // Package 1 is handled apart from the others. Each of its filters is added only when
            // Utils.filterPackageIsInstalled accepts its zip path, and its group is registered
            // from the first file even if that file is not installed.
            int specialpackageId = 1;
            List<String> sfileNames = DataBaseManager.getInstance().getPackageFilter_FileNames(specialpackageId);
            List<String> sfilterNames = DataBaseManager.getInstance().getPackageFilter_FilterNames(specialpackageId);
            for (int i = 0; i < sfileNames.size(); i++) {
                String filename = sfileNames.get(i);
                String zipfilepath = MediaFile.getFiltersPath() + specialpackageId + "" + File.separator + "filter_" + 1 + File.separator + filename + ".zip";
                if (Utils.filterPackageIsInstalled(filename, zipfilepath)){
                    String path = MediaFile.getFiltersPath() + specialpackageId + "" + File.separator + "filter_" + specialpackageId + File.separator + sfileNames.get(i);
                    // Ids start at 4316, which equals the general formula 4296 + 20 * packageId
                    // for package 1, so file i gets 4316 + i.
                    int effectid = 4316 + i;
                    // The last constructor argument comes from the boolean preference keyed by the
                    // id as text, defaulting to true.
                    EffectItem item = new EffectItem(effectid, sfilterNames.get(i), path + ".png", TYPE_DOWNLOAD + 1, false, path + ".flt", SharedPrefsUtil.getBoolean(effectid + "", true));
                    mDownloadList.add(item);
                    mEffectMap.put(item.getId(), item);
                }
                // Runs once per pass, on the first file, whatever its install state. The group
                // icon is that file's .png inside the package folder.
                if(i == 0) {
                    String title= DataBaseManager.getInstance().getpackagedetailtitle(specialpackageId);
                    String path = MediaFile.getFiltersPath() + specialpackageId + File.separator + "filter_" + specialpackageId + File.separator + sfileNames.get(0);
                    mEffectGroupMap.put(TYPE_DOWNLOAD + 1, new EffectGroupItem(TYPE_DOWNLOAD + 1, title, path + ".png"));
                    downloadTitleArray.put(specialpackageId,title);
                }
            }
        }
        // Each remaining package gets ids 4296 + 20 * packageId + i, so package 2's fourth filter
        // (i = 3) is 4339. Each package therefore has 20 ids before the next package's range
        // begins. These items are added without an install check.
        Map<Integer,String> filterPackage = DataBaseManager.getInstance().getfilterpackageID_tilte();
        Iterator iter = filterPackage.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry) iter.next();
            Integer packageId = (Integer)entry.getKey();
            String packageTitle = (String) entry.getValue();
            downloadTitleArray.put(packageId,packageTitle);
            List<String> FileNames=DataBaseManager.getInstance().getPackageFilter_FileNames(packageId);
            List<String> filterNames=DataBaseManager.getInstance().getPackageFilter_FilterNames(packageId);
            for (int i = 0; i < FileNames.size(); i++) {
                String path = MediaFile.getFiltersPath()+packageId+""+File.separator+"filter_" + packageId+File.separator+FileNames.get(i);
                int effectid = 4296+20*packageId+i;
                EffectItem item = new EffectItem(effectid, filterNames.get(i), path + ".png", TYPE_DOWNLOAD + packageId, false, path + ".flt", SharedPrefsUtil.getBoolean(effectid+"", true));
                mDownloadList.add(item);
                mEffectMap.put(item.getId(), item);
            }
            // A package with no files gets no group entry. Here the icon is the bare file name
            // plus .png, with no folder prefix.
            if(FileNames.size() > 0)
                mEffectGroupMap.put(TYPE_DOWNLOAD+packageId, new EffectGroupItem(TYPE_DOWNLOAD+packageId, packageTitle, FileNames.get(0)+".png"));
        }
        // Index 1 places downloaded items right after None and before every built-in group. This
        // matches the order getTypeIndex uses when it fills typeCountMap.
        mEffectList.addAll(1, mDownloadList);

        // Refreshes mEffectListWithType so the current view picks up the new items.
        setCurType(SharedPrefsUtil.getInt("effect_group_id", TYPE_BEAUTY));


    }

    /**
     * Removes every downloaded item and resets the groups and the id map to built-ins only; it
     * does nothing when no downloads are loaded. downloadTitleArray keeps its entries.
     */
    public static void clearDownloadEffects() {
        if (mDownloadList.size() > 0) {
            int effectid=SharedPrefsUtil.getInt("effect_type_id", KDefault);
            // Ids from 4297 to 8191 count as downloaded. If the stored selection is one of them,
            // it falls back to None and the beauty group.
            if(effectid>4296&&effectid<8192){
                SharedPrefsUtil.saveInt("effect_type_id", KDefault);
                setCurType(TYPE_BEAUTY);
            }

            mEffectList.removeAll(mDownloadList);
            mDownloadList.clear();
            // Re-filtering after the removal is what drops downloaded items from
            // mEffectListWithType. A stored download type (12000 or above) falls back to
            // TYPE_BEAUTY.
            int curType = getCurType();
            setCurType(curType >= TYPE_DOWNLOAD ? TYPE_BEAUTY : curType);
            mEffectGroupMap.clear();
            mEffectGroupMap.put(TYPE_BEAUTY, new EffectGroupItem(TYPE_BEAUTY, R.string.type_beauty, R.drawable.group_magic_skin));
            mEffectGroupMap.put(TYPE_RETRO, new EffectGroupItem(TYPE_RETRO, R.string.type_retro, R.drawable.group_magic_skin));
            mEffectGroupMap.put(TYPE_CLASSICS, new EffectGroupItem(TYPE_CLASSICS, R.string.type_classics, R.drawable.group_magic_skin));
            mEffectGroupMap.put(TYPE_LOMO, new EffectGroupItem(TYPE_LOMO, R.string.type_lomo, R.drawable.group_magic_skin));
            mEffectGroupMap.put(TYPE_BLACK_WRITE, new EffectGroupItem(TYPE_BLACK_WRITE, R.string.type_black_write, R.drawable.group_magic_skin));
            mEffectGroupMap.put(TYPE_CITY, new EffectGroupItem(TYPE_CITY, R.string.type_city, R.drawable.group_magic_skin));
            mEffectGroupMap.put(TYPE_ART, new EffectGroupItem(TYPE_ART, R.string.type_art, R.drawable.group_magic_skin));
            mEffectGroupMap.put(TYPE_FUNNY, new EffectGroupItem(TYPE_FUNNY, R.string.type_funny, R.drawable.group_magic_skin));

            // The id map is rebuilt from the two static arrays rather than by removing ids one at
            // a time.
            mEffectMap.clear();

            for (int i = 0; i < mEffectArray.length; i++) {
                mEffectMap.put(mEffectArray[i].getId(), mEffectArray[i]);
            }

            for (int i = 0; i < mOtherArray.length; i++) {
                mEffectMap.put(mOtherArray[i].getId(), mOtherArray[i]);
            }

        }
    }

    public static String getDownloadTitleById(int packageId) {
        return  downloadTitleArray.get(packageId);
    }

    /**
     * Returns the Chinese name of any item in mEffectMap, built-in or downloaded, or an empty
     * string when the id is unknown.
     */
    public static String findDownloadName(int effectId){

        String name="";
        if(mEffectMap!=null && mEffectMap.get(effectId)!=null) {
            name=mEffectMap.get(effectId).getChineseName();
        }

        return name;
    }

    /**
     * Size of the current filtered view, None included.
     */
    public static int getEffectCount() {
        return mEffectListWithType.size();
    }

    /**
     * mEffectType2Name gives the favorite and all types different string ids from the ones
     * mEffectName2Type maps, so the two maps are not exact inverses.
     */
    private static void initName2TypeMap() {
        mEffectName2Type.put(R.string.type_beauty, TYPE_BEAUTY);
        mEffectName2Type.put(R.string.type_retro, TYPE_RETRO);
        mEffectName2Type.put(R.string.type_classics, TYPE_CLASSICS);
        mEffectName2Type.put(R.string.type_lomo, TYPE_LOMO);
        mEffectName2Type.put(R.string.type_black_write, TYPE_BLACK_WRITE);
        mEffectName2Type.put(R.string.type_city, TYPE_CITY);
        mEffectName2Type.put(R.string.type_art, TYPE_ART);
        mEffectName2Type.put(R.string.type_funny, TYPE_FUNNY);
        mEffectName2Type.put(R.string.effect_favorite, TYPE_FAVORITE);
        mEffectName2Type.put(R.string.effect_all, TYPE_ALL);

        mEffectType2Name.put(TYPE_BEAUTY, R.string.type_beauty);
        mEffectType2Name.put(TYPE_RETRO, R.string.type_retro);
        mEffectType2Name.put(TYPE_CLASSICS, R.string.type_classics);
        mEffectType2Name.put(TYPE_CITY, R.string.type_city);
        mEffectType2Name.put(TYPE_LOMO, R.string.type_lomo);
        mEffectType2Name.put(TYPE_BLACK_WRITE, R.string.type_black_write);
        mEffectType2Name.put(TYPE_ART, R.string.type_art);
        mEffectType2Name.put(TYPE_FUNNY, R.string.type_funny);
        mEffectType2Name.put(TYPE_FAVORITE, R.string.favorite_effect_text);
        mEffectType2Name.put(TYPE_ALL, R.string.all_effect_text);
    }

    /**
     * Rebuilds mEffectListWithType for a type. For TYPE_ALL and TYPE_FAVORITE the field is
     * replaced by a new list, so a reference taken earlier keeps the cleared contents (only None).
     * Other types refill the same list with None followed by that type's items in master order.
     */
    public static void getEffectListWithType(int type) {
        mEffectListWithType.clear();
        mEffectListWithType.add(mEffectArray[0]);
        if (type == TYPE_ALL) {
            // The master list already begins with None, so the clone keeps None at index 0.
            mEffectListWithType = (ArrayList<EffectItem>) mEffectList.clone();
        } else if (type == TYPE_FAVORITE) {
            mEffectListWithType = (ArrayList<EffectItem>) getFavoriteEffectList(true);
        } else {

            for (int i = 0; i < mEffectList.size(); i++) {
                EffectItem item = mEffectList.get(i);

                if (item.getBelongType() == type && item.getId() != KDefault) {
                    mEffectListWithType.add(item);
                }
            }
        }

    }

    /**
     * Returns a fresh list. TYPE_ALL gives every item, with None dropped unless model is 10.
     * TYPE_FAVORITE gives the database favorites without None, and any other type gives an empty
     * list.
     */
    public static List<EffectItem> getEffectList(int type, int model) {

        ArrayList<EffectItem> effectLists = new ArrayList<EffectItem>();

        if (type == TYPE_ALL) {
            effectLists = (ArrayList<EffectItem>) mEffectList.clone();
            if (model != 10) {
                effectLists.remove(mEffectArray[0]);
            } else {
                // ArrayList.clone is shallow, so this retypes the shared None item itself. With
                // downloads loaded, item 1 is a download item, so None takes that TYPE_DOWNLOAD+n
                // code. Later getEffectListByTypeIncludeNone and findItemByType(KDefault) then see
                // None in that group.
                int ty = effectLists.get(1).getBelongType();
                effectLists.get(0).setBelongType(ty);
            }
        } else if (type == TYPE_FAVORITE) {
            effectLists = (ArrayList<EffectItem>) getFavoriteEffectList(false);
        }
        return effectLists;
    }

    /**
     * When requested, the None item comes first; the rest is whatever
     * DataBaseManager.getFavoriteList returns, in its order.
     */
    private static List<EffectItem> getFavoriteEffectList(boolean isContainNone) {
        List<EffectItem> list = new ArrayList<EffectItem>();
        if (isContainNone) {
            list.add(mEffectArray[0]);
        }

        list.addAll(DataBaseManager.getInstance().getFavoriteList());

        return list;
    }


    /**
     * Unlike getEffectListByType, this keeps None when it matches the type. None carries
     * TYPE_BEAUTY from the table unless getEffectList(TYPE_ALL, 10) has retyped it.
     */
    public static List<EffectItem> getEffectListByTypeIncludeNone(int type) {
        List<EffectItem> list = new ArrayList<EffectItem>();

        if (type == TYPE_ALL) {
            list = (ArrayList<EffectItem>) mEffectList.clone();
        } else {
            for (int i = 0; i < mEffectList.size(); i++) {
                EffectItem item = mEffectList.get(i);
                if (item.getBelongType() == type) {
                    list.add(item);
                }
            }
        }
        return list;
    }

    /**
     * Returns a new list of one type's items without None. For TYPE_ALL it returns a shallow copy
     * of the master list, None included; an unknown type gives an empty list.
     */
    public static List<EffectItem> getEffectListByType(int type) {
        List<EffectItem> list = new ArrayList<EffectItem>();

        if (type == TYPE_ALL) {
            list = (ArrayList<EffectItem>) mEffectList.clone();
        } else {
            for (int i = 0; i < mEffectList.size(); i++) {
                EffectItem item = mEffectList.get(i);
                if (item.getBelongType() == type && item.getId() != KDefault) {
                    list.add(item);
                }
            }
        }
        return list;
    }

    /**
     * Persists the group, then rebuilds mEffectListWithType, which every index-based getter below
     * reads.
     */
    public static void setCurType(int type) {
        SharedPrefsUtil.saveInt("effect_group_id", type);
        getEffectListWithType(type);
    }

    /**
     * Reads the persisted group, TYPE_BEAUTY when unset.
     */
    public static int getCurType() {
        return SharedPrefsUtil.getInt("effect_group_id", TYPE_BEAUTY);
    }

    /**
     * Stored under its own key, separate from the group type; defaults to TYPE_ALL.
     */
    public static int getEffectTabType() {
        return SharedPrefsUtil.getInt("effect_tab_type", TYPE_ALL);
    }

    public static void setEffectTabType(int type) {
        SharedPrefsUtil.saveInt("effect_tab_type", type);
    }

    /**
     * Indexes out of range, negatives included, fall back to position 0, the None item. The view
     * always holds None after setCurType, so this does not throw.
     */
    public static EffectItem getByIndex(int index) {
        if (index >= 0 && index < mEffectListWithType.size()) {
            return mEffectListWithType.get(index);
        } else {
            return mEffectListWithType.get(0);
        }
    }

    /**
     * Same fallback on the given list, but an empty list makes get(0) throw
     * IndexOutOfBoundsException.
     */
    public static EffectItem getByIndex(List<EffectItem> list, int index) {
        if (index >= 0 && index < list.size()) {
            return list.get(index);
        } else {
            return list.get(0);
        }
    }

    /**
     * The index getters here all go through getByIndex, so a bad index yields None's values
     * instead of failing.
     */
    public static String getEffectPath(int index) {
        return getByIndex(index).file_name;
    }

    public static String getEffectPath(List<EffectItem> list, int index) {
        return getByIndex(list, index).file_name;
    }

    public static int getEffectId(int index) {
        return getByIndex(index).getId();
    }

    public static int getEffectId(List<EffectItem> list, int index) {
        return getByIndex(list, index).getId();
    }

    public static int getNameIdByIndex(int index) {
        return getByIndex(index).name_id;
    }

    public static String getChineseNameByIndex(int index) {
        return getByIndex(index).getChineseName();
    }

    /**
     * Unlike findEffectNameId, there is no null check, so an id missing from mEffectMap throws
     * NullPointerException.
     */
    public static int getNameId(int effectId) {
        return mEffectMap.get(effectId).name_id;
    }

    /**
     * Returns null for an unknown id. After clearDownloadEffects, downloaded ids are no longer
     * found.
     */
    public static EffectItem getEffectItemById(int effectId) {
        return mEffectMap.get(effectId);
    }

    /**
     * Searches mEffectList only, so mOtherArray items are not found. Returns the first match, or
     * null when nothing matches or the name is null.
     */
    public static EffectItem getEffectItemByChineseName(String chineseName){
        EffectItem item = null;
        for(int i = 0; i < mEffectList.size(); i++) {
            if(chineseName != null && chineseName.equals(mEffectList.get(i).getChineseName())){
                item = mEffectList.get(i);
                break;
            }
        }
        return item;
    }
    public static int getNameId(List<EffectItem> list, int index) {
        return getByIndex(list, index).name_id;
    }

    /**
     * Linear search of mEffectList. Returns null for ids held only in mOtherArray and for unknown
     * ids.
     */
    public static EffectItem findItemById(int id) {
        for (int i = 0; i < mEffectList.size(); i++) {
            EffectItem item = mEffectList.get(i);
            if (item.getId() == id) {
                return mEffectList.get(i);
            }
        }
        return null;
    }

    /**
     * Returns the group type of the item with this id, or TYPE_BEAUTY when the id is not in
     * mEffectList.
     */
    public static int findItemByType(int id) {
        for (int i = 0; i < mEffectList.size(); i++) {
            EffectItem item = mEffectList.get(i);
            if (item.getId() == id) {
                return mEffectList.get(i).getBelongType();
            }
        }
        return TYPE_BEAUTY;
    }

    /**
     * Position in the current view; an unknown id gives 0, the None slot.
     */
    public static int findEffectIndex(int id) {
        for (int i = 0; i < mEffectListWithType.size(); i++) {
            EffectItem item = mEffectListWithType.get(i);
            if (item.getId() == id) {
                return i;
            }
        }
        return 0;
    }

    /**
     * When the id is missing, this returns the stored group type (for example 10102) rather than a
     * position. getTypeIndex uses that result as-is.
     */
    public static int findEffectIndex(List<EffectItem> list, int id) {
        for (int i = 0; i < list.size(); i++) {
            EffectItem item = list.get(i);
            if (item.getId() == id) {
                return i;
            }
        }
        return getCurType();
    }

    /**
     * With rever set, the position is counted from the end: in a list of 10, position 2 becomes 7.
     * An unknown id gives 0 either way.
     */
    public static int findEffectIndex(int id, boolean rever) {
        for (int i = 0; i < mEffectListWithType.size(); i++) {
            EffectItem item = mEffectListWithType.get(i);
            if (item.getId() == id) {
                return rever ? (mEffectListWithType.size() - 1 - i) : i;
            }
        }

        return 0;
    }

    public static int findEffectIndex(List<EffectItem> list, int id, boolean rever) {
        for (int i = 0; i < list.size(); i++) {
            EffectItem item = list.get(i);
            if (item.getId() == id) {
                return rever ? (list.size() - 1 - i) : i;
            }
        }
        return 0;
    }

    /**
     * 0 stands for an unknown id.
     */
    public static int findEffectNameId(int id) {
        EffectItem item = mEffectMap.get(id);
        return item != null ? item.name_id : 0;
    }

    public static String findEffectName(int id) {
        EffectItem item = mEffectMap.get(id);
        return item != null ? item.name : "";
    }

    /**
     * Ids 75 and 63 are in neither table and get fixed labels here. Every other id comes from
     * mEffectMap, or an empty string if unknown.
     */
    public static String findEffectChineseName(int id) {
        if (id == 75) {
            return "移色：移除某一颜色";
        }if (id == 63) {
            return "移色：保留某一颜色";
        }
        EffectItem item = mEffectMap.get(id);
        return item != null ? item.getChineseName() : "";
    }

    /**
     * Empty string for an unknown id.
     */
    public static String findEffectPath(int id) {
        EffectItem item = mEffectMap.get(id);
        return item != null ? item.file_name : "";
    }

    /**
     * Positions 0 and 1 are not picked while the list holds at least three items; otherwise the
     * last item is returned. An empty list makes nextInt throw.
     */
    public static final int random() {
        int index;
        do {
            index = random.nextInt(mEffectListWithType.size());
        } while (index < 2 && index < mEffectListWithType.size() - 1);
        return mEffectListWithType.get(index).getId();
    }


    /**
     * Steps forward through the current view and wraps past the end to position 1, so None is
     * never chosen. In a list of 5, the item at 4 moves to 1. An id not in the list starts from 0
     * and yields the item at 1, and a view holding only None returns the id unchanged.
     */
    public static final int next(int effect_id) {
        if (mEffectListWithType.size() != 1) {
            int index = 0;
            for (int i = 0; i < mEffectListWithType.size(); i++) {
                EffectItem item = mEffectListWithType.get(i);
                if (item.getId() == effect_id) {
                    index = i;
                    break;
                }
            }
            if (++index == mEffectListWithType.size()) {
                index = 1;
            }
            effect_id = mEffectListWithType.get(index).getId();
        }
        return effect_id;
    }

    /**
     * Steps back; landing on None (0) or before it wraps to the last item. With size 5, position 1
     * goes to 4. An unknown id starts at 0, drops to -1 and also yields the last item, and a view
     * holding only None returns the id unchanged.
     */
    public static final int previous(int effect_id) {
        if (mEffectListWithType.size() != 1) {
            int index = 0;
            for (int i = 0; i < mEffectListWithType.size(); i++) {
                EffectItem item = mEffectListWithType.get(i);
                if (item.getId() == effect_id) {
                    index = i;
                    break;
                }
            }
            if (--index == 0 || index == -1) {
                index = mEffectListWithType.size() - 1;
            }
            effect_id = mEffectListWithType.get(index).getId();
        }
        return effect_id;
    }

    /**
     * Loads the overlay asset for an effect and returns its raw pixels with width and height.
     * Returns null when the id has no overlay, the asset cannot be opened or the image cannot be
     * decoded.
     */
    public static BitmapArray getMergeImageBitmap(int effectID) {
        BitmapArray retArray = null;
        String mergeFile = mMergeImageArray.get(effectID);
        if (mergeFile != null) {
            InputStream is = null;
            try {
                is = WSApplication.getAppContext().getAssets().open(mergeFile);
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (is != null) {
                BitmapFactory.Options opts = new BitmapFactory.Options();
                opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
                opts.inInputShareable = true;
                opts.inPurgeable = true;
                Bitmap bitmap = BitmapFactory.decodeStream(is, null, opts);

                if (bitmap != null) {
                    retArray = new BitmapArray();
                    // The buffer holds height * rowBytes bytes, the full pixel block: a 100 x 50
                    // ARGB_8888 image has 400 bytes per row, so 20000 bytes.
                    int MergeImageSize = bitmap.getHeight() * bitmap.getRowBytes();
                    ByteBuffer dst = ByteBuffer.allocate(MergeImageSize);
                    bitmap.copyPixelsToBuffer(dst);
                    // array() exposes the backing array whatever the buffer position, and mData
                    // keeps that array, so the bitmap can be recycled right after.
                    retArray.mData = dst.array();
                    retArray.mWidth = bitmap.getWidth();
                    retArray.mHeight = bitmap.getHeight();
                    retArray.mColor = 8193;
                    bitmap.recycle();
                    dst.clear();
                    System.gc();
                }
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return retArray;
    }

    /**
     * Same lookup and decode, but returns the Bitmap itself, which the caller then owns. Returns
     * null when there is no overlay, the asset is missing, decoding fails or decoding throws
     * OutOfMemoryError, which is swallowed.
     */
    public static Bitmap getMergeImageBitmap_real(int effectID) {
        InputStream is = null;
        Bitmap bitmap = null;
        String mergeFile = mMergeImageArray.get(effectID);
        if (mergeFile != null) {
            try {
                is = WSApplication.getAppContext().getAssets().open(mergeFile);
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (is != null) {
                BitmapFactory.Options opts = new BitmapFactory.Options();
                opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
                opts.inPurgeable = true;
                opts.inInputShareable = true;
                try {
                    bitmap = BitmapFactory.decodeStream(is, null, opts);
                } catch (OutOfMemoryError e) {

                }
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return bitmap;
    }

    /**
     * Copies the pixels into a heap buffer in native byte order, or returns null if allocation
     * runs out of memory. copyPixelsToBuffer leaves the position at the end, so a caller must
     * rewind before reading.
     */
    public static ByteBuffer getByteBufferFromBitmap(Bitmap bitmap) {
        ByteBuffer buffer = null;
        try {
            buffer = ByteBuffer.allocate(bitmap.getRowBytes() * bitmap.getHeight());
        } catch (OutOfMemoryError e) {

        }
        if (buffer != null) {
            buffer.order(ByteOrder.nativeOrder());
            bitmap.copyPixelsToBuffer(buffer);
        }
        return buffer;
    }

    /**
     * Collects distinct group types in order of first appearance, starting at 1 to skip None.
     * Downloaded groups come first because they sit from index 1 onward.
     */
    public static ArrayList<Integer> getGroupTypeList() {
        ArrayList<Integer> groupTypeList = new ArrayList<Integer>();
        for (int i = 1; i < mEffectList.size(); i++) {
            if (!groupTypeList.contains(mEffectList.get(i).belong_type)) {
                groupTypeList.add(mEffectList.get(i).belong_type);
            }
        }
        Log.d("EffectHelper", "group type list size===>" + groupTypeList.size());
        return groupTypeList;
    }

    /**
     * Returns a new array of one type's items from the master list, without None. For TYPE_FUNNY,
     * the four flip and mirror entries become new items carrying the id mEffectArray gives the
     * opposite entry: e_flip_y gets 20, which is flip_x's id in the table, and e_mirror_x gets 22.
     * All other items are the shared objects.
     */
    public static EffectItem[] getEditEffectItemsByType(int belongType) {
        ArrayList<EffectItem> effectLists;
        effectLists = (ArrayList<EffectItem>) mEffectList.clone();
        // Removes only the first None found; the clone copies the list, not the items.
        for (int i = 0; i < effectLists.size(); i++) {
            if (effectLists.get(i).getId() == KDefault) {
                effectLists.remove(i);
                break;
            }
        }
        ArrayList<EffectItem> effectItemList = new ArrayList<EffectItem>();
        for (int i = 0; i < effectLists.size(); i++) {

            if (belongType == effectLists.get(i).belong_type) {
                if (belongType == TYPE_FUNNY) {
                    switch (effectLists.get(i).name_id) {
                        case R.string.e_flip_y:
                            effectItemList.add(
                                    new EffectItem(20, R.string.e_flip_y, "上下翻转", "flip_y.png", TYPE_FUNNY, false));
                            break;
                        case R.string.e_flip_x:
                            effectItemList.add(
                                    new EffectItem(19, R.string.e_flip_x, "左右翻转", "flip_x.png", TYPE_FUNNY, false));
                            break;
                        case R.string.e_mirror_x:
                            effectItemList.add(
                                    new EffectItem(22, R.string.e_mirror_x, "左右对称", "mirror_x.png", TYPE_FUNNY, false));
                            break;
                        case R.string.e_mirror_y:
                            effectItemList.add(
                                    new EffectItem(23, R.string.e_mirror_y, "上下对称", "mirror_y.png", TYPE_FUNNY, false));
                            break;
                        default:
                            effectItemList.add(effectLists.get(i));
                    }
                } else {
                    effectItemList.add(effectLists.get(i));
                }
            }
        }
        EffectItem[] items = new EffectItem[effectItemList.size()];
        for (int i = 0; i < effectItemList.size(); i++) {
            items[i] = effectItemList.get(i);
        }
        effectLists.clear();
        effectItemList.clear();
        return items;
    }

    /**
     * Accepts ids 1 through 2223, which leaves out KDefault.
     */
    public static boolean isValidOldEffectID(int effectID) {
        return (effectID > KDefault) && (effectID < 2224);
    }


    /**
     * Accepts ids 2049 through 2223. Every id in mMergeImageArray (2072 to 2222) falls in this
     * range, but not every id in the range has an overlay.
     */
    public static boolean isValidMergeEffectID(int effectID) {
        return (effectID > 2048) && (effectID < 2224);
    }

    /**
     * False only for ids listed in mOtherArray, which holds 1041.
     */
    public static boolean supportRealtimeEffect(int effectID) {
        boolean supported = true;
        for (EffectItem notSupportRealTimeEffect : mOtherArray) {
            if (notSupportRealTimeEffect.getId() == effectID) {
                supported = false;
                break;
            }
        }
        return supported;
    }

    /**
     * Allocates one int per pixel, the same size as an ARGB_8888 bitmap at 4 bytes per pixel.
     * Returns null on out of memory, and leaves the position at the end after the copy.
     */
    public static IntBuffer getIntBufferFromBitmap(Bitmap bitmap) {
        IntBuffer buffer = null;
        try {
            buffer = IntBuffer.allocate(bitmap.getWidth() * bitmap.getHeight());
        } catch (OutOfMemoryError e) {
        }
        if (buffer != null) {
            bitmap.copyPixelsToBuffer(buffer);
        }
        return buffer;
    }
}
