/*
 * Builds and runs the bottom toolbars of the edit screen: effects, beauty, adjust, rotate, crop,
 * decolor and tilt-shift panels. init inflates one layout that holds every panel and detaches
 * them. Each get…ToolsView call makes its panel current, applies the tools height and refills its
 * buttons. Category and adjust buttons go to the inner click listener, which reads each button's
 * tag to swap a second-level panel in place of the category row. Tool buttons go to the activity's
 * listener. checkedView keeps the highlight state, and one soft-reference thumbnail cache, sized
 * from setHeight, serves all buttons until clear() empties it.
 */
package milero.activity.edit;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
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

import com.evrilia.EffectHelper;
import com.evrilia.EffectItem;
import com.quavovel.EffectView;
import com.utils.BitmapHelper;
import com.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import milero.activity.EditActivity;
import milero.activity.R;
import milero.activity.edit.EditItem.ItemType;

public class EditToolsHelper {
	private EditActivity mEditActivity;					//界面的所属的Activity
	private HorizontalScrollView mEnhanceToolsView;		//增强工具栏View
	private ViewGroup mEffectsToolsView;					//特效工具栏View
	private ViewGroup mBeautyToolsView;					//美颜工具栏View
	private ViewGroup mAdjustToolsView;					//调节工具栏View
	private ViewGroup mCropToolsView;					//裁剪工具栏View
	private ViewGroup mRotateToolsView;					//旋转工具栏View
	private ViewGroup mGeneralToolsView;					//编辑功能工具栏View
	private HorizontalScrollView mDecolorToolsView;		//抠绘工具栏View
	private HorizontalScrollView mTiltshiftToolsView;	//移轴工具栏View
	private ViewGroup edit_effects_switch_view_scroll;
	private ViewGroup edit_tools_adjust_scroll;
	private ViewGroup edit_general_switch_view;
	private TextView effectsLeftSwithBtn;               //左边Tab切换工具栏按钮，效果
	private ImageView generalLeftSwithBtn;               //左边Tab切换工具栏按钮，美化、剪裁
	/**
	 * Static counter shared by every instance and never reset. Each generated button takes the
	 * next value, so ids keep growing across rebuilds.
	 */
	private static int VIEW_ID = 6699;					//ID持续增加，防止id冲突
	
	private static final int EFFECT_VIEW_NAME_TEXT_SIZE = 12;
	private static final int EFFECT_VIEW_PADDING_ORG = 5;
	private static final int EFFECT_VIEW_WIDTH_ORG = 68;
	private static final int EFFECT_VIEW_HEIGHT_ORG = 68;
	/**
	 * Until setHeight runs, buttons use the 68 by 68 size with padding 5.
	 */
	private int effectViewPadding = EFFECT_VIEW_PADDING_ORG;
	private int effectViewWidth = EFFECT_VIEW_WIDTH_ORG;
	private int effectViewHeight = EFFECT_VIEW_HEIGHT_ORG;
	/**
	 * Left and right margin of each effect thumbnail button, fixed at 15dp.
	 */
	private static final int EFFECT_VIEW_MARGIN = Utils.dpToPixel(15);
	
	/**
	 * A value of -1 means setHeight has not run, so setCurrentTools leaves the panel's layout
	 * height as it is.
	 */
	private int toolsHeight = -1;

	private View currentTools;
	/**
	 * Width, 20dp, taken off effect buttons and their thumbnails, so an effect button is narrower
	 * than a category button.
	 */
	private int imageViewSpace;
	
	private Bitmap effectFrameBmp;
	private Bitmap effectTouchBmp;
	/**
	 * Shared "new" badge, decoded and scaled once on first use, then set on every new-item button
	 * until clear().
	 */
	private Bitmap mBitmapNew;
	
	private int rightGeneralToolBarLeftMargin;
	private int rightEffectsToolBarLeftMargin;
	
	/**
	 * Group type of the category last clicked. checkedView uses it to frame the matching entry of
	 * parentView.
	 */
	private int currentGroupId;
	private Map<Integer,EffectView> parentView;			//记录父亲组，用于高亮显示
	
	/**
	 * Called before a panel swap with the button being left, the button being entered, or null for
	 * either, plus whether to animate.
	 */
	public interface ToolsCategoryChangeListener {
		void beforeChange(View fromBtn, View toBtn, boolean needAnimal);
	}

	/**
	 * Thumbnails keyed by file name or asset name only. A bitmap decoded before a setHeight change
	 * keeps its old size until it is cleared or collected.
	 */
	private HashMap<String, SoftReference<Bitmap>> bitmapCache;
	
	private int currentEffectId; // 当前特效Id，用于选中高亮
	
	private int beautySelectedIndex;
	
	/**
	 * Category view id that effectsSelectedIndex belongs to. The listener restores the scroll
	 * position only when the same category is reopened.
	 */
	private int effectsSelectedCategoryViewID;
	private int currentCategoryViewID; //当前种类的id
	private int effectsSelectedIndex;

	private int cropSelectedIndex;
	
	private int adjustSelectedIndex;

	
	private View.OnClickListener effectsOnClickListener;
	private ToolsCategoryChangeListener categoryChangeListener;
	private CategoryOnClickListener categoryOnClickListener;
	private View lastClickEffectsBtn;
	private View lastClickGeneralBtn;
	
	private EffectView currentCheckedEffects;
	private EffectView currentCheckedBeauty;

	private RadioButton originalBtn_enhance;
	private EffectView[]  originalBtn_effects;
	private EffectView  originalBtn_beauty;
	private RadioButton originalBtn_general_adjust;
	private RadioButton originalBtn_general_crop;
	private RadioButton originalBtn_tiltshift;
	
	/**
	 * Title text saved before a second-level panel replaces it, and put back when the back button
	 * is pressed.
	 */
	private String categoryTitle;
	
	/**
	 * False after clear(), which makes the next get…ToolsView call inflate fresh panels.
	 */
	private boolean initOK = false;
	
	
	/**
	 * The first listener handles tool buttons. The second is told before each category switch.
	 * init runs here, so the panels exist right after construction.
	 */
	public EditToolsHelper(EditActivity activity,View.OnClickListener effectsClickListener,
				ToolsCategoryChangeListener changeListener) {
		mEditActivity = activity;
		effectsOnClickListener = effectsClickListener;
		categoryChangeListener = changeListener;
		init();
		parentView = new HashMap<Integer, EffectView>();
		
		imageViewSpace = Utils.dpToPixel(20);
	}
	
