/*
 * Helpers for a crop and edit screen, covering rectangles, bitmaps, EXIF orientation and a preset
 * filter table. transformRect and transformRectInverse move a crop rectangle between an image's
 * stored pixel frame and its flipped and rotated view. computeScale gives the factor that
 * scaleRect, scaleRectFToRect and toScaledRectF use to map rectangles into a display frame; the
 * two Rect-returning scalers then trim the size with clampRectToLimits. loadSampledBitmap decodes
 * a file, then applyExifOrientation and shiftBitmap turn the pixels upright. The bitmap helpers
 * recycle their input whenever they return a different bitmap, so callers must keep only the
 * returned reference.
 */
package milero.activity.crop;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import app.effect.EffectInfo;
import app.effect.EffectManager;
import app.util.BitmapHelper;
import app.util.BitmapHelper.ImageSize;
import app.util.SizeUtils;

import com.rensabex.EditEngine;

import java.util.ArrayList;

import milero.R;

public class FilterUtils {
    /**
     * Four power-edit presets, filled in the static initializer. Each is built with group id
     * 10009, the same id that getFilterIds places first, plus a thumbnail file name.
     */
    public static final EffectInfo[] presets;

    static {
        EffectInfo[] basicItems = new EffectInfo[]{new EffectInfo(0, R.string.auto_review_middle_original, "filter_none.png"), new EffectInfo(52, R.string.e_crosspro, "cross_process.png"), new EffectInfo(69, R.string.beauty_youthfresh, "freshness.png"), new EffectInfo(103, R.string.beauty_skinshallow, "Shallow.png"), new EffectInfo(153, R.string.beauty_holiday, "holiday.png"), new EffectInfo(73, R.string.e_purplelove, "purple_love.png"), new EffectInfo(72, R.string.e_bluetears, "blue_tears.png"), new EffectInfo(70, R.string.beauty_whitening, "whitening.png"), new EffectInfo(49, R.string.e_japanese, "japanese.png")};
        EffectInfo[] artisticItems = new EffectInfo[]{new EffectInfo(0, R.string.auto_review_middle_original, "filter_none.png"), new EffectInfo(1039, R.string.e_neon_b, "neon_b.png"), new EffectInfo(1040, R.string.e_neon_c, "neon_c.png"), new EffectInfo(1038, R.string.e_sketch_b, "sketch_b.png"), new EffectInfo(1028, R.string.e_sketch, "sketch.png"), new EffectInfo(59, R.string.e_ink, "ink.png"), new EffectInfo(12, R.string.e_binary, "binary.png"), new EffectInfo(11, R.string.e_grayscale, "gray_scale.png"), new EffectInfo(97, R.string.e_bw_oldcyan, "worldwar_ii.png"), new EffectInfo(1046, R.string.e_ricepaper, "rice_paper.png"), new EffectInfo(17, R.string.e_tritone_b, "tritone_b.png"), new EffectInfo(16, R.string.e_tritone, "tritone.png"), new EffectInfo(58, R.string.e_cartoon, "cartoon.png"), new EffectInfo(57, R.string.e_tcvga, "tcvga.png"), new EffectInfo(18, R.string.e_solarize, "solarize.png"), new EffectInfo(15, R.string.e_thermal, "thermal.png"), new EffectInfo(67, R.string.e_tri, "posterize.png"), new EffectInfo(2072, R.string.e_blue_explosion, "aurora.png"), new EffectInfo(2100, R.string.e_starlight, "starlight.png"), new EffectInfo(142, R.string.e_yellow_poster, "yellow_poster.png"), new EffectInfo(143, R.string.e_pink_poster, "pink_poster.png"), new EffectInfo(144, R.string.e_cold_poster, "cold_poster.png"), new EffectInfo(2222, R.string.e_beach, "beach.png")};
        EffectInfo[] distortItems = new EffectInfo[]{new EffectInfo(0, R.string.auto_review_middle_original, "filter_none.png"), new EffectInfo(1033, R.string.e_enlarge, "enlarge.png"), new EffectInfo(1034, R.string.e_narrow, "narrow.png"), new EffectInfo(1035, R.string.e_whirl, "whirl.png"), new EffectInfo(22, R.string.e_mirror_x, "mirror_x.png"), new EffectInfo(23, R.string.e_mirror_y, "mirror_y.png"), new EffectInfo(1029, R.string.e_neon, "neon.png"), new EffectInfo(14, R.string.e_negative, "negative.png"), new EffectInfo(3, R.string.e_splash, "splash.png"), new EffectInfo(1032, R.string.e_tunnel, "tunnel.png"), new EffectInfo(13, R.string.e_x_rays, "x_rays.png"), new EffectInfo(1054, R.string.e_fish_eye, "fish_eye.png"), new EffectInfo(4201, R.string.aquarius, "水瓶", "Aquarius.png", EffectManager.basePath + "Aquarius.flt", true), new EffectInfo(4202, R.string.leo, "狮子", "Leo.png", EffectManager.basePath + "Leo.flt", true), new EffectInfo(4203, R.string.libra, "天秤", "Libra.png", EffectManager.basePath + "Libra.flt", true), new EffectInfo(4204, R.string.taurus, "金牛", "Taurus.png", EffectManager.basePath + "Taurus.flt", true), new EffectInfo(4196, R.string.gchannel, "金星", "gchannel.png", EffectManager.basePath + "Venus2.flt", true), new EffectInfo(4197, R.string.e_kcold, "天王星", "e_kcold.png", EffectManager.basePath + "Uranus2.flt", true), new EffectInfo(4198, R.string.e_khot, "火星", "e_khot.png", EffectManager.basePath + "Mars2.flt", true), new EffectInfo(4199, R.string.e_kpurple, "水星", "e_kpurple.png", EffectManager.basePath + "Mercury2.flt", true), new EffectInfo(4200, R.string.e_kyellow, "土星", "e_kyellow.png", EffectManager.basePath + "Saturn2.flt", true), new EffectInfo(4205, R.string.pluto, "冥王星", "Pluto.png", EffectManager.basePath + "Pluto.flt", true)};
        EffectInfo[] vintageItems = new EffectInfo[]{new EffectInfo(0, R.string.auto_review_middle_original, "filter_none.png"), new EffectInfo(74, R.string.e_oldphoto_hj, "backyard.png"), new EffectInfo(71, R.string.e_fehlingstyle, "fehling.png"), new EffectInfo(44, R.string.e_oldmovie, "old_movie.png"), new EffectInfo(56, R.string.e_xpro, "xpro.png"), new EffectInfo(45, R.string.e_1839, "1839.png"), new EffectInfo(100, R.string.e_bw_oldyellow, "childhood.png"), new EffectInfo(30, R.string.e_brown, "brown.png"), new EffectInfo(156, R.string.e_chaplin, "chaplin.png"), new EffectInfo(155, R.string.e_aegean, "aegean.png"), new EffectInfo(157, R.string.e_western, "western.png"), new EffectInfo(2197, R.string.e_vintage, "vintage.png"), new EffectInfo(100, R.string.e_bw_oldyellow, "Childhood2.png"), new EffectInfo(2198, R.string.e_retro, "retro.png"), new EffectInfo(78, R.string.e_ct_cushan, "Minnesota.png"), new EffectInfo(2207, R.string.e_nevada, "nevada.png"), new EffectInfo(2208, R.string.e_florida, "florida.png"), new EffectInfo(2212, R.string.e_arizona, "arizona.png"), new EffectInfo(2214, R.string.e_texas, "Texas.png"), new EffectInfo(95, R.string.e_kbwlikenew, "Normal.png"), new EffectInfo(98, R.string.e_kbwvignette, "Storm.png"), new EffectInfo(99, R.string.e_kbwoldwhite, "Strong.png"), new EffectInfo(101, R.string.e_kbwoldnoise, "Old_TV.png"), new EffectInfo(4098, R.string.retro_afternoon, "薰衣草", "Like4like.png", EffectManager.basePath + "like4like2.flt", false), new EffectInfo(4104, R.string.retro_film, "岁月", "Film.png", EffectManager.basePath + "film2.flt", false), new EffectInfo(4097, R.string.retro_glow, "晚霞", "Glow.png", EffectManager.basePath + "glow2.flt", false), new EffectInfo(4102, R.string.retro_jade, "薄荷", "Jade.png", EffectManager.basePath + "jade2.flt", false), new EffectInfo(4100, R.string.retro_laguna, "蓝莓", "Laguna.png", EffectManager.basePath + "laguna2.flt", false), new EffectInfo(4103, R.string.retro_coral, "玫红", "Coral.png", EffectManager.basePath + "coral2.flt", false), new EffectInfo(4099, R.string.retro_lemon, "柠檬", "Lemon.png", EffectManager.basePath + "lemon2.flt", false), new EffectInfo(4101, R.string.retro_lg, "炭灰", "Lg.png", EffectManager.basePath + "lg2.flt", false), new EffectInfo(4105, R.string.retro_firefly, "萤光", "Firefly.png", EffectManager.basePath + "Firefly2.flt", false), new EffectInfo(4106, R.string.retro_dpurple, "暗紫", "D_Purple.png", EffectManager.basePath + "D-Purple2.flt", false), new EffectInfo(4107, R.string.retro_indigo, "靛蓝 ", "Indigo.png", EffectManager.basePath + "Indigo2.flt", false), new EffectInfo(4108, R.string.retro_mocha, "摩卡", "Mocha.png", EffectManager.basePath + "Mocha2.flt", false), new EffectInfo(4109, R.string.retro_emerald, "祖母绿", "Emerald.png", EffectManager.basePath + "Emerald2.flt", false)};
        EffectInfo[] beautyItems = new EffectInfo[]{new EffectInfo(0, R.string.auto_review_middle_original, "filter_none.png"), new EffectInfo(74, R.string.e_oldphoto_hj, "backyard.png"), new EffectInfo(71, R.string.e_fehlingstyle, "fehling.png"), new EffectInfo(44, R.string.e_oldmovie, "old_movie.png"), new EffectInfo(56, R.string.e_xpro, "xpro.png"), new EffectInfo(45, R.string.e_1839, "1839.png"), new EffectInfo(100, R.string.e_bw_oldyellow, "childhood.png"), new EffectInfo(30, R.string.e_brown, "brown.png"), new EffectInfo(156, R.string.e_chaplin, "chaplin.png"), new EffectInfo(155, R.string.e_aegean, "aegean.png"), new EffectInfo(157, R.string.e_western, "western.png"), new EffectInfo(2197, R.string.e_vintage, "vintage.png"), new EffectInfo(100, R.string.e_bw_oldyellow, "Childhood2.png"), new EffectInfo(2198, R.string.e_retro, "retro.png"), new EffectInfo(78, R.string.e_ct_cushan, "Minnesota.png"), new EffectInfo(2207, R.string.e_nevada, "nevada.png"), new EffectInfo(2208, R.string.e_florida, "florida.png"), new EffectInfo(2212, R.string.e_arizona, "arizona.png"), new EffectInfo(2214, R.string.e_texas, "Texas.png"), new EffectInfo(95, R.string.e_kbwlikenew, "Normal.png"), new EffectInfo(98, R.string.e_kbwvignette, "Storm.png"), new EffectInfo(99, R.string.e_kbwoldwhite, "Strong.png"), new EffectInfo(101, R.string.e_kbwoldnoise, "Old_TV.png")};
        EffectInfo[] seasonItems = new EffectInfo[]{new EffectInfo(0, R.string.auto_review_middle_original, "filter_none.png"), new EffectInfo(65, R.string.e_seasons, "seasons.png"), new EffectInfo(68, R.string.e_japanlomo, "purple_lomo.png"), new EffectInfo(31, R.string.e_chocolate, "chocolate.png"), new EffectInfo(5, R.string.beauty_exposure, "exposure.png"), new EffectInfo(50, R.string.e_lomocyan, "cyan.png"), new EffectInfo(51, R.string.e_moive, "movie.png"), new EffectInfo(79, R.string.e_ct_zhoutian, "sunflower.png"), new EffectInfo(123, R.string.e_rainbow2, "rainbow2.png"), new EffectInfo(134, R.string.e_delight, "delight.png"), new EffectInfo(135, R.string.e_gloaming, "gloaming.png"), new EffectInfo(2209, R.string.e_september, "september.png"), new EffectInfo(2211, R.string.e_romantic, "romantic.png"), new EffectInfo(2216, R.string.e_garden, "Garden.png"), new EffectInfo(55, R.string.retro_cinnamon, "KCinnamon.png"), new EffectInfo(154, R.string.retro_freshnew, "", "FRESH_NEW.png", "", false), new EffectInfo(145, R.string.retro_tonepurplegreen, "", "PURPLEGREEN.png", "", false), new EffectInfo(146, R.string.retro_tonebrowngreen, "", "BROWNGREEN.png", "", false), new EffectInfo(147, R.string.retro_tonebrowngray, "", "BROWNGRAY.png", "", false), new EffectInfo(148, R.string.retro_tonebluegreen, "", "BLUEGREEN.png", "", false)};
        EffectInfo[] hdrItems = new EffectInfo[]{new EffectInfo(94, R.string.e_hdr_clahe_color, R.drawable.filter_hdr_thumb)};
        EffectInfo[] foundationItems = new EffectInfo[]{new EffectInfo(108, R.string.beauty_betterskin, "fb_foundation.png"), new EffectInfo(104, R.string.beauty_beautify, "fb_grace.png"), new EffectInfo(107, R.string.beauty_fuzzy, "fb_fuzzy.png"), new EffectInfo(105, R.string.e_whiteshin_deep, "fb_deep.png"), new EffectInfo(103, R.string.e_ordinary, "fb_ordinary.png"), new EffectInfo(106, R.string.e_whiteshin_nature, "fb_pearl.png")};
        presets = new EffectInfo[]{new EffectInfo(130, R.string.edit_power_light, "", "edit_power_light.png", 10009, false), new EffectInfo(131, R.string.edit_power_weight, "", "edit_power_weight.png", 10009, false), new EffectInfo(109, R.string.edit_power_wb, "", "edit_power_wb.png", 10009, false), new EffectInfo(94, R.string.e_hdr_clahe_color, "", "edit_power_hdr.png", 10009, false)};
    }

