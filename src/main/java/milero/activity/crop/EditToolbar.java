/*
 * Builds and drives the scrolling tool strips of an image-editing screen: effect categories,
 * adjust sliders, crop ratios, rotate and flip, tilt-shift and decolor choices. initViews takes
 * the panel containers out of one inflated layout. Each build*Panel method records its panel as
 * current through showPanel, empties the panel's content layout and fills it with views tagged
 * with EditItem or EffectInfo[] data. Category and label clicks go to the inner ToolClickListener,
 * which puts a generated view in front of the effect or adjust sub-panel and reports to the
 * SelectionListener. Thumbnails come from loadBitmap, which keeps them in a soft-reference cache
 * until release recycles them.
 */
package milero.activity.crop;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import app.util.ApplicationUtils;
import app.util.BitmapHelper;

import app.effect.EffectInfo;
import app.effect.EffectManager;

import com.quavovel.EffectView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import milero.R;
import milero.activity.EditActivity;

/**
 * An instance belongs to one EditActivity; after release the panel fields are null and initialized
 * is false, so the next build*Panel call inflates fresh panels through initViews.
 */
public class EditToolbar {

    /**
     * Computed once when the class loads; used as both the left and right margin of every effect
     * thumbnail.
     */
    private static final int itemMargin = ApplicationUtils.dpToPx(15);
    /**
     * Static, so the counter is shared by all instances; each generated view takes the current
     * value and bumps it, so views made in one process get distinct ids.
     */
    private static int nextViewId = 0x001A2B;
    /**
     * Created the first time a locked item is built and then reused for every locked item;
     * recycled in release.
     */
    private Bitmap newBadge;
    /**
     * Keyed by thumbnail file name; the soft references let the collector clear entries, and
     * getCachedBitmap drops those when it finds them.
     */
    private HashMap<String, SoftReference<Bitmap>> bitmapCache;
    private ToolClickListener clickHandler;
    private HorizontalScrollView topScroll;
    private ViewGroup effectPanel;
    private ViewGroup presetPanel;
    private ViewGroup adjustPanel;
    private ViewGroup cropPanel;
    private ViewGroup rotatePanel;
    private ViewGroup beautyPanel;
    private HorizontalScrollView decolorScroll;
    private HorizontalScrollView tiltShiftPanel;
    private ImageView previewImage;
    private TextView labelView;
    private ViewGroup effectSubPanel;
    private ViewGroup adjustSubPanel;
    /**
     * Set by setEffectScroll; when a later category click leaves currentToolId equal to this, the
     * new strip is scrolled to effectIndex.
     */
    private int scrollTargetId;
    private EditActivity activity;
    /**
     * Last panel given to showPanel; resetPanel and the click handler use it to decide which
     * sub-panel to keep.
     */
    private View currentPanel;
    private Bitmap baseBitmap;
    private Bitmap overlayBitmap;
    /**
     * -1 means unset, and showPanel leaves the panel's layout height alone until setPanelHeight
     * supplies a positive value.
     */
    private int panelHeight = -1;
    private int itemWidth;
    private int itemHeight;
    /**
     * Default 5 against the default 68 size is the same 5/68 ratio that setPanelHeight keeps.
     */
    private int itemPadding = 5;
    private View.OnClickListener clickListener;
    private SelectionListener selectionListener;
    private EffectView selectedEffectView;
    private int groupWidth;
    private int listWidth;
    /**
     * When set, these views act as one group: selectView clears or highlights all of them
     * together.
     */
    private EffectView[] effectViews;
    /**
     * Category id to category view, filled by buildEffectPanel; selectView highlights the entry
     * whose key equals selectedEffectId.
     */
    private Map<Integer, EffectView> effectViewMap;
    private EffectView selectedBeautyView;
    /**
     * The beauty item with count 0 seen last by createEffectItem; resetSelections selects it
     * again.
     */
    private EffectView defaultBeautyView;
    private RadioButton firstRadio;
    private RadioButton lastRadio;
    private int rotateIndex;
    private int effectIndex;
    private int flipIndex;
    private RadioButton flipRadio;
    private RadioButton rotateRadio;
    /**
     * Count of the most recently selected item; createEffectItem highlights a new thumbnail whose
     * count matches it.
     */
    private int selectedToolId;
    private int currentToolId;
    private String savedTitle;
    private boolean initialized;
    /**
     * Category of the last clicked category view, taken in handleClick from the first EffectInfo
     * of its tag.
     */
    private int selectedEffectId;
    /**
     * Subtracted from the item width when sizing effect thumbnails and their decoded bitmaps.
     */
    private int itemInset;

    /**
     * Item sizes start at 68 and stay there until setPanelHeight rescales them; initViews runs
     * here, so the panels exist before any build call.
     */
    public EditToolbar(EditActivity activity, View.OnClickListener clickListener,
                       SelectionListener selectionListener) {
        super();
        this.activity = activity;
        this.clickListener = clickListener;
        this.selectionListener = selectionListener;
        itemWidth = 68;
        itemHeight = 68;
        initViews();
        this.effectViewMap = new HashMap<>();
        itemInset = ApplicationUtils.dpToPx(20);
    }