	private void init() {
		bitmapCache = new HashMap<String, SoftReference<Bitmap>>();
		categoryOnClickListener = new CategoryOnClickListener();
		
		// The inflated root is used only as a container from which the panel views are taken.
		ViewGroup contentView = (ViewGroup) mEditActivity.getLayoutInflater().inflate(R.layout.edit_tools, null);
		
		mEnhanceToolsView = (HorizontalScrollView) contentView.findViewById(R.id.edit_tools_power);
		mEffectsToolsView = (ViewGroup) contentView.findViewById(R.id.edit_tools_effects);
		
		mBeautyToolsView = (ViewGroup) contentView.findViewById(R.id.edit_tools_beauty);
		mAdjustToolsView = (ViewGroup) contentView.findViewById(R.id.edit_tools_adjust);
		mCropToolsView = (ViewGroup) contentView.findViewById(R.id.edit_tools_crop);
		mRotateToolsView = (ViewGroup) contentView.findViewById(R.id.edit_tools_rotate);
		mGeneralToolsView = (ViewGroup) contentView.findViewById(R.id.edit_tools_general);
		mDecolorToolsView = (HorizontalScrollView) contentView.findViewById(R.id.edit_tools_decolor);
		mTiltshiftToolsView = (HorizontalScrollView) contentView.findViewById(R.id.edit_tools_tiltshift);

		// Every panel starts disabled. Only getDecolorToolsView enables its panel again.
		mEnhanceToolsView.setEnabled(false);

		mEffectsToolsView.setEnabled(false);
		mBeautyToolsView.setEnabled(false);
		mGeneralToolsView.setEnabled(false);
		mDecolorToolsView.setEnabled(false);
		mTiltshiftToolsView.setEnabled(false);

		mAdjustToolsView.setEnabled(false);
		mCropToolsView.setEnabled(false);
		mRotateToolsView.setEnabled(false);
		
		// Detaching the panels is needed because a view that still has a parent cannot be added to
		// another layout.
		contentView.removeAllViews();
		
		initOK = true;
	}
	
	/**
	 * Recycles the frame, touch and badge bitmaps and every cached thumbnail, then drops panel
	 * references. Views still showing those bitmaps must not draw again.
	 */
	public void clear(){
		BitmapHelper.recycle(effectFrameBmp);
		BitmapHelper.recycle(effectTouchBmp);
		BitmapHelper.recycle(mBitmapNew);
		clearAllBitmapCache();
		effectFrameBmp = null;
		effectTouchBmp = null;
		mBitmapNew = null;
		
		mEnhanceToolsView = null;
		mEffectsToolsView = null;
		mBeautyToolsView = null;
		mAdjustToolsView = null;
		mCropToolsView = null;
		mRotateToolsView = null;
		mGeneralToolsView = null;
		
		// The next get…ToolsView call sees false and rebuilds the panels through init.
		initOK = false;
	}
	
	/**
	 * Makes effect buttons square at the given height and scales padding by 5/68. For example,
	 * height 136 gives 136 by 136 with padding 10, and height 100 gives padding 7 after integer
	 * division. Call it before building panels, since buttons read these sizes when created.
	 */
	public void setHeight(int height) {
		toolsHeight = height;
		effectViewHeight = toolsHeight;
		effectViewWidth = effectViewHeight;
		effectViewPadding = EFFECT_VIEW_PADDING_ORG * effectViewHeight / EFFECT_VIEW_HEIGHT_ORG; //边框占总宽度的比例
	}
	
	public View getEffectsToolsView() {
		if (!initOK) {
			init();
		}
		setCurrentTools(mEffectsToolsView);

		// Kept in a field so the listener and cancelStoreContent can hide or keep this scroll row
		// while a sub-panel is shown.
		edit_effects_switch_view_scroll = (ViewGroup)mEffectsToolsView.findViewById(R.id.edit_effects_switch_view_scroll);
		ViewGroup edit_effects_switch_view = (ViewGroup)mEffectsToolsView.findViewById(R.id.edit_effects_switch_view);
		edit_effects_switch_view.removeAllViews();
		ArrayList<Integer> groupTypeList = EditUtils.getGroupTypeList();
		// Resetting both ids means no effect or group is highlighted when the row is rebuilt.
		currentEffectId = 0;
		currentGroupId = 0;
		EffectItem[] effectItems;
		for (int i = 0; i < groupTypeList.size(); i ++){
			// Group type 10009 takes its items from EditUtils.effect_enhance. Every other type is
			// looked up in EffectHelper.
			if (groupTypeList.get(i) == 10009){
				effectItems = EditUtils.effect_enhance;
			}else{
				effectItems = EffectHelper.getEditEffectItemsByType(groupTypeList.get(i));
			}
			EffectView v = getCategoryButton(groupTypeList.get(i), effectItems);
			// Keyed by group type, so a rebuild replaces the earlier button for each type.
			parentView.put(groupTypeList.get(i), v);//记录父亲组
			edit_effects_switch_view.addView(v);
		}

		return mEffectsToolsView;
	}
	
	/**
	 * The returned button carries the group's EffectItem array as its tag. When it is clicked, the
	 * inner listener reads that tag to build the group's effect list.
	 */
	public EffectView getCategoryButton(int type, EffectItem[] groupItem) {
		EffectView view = new EffectView(mEditActivity);
		
		view.setGravity(Gravity.CENTER);
		view.setTextSize(TypedValue.COMPLEX_UNIT_SP, EFFECT_VIEW_NAME_TEXT_SIZE);
		view.setTextColor(Color.WHITE);
		view.setWidth(effectViewWidth);
		view.setHeight(effectViewHeight);
		view.setPadding(effectViewPadding, effectViewPadding, effectViewPadding, effectViewPadding);
		view.setContent(BitmapFactory.decodeResource(mEditActivity.getResources(), R.drawable.filter_default));
		view.setId(VIEW_ID++);
		// Type 10009 uses the edit_power label. Other types need an entry in
		// EffectHelper.mEffectGroupMap. A non-zero string resource wins over the plain group name.
		view.setTag(groupItem);
		if (type == 10009){
			view.setText(R.string.edit_power);
		}else{
			int res = EffectHelper.mEffectGroupMap.get(type).mGroupNameRes;
			if (res == 0){
				view.setText(EffectHelper.mEffectGroupMap.get(type).mGroupName);
			} else {
				view.setText(EffectHelper.mEffectGroupMap.get(type).mGroupNameRes);
			}
		}
		view.setOnClickListener(categoryOnClickListener);
		return view;
	}