    /**
     * Returns the effect group ids from EffectManager with 10009 inserted at index 0, so the
     * presets group comes ahead of every other group. The insert happens on the list object that
     * getGroupTypes returned.
     */
    public static ArrayList<Integer> getFilterIds() {
        ArrayList<Integer> groupTypes = EffectManager.getGroupTypes();
        groupTypes.add(0, Integer.valueOf(10009));
        return groupTypes;
    }

    /**
     * Maps a rectangle from a w-wide, h-tall source frame into the flipped and then rotated frame,
     * returning a new Rect and leaving inr untouched. Example with w=100, h=50, no flip,
     * orientation 90: (10,5,30,15) becomes left=5, top=100-30=70, right=15, bottom=100-10=90, a
     * rect inside a frame 50 wide and 100 tall. A null input gives null.
     */
    static Rect transformRect(Rect inr, int h, int w, int orientation, int flip) {
        if (inr == null) {
            return null;
        }
        Rect r = new Rect(inr);
        // The flip is applied first, measured against the unrotated w and h. Flip 1 mirrors left
        // and right across w, flip 2 mirrors top and bottom across h, and flip 3 does both. Any
        // other flip value leaves the rect as copied.
        switch (flip) {
            case 1:
                r.left = w - inr.right;
                r.right = w - inr.left;
                break;
            case 2:
                r.top = h - inr.bottom;
                r.bottom = h - inr.top;
                break;
            case 3:
                r.left = w - inr.right;
                r.right = w - inr.left;
                r.top = h - inr.bottom;
                r.bottom = h - inr.top;
                break;
        }
        // The rotation reads from the flipped copy r1 so that each side is computed from the
        // values before this switch, not from sides already overwritten.
        Rect r1 = new Rect(r);
        // Adding 360 folds -90 to 270 and -180 to 180. A result other than 90, 180 or 270,
        // including 0, leaves the rect unrotated.
        switch ((orientation + 360) % 360) {
            case 90:
                r.left = r1.top;
                r.top = w - r1.right;
                r.right = r1.bottom;
                r.bottom = w - r1.left;
                break;
            case 180:
            case -180:
                r.left = w - r1.right;
                r.right = w - r1.left;
                r.top = h - r1.bottom;
                r.bottom = h - r1.top;
                break;
            case 270:
                r.left = h - r1.bottom;
                r.top = r1.left;
                r.right = h - r1.top;
                r.bottom = r1.right;
                break;
        }
        return r;
    }