    /**
     * Recycles every bitmap still held by a cache entry, then empties the map so no later lookup
     * returns a recycled bitmap.
     */
    private void clearBitmapCache() {
        Collection<SoftReference<Bitmap>> bitmaps = bitmapCache.values();
        for (SoftReference<Bitmap> b : bitmaps) {
            if (null != b) {
                BitmapHelper.recycleBitmap(b.get());
            }
        }
        bitmapCache.clear();
    }

    /**
     * Inflates the shared layout once and keeps only references to its panels; the panels start
     * disabled.
     */
    private void initViews() {
        bitmapCache = new HashMap<>();
        clickHandler = new ToolClickListener();
        ViewGroup dummy = (ViewGroup) activity.getLayoutInflater().inflate(R.layout.linear_layout,
                null);
        topScroll = (HorizontalScrollView) dummy.findViewById(R.id.edit_content_layout);
        effectPanel = (ViewGroup) dummy.findViewById(R.id.panel_effect);
        presetPanel = (ViewGroup) dummy.findViewById(R.id.panel_adjust_preset);
        adjustPanel = (ViewGroup) dummy.findViewById(R.id.panel_adjust);
        cropPanel = (ViewGroup) dummy.findViewById(R.id.panel_crop);
        rotatePanel = (ViewGroup) dummy.findViewById(R.id.panel_rotate);
        beautyPanel = (ViewGroup) dummy.findViewById(R.id.panel_beauty);
        decolorScroll = (HorizontalScrollView) dummy.findViewById(R.id.panel_decolor);
        tiltShiftPanel = (HorizontalScrollView) dummy.findViewById(R.id.panel_tiltshift);
        topScroll.setEnabled(false);
        effectPanel.setEnabled(false);
        presetPanel.setEnabled(false);
        beautyPanel.setEnabled(false);
        decolorScroll.setEnabled(false);
        tiltShiftPanel.setEnabled(false);
        adjustPanel.setEnabled(false);
        cropPanel.setEnabled(false);
        rotatePanel.setEnabled(false);
        // Detaching the children from the throwaway root lets each panel be added to another
        // parent later, since Android refuses addView for a view that already has a parent.
        dummy.removeAllViews();
        // Lets each build method detect that release has run and rebuild the panels first.
        initialized = true;
    }

    /**
     * Adds four label views, for level, brightness, contrast and saturation, with counts 0 to 3;
     * their clicks go to the inner handler, which opens a slider for the tapped item.
     */
    public View buildAdjustPanel() {
        if (!initialized) {
            initViews();
        }
        showPanel(adjustPanel);
        // The child kept in place when a slider is put into this panel, and shown again when the
        // slider goes away.
        adjustSubPanel = (ViewGroup) adjustPanel.findViewById(R.id.adjust_stub);
        ViewGroup adjustLayout = (ViewGroup) adjustPanel.findViewById(R.id.adjust_content_layout);
        // Emptied first so building the panel twice does not duplicate its buttons.
        adjustLayout.removeAllViews();
        EditItem[] items = new EditItem[4];
        items[0] = new EditItem(EditItem.EditTool.ADJUST, R.string.status_level, R.drawable
                .filter_adjust_level, 0);
        items[1] = new EditItem(EditItem.EditTool.ADJUST, R.string.status_brightness,
                R.drawable.filter_adjust_brightness, 1);
        items[2] = new EditItem(EditItem.EditTool.ADJUST, R.string.status_contrast, R.drawable
                .filter_adjust_contrast, 2);
        items[3] = new EditItem(EditItem.EditTool.ADJUST, R.string.status_saturation, R.drawable
                .filter_adjust_saturation, 3);
        for (EditItem item : items) {
            adjustLayout.addView(createLabelView(item));
        }
        return adjustPanel;
    }

    /**
     * Adds five radio buttons: count 0 for the raw ratio and 1 to 4 for the 1:1, 4:3, 16:9 and 2:1
     * ratios; their clicks go to the caller's listener.
     */
    public View buildCropPanel() {
        if (!initialized) {
            initViews();
        }
        showPanel(cropPanel);
        ViewGroup cropLayout = (ViewGroup) cropPanel.findViewById(R.id.crop_content_layout);
        cropLayout.removeAllViews();
        EditItem[] items = new EditItem[5];
        items[0] = new EditItem(EditItem.EditTool.CROP, R.string.crop_raw, R.drawable.edit_raw, 0);
        items[1] = new EditItem(EditItem.EditTool.CROP, R.string.aspect_1_1, R.drawable.aspect_1_1,
                1);
        items[2] = new EditItem(EditItem.EditTool.CROP, R.string.aspect_4_3, R.drawable.aspect_4_3
                , 2);
        items[3] = new EditItem(EditItem.EditTool.CROP, R.string.aspect_16_9, R.drawable
                .aspect_16x9, 3);
        items[4] = new EditItem(EditItem.EditTool.CROP, R.string.aspect_2_1, R.drawable.aspect_2_1,
                4);
        for (EditItem item : items) {
            cropLayout.addView(createToolButton(item));
        }
        return cropPanel;
    }