	public View getBeautyToolsView() {
		if (!initOK) {
			init();
		}
		setCurrentTools(mBeautyToolsView);
		ViewGroup layout = (ViewGroup) mBeautyToolsView.findViewById(R.id.edit_tools_beauty_layout);
		layout.removeAllViews();
		// Beauty items go straight to the activity's listener, with no second-level panel.
		this.getEffectScorallLayout(EditItem.ItemType.BEAUTY, layout, EditUtils.effect_beauty, effectsOnClickListener);
		return mBeautyToolsView;
	}
	
	public View getAdjustToolsView() {
		if (!initOK) {
			init();
		}
		setCurrentTools(mAdjustToolsView);
		edit_tools_adjust_scroll = (ViewGroup)mAdjustToolsView.findViewById(R.id.edit_tools_adjust_scroll);
		ViewGroup layout = (ViewGroup) mAdjustToolsView.findViewById(R.id.edit_tools_adjust_layout);
		layout.removeAllViews();
		// Adjust buttons are routed to the inner listener. It opens a seek bar panel for the
		// tapped item instead of applying it directly.
		EditItem[] items = new EditItem[] {
				new EditItem(ItemType.ADJUST, R.string.edit_adjust_luminance,
						R.drawable.edit_general_adjust_bright_i,0),
				new EditItem(ItemType.ADJUST, R.string.edit_adjust_contrast,
						R.drawable.edit_general_adjust_contrast_i,1),
				new EditItem(ItemType.ADJUST, R.string.edit_adjust_saturation,
						R.drawable.edit_general_adjust_saturation_i,2),
				new EditItem(ItemType.ADJUST, R.string.edit_adjust_sharpness,
						R.drawable.edit_general_adjust_sharp_i,3) };
		for (EditItem editItem : items) {
			View view = getAdjustToolsButton(editItem);
			layout.addView(view);
		}

		return mAdjustToolsView;
	}
	
	public View getRotateToolsView() {
		if (!initOK) {
			init();
		}
		setCurrentTools(mRotateToolsView);
		ViewGroup layout = (ViewGroup) mRotateToolsView.findViewById(R.id.edit_tools_rotate_layout);
		layout.removeAllViews();
		EditItem[] items = new EditItem[] {
				new EditItem(ItemType.ROTATE, R.string.edit_rotate_l, R.drawable.edit_general_whirl_left_i),
				new EditItem(ItemType.ROTATE, R.string.edit_rotate_r, R.drawable.edit_general_whirl_right_i),
				new EditItem(ItemType.FLIP, R.string.edit_flip_h, R.drawable.edit_general_whirl_level_i),
				new EditItem(ItemType.FLIP, R.string.edit_flip_v, R.drawable.edit_general_whirl_vertical_i) };
		// -90 turns left and 90 turns right. Rotate and flip buttons are unchecked again in
		// checkedView, so each press is a single action.
		items[0].setAngle(-90);   //逆时针
		items[1].setAngle(90);
		items[2].setFlipMode(1);   //水平镜像
		items[3].setAngle(2);
		// These buttons use the activity's listener directly.
		for (EditItem editItem : items) {
			View view = getToolsButton(editItem);
			layout.addView(view);
		}

		return mRotateToolsView;
	}
	
	public View getCropToolsView() {
		if (!initOK) {
			init();
		}
		setCurrentTools(mCropToolsView);
		ViewGroup layout = (ViewGroup) mCropToolsView.findViewById(R.id.edit_tools_crop_layout);
		layout.removeAllViews();
		// Five ratio buttons in display order. When cropSelectedIndex is above 3, the listener
		// scrolls the panel to its end.
		EditItem[] items = new EditItem[] {
				new EditItem(ItemType.CROP, R.string.edit_crop_free, R.drawable.edit_general_crop_free,0),
				new EditItem(ItemType.CROP, R.string.edit_crop_1_1, R.drawable.edit_general_crop_1_1,1),
				new EditItem(ItemType.CROP, R.string.edit_crop_4_3, R.drawable.edit_general_crop_4_3,2),
				new EditItem(ItemType.CROP, R.string.edit_crop_6_4, R.drawable.edit_general_crop_6_4, 3),
				new EditItem(ItemType.CROP, R.string.edit_crop_16_9, R.drawable.edit_general_crop_16_9,4) };
		
		for (EditItem itema : items) {
			View view = getToolsButton(itema);
			layout.addView(view);
		}

		return mCropToolsView;
	}
	
	public View getDecolorToolsView() {
		if (!initOK) {
			init();
		}
		setCurrentTools(mDecolorToolsView);
		ViewGroup layout = (ViewGroup) mDecolorToolsView.findViewById(R.id.edit_tools_decolor_layout);
		layout.removeAllViews();
		EditItem editItem;
		View view;
		// The numeric arguments are passed through unchanged to the activity's click handling.
		editItem = new EditItem(ItemType.DECOLOR,
				R.string.edit_decolor_retention,
				R.drawable.edit_colorsplash_retention_i, 63);
		view = getToolsButton(editItem);
		layout.addView(view);
		editItem = new EditItem(ItemType.DECOLOR,
				R.string.edit_decolor_remove,
				R.drawable.edit_colorsplash_remove_i, 75);
		view = getToolsButton(editItem);
		layout.addView(view);
		// Only this panel is enabled again after init disabled them all.
		mDecolorToolsView.setEnabled(true);

		return mDecolorToolsView;
	}
	