    /**
     * Undoes transformRect by applying the steps in reverse order: the rotation first, then the
     * flip. w and h are still the source frame's width and height. Example with w=100 and
     * orientation 90: (5,70,15,90) gives left=100-90=10, top=5, right=100-70=30, bottom=15. That
     * is the original (10,5,30,15).
     */
    static Rect transformRectInverse(Rect inr, int h, int w, int orientation, int flip) {
        if (inr == null) {
            return null;
        }
        Rect r = new Rect(inr);
        switch ((orientation + 360) % 360) {
            case 90:
                r.left = w - inr.bottom;
                r.top = inr.left;
                r.right = w - inr.top;
                r.bottom = inr.right;
                break;
            case 180:
            case -180:
                r.left = w - inr.right;
                r.right = w - inr.left;
                r.top = h - inr.bottom;
                r.bottom = h - inr.top;
                break;
            case 270:
                r.left = inr.top;
                r.top = h - inr.right;
                r.right = inr.bottom;
                r.bottom = h - inr.left;
                break;
        }
        // The flip must come after the rotation has been undone, because the mirror is taken
        // across the unrotated w and h.
        Rect r1 = new Rect(r);
        switch (flip) {
            case 1:
                r.left = w - r1.right;
                r.right = w - r1.left;
                break;
            case 2:
                r.top = h - r1.bottom;
                r.bottom = h - r1.top;
                break;
            case 3:
                r.left = w - r1.right;
                r.right = w - r1.left;
                r.top = h - r1.bottom;
                r.bottom = h - r1.top;
                break;
        }
        return r;
    }