    /**
     * Items become squares of the panel height with padding scaled by 5/68 in integer math: a
     * height of 136 gives padding 10, a height of 100 gives 500 / 68 = 7. Only views and panels
     * made after this call use the new sizes.
     */
    public void setPanelHeight(int height) {
        panelHeight = height;
        itemHeight = panelHeight;
        itemWidth = itemHeight;
        itemPadding = itemWidth * 5 / 68;
    }

    /**
     * Adds one category tile per id from FilterUtils.getFilterIds and resets the selected tool and
     * category to 0; the map is not cleared, so rebuilding replaces tiles under the same keys.
     */
    public View buildEffectPanel() {
        if (!initialized) {
            initViews();
        }
        showPanel(effectPanel);
        effectSubPanel = (ViewGroup) effectPanel.findViewById(R.id.effect_sub_panel);
        ViewGroup effectLayout = (ViewGroup) effectPanel.findViewById(R.id.effect_content_layout);
        effectLayout.removeAllViews();
        ArrayList<Integer> filters = FilterUtils.getFilterIds();
        selectedToolId = 0;
        selectedEffectId = 0;
        for (int i = 0; i < filters.size(); i++) {
            EffectInfo[] effects;
            // The Integer from the list is unboxed, so this compares values; this id takes its
            // effects from FilterUtils.presets instead of EffectManager.
            if (filters.get(i) == 10009) {
                effects = FilterUtils.presets;
            } else {
                effects = EffectManager.getEffectsForGroup(filters.get(i));
            }
            // The tile is tagged with the category's effects, which handleClick later expands into
            // a row of thumbnails.
            EffectView view = createEffectView(filters.get(i), effects);
            effectViewMap.put(filters.get(i), view);
            effectLayout.addView(view);
        }
        return effectPanel;
    }

    /**
     * Adds two rotate and two flip radio buttons.
     */
    public View buildRotatePanel() {
        if (!initialized) {
            initViews();
        }
        showPanel(rotatePanel);
        ViewGroup rotateLayout = (ViewGroup) rotatePanel.findViewById(R.id.rotate_content_layout);
        rotateLayout.removeAllViews();

        EditItem[] items = new EditItem[4];
        items[0] = new EditItem(EditItem.EditTool.ROTATE, R.string.rotate_ccw, R.drawable
                .ic_img_rotate);
        // The rotate items carry their turn angle in the level, here counter-clockwise.
        items[0].setLevel(-90);
        items[1] = new EditItem(EditItem.EditTool.ROTATE, R.string.rotate_cw, R.drawable
                .ic_img_rotate_cw);
        // rotate right 90 degree
        items[1].setLevel(90);
        items[2] = new EditItem(EditItem.EditTool.FLIP, R.string.flip_horizontal, R.drawable
                .ic_img_flip);
        items[2].setIndex(1);
        items[3] = new EditItem(EditItem.EditTool.FLIP, R.string.flip_vertical, R.drawable
                .ic_img_flip_v);
        items[3].setLevel(2);

        for (EditItem item : items) {
            rotateLayout.addView(createToolButton(item));
        }
        return rotatePanel;
    }

    /**
     * Adds six tilt-shift buttons from three parallel arrays, which must stay the same length.
     */
    public View buildTiltShiftPanel() {
        if (!initialized) {
            initViews();
        }
        showPanel(tiltShiftPanel);
        ViewGroup shiftLayout = (ViewGroup) tiltShiftPanel.findViewById(R.id
                .tiltshift_content_layout);
        shiftLayout.removeAllViews();

        int[] txtIds = { R.string.pano_disabled, R.string.tiltshift_left, R.string.tiltshift_right
                , R.string.crop_raw, R.string.tiltshift_up, R.string.tiltshift_down };
        int[] iconIds = { R.drawable.tilt_off, R.drawable.tilt_left, R.drawable.tilt_right, R
                .drawable.tilt_middle, R.drawable.tilt_up, R.drawable.tilt_down };
        // Display order and index differ: the second button (left) carries 3, the third (right) 2,
        // the fourth (middle) 1, the fifth (up) 5 and the sixth (down) 4.
        int[] indices = new int[] { 0, 3, 2, 1, 5, 4 };
        for (int idx = 0; idx < txtIds.length; idx++) {
            EditItem item = new EditItem(EditItem.EditTool.TILTSHIFT, txtIds[idx], iconIds[idx],
                    indices[idx]);
            shiftLayout.addView(createToolButton(item));
        }
        return tiltShiftPanel;
    }

    /**
     * Checks the rotate radio when one is set and zeroes the index that controls where the rotate
     * strip scrolls.
     */
    public void resetRotateSelection() {
        if (rotateRadio != null) {
            rotateRadio.setChecked(true);
        }
        rotateIndex = 0;
    }

    /**
     * Restores the default state of every strip; lastRadio is checked last, after the rotate and
     * flip resets.
     */
    public void resetSelections() {
        if (firstRadio != null) {
            firstRadio.setChecked(true);
        }
        if (effectViews != null) {
            // Only the first non-null view is selected; the break stops the loop there.
            for (EffectView v : effectViews) {
                if (v != null) {
                    selectView(v);
                    break;
                }
            }
        }
        effectIndex = 0;
        if (defaultBeautyView != null) {
            selectView(defaultBeautyView);
        }
        resetFlipSelection();
        resetRotateSelection();
        if (lastRadio != null) {
            lastRadio.setChecked(true);
        }
    }