	public View getTiltshiftToolsView() {
		if (!initOK) {
			init();
		}
		setCurrentTools(mTiltshiftToolsView);
		ViewGroup layout = (ViewGroup) mTiltshiftToolsView.findViewById(R.id.edit_tools_tiltshift_layout);
		layout.removeAllViews();
		EditItem editItem;
		View view;
		int nameIds[] = new int[6];
		nameIds[0] = R.string.collage_none;
		nameIds[1] = R.string.edit_tiltshift_round;
		nameIds[2] = R.string.edit_tiltshift_oval;
		nameIds[3] = R.string.edit_crop_free;
		nameIds[4] = R.string.edit_tiltshift_transverse;
		nameIds[5] = R.string.edit_tiltshift_vertical;
		int iconIds[] = new int[6];
		iconIds[0] = R.drawable.edit_colorsplash_none_i;
		iconIds[1] = R.drawable.edit_colorsplash_round_i;
		iconIds[2] = R.drawable.edit_colorsplash_oval_i;
		iconIds[3] = R.drawable.edit_colorsplash_free_i;
		iconIds[4] = R.drawable.edit_colorsplash_transverse_i;
		iconIds[5] = R.drawable.edit_colorsplash_vertical_i;
		// 移轴模式：无、圆形、椭圆、自由、横向、纵向
		int tiltshiftTypes[] = new int[6];
		// The three arrays are read side by side by index and must keep the same length, since the
		// loop runs over nameIds.length. For example, index 1 pairs the round label and icon with
		// mode 3.
		tiltshiftTypes[0] = 0;
		tiltshiftTypes[1] = 3;
		tiltshiftTypes[2] = 2;
		tiltshiftTypes[3] = 1;
		tiltshiftTypes[4] = 5;
		tiltshiftTypes[5] = 4;
		for (int i = 0; i < nameIds.length; i++) {
			editItem = new EditItem(ItemType.TILTSHIFT, nameIds[i], iconIds[i], tiltshiftTypes[i]);
			view = getToolsButton(editItem);
			layout.addView(view);
		}
		return mTiltshiftToolsView;
	}
	
	/**
	 * Records the panel that later swaps and checkedView act on. The height is forced only after
	 * setHeight has set a positive value.
	 */
	private void setCurrentTools(View currtentView) {
		currentTools = currtentView;
		if (toolsHeight > 0) {
			ViewGroup.LayoutParams lp = currentTools.getLayoutParams();
			lp.height = toolsHeight;
			currentTools.setLayoutParams(lp);
		}
	}
	
	/**
	 * Updates highlights after a click. For an EffectView, the tag must be an EditItem. For a
	 * RadioButton, it only unchecks rotate and flip buttons.
	 */
	public void checkedView(View v) {
		if (v instanceof EffectView) {
			EditItem editItem = (EditItem)v.getTag();
			currentEffectId = editItem.getEffectID();
			// Frames only the category button whose key equals currentGroupId and resets all
			// others to white, so exactly one group shows as active when it is present in
			// parentView.
			if (editItem != null) {
				//特效父亲组标识背景
				for (Map.Entry<Integer, EffectView> entry : parentView.entrySet()) {
					if (currentGroupId == entry.getKey()) {
						parentView.get(currentGroupId).setSelected(getEffectContentBitmap("effect_touch.png"));
						parentView.get(currentGroupId).setTextColor(mEditActivity.getResources().getColor(R.color.progress_color));
					} else {
						parentView.get(entry.getKey()).setSelected(null);
						parentView.get(entry.getKey()).setTextColor(Color.WHITE);
					}
				}
				
				// Effect buttons are single-select. The previously checked one is cleared before
				// the new one gets the touch frame and progress color.
				if (editItem.getItemType() == EditItem.ItemType.EFFECT) {
					boolean iscurrentOriginalBtn = false;
					boolean isViewOriginalBtn = false;
					if (currentCheckedEffects != null) {
						if (originalBtn_effects != null) {
							int tmp = originalBtn_effects.length;
							for (int i = 0; i < tmp; i++) {
								EffectView effectView = originalBtn_effects[i];
								if (effectView == currentCheckedEffects) {
									iscurrentOriginalBtn = true;
								}
								if (effectView == v) {
									isViewOriginalBtn = true;
								}
							}
						}
						if (!iscurrentOriginalBtn) {
							currentCheckedEffects.setSelected(null);
							currentCheckedEffects.setTextColor(Color.WHITE);
						} else {
							int tmp = originalBtn_effects.length;
							for (int i = 0; i < tmp; i++) {
								EffectView effectView = originalBtn_effects[i];
								if (effectView != null) {
									effectView.setSelected(null);
									effectView.setTextColor(Color.WHITE);
								}
							}
						}
					}
					// Padding is set again because the selection frame is drawn within the same
					// inset as the content.
					currentCheckedEffects = (EffectView)v;
					currentCheckedEffects.setPadding(effectViewPadding, effectViewPadding, effectViewPadding, effectViewPadding);
					if (!isViewOriginalBtn) {
						currentCheckedEffects.setSelected(getEffectContentBitmap("effect_touch.png"));
						currentCheckedEffects.setTextColor(mEditActivity.getResources().getColor(R.color.progress_color));
					} else {
						int tmp = originalBtn_effects.length;
						for (int i = 0; i < tmp; i++) {
							EffectView effectView = originalBtn_effects[i];
							if (effectView != null) {
								effectView.setSelected(getEffectContentBitmap("effect_touch.png"));
								effectView.setTextColor(mEditActivity.getResources().getColor(R.color.progress_color));
							}
						}
					}
				} else if (editItem.getItemType() == EditItem.ItemType.BEAUTY) {
					// Beauty buttons follow the same single-select rule, tracked in their own
					// field.
					if (currentCheckedBeauty != null) {
						currentCheckedBeauty.setSelected(null);
						currentCheckedBeauty.setTextColor(Color.WHITE);
					}
					currentCheckedBeauty = (EffectView) v;
					currentCheckedBeauty.setSelected(getEffectContentBitmap("effect_touch.png"));
					currentCheckedBeauty.setTextColor(mEditActivity.getResources().getColor(R.color.progress_color));
				}
			}
		}else if(v instanceof RadioButton){
			Object tag = v.getTag();
			if (tag instanceof EditItem) {
				EditItem tagItem = (EditItem)tag;
				// Rotate and flip act once per press, so the radio state is cleared right after
				// the click.
				if (tagItem.getItemType() == EditItem.ItemType.ROTATE
						|| tagItem.getItemType() == EditItem.ItemType.FLIP) {
					((RadioButton)v).setChecked(false);//编辑模块中，概括工具栏中的旋转和翻转默认不选中
				}
			}
		}
	}