    /**
     * Scale factor from image pixels to the frame. If the frame is strictly wider than tall, the
     * frame width is matched, otherwise the frame height. For 90 or 270 degrees the image's sides
     * are swapped first. Example with a 400x300 image and an 800x600 frame: orientation 0 gives
     * 800/400=2.0, while orientation 90 divides by the height, giving 800/300≈2.67. Float
     * division, so a zero image side yields infinity rather than an exception.
     */
    static float computeScale(int width, int height, int frameWidth, int frameHeight, int orientation) {
        int absOrientation = Math.abs(orientation);
        boolean isLandscapeImage = absOrientation == 90 || absOrientation == 270;
        if (!isLandscapeImage) {
            return frameWidth > frameHeight ? ((float) frameWidth) / ((float) width) : ((float) frameHeight) / ((float) height);
        } else {
            return frameWidth > frameHeight ? ((float) frameWidth) / ((float) height) : ((float) frameHeight) / ((float) width);
        }
    }

    /**
     * Scales an image-space rect into frame space, rounding each side to the nearest int. The size
     * is then bounded by the frame using adjustedOrientation, which may differ from the
     * orientation used for the scale. Example with scale 2: (-5,10,200,160) becomes
     * (0,20,400,320).
     */
    static Rect scaleRect(Rect inr, int width, int height, int frameWidth, int frameHeight, int orientation, int adjustedOrientation) {
        if (inr == null) {
            return null;
        }
        // A negative left or top is clamped to zero on the caller's own Rect, so the input is
        // changed in place before it is scaled. Right and bottom are not clamped.
        if (inr.left < 0) {
            inr.left = 0;
        }
        if (inr.top < 0) {
            inr.top = 0;
        }
        float scale = computeScale(width, height, frameWidth, frameHeight, orientation);
        Rect r = new Rect(Math.round(inr.left * scale), Math.round(inr.top * scale), Math.round(inr.right * scale), Math.round(inr.bottom * scale));
        clampRectToLimits(r, adjustedOrientation, frameWidth, frameHeight);
        return r;
    }