    public void resetFlipSelection() {
        if (flipRadio != null) {
            flipRadio.setChecked(true);
        }
        flipIndex = 0;
    }

    /**
     * Recycles the owned bitmaps and the cache, then drops the panel references; clearing
     * initialized makes the next build call run initViews again.
     */
    public void release() {
        BitmapHelper.recycleBitmap(baseBitmap);
        BitmapHelper.recycleBitmap(overlayBitmap);
        BitmapHelper.recycleBitmap(newBadge);
        clearBitmapCache();
        baseBitmap = overlayBitmap = newBadge = null;
        topScroll = null;
        effectPanel = presetPanel = adjustPanel = cropPanel = rotatePanel = beautyPanel = null;
        initialized = false;
    }

    /**
     * Adds two decolor buttons whose counts come straight from the constructor arguments; unlike
     * the other builders it also enables its scroll view.
     */
    public View buildDecolorPanel() {
        if (!initialized) {
            initViews();
        }
        showPanel(decolorScroll);
        ViewGroup decolorLayout = (ViewGroup) decolorScroll.findViewById(R.id.decolor_content_layout);
        decolorLayout.removeAllViews();

        EditItem item = new EditItem(EditItem.EditTool.DECOLOR, R.string.black, R.drawable
                .filter_decolor_bw, 63);
        decolorLayout.addView(createToolButton(item));

        item = new EditItem(EditItem.EditTool.DECOLOR, R.string.sepia, R.drawable.filter_sepia,
                75);
        decolorLayout.addView(createToolButton(item));
        decolorScroll.setEnabled(true);
        return decolorScroll;
    }

    /**
     * Builds a category tile tagged with its EffectInfo[], which marks it for the category branch
     * of handleClick. The label is the preset string for id 10009, otherwise the group's string,
     * or its resource id when the string is null. The content image is decoded from resources on
     * every call.
     */
    public EffectView createEffectView(int categoryid, EffectInfo[] effects) {
        EffectView item = new EffectView(activity);
        item.setGravity(Gravity.CENTER);
        item.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        item.setTextColor(Color.WHITE);
        item.setWidth(itemWidth);
        item.setHeight(itemHeight);
        item.setPadding(itemPadding, itemPadding, itemPadding, itemPadding);
        item.setContent(BitmapFactory.decodeResource(activity.getResources(),
                R.drawable.ic_transparent));
        // A fresh generated id keeps tiles apart, because they are not inflated with ids of their
        // own.
        item.setId(nextViewId++);
        item.setTag(effects);
        if (categoryid == 10009) {
            item.setText(R.string.preset);
        } else if (EffectManager.groupsById.get(categoryid).stringValue == null) {
            item.setText(EffectManager.groupsById.get(categoryid).intValue);
        } else {
            item.setText(EffectManager.groupsById.get(categoryid).stringValue);
        }
        item.setOnClickListener(clickHandler);
        return item;
    }

    /**
     * Builds one effect thumbnail from an item: the text is the item's string when getType is 0,
     * otherwise the getType resource. The view is narrower than the item width by itemInset, its
     * image is the thumbnail named by getLabel, and it is highlighted when its count equals
     * selectedToolId.
     */
    private View createEffectItem(EditItem item) {
        EffectView view = new EffectView(activity);
        view.setGravity(Gravity.BOTTOM);
        if (0 == item.getType()) {
            view.setText(item.getText());
        } else {
            view.setText(item.getType());
        }
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        view.setTextColor(Color.WHITE);
        view.setWidth(itemWidth - itemInset);
        view.setHeight(itemHeight);
        view.setPadding(itemPadding, itemPadding, itemPadding, itemPadding);

        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(itemWidth - itemInset, itemHeight);
        // Applied through LinearLayout params, so the parent must be a LinearLayout for the
        // margins to take effect.
        layout.leftMargin = layout.rightMargin = itemMargin;
        view.setLayoutParams(layout);

        view.setContent(loadBitmap(item.getLabel()));
        if (selectedToolId == item.getCount()) {
            view.setSelected(loadBitmap("effect_touch.png"));
        }
        view.setTag(item);
        view.setOnClickListener(clickListener);
        if (item.isLocked()) {
            // The badge shrinks by twice the padding in each dimension, so with padding 5 it is 10
            // px narrower and 10 px shorter than the resource.
            if (null == newBadge) {
                Bitmap src = BitmapFactory.decodeResource(activity.getResources(), R.drawable
                        .new_badge);
                newBadge = Bitmap.createScaledBitmap(src, src.getWidth() - 2 * itemPadding, src
                        .getHeight() - 2 * itemPadding, true);
                // createScaledBitmap may return the source itself, so the source is recycled only
                // when a distinct copy was made.
                if (src != newBadge && !src.isRecycled()) {
                    src.recycle();
                }
            }
            view.setNew(newBadge);
        }
        // A count-0 effect thumbnail is highlighted only if no effect with a non-zero count is
        // already selected; a count-0 beauty thumbnail becomes both the default and the current
        // beauty selection.
        if (0 == item.getCount()) {
            switch (item.getTool()) {
                case EFFECT:
                    boolean hasFilter = false;
                    if (selectedEffectView != null) {
                        EditItem tag = (EditItem) selectedEffectView.getTag();
                        if (tag != null && tag.getTool() == EditItem.EditTool.EFFECT &&
                                tag.getCount() != 0) {
                            hasFilter = true;
                        }
                    }
                    if (!hasFilter) {
                        selectedEffectView = (EffectView) view;
                        view.setSelected(loadBitmap("effect_touch.png"));
                    } else {
                        view.setSelected(null);
                        view.setTextColor(Color.WHITE);
                    }
                    break;
                case BEAUTY:
                    defaultBeautyView = selectedBeautyView = (EffectView) view;
                    view.setSelected(loadBitmap("effect_touch.png"));
                    break;
                default:
                    break;
            }
        }
        return view;
    }