	/**
	 * Takes the adjust button template from a freshly inflated copy of the shared layout. A
	 * non-zero name resource wins over the Chinese name, and the icon sits above the text.
	 */
	private View getAdjustToolsButton(EditItem item) {		
		
		ViewGroup layout = (ViewGroup) mEditActivity.getLayoutInflater().inflate(R.layout.edit_tools, null);
		TextView view = (TextView) layout.findViewById(R.id.edit_tools_adjust_common_btn);
		view.setId(VIEW_ID++);
		view.setTag(item);
		if (item.getNameResid() == 0) {
			view.setText(item.getChineseName());
		}else {
			view.setText(item.getNameResid());
		}
		view.setCompoundDrawablesWithIntrinsicBounds(0, item.getImgResid(), 0, 0);
		view.setOnClickListener(categoryOnClickListener);
		// Detaching from the temporary parent lets the caller add the button to another layout.
		layout.removeView(view);
		return view;
	}
	
	/**
	 * Same template approach as getAdjustToolsButton, but for a RadioButton, with wrap-content
	 * LinearLayout params and the activity's listener.
	 */
	private View getToolsButton(EditItem item) {
		ViewGroup layout = (ViewGroup) mEditActivity.getLayoutInflater().inflate(R.layout.edit_tools, null);
		RadioButton view = (RadioButton) layout.findViewById(R.id.edit_tools_common_btn);
		view.setId(VIEW_ID++);
		view.setTag(item);
		ViewGroup.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		view.setLayoutParams(lp);
		if (item.getNameResid() == 0) {
			view.setText(item.getChineseName());
		}else {
			view.setText(item.getNameResid());
		}
		view.setCompoundDrawablesWithIntrinsicBounds(0, item.getImgResid(), 0, 0);
		view.setOnClickListener(effectsOnClickListener);
		layout.removeView(view);
		return view;
	}
	
	/**
	 * Builds one effect thumbnail button. It is narrower than a category button by imageViewSpace
	 * and has 15dp margins on each side. It shows the touch frame when its effect id equals
	 * currentEffectId.
	 */
	private View getToolsEffectButton(EditItem item) {
		EffectView view = new EffectView(mEditActivity);
		
		view.setGravity(Gravity.BOTTOM);
		if (item.getNameResid() == 0) {
			view.setText(item.getChineseName());
		}else {
			view.setText(item.getNameResid());
		}
		view.setTextSize(TypedValue.COMPLEX_UNIT_SP, EFFECT_VIEW_NAME_TEXT_SIZE);
		view.setTextColor(Color.WHITE);
		// For example, width 136 with a 40px imageViewSpace gives a 96px wide button.
		view.setWidth(effectViewWidth - imageViewSpace);
		view.setHeight(effectViewHeight);
		view.setPadding(effectViewPadding, effectViewPadding, effectViewPadding, effectViewPadding);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(effectViewWidth - imageViewSpace, effectViewHeight);
        lp.leftMargin = EFFECT_VIEW_MARGIN;
        lp.rightMargin = EFFECT_VIEW_MARGIN;
        view.setLayoutParams(lp);
		view.setContent(getEffectContentBitmap(item.getImgPath()));
		if(currentEffectId == item.getEffectID()) {
			view.setSelected(getEffectContentBitmap("effect_touch.png"));
		}
		view.setTag(item);
		view.setOnClickListener(effectsOnClickListener);
		
		if(item.isNew()) {
			if(mBitmapNew == null) {
				Bitmap temp = BitmapFactory.decodeResource(mEditActivity.getResources(), R.drawable.filter_new);
				// The badge is shrunk by twice the padding in each dimension. For a 60 by 60
				// source and padding 10, the result is 40 by 40.
				mBitmapNew = Bitmap.createScaledBitmap(temp, temp.getWidth() - effectViewPadding*2, temp.getHeight()-effectViewPadding*2, true);
				// createScaledBitmap can return its source, so the source is recycled only when a
				// separate bitmap was made.
				if(temp != mBitmapNew && !temp.isRecycled()) {
					temp.recycle();
				}
			}
			view.setNew(mBitmapNew);
		}
		
		// 原图按钮
		if (item.getEffectID() == 0) {
			// Effect id 0 marks the original-image button. An effect original is framed unless a
			// non-zero effect is already checked. A beauty original always becomes the checked
			// beauty button.
			switch (item.getItemType()) {
			case EFFECT:
				boolean isSelected = true;
				if (currentCheckedEffects != null) {
					EditItem tempEditItem = (EditItem)currentCheckedEffects.getTag();
					if (tempEditItem != null) {
						if (tempEditItem.getItemType() == EditItem.ItemType.EFFECT
								&& tempEditItem.getEffectID() != 0) {
							isSelected = false;
						}
					}
				}
				if (isSelected) {
					currentCheckedEffects = view;
					view.setSelected(getEffectContentBitmap("effect_touch.png"));
				} else {
					view.setSelected(null);
					view.setTextColor(Color.WHITE);
				}
				break;
			case BEAUTY:
				originalBtn_beauty = view;
				currentCheckedBeauty = view;
				view.setSelected(getEffectContentBitmap("effect_touch.png"));
				break;
			default:
				break;
			}
		}
		
		return view;
	}
	
	
	/**
	 * Builds the second level of an effect group: a back button, then one thumbnail per item wired
	 * to the given listener.
	 */
	private  View getToolsEffectCategoryView(EffectItem[] effectItems, int rightOf, View.OnClickListener onClickListener, int leftMargin) {
		View view = getCategoryView(rightOf, leftMargin);
		ViewGroup viewGroup = (ViewGroup) view.findViewById(R.id.edit_tools_back_category_layout);
		effectsLeftSwithBtn = (TextView) view.findViewById(R.id.edit_tools_back_category_btn);
		effectsLeftSwithBtn.setOnClickListener(categoryOnClickListener);
		// A false tag tells the listener's back branch to show the category row again.
		effectsLeftSwithBtn.setTag(false);
		getEffectScorallLayout(EditItem.ItemType.EFFECT, viewGroup, effectItems, onClickListener);
		return view;
	}
	
	/**
	 * Takes the back-category template from a fresh copy of the shared layout and detaches it for
	 * reuse. Both arguments are ignored.
	 */
	private View getCategoryView(int rightOf, int leftMargin) {
		ViewGroup layout = (ViewGroup) mEditActivity.getLayoutInflater().inflate(R.layout.edit_tools, null);
		View view = layout.findViewById(R.id.edit_tools_back_category);
		layout.removeView(view);
		return view;
	}
	