    /**
     * Same as scaleRect but for a RectF source. Negative left and top are zeroed on the caller's
     * RectF, and Math.round turns the scaled float sides into int pixels.
     */
    static Rect scaleRectFToRect(RectF inr, int width, int height, int frameWidth, int frameHeight, int orientation, int adjustedOrientation) {
        if (inr == null) {
            return null;
        }
        if (inr.left < 0.0f) {
            inr.left = 0.0f;
        }
        if (inr.top < 0.0f) {
            inr.top = 0.0f;
        }
        float scale = computeScale(width, height, frameWidth, frameHeight, orientation);
        Rect r = new Rect(Math.round(inr.left * scale), Math.round(inr.top * scale), Math.round(inr.right * scale), Math.round(inr.bottom * scale));
        clampRectToLimits(r, adjustedOrientation, frameWidth, frameHeight);
        return r;
    }

    /**
     * Float variant with the same zeroing of the caller's left and top and the same scale. The
     * sides are not rounded and not clamped to the frame.
     */
    static RectF toScaledRectF(Rect inr, int width, int height, int frameWidth, int frameHeight, int orientation) {
        if (inr == null) {
            return null;
        }
        if (inr.left < 0) {
            inr.left = 0;
        }
        if (inr.top < 0) {
            inr.top = 0;
        }
        float scale = computeScale(width, height, frameWidth, frameHeight, orientation);
        return new RectF(((float) inr.left) * scale, ((float) inr.top) * scale, ((float) inr.right) * scale, ((float) inr.bottom) * scale);
    }