    /**
     * Attaches the slide-in animation; handleClick pairs it with making the container visible.
     */
    private void slideIn(View v) {
        v.setAnimation(AnimationUtils.loadAnimation(activity, R.anim.slide_in_bottom));
    }

    /**
     * Remembers the current tool and a thumbnail index so that reopening this tool scrolls its
     * strip to that index.
     */
    public void setEffectScroll(int previous) {
        scrollTargetId = currentToolId;
        effectIndex = previous;
    }

    /**
     * Records the panel as current and applies the stored height when one has been set.
     */
    private void showPanel(View panel) {
        currentPanel = panel;
        if (panelHeight > 0) {
            ViewGroup.LayoutParams params = currentPanel.getLayoutParams();
            params.height = panelHeight;
            currentPanel.setLayoutParams(params);
        }
    }

    /**
     * Inflates the shared layout just to take its radio button, gives it a fresh id and the item
     * as its tag, shows item.getCode as the top drawable, and detaches it so the caller can add it
     * elsewhere.
     */
    private View createToolButton(EditItem item) {
        ViewGroup stub = (ViewGroup) activity.getLayoutInflater().inflate(R.layout.linear_layout,
                null);
        RadioButton button = (RadioButton) stub.findViewById(R.id.edit_item_button);
        button.setId(nextViewId++);
        button.setTag(item);
        button.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        if (0 == item.getType()) {
            button.setText(item.getText());
        } else {
            button.setText(item.getType());
        }
        button.setCompoundDrawablesWithIntrinsicBounds(0, item.getCode(), 0, 0);
        button.setOnClickListener(clickListener);
        stub.removeView(button);
        return button;
    }

    /**
     * Updates highlights after a click. Category tiles are highlighted by comparing their keys
     * with selectedEffectId, then either the effect or the beauty selection moves to the view.
     * selectedToolId takes the item's count before anything else.
     */
    public void selectView(View view) {
        if (view instanceof EffectView) {
            EditItem item = (EditItem) view.getTag();
            selectedToolId = item.getCount();
            if (item != null) {
                for (Map.Entry<Integer, EffectView> entry : effectViewMap.entrySet()) {
                    // The map key is unboxed, so this compares the id value.
                    if (selectedEffectId == entry.getKey()) {
                        effectViewMap.get(selectedEffectId).setSelected(loadBitmap
                                ("effect_touch.png"));
                        effectViewMap.get(selectedEffectId).setTextColor(activity.getResources()
                                .getColor(R.color.red_dark));
                    } else {
                        effectViewMap.get(entry.getKey()).setSelected(null);
                        effectViewMap.get(entry.getKey()).setTextColor(Color.WHITE);
                    }
                }
                if (item.getTool() == EditItem.EditTool.EFFECT) {
                    // inEffects tells whether the old selection belongs to the grouped
                    // effectViews, and inSelected whether the new view does; a group member clears
                    // or highlights the whole group instead of a single view.
                    boolean inEffects = false;
                    boolean inSelected = false;
                    if (selectedEffectView != null) {
                        if (effectViews != null) {
                            for (EffectView ev : effectViews) {
                                if (ev == selectedEffectView) {
                                    inEffects = true;
                                }
                                if (ev == view) {
                                    inSelected = true;
                                }
                            }
                        }
                        if (!inEffects) {
                            selectedEffectView.setSelected(null);
                            selectedEffectView.setTextColor(Color.WHITE);
                        } else {
                            for (EffectView ev : effectViews) {
                                if (ev != null) {
                                    ev.setSelected(null);
                                    ev.setTextColor(Color.WHITE);
                                }
                            }
                        }
                    }
                    selectedEffectView = (EffectView) view;
                    selectedEffectView.setPadding(itemPadding, itemPadding, itemPadding,
                            itemPadding);
                    if (!inSelected) {
                        selectedEffectView.setSelected(loadBitmap("effect_touch.png"));
                        selectedEffectView.setTextColor(activity.getResources().getColor(R.color
                                .red_dark));
                    } else {
                        for (EffectView ev : effectViews) {
                            if (null != ev) {
                                ev.setSelected(loadBitmap("effect_touch.png"));
                                ev.setTextColor(activity.getResources().getColor(R.color.red_dark));
                            }
                        }
                    }
                } else if (item.getTool() == EditItem.EditTool.BEAUTY) {
                    // Beauty selection is single: the old view loses its highlight before the new
                    // one gets it.
                    if (selectedBeautyView != null) {
                        selectedBeautyView.setSelected(null);
                        selectedBeautyView.setTextColor(Color.WHITE);
                    }
                    selectedBeautyView = (EffectView) view;
                    selectedBeautyView.setSelected(loadBitmap("effect_touch.png"));
                    selectedBeautyView.setTextColor(activity.getResources().getColor(R.color
                            .red_dark));
                }
            }
        } else if (view instanceof RadioButton) {
            // rotate and flip buttons are unchecked again after a click
            Object tag = view.getTag();
            if (tag instanceof EditItem) {
                EditItem item = (EditItem) tag;
                if (item.getTool() == EditItem.EditTool.ROTATE ||
                        item.getTool() == EditItem.EditTool.FLIP) {
                    ((RadioButton) view).setChecked(false);
                }
            }
        }
    }