	/**
	 * Turns each EffectItem into an EditItem of the given type. The file name becomes the image
	 * path, the label falls back to the Chinese name when no name id is set, and each item gets a
	 * thumbnail button in the layout.
	 */
	private void getEffectScorallLayout(EditItem.ItemType itemType, ViewGroup layout,EffectItem[] effectItems, View.OnClickListener clickListener) {
		EditItem item;
		for (int i = 0; i < effectItems.length; i ++){
			if (effectItems[i].getNameId() == 0){
				item = new EditItem(itemType, effectItems[i].getChineseName(), effectItems[i].getFileName(), effectItems[i].getId(),false);
			}else{
				item = new EditItem(itemType, effectItems[i].getNameId(), effectItems[i].getFileName() , effectItems[i].getId(),false);
			}
			View view = getToolsEffectButton(item);
			layout.addView(view);
		}
	}
	
	/**
	 * Decoded lazily once, and recycled and nulled by clear().
	 */
	private Bitmap getEffectFrameBitmap(){
		if(effectFrameBmp == null){
			effectFrameBmp = BitmapFactory.decodeResource(mEditActivity.getResources(), R.drawable.edit_effcts);
		}	
		return effectFrameBmp;
	}
	
	/**
	 * Decoded lazily once, and recycled and nulled by clear().
	 */
	private Bitmap getEffectTouchBitmap(){
		if (effectTouchBmp == null) {
			effectTouchBmp = BitmapFactory.decodeResource(mEditActivity.getResources(), R.drawable.edit_effcts_touch);
		}
		return effectTouchBmp;
	}
	