    /**
     * Limits only the rect's size, by pulling right or bottom in; left and top never move. For 90
     * or 270 degrees the frame is treated as rotated, so the width is bounded by frameHeight and
     * the height by frameWidth.
     */
    static void clampRectToLimits(Rect rect, int orientation, int frameWidth, int frameHeight) {
        if (Math.abs(orientation) == 90 || Math.abs(orientation) == 270) {
            if (rect.width() > frameHeight) {
                rect.right = rect.left + frameHeight;
            }
            if (rect.height() > frameWidth) {
                rect.bottom = rect.top + frameWidth;
                return;
            }
            return;
        }
        if (rect.width() > frameWidth) {
            rect.right = rect.left + frameWidth;
        }
        if (rect.height() > frameHeight) {
            rect.bottom = rect.top + frameHeight;
        }
    }

    /**
     * Fits an image into the frame while keeping origSize's aspect ratio, using integer division.
     * Taller images start from the frame width, others from the frame height, and the result
     * shrinks to the other dimension if it overflows. Example with origSize 300x400 and a 600x700
     * frame: the width becomes 600 and the height 600*400/300=800, which is over 700. So the
     * height becomes 700 and the width 700*300/400=525. A zero side in origSize throws
     * ArithmeticException.
     */
    public static ImageSize computeFitSize(int angle, ImageSize origSize, int frameWidth, int frameHeight) {
        ImageSize size = new ImageSize(0, 0);
        int w = origSize.height;
        int h = origSize.width;
        if (w > h) {
            size.width = frameWidth;
            size.height = (size.width * w) / h;
            if (size.height > frameHeight) {
                size.height = frameHeight;
                size.width = (size.height * h) / w;
            }
        } else {
            size.height = frameHeight;
            size.width = (size.height * h) / w;
            if (size.width > frameWidth) {
                size.width = frameWidth;
                size.height = (size.width * w) / h;
            }
        }
        return size;
    }

    /**
     * Returns a mutable ARGB_8888 copy of source; source itself is neither modified nor recycled.
     * An OutOfMemoryError during the copy is swallowed and leaves the result null.
     */
    static Bitmap copyBitmapAndRelease(Bitmap source, Bitmap reused) {
        Bitmap copy = null;
        if (source != null) {
            try {
                copy = source.copy(Bitmap.Config.ARGB_8888, true);
            } catch (OutOfMemoryError e) {
            }
        }
        // reused is recycled only when a copy was made and reused is a different object from
        // source. A failed copy therefore keeps the caller's previous bitmap alive, and recycling
        // never destroys the pixels just copied.
        if (!(copy == null || reused == source)) {
            BitmapHelper.recycleBitmap(reused);
        }
        return copy;
    }