    /**
     * Returns the cached bitmap when present; otherwise it decodes a square whose side is the item
     * width minus twice the padding and the inset, for example 136 - 20 - 40 = 76 px. Names
     * containing a path separator are read as files, others from assets under "effect/".
     */
    private Bitmap loadBitmap(String filename) {
        Bitmap bitmap = getCachedBitmap(filename);
        if (bitmap != null) return bitmap;
        int effectSize = itemWidth - 2 * itemPadding - itemInset;
        try {
            if (filename.contains(File.separator)) {
                // RGB_565 uses half the memory of ARGB_8888 but has no alpha channel, so it is
                // kept for devices that are not high-end.
                bitmap = BitmapHelper.decodeFit(filename, effectSize, effectSize, ApplicationUtils
                        .isHighEndDevice() ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
            } else {
                String assetPath = "effect" + File.separator + filename;
                InputStream is = activity.getAssets().open(assetPath);
                if (is != null) {
                    bitmap = BitmapHelper.decodeStreamFit(is, effectSize, effectSize, ApplicationUtils
                            .isHighEndDevice() ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
                }
            }
        } catch (IOException ex) {
            // A failed read is logged and leaves bitmap null, so nothing is cached and the next
            // call tries again.
            ex.printStackTrace();
        }
        if (null != bitmap) {
            cacheBitmap(filename, bitmap);
        }
        return bitmap;
    }

    private void slideOut(View view) {
        view.setAnimation(AnimationUtils.loadAnimation(activity, R.anim.slide_out_bottom));
    }

    /**
     * A value above 3 makes the flip strip scroll to its far end the next time it is opened.
     */
    public void setFlipIndex(int id) {
        flipIndex = id;
    }

    /**
     * Same construction as createToolButton, but with a plain TextView whose clicks go to the
     * inner handler, which opens a slider for the item.
     */
    private View createLabelView(EditItem item) {
        ViewGroup stub = (ViewGroup) activity.getLayoutInflater()
                .inflate(R.layout.linear_layout, null);
        TextView button = (TextView) stub.findViewById(R.id.adjust_button);
        button.setId(nextViewId++);
        button.setTag(item);
        if (0 == item.getType()) {
            button.setText(item.getText());
        } else {
            button.setText(item.getType());
        }
        button.setCompoundDrawablesWithIntrinsicBounds(0, item.getCode(), 0, 0);
        button.setOnClickListener(clickHandler);
        stub.removeView(button);
        return button;
    }

    /**
     * Builds the row of thumbnails for one category. The labelView field is replaced, so only the
     * newest group's label toggles the effect sub-panel; its FALSE tag means the sub-panel is
     * currently hidden.
     */
    private View createGroupView(EffectInfo[] effects, int effectId, View.OnClickListener listener, int
            width) {
        View v = createPlaceholder(effectId, width);
        ViewGroup layout = (ViewGroup) v.findViewById(R.id.effect_image_layout);
        labelView = (TextView) v.findViewById(R.id.label_view);
        labelView.setOnClickListener(clickHandler);
        labelView.setTag(Boolean.FALSE);
        addEffectItems(EditItem.EditTool.EFFECT, layout, effects, listener);
        return v;
    }

    /**
     * Inflates the shared layout and detaches its effect placeholder, so the returned view has no
     * parent.
     */
    private View createPlaceholder(int id, int width) {
        ViewGroup button = (ViewGroup) activity.getLayoutInflater()
                .inflate(R.layout.linear_layout, null);
        View stub = button.findViewById(R.id.effect_placeholder);
        button.removeView(stub);
        return stub;
    }

    /**
     * Makes one EditItem per EffectInfo: the plain name is used when the name resource id is 0,
     * otherwise the resource id; the thumbnail file and effect id go into the item as well.
     */
    private void addEffectItems(EditItem.EditTool tool, ViewGroup layout, EffectInfo[] ids, View
            .OnClickListener listener) {
        for (int i = 0; i < ids.length; i++) {
            EditItem item;
            if (ids[i].getNameResId() == 0) {
                item = new EditItem(tool, ids[i].getName(), ids[i].getThumbnailFile(), ids[i].getId(), false);
            } else {
                item = new EditItem(tool, ids[i].getNameResId(), ids[i].getThumbnailFile(), ids[i].getId(), false);
            }
            layout.addView(createEffectItem(item));
        }
    }

    /**
     * Returns null for an unknown key. A cleared or recycled entry is removed from the map, so the
     * following lookup misses and the bitmap is decoded again.
     */
    private Bitmap getCachedBitmap(String key) {
        SoftReference<Bitmap> ref = bitmapCache.get(key);
        if (null != ref) {
            Bitmap b = ref.get();
            if (null == b || b.isRecycled()) {
                bitmapCache.remove(key);
            }
            return b;
        }
        return null;
    }

    /**
     * Storing under an existing key recycles the bitmap it replaces.
     */
    private void cacheBitmap(String key, Bitmap bitmap) {
        SoftReference<Bitmap> oldRef = bitmapCache.put(key, new SoftReference<>(bitmap));
        if (null != oldRef) {
            BitmapHelper.recycleBitmap(oldRef.get());
        }
    }

    /**
     * Removes every child of the current panel except its sub-panel, shows the sub-panel again and
     * restores the default selections; other panels only get their selections reset.
     */
    public void resetPanel() {
        ViewGroup target = null;
        ViewGroup container = (ViewGroup) currentPanel;
        if (currentPanel == effectPanel) {
            target = effectSubPanel;
        } else if (currentPanel == adjustPanel) {
            target = adjustSubPanel;
        }
        if (target != null) {
            int N = container.getChildCount();
            // index points at the next child to look at and moves only past the kept sub-panel,
            // because each removal shifts later children left. For [slider, sub]: slider is
            // removed at 0, then sub is found at 0 and kept.
            for (int index = 0, i = 0; i < N; i++) {
                View child = container.getChildAt(index);
                if (child != target) {
                    container.removeView(child);
                } else {
                    index++;
                }
            }
            target.setVisibility(View.VISIBLE);
        }
        resetSelections();
    }

    /**
     * Sets the start of the 400 ms window in which animated clicks are ignored.
     */
    public void setLastClickTime(long when) {
        clickHandler.setLastClickTime(when);
    }

    public void setRotateIndex(int id) {
        rotateIndex = id;
    }

    public void clearPending(int index) {
    }

    /**
     * handleClick passes null for both views when it closes a sub-panel, the stored tool view and
     * null when it reopens one, and null plus the clicked view for any other click.
     */
    public interface SelectionListener {

        public void onSelectionChanged(View previous, View current, boolean animate);
    }

    /**
     * previousView holds the last rotate, flip or reset tool view and pendingView the last other
     * tool view; reopening a sub-panel reports one of them to the SelectionListener.
     */
    private class ToolClickListener implements View.OnClickListener {

        private View previousView;
        private View pendingView;

        private long lastClickTime = 0;

        void setLastClickTime(long when) {
            lastClickTime = when;
        }

        @Override
        public void onClick(View view) {
            handleClick(view, true);
        }

        /**
         * Animated clicks within 400 ms of the last handled click are dropped; calls with animate
         * false skip that check. The preview image and the group label toggle a sub-panel; every
         * other view builds or reuses the view for its tag and puts it in front of the current
         * panel's sub-panel.
         */
        public void handleClick(View view, boolean animate) {
            long time = System.currentTimeMillis();
            if (animate && time - lastClickTime < 400) return;
            if (view.getTag() instanceof EffectInfo[]) {
                EffectInfo[] ids = (EffectInfo[]) view.getTag();
                // Set before either branch runs, so selectView sees the category of the tile just
                // tapped.
                selectedEffectId = ids[0].category;
            }
            if (view == previewImage || view == labelView) {
                View previous = null;
                View current = null;
                ViewGroup container = null;
                // The preview image toggles the adjust sub-panel and the group label toggles the
                // effect sub-panel.
                boolean isEffectView = (view == previewImage);
                if (isEffectView) {
                    container = adjustSubPanel;
                } else {
                    container = effectSubPanel;
                }
                TextView status = (TextView) activity.findViewById(R.id.status_text);
                // Restores the title that was saved when the slider or group view was opened.
                status.setText(savedTitle);
                if (((Boolean) view.getTag()).booleanValue()) {
                    selectionListener.onSelectionChanged(previous, current, animate);
                    if (animate) {
                        slideOut(container);
                    }
                    container.setVisibility(View.GONE);
                } else {
                    current = isEffectView ? previousView : pendingView;
                    selectionListener.onSelectionChanged(current, previous, animate);
                    if (animate) {
                        slideIn(container);
                    }
                    container.setVisibility(View.VISIBLE);
                    // Every child of the shown sub-panel is enabled again before the user can tap
                    // it.
                    int N = container.getChildCount();
                    for (int i = 0; i < N; i++) {
                        View child = container.getChildAt(i);
                        if (child != null) {
                            child.setEnabled(true);
                        }
                    }
                }
                // The tag becomes the new visibility, so the next tap on this view does the
                // opposite.
                view.setTag(container.getVisibility() == View.VISIBLE);
            } else {
                View previous = null;
                View current = view;
                boolean addSubview = false;
                // Rotate, flip and reset tools leave currentToolId unchanged and are remembered as
                // previousView instead of pendingView.
                if (view.getId() == R.id.cat_rotate || view.getId() == R.id.cat_flip ||
                        view.getId() == R.id.cat_reset) {
                    addSubview = true;
                } else {
                    currentToolId = view.getId();
                }
                selectionListener.onSelectionChanged(previous, current, animate);
                // change contents to selected tool, also set listeners
                Object tag = view.getTag();
                // cache UI or add and remove according to selection
                if (tag != null && currentPanel != null) {
                    if (currentPanel instanceof ViewGroup) {
                        View mainView = null;
                        if (tag instanceof View) {
                            mainView = (View) tag;
                        } else if (tag instanceof EffectInfo[]) {
                            EffectInfo[] ids = (EffectInfo[]) tag;
                            mainView = createGroupView(ids, 0, clickListener, groupWidth);
                            TextView status = (TextView) activity.findViewById(R.id.status_text);
                            savedTitle = status.getText().toString();
                            int categoryId = ids[0].category;
                            if (categoryId == 10009) {
                                status.setText(R.string.preset);
                            } else if (EffectManager.groupsById.get(categoryId).stringValue == null) {
                                status.setText(EffectManager.groupsById.get(categoryId).intValue);
                            } else {
                                status.setText(EffectManager.groupsById.get(categoryId).stringValue);
                            }
                        } else if (tag instanceof EditItem[]) {
                            // The built list is stored back as the view's tag, so the next click
                            // on this view takes the View branch.
                            mainView = createPlaceholder(R.id.global_layout, listWidth);
                            ViewGroup layout = (ViewGroup) mainView
                                    .findViewById(R.id.global_layout_linear_layout);
                            for (EditItem item : (EditItem[]) tag) {
                                layout.addView(createToolButton(item));
                            }
                            view.setTag(mainView);
                        } else if (tag instanceof EditItem) {
                            EditItem item = (EditItem) tag;
                            ViewGroup stub = (ViewGroup) activity.getLayoutInflater()
                                    .inflate(R.layout.linear_layout, null);
                            RelativeLayout sliderLayout = (RelativeLayout) stub.findViewById(R.id
                                    .slider_layout);
                            stub.removeView(sliderLayout);
                            previewImage = (ImageView) sliderLayout.findViewById(R.id
                                    .preview_image_view);
                            previewImage.setOnClickListener(clickHandler);
                            previewImage.setTag(Boolean.FALSE);
                            SeekBar slider = (SeekBar) sliderLayout.findViewById(R.id
                                    .edit_slider_sb);
                            slider.setTag(tag);
                            activity.setupSeekBar(slider, item.getCount());
                            TextView status = (TextView) activity.findViewById(R.id.status_text);
                            savedTitle = status.getText().toString();
                            status.setText(item.getType());
                            mainView = sliderLayout;
                        }
                        if (mainView != null) {
                            ViewGroup container = (ViewGroup) currentPanel;
                            ViewGroup target = null;
                            if (currentPanel == effectPanel) {
                                target = effectSubPanel;
                            } else if (currentPanel == adjustPanel) {
                                target = adjustSubPanel;
                            }
                            // Same remove-all-but-the-sub-panel loop as resetPanel; the sub-panel
                            // is then hidden and the new view is placed first.
                            if (target != null) {
                                int N = container.getChildCount();
                                for (int index = 0, i = 0; i < N; i++) {
                                    View child = container.getChildAt(index);
                                    if (child != target) {
                                        container.removeView(child);
                                    } else {
                                        index++;
                                    }
                                }
                                if (animate) {
                                    slideOut(target);
                                }
                                target.setVisibility(View.GONE);
                                container.addView(mainView, 0);
                            }
                        }
                        if (addSubview) {
                            previousView = view;
                            if (mainView instanceof HorizontalScrollView) {
                                switch (view.getId()) {
                                    case R.id.cat_rotate:
                                        HorizontalScrollView stub = (HorizontalScrollView) mainView;
                                        // Scrolls to the strip's full width when the stored index
                                        // is above 3, otherwise to the start; for example
                                        // rotateIndex 5 shows the far end.
                                        stub.scrollTo(rotateIndex > 3 ? stub.getWidth() : 0, 0);
                                        break;
                                    case R.id.cat_flip:
                                        stub = (HorizontalScrollView) mainView;
                                        stub.scrollTo(flipIndex > 3 ? stub.getWidth() : 0, 0);
                                        break;
                                    default:
                                        break;
                                }
                            }
                        } else {
                            pendingView = view;
                            // Centers the stored thumbnail: with effectIndex 4 and itemWidth 68,
                            // scrollX is 272; a 400 px strip without padding gives (400 - 68) >> 1
                            // = 166, so it scrolls to 106. Subtraction binds tighter than the
                            // shift, so the whole difference is halved.
                            if (currentToolId == scrollTargetId && mainView instanceof HorizontalScrollView) {
                                HorizontalScrollView stub = (HorizontalScrollView) mainView;
                                int scrollX = effectIndex * itemWidth;
                                int offset = stub.getWidth() - stub.getPaddingLeft()
                                        - stub.getPaddingRight() - itemWidth >> 1;
                                stub.scrollTo(offset > 0 ? scrollX - offset : scrollX, 0);
                            }
                        }
                    }
                }
            }
            // Time is stamped after every handled click, including ones made with animate false.
            setLastClickTime(System.currentTimeMillis());
        }
    }
}