	/**
	 * Returns a cached thumbnail or decodes one to fit a square box. A failed decode returns null
	 * and is not cached, so the next call tries again.
	 */
	private Bitmap getEffectContentBitmap(String fileName){
		Bitmap bmp = getBitmapFromCache(fileName);
		if (bmp == null) {
			try {
				// For example, width 136, padding 10 and imageViewSpace 40 give a 96 - 20 = 76px
				// square box.
				int width = effectViewWidth - effectViewPadding*2 - imageViewSpace;
				// A name that contains a separator is read as a file path. A bare name, including
				// effect_touch.png, is read from the assets effect folder.
				if (fileName.contains(File.separator)) {
					bmp = BitmapHelper.getFitInBitmap(fileName, width, width, Utils.isSupportHighResolution() ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
				} else {
					// 不含路径分隔符时从assets的effect目录读取
					String path = "effect" + File.separator + fileName;
					InputStream is = mEditActivity.getAssets().open(path);
					if (is != null) {
						bmp = BitmapHelper.getFitInBitmap(is, width, width, Utils.isSupportHighResolution() ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
					}
				}
				
			} catch (IOException e) {
				// A missing asset or unreadable file is logged, and the button shows no image.
				e.printStackTrace();
			}
			if(bmp != null) {
				putBitmapIntoCache(fileName, bmp);
			}
		}
		return bmp;
	}
	
	/**
	 * Entries whose soft reference was cleared, or whose bitmap was recycled, are removed and
	 * reported as a miss.
	 */
	private Bitmap getBitmapFromCache(String fileName) {
		SoftReference<Bitmap> ref = bitmapCache.get(fileName);
		Bitmap bitmap = null;
		if(ref != null) {
			bitmap = ref.get();
			if(bitmap == null || bitmap.isRecycled()) {
				bitmapCache.remove(fileName);
				bitmap = null;
			}
		}
		return bitmap;
	}
	
	/**
	 * Replacing an entry recycles the bitmap previously stored under the same name.
	 */
	private void putBitmapIntoCache(String fileName, Bitmap bmp) {
		SoftReference<Bitmap> ref = bitmapCache.put(fileName, new SoftReference<Bitmap>(bmp));
		if(ref != null) {
			Bitmap bitmap = ref.get();
			BitmapHelper.recycle(bitmap);
		}
	}
	/**
	 * Recycles every cached bitmap, including any still attached to views, then empties the map.
	 */
	private void clearAllBitmapCache() {
		for(SoftReference<Bitmap> ref: bitmapCache.values()) {
			if(ref != null) {
				Bitmap bitmap = ref.get();
				BitmapHelper.recycle(bitmap);
			}
		}
		bitmapCache.clear();
	}
	
	/**
	 * Handles category, adjust and back buttons. Forward clicks swap a sub-panel in place of the
	 * switch row. Back clicks restore the row or hide it, depending on the back button's tag.
	 */
	private class CategoryOnClickListener implements View.OnClickListener{
		// 当前使用的特效按钮
		private View currentCheckedEffectsView;
		// 当前使用的概括按钮
		private View currentCheckedGeneralView;
		private long lastClickTime = 0;
		@Override
		public void onClick(View v) {
			// User clicks always animate and go through the 400ms double-click filter.
			onClick(v, true);
		}
		
		public void onClick(View v, boolean needAnimal) {
			// Calls with needAnimal false skip the time check, so code can switch panels
			// programmatically right after a user click.
			long currtentTime = System.currentTimeMillis();
			// 用户点击时，400毫秒内的重复点击忽略
			if (!needAnimal || currtentTime - lastClickTime >= 400L) {
				boolean isGeneralTools = false;
				
				// The group id comes from the first item, so the array must not be empty.
				if(v.getTag() instanceof EffectItem[]){
					EffectItem[] groupItem = (EffectItem[])v.getTag();
					currentGroupId = groupItem[0].belong_type;
				}
				
				// Any view other than the two back buttons means entering a second level.
				if (v != generalLeftSwithBtn && v != effectsLeftSwithBtn) {
					// 进一级tools
					if (v.getId() == R.id.edit_general_switch_adjust
							 || v.getId() == R.id.edit_general_switch_crop
							 || v.getId() == R.id.edit_general_switch_rotate) {
						isGeneralTools = true;
					}else {
						// Only non-general categories record their id. setEffectsSelected pairs a
						// selection index with it.
						currentCategoryViewID = v.getId();
					}
					// The listener is told before the panel changes, with no button being left.
					categoryChangeListener.beforeChange(null, v, needAnimal);
					
					Object tag = v.getTag();
					// The tag decides what to show. A View is a panel cached on the button,
					// EffectItem[] builds an effect list, EditItem[] builds a sub-tab row, and
					// EditItem builds a seek bar.
					if (tag != null && currentTools != null && currentTools instanceof ViewGroup) {
						View toolsView = null;
						if (tag instanceof View) {
							toolsView = (View) tag;
						} else if (tag instanceof EffectItem[]) {
							// The effect list is rebuilt on every click. The current title is
							// saved first so the back branch can restore it.
							EffectItem[] items = (EffectItem[]) tag;
							toolsView = getToolsEffectCategoryView(items, 0, effectsOnClickListener, rightEffectsToolBarLeftMargin);
							TextView tv = (TextView) mEditActivity.findViewById(R.id.edit_category_title);
							categoryTitle = tv.getText().toString();
							int type = items[0].belong_type;
							if (type == 10009){
								tv.setText(R.string.edit_power);
							}else{
								int res = EffectHelper.mEffectGroupMap.get(type).mGroupNameRes;
								if (res == 0){
									tv.setText(EffectHelper.mEffectGroupMap.get(type).mGroupName);
								} else {
									tv.setText(EffectHelper.mEffectGroupMap.get(type).mGroupNameRes);
								}
							}
						} else if (tag instanceof EditItem[]) { // 子一级tab集合
							// The built row replaces the button's tag, so later clicks reuse it
							// through the View branch.
							View view = getCategoryView(R.id.left_general_layout, rightGeneralToolBarLeftMargin);
								
							ViewGroup layout = (ViewGroup) view.findViewById(R.id.edit_tools_category_layout);
							for (EditItem editItem : (EditItem[]) tag) {
								View view1 = getToolsButton(editItem);
								layout.addView(view1);
							}
								
							toolsView = view;
							v.setTag(toolsView);
						} else if (tag instanceof EditItem) { // 调节seekbar
							// The seek bar carries the item as its tag, and the activity sets it
							// up with the item's effect id.
							EditItem item = (EditItem) tag;
							LayoutInflater inflater = mEditActivity.getLayoutInflater();
							ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.edit_tools, null);
							RelativeLayout edit_tools_back_adjust = (RelativeLayout) layout.findViewById(R.id.edit_tools_back_adjust);
							layout.removeView(edit_tools_back_adjust);
							// The adjust back button starts with tag false, so pressing it shows
							// the adjust row again.
							generalLeftSwithBtn = (ImageView) edit_tools_back_adjust.findViewById(R.id.edit_tools_back_adjust_btn);
							generalLeftSwithBtn.setOnClickListener(categoryOnClickListener);
							generalLeftSwithBtn.setTag(false);
							SeekBar mSeekbar = (SeekBar) edit_tools_back_adjust.findViewById(R.id.seek_bar);
							mSeekbar.setTag(tag);
							mEditActivity.setupSeekBar(mSeekbar, item.getEffectID());
							toolsView = edit_tools_back_adjust;
							
							TextView tv = (TextView) mEditActivity.findViewById(R.id.edit_category_title);
							categoryTitle = tv.getText().toString();
							tv.setText(item.getNameResid());
							
						}


						// Only the effects and adjust panels get the swap. For any other current
						// panel, the new view is built but not shown.
						if (toolsView != null) {
							ViewGroup selectViewGroup = null;
							if (currentTools == mEffectsToolsView) {
								selectViewGroup = edit_effects_switch_view_scroll;
							}else if (currentTools == mAdjustToolsView) {
								selectViewGroup = edit_tools_adjust_scroll;
							}
							if (selectViewGroup != null) {
								int index = 0;
								// The index moves forward only past the kept row, because each
								// removal shifts later children down. For example, children [A,
								// row, B] go to [row, B] and then [row].
								int count = ((ViewGroup) currentTools).getChildCount();
								for (int i = 0; i < count; i++) {
									View view = ((ViewGroup) currentTools).getChildAt(index);
									if (view != selectViewGroup) {
										((ViewGroup) currentTools).removeView(view);
									}else {
										index++;
									}
								}
								// The row slides out, is hidden rather than removed, and the
								// sub-panel is inserted in front of it.
								if (needAnimal) {
									setLeftOutAnimation(selectViewGroup);
								}
								selectViewGroup.setVisibility(View.GONE);
								((ViewGroup) currentTools).addView(toolsView, 0);
							}
						}
						// General tools remember their button for the back branch. Crop and adjust
						// scroll to the end when the saved index is above 3.
						if (isGeneralTools) {
							currentCheckedGeneralView = v;
							if (toolsView instanceof HorizontalScrollView) {
								switch (v.getId()) {
								case R.id.edit_general_switch_crop:
									HorizontalScrollView scrollView = (HorizontalScrollView) toolsView;
									scrollView.scrollTo((cropSelectedIndex>3?scrollView.getWidth():0), 0);
									break;
								case R.id.edit_general_switch_adjust:
									HorizontalScrollView scrollView1 = (HorizontalScrollView) toolsView;
									scrollView1.scrollTo((adjustSelectedIndex>3?scrollView1.getWidth():0), 0);
									break;

								default:
									break;
								}
							}
						}
						else {
							currentCheckedEffectsView = v;
							// Reopening the category with the saved selection centres it. For
							// example, index 5, width 136 and a 720px viewport give x = 680 -
							// ((720 - 136) >> 1) = 388. The shift binds after the subtraction.
							if (currentCategoryViewID == effectsSelectedCategoryViewID && toolsView instanceof HorizontalScrollView) {
								HorizontalScrollView scrollView = (HorizontalScrollView) toolsView;
								int x = effectsSelectedIndex * effectViewWidth;
								int maxWidth = scrollView.getWidth() - scrollView.getPaddingLeft() - scrollView.getPaddingRight();
								int delta = maxWidth - effectViewWidth >>1;
								if (delta > 0) {
									x -= delta;
								}
								scrollView.scrollTo(x, 0);
							}
						}
					}
					
				} else {
					// 返回一级tools
					View rightView;
					
					// The adjust back button returns to the adjust row. The effects back button
					// returns to the effect category row.
					if (v == generalLeftSwithBtn) {
						isGeneralTools = true;
						rightView = currentCheckedGeneralView;
					} else {
						isGeneralTools = false;
						rightView = currentCheckedEffectsView;
					}
 					View leftBtn = v;
					ViewGroup edit_switch_view;
					if (isGeneralTools) {
						edit_switch_view = edit_tools_adjust_scroll;
					}else {
						edit_switch_view = edit_effects_switch_view_scroll;
					}
					// Puts back the title saved when the sub-level was opened.
					TextView tv = (TextView) mEditActivity.findViewById(R.id.edit_category_title);
					tv.setText(categoryTitle);
					
					// Tag true hides the switch row with no button to return to. Tag false slides
					// the row back in and enables all its children.
					if ((Boolean)leftBtn.getTag()) {
						categoryChangeListener.beforeChange(null, null, needAnimal);
						if (needAnimal) {
							setLeftOutAnimation(edit_switch_view);
						}
						edit_switch_view.setVisibility(View.GONE);
					}else {
						categoryChangeListener.beforeChange(rightView, null, needAnimal);
						if (needAnimal) {
							setRightInAnimation(edit_switch_view);
						}
						edit_switch_view.setVisibility(View.VISIBLE);
						int len = edit_switch_view.getChildCount();
						for (int i = 0; i < len; i++) {
							View view = edit_switch_view.getChildAt(i);
							if (view != null) {
								view.setEnabled(true);
							}
						}
					}
				}
				
				// Timestamped after handling, so the 400ms window starts from the end of this
				// click.
				setLastClickTime(System.currentTimeMillis());
			}
		}
		
		void setLastClickTime(long time) {
			lastClickTime = time;
		}
	}
	
	/**
	 * Unused by the shown code, but sets a switch button's state: if it is the clicked view, it
	 * shows back with tag true. If it is one of the three general category buttons, it shows that
	 * tool's label and icon with tag false and records it as the last general button.
	 */
	private void changeLeftSwitchViewStatus(View v, TextView swithBtn) {
		if (swithBtn != null) {
			if (v == swithBtn) {
				swithBtn.setText(R.string.common_back);
				swithBtn.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.edit_tab_back_selected, 0, 0);
				swithBtn.setTag(true);
				return;
			}
			if (v == null) {
				return;
			}
			
			switch (v.getId()) {
			case R.id.edit_general_switch_rotate:
				swithBtn.setText(R.string.edit_general_rotate);
				swithBtn.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.edit_frame_whirl_t, 0, 0);
				swithBtn.setTag(false);
				lastClickGeneralBtn = v;
				break;
			case R.id.edit_general_switch_crop:
				swithBtn.setText(R.string.edit_general_crop);
				swithBtn.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.edit_frame_crop_t, 0, 0);
				swithBtn.setTag(false);
				lastClickGeneralBtn = v;
				break;
			case R.id.edit_general_switch_adjust:
				swithBtn.setText(R.string.edit_general_adjust);
				swithBtn.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.edit_frame_adjustment_t, 0, 0);
				swithBtn.setTag(false);
				lastClickGeneralBtn = v;
				break;