    /**
     * Largest frame-fitting size made of whole alignment units with equal unit counts in both
     * directions, so the result keeps the alignment's aspect ratio. Example with a 1000x700 frame
     * and 4x3 alignment: the frame rounds down to 1000x699, which is 250 by 233 units. The width
     * drops to 233*4=932, giving 932x699. A zero alignment side throws ArithmeticException.
     */
    static ImageSize computeAlignedSize(int frameWidth, int frameHeight, int alignmentWidth, int alignmentHeight, int orientation) {
        // For 90 or 270 degrees the alignment ratio is swapped so that it matches the rotated
        // frame.
        if (Math.abs(orientation) == 90 || Math.abs(orientation) == 270) {
            int temp = alignmentWidth;
            alignmentWidth = alignmentHeight;
            alignmentHeight = temp;
        }
        ImageSize size = new ImageSize((frameWidth / alignmentWidth) * alignmentWidth, (frameHeight / alignmentHeight) * alignmentHeight);
        int w = size.width / alignmentWidth;
        int h = size.height / alignmentHeight;
        // The larger unit count is cut to the smaller one. Only width or only height shrinks, so
        // the size never grows past the rounded frame.
        if (w != h) {
            if (w > h) {
                size.width = h * alignmentWidth;
            } else {
                size.height = w * alignmentHeight;
            }
        }
        return size;
    }

    /**
     * Rotates with no flip. If BitmapHelper returns a new bitmap, source is recycled and must not
     * be used again. Unlike shiftBitmap, the helper is called even for 0 degrees. A null source
     * returns null.
     */
    static Bitmap rotateBitmapBy(Bitmap source, int degrees) {
        Bitmap dst = source;
        if (source != null) {
            dst = BitmapHelper.rotateAndFlip(source, degrees, 0);
            if (dst != source) {
                BitmapHelper.recycleBitmap(source);
            }
        }
        return dst;
    }

    /**
     * Applies rotation and flip only when at least one of them is nonzero; otherwise src comes
     * back untouched. src is recycled only when a distinct bitmap was produced.
     */
    static Bitmap shiftBitmap(Bitmap src, int degrees, int flip) {
        if (src != null && (degrees != 0 || flip != 0)) {
            Bitmap dst = BitmapHelper.rotateAndFlip(src, degrees, flip);
            if (dst != src) {
                BitmapHelper.recycleBitmap(src);
                return dst;
            }
        }
        return src;
    }

    /**
     * Decodes an image file to fit a width by height box given in displayed orientation, then
     * turns it upright according to its EXIF orientation code. Pixel depth is ARGB_8888 on devices
     * that SizeUtils reports as high end, otherwise RGB_565. The result is null if decoding fails.
     */
    static Bitmap loadSampledBitmap(String path, int width, int height, ImageSize size, int exifOrientation) {
        boolean isPortrait;
        // EXIF codes 5 to 8 store the image transposed relative to its display. Swapping width and
        // height lets the box limit the stored pixels before they are rotated.
        if (exifOrientation == 6 || exifOrientation == 8) {
            isPortrait = true;
        } else {
            isPortrait = false;
        }
        if (exifOrientation == 5 || exifOrientation == 7) {
            isPortrait = true;
        }
        if (isPortrait) {
            int temp = width;
            width = height;
            height = temp;
        }
        Bitmap.Config config;
        // Decoding is capped and scaled down whenever no size is known, or the known size reaches
        // the box in either dimension. Only an image strictly smaller than the box on both sides
        // is decoded at full size, in the branch below.
        if (size == null || size.width >= width || size.height >= height) {
            // The decode budget is the smaller of a sixteenth of the heap limit and four bytes per
            // target pixel. Example: a 1000x800 box allows 3,200,000 bytes unless maxMemory/16 is
            // lower.
            long maxInputByte = Math.min(Runtime.getRuntime().maxMemory() / 16, (long) (width * height * 4));
            if (SizeUtils.isHighEndDevice()) {
                config = Bitmap.Config.ARGB_8888;
            } else {
                config = Bitmap.Config.RGB_565;
            }
            Bitmap scaled = null;
            Bitmap decoded = BitmapHelper.decodeWithMemoryLimit(path, maxInputByte, config);
            if (decoded != null) {
                scaled = BitmapHelper.scaleInside(decoded, width, height);
                // The intermediate decode is recycled only when scaleInside returned a new bitmap,
                // so the returned bitmap is never freed here.
                if (decoded != scaled) {
                    decoded.recycle();
                }
            }
            return applyExifOrientation(exifOrientation, scaled);
        }
        if (SizeUtils.isHighEndDevice()) {
            config = Bitmap.Config.ARGB_8888;
        } else {
            config = Bitmap.Config.RGB_565;
        }
        return applyExifOrientation(exifOrientation, BitmapHelper.decodeWithConfig(path, config));
    }