			default:
				break;
			}
		}
	}
	
	/**
	 * Only sets the animation, and callers change visibility right after. Sliding back in uses the
	 * right-in animation below.
	 */
	private void setLeftOutAnimation(View view) {
		view.setAnimation(AnimationUtils.loadAnimation(mEditActivity, R.anim.push_left_out));
	}
	
	private void setRightInAnimation(View view) {
		view.setAnimation(AnimationUtils.loadAnimation(mEditActivity, R.anim.push_right_in));
	}

	/**
	 * Drops any open sub-panel with the same child-removal loop as the listener and shows the
	 * switch row again without animation, then resets all selections.
	 */
	public void cancelStoreContent() {
		ViewGroup selectViewGroup = null;
		if (currentTools == mEffectsToolsView) {
			selectViewGroup = edit_effects_switch_view_scroll;
		}else if (currentTools == mAdjustToolsView) {
			selectViewGroup = edit_tools_adjust_scroll;
		}
		if (selectViewGroup != null) {
			int index = 0;
			int count = ((ViewGroup) currentTools).getChildCount();
			for (int i = 0; i < count; i++) {
				View view = ((ViewGroup) currentTools).getChildAt(index);
				if (view != selectViewGroup) {
					((ViewGroup) currentTools).removeView(view);
				}else {
					index++;
				}
			}
			selectViewGroup.setVisibility(View.VISIBLE);
		}
		// Selections are reset after the panels, so highlights land on the restored buttons.
		restoreAllToolsToOriginal();
	}

	/**
	 * Resets every tool to its original-image state and sets the saved indices to 0, so no old
	 * scroll or highlight position is restored.
	 */
	public void restoreAllToolsToOriginal() {
		if (originalBtn_enhance != null) {
			originalBtn_enhance.setChecked(true);
		}
		// Only the first non-null original effect button is passed to checkedView.
		if (originalBtn_effects != null) {
			for (EffectView effectView : originalBtn_effects) {
				if (effectView != null) {
					checkedView(effectView);
					break;
				}
			}
		}
		// Zeroing the index makes reopening a category scroll to its start.
		effectsSelectedIndex = 0;
		if (originalBtn_beauty != null) {
			checkedView(originalBtn_beauty);
		}
		beautySelectedIndex = 0;
		restoreCropToolsToOriginal();
		restoreAdjustToolsToOriginal();
		if (originalBtn_tiltshift != null) {
			originalBtn_tiltshift.setChecked(true);
		}
	}

	/**
	 * Checks the original adjust button when it is set, and makes the next adjust open scroll from
	 * the start.
	 */
	public void restoreAdjustToolsToOriginal() {
		if (originalBtn_general_adjust != null) {
			originalBtn_general_adjust.setChecked(true);
		}
		adjustSelectedIndex = 0;
	}

	/**
	 * Checks the original crop button when it is set, and makes the next crop open scroll from the
	 * start.
	 */
	public void restoreCropToolsToOriginal() {
		if (originalBtn_general_crop != null) {
			originalBtn_general_crop.setChecked(true);
		}
		cropSelectedIndex = 0;
	}
	
	/**
	 * Lets the activity move the 400ms click-filter window, for example after its own panel
	 * change.
	 */
	public void setLastClickTime(long time) {
		categoryOnClickListener.setLastClickTime(time);
	}

	/**
	 * Stores the index together with the category currently open, so the centred scroll only
	 * applies when that same category is reopened.
	 */
	public void setEffectsSelected(int index){
		effectsSelectedCategoryViewID = currentCategoryViewID;
		effectsSelectedIndex = index;
	}
	
	public void setBeautySelected(int index){
		beautySelectedIndex = index;
	}
	
	public void setCropSelected(int index){
		cropSelectedIndex = index;
	}
	
	public void setAdjustSelected(int index){
		adjustSelectedIndex = index;
	}
}