    /**
     * Turns an EXIF orientation code into a rotation and a flip state for shiftBitmap, following
     * the EXIF standard's eight codes. Codes 2 and 5 pass state -1, and codes 4 and 7 pass -2.
     * Codes 0 and 1, a null bitmap, and codes the switch does not list all return the bitmap as
     * is.
     */
    private static Bitmap applyExifOrientation(int orientation, Bitmap bmp) {
        if (bmp == null || 1 == orientation || 0 == orientation) {
            return bmp;
        }
        int r = 0;
        int state = 0;
        switch (orientation) {
            case 3:
                r = 180;
                break;
            case 2:
                state = -1;
                break;
            case 4:
                state = -2;
                break;
            case 5:
                state = -1;
                r = 90;
                break;
            case 6:
                r = 90;
                break;
            case 7:
                state = -2;
                r = 90;
                break;
            case 8:
                r = 270;
                break;
        }
        return shiftBitmap(bmp, r, state);
    }

    /**
     * Applies the same EXIF code table as applyExifOrientation to an EditEngine, but passes flip
     * values 1 and 2 instead of -1 and -2. A null engine is ignored.
     */
    public static void applyOrientationToEngine(EditEngine eng, int orientation) {
        if (eng != null) {
            int rotation = 0;
            int flip = 0;
            switch (orientation) {
                case 3:
                    rotation = 180;
                    break;
                case 2:
                    flip = 1;
                    break;
                case 4:
                    flip = 2;
                    break;
                case 5:
                    flip = 1;
                    rotation = 90;
                    break;
                case 6:
                    rotation = 90;
                    break;
                case 7:
                    flip = 2;
                    rotation = 90;
                    break;
                case 8:
                    rotation = 270;
                    break;
            }
            // The rotation is sent before the flip, and each call is made only when its value is
            // nonzero, so codes 0 and 1 leave the engine untouched.
            if (rotation != 0) {
                eng.rotate(rotation);
            }
            if (flip != 0) {
                eng.flip(flip);
            }
        }
    }

    public static PointF midpoint(PointF a, PointF b) {
        return new PointF((a.x + b.x) / 2.0f, (a.y + b.y) / 2.0f);
    }

    /**
     * Angle in radians, from 0 to π, at the first point between the rays to the second and third
     * points. It comes from the law of cosines: cos = (AB²+AC²−BC²)/(2·AB·AC). Example with points
     * (0,0), (1,0) and (0,1): (1+1−2)/2=0, and acos(0)≈1.5708.
     */
    public static float angleBetween(float theX1, float theY1, float theX2, float theY2, float theX3, float theY3) {
        float BC2 = ((theX3 - theX2) * (theX3 - theX2)) + ((theY3 - theY2) * (theY3 - theY2));
        float AB2 = ((theX1 - theX2) * (theX1 - theX2)) + ((theY1 - theY2) * (theY1 - theY2));
        float AC2 = ((theX3 - theX1) * (theX3 - theX1)) + ((theY3 - theY1) * (theY3 - theY1));
        // If the first point coincides with either other point the angle is undefined, so 0 is
        // returned instead of dividing by zero.
        if (AB2 == 0.0f) {
            return 0.0f;
        }
        if (AC2 == 0.0f) {
            return 0.0f;
        }
        double angle = ((double) ((AB2 + AC2) - BC2)) / (Math.sqrt((double) (AB2 * AC2)) * 2.0d);
        // Float rounding can push the cosine slightly past ±1, where Math.acos would return NaN.
        // Clamping keeps the result finite.
        if (angle > 1.0d) {
            angle = 1.0d;
        } else if (angle < -1.0d) {
            angle = -1.0d;
        }
        return (float) Math.acos(angle);
    }
}
