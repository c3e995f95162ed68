/*
 * Builds three tool panels for the collage screen from one inflated layout and routes their button
 * clicks to the activity and the bottom edit manager. Each getter attaches this object as click
 * listener the first time its panel is requested, using the panel's enabled flag as the marker
 * that wiring is done. It also records that panel in currentTools. After clear, the next getter
 * call runs init again and inflates fresh panels.
 */
package milero.activity.collage;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;

import milero.activity.PuzzleActivity;
import milero.activity.R;

public class CollageToolsHelper implements View.OnClickListener {

	private PuzzleActivity mPuzzleActivity;
	private PuzzleBottomEditManager mPuzzleManager;
	private LayoutInflater mInflater;

	private ViewGroup mCollageToolsTemplate;
	private ViewGroup mCollageToolsFreedom;
	private ViewGroup mCollageToolsErect;
	private Button mAdjust;

	public ViewGroup currentTools;
	private boolean initOK;
	private CategoryOnClickListener categoryOnClickListener;

	public CollageToolsHelper(PuzzleActivity context,
			PuzzleBottomEditManager edit_manager) {
		this.mPuzzleActivity = context;
		this.mPuzzleManager = edit_manager;
		this.mInflater = context.getLayoutInflater();
		init();
	}

	/**
	 * Inflates without a parent, keeps the three panels and the adjust button, then removes the
	 * panels from the root so each can be added to another parent; Android refuses to add a view
	 * that still has one. Panels start disabled to mark their listeners as not yet attached.
	 */
	private void init() {
		categoryOnClickListener = new CategoryOnClickListener();
		ViewGroup root = (ViewGroup) mInflater
				.inflate(R.layout.collage_tools, null);
		mCollageToolsTemplate = (ViewGroup) root.findViewById(R.id.collage_tools_template);
		mCollageToolsFreedom = (ViewGroup) root.findViewById(R.id.collage_tools_freedom);
		mCollageToolsErect = (ViewGroup) root.findViewById(R.id.collage_tools_erect);
		// 自由调整按钮
		mAdjust = (Button) mCollageToolsTemplate.findViewById(R.id.template_switch_adjust);

		// 初始化status
		mCollageToolsTemplate.setEnabled(false);
		mCollageToolsFreedom.setEnabled(false);
		mCollageToolsErect.setEnabled(false);
		
		root.removeAllViews();
		initOK = true;
	}

	/**
	 * Sets initOK to false so the next getter runs init again; mAdjust, mInflater and currentTools
	 * are kept.
	 */
	public void clear() {
		mCollageToolsErect = null;
		mCollageToolsTemplate = null;
		mCollageToolsFreedom = null;
		initOK = false;
		mPuzzleActivity = null;
		mPuzzleManager = null;
	}

	public View getTemplateView() {
		if (!initOK) {
			init();
		}
		currentTools = mCollageToolsTemplate;
		// The first call attaches this object to the add, adjust and six edit buttons; later calls
		// return the same panel unchanged.
		if (!mCollageToolsTemplate.isEnabled()) {
			collage_tools_template_scroll = (ViewGroup) mCollageToolsTemplate.findViewById(R.id.collage_tools_template_scroll);

			mCollageToolsTemplate.findViewById(R.id.template_switch_add).setOnClickListener(this);
			mCollageToolsTemplate.findViewById(R.id.template_switch_adjust).setOnClickListener(this);

			mCollageToolsTemplate.findViewById(R.id.collage_edit_template).setOnClickListener(this);
			mCollageToolsTemplate.findViewById(R.id.collage_edit_size).setOnClickListener(this);
			mCollageToolsTemplate.findViewById(R.id.collage_edit_style).setOnClickListener(this);
			mCollageToolsTemplate.findViewById(R.id.collage_edit_pattern).setOnClickListener(this);
			mCollageToolsTemplate.findViewById(R.id.collage_edit_color).setOnClickListener(this);
			mCollageToolsTemplate.findViewById(R.id.collage_edit_frame).setOnClickListener(this);
			
			mCollageToolsTemplate.setEnabled(true);
		}
		return mCollageToolsTemplate;
	}

	public View getFreedomView() {
		if (!initOK) {
			init();
		}
		currentTools = mCollageToolsFreedom;
		// The first call wires the add button and two edit buttons.
		if (!mCollageToolsFreedom.isEnabled()) {
			collage_tools_freedom_scroll = (ViewGroup) mCollageToolsFreedom.findViewById(R.id.collage_tools_freedom_scroll);
			mCollageToolsFreedom.findViewById(R.id.freedom_switch_add).setOnClickListener(this);

			mCollageToolsFreedom.findViewById(R.id.freedom_edit_template).setOnClickListener(this);
			mCollageToolsFreedom.findViewById(R.id.freedom_edit_pattern).setOnClickListener(this);
			mCollageToolsFreedom.setEnabled(true);
		}

		return mCollageToolsFreedom;
	}

	public View getErectView() {
		if (!initOK) {
			init();
		}
		currentTools = mCollageToolsErect;
		// The first call wires the add button and four edit buttons.
		if (!mCollageToolsErect.isEnabled()) {
			collage_tools_erect_scroll = (ViewGroup) mCollageToolsErect.findViewById(R.id.collage_tools_erect);

			mCollageToolsErect.findViewById(R.id.erect_switch_add).setOnClickListener(this);

			mCollageToolsErect.findViewById(R.id.erect_edit_style).setOnClickListener(this);
			mCollageToolsErect.findViewById(R.id.erect_edit_pattern).setOnClickListener(this);
			mCollageToolsErect.findViewById(R.id.erect_edit_color).setOnClickListener(this);
			mCollageToolsErect.findViewById(R.id.erect_edit_frame).setOnClickListener(this);
			
			mCollageToolsErect.setEnabled(true);
		}
		return mCollageToolsErect;
	}

	public Button getAdjustBtn() {
		return mAdjust;
	}

	public void setSwitchAdjustSelected(boolean isSelected) {
		if (mAdjust != null)
			mAdjust.setSelected(isSelected);
	}

	private ViewGroup collage_tools_template_scroll;
	private ViewGroup collage_tools_freedom_scroll;
	private ViewGroup collage_tools_erect_scroll;
	private int currentCategoryViewID;

	/**
	 * Debounces user clicks: one arriving within 400 ms of the last accepted click is ignored,
	 * while clicks with fromUser false always pass and reset the timer. E.g. after a click
	 * accepted at 1000 ms, a user click at 1300 is dropped and the timer stays at 1000, so one at
	 * 1450 passes.
	 */
	private class CategoryOnClickListener implements View.OnClickListener {
		private long lastClickTime = 0;

		@Override
		public void onClick(View v) {
			onClick(v, true);
		}

		public void onClick(View v, boolean fromUser) {
			long millis = System.currentTimeMillis();
			if (fromUser && millis - lastClickTime < 400) {
				return;
			}
			setLastClickTime(System.currentTimeMillis());
		}

		void setLastClickTime(long t) {
			lastClickTime = t;
		}
	}

	/**
	 * While adjust mode is selected, any other button first ends it through baseClickAction and
	 * deselects the adjust button before the click is handled.
	 */
	@Override
	public void onClick(View v) {
		if (mAdjust.isSelected() && (v.getId() != R.id.template_switch_adjust)) {
			mPuzzleActivity.baseClickAction();
			mAdjust.setSelected(false);
		}
		switch (v.getId()) {
		case R.id.template_switch_add:
		case R.id.freedom_switch_add:
		case R.id.erect_switch_add:
			mPuzzleActivity.collageAdd();
			break;
		case R.id.template_switch_adjust:
			// Toggles the button's selection; cllageAdjustPoint is called in both cases.
			if (v.isSelected())
				v.setSelected(false);
			else
				v.setSelected(true);
			mPuzzleActivity.cllageAdjustPoint();
			break;
		case R.id.collage_edit_template:
		case R.id.collage_edit_size:
		case R.id.collage_edit_style:
		case R.id.collage_edit_pattern:
		case R.id.collage_edit_color:
		case R.id.collage_edit_frame:
		case R.id.freedom_edit_template:
		case R.id.freedom_edit_pattern:
		case R.id.erect_edit_style:
		case R.id.erect_edit_pattern:
		case R.id.erect_edit_color:
		case R.id.erect_edit_frame:
			// All twelve edit buttons share one path: show the edit view, then hand the clicked id
			// to switchView.
			mPuzzleActivity.editViewShow();
			mPuzzleManager.switchView(v.getId());
			break;
		}
	}

	/**
	 * Loads the animation from the activity, so this must run before clear sets mPuzzleActivity to
	 * null.
	 */
	private void setLeftOutAnimation(View v) {
		v.setAnimation(AnimationUtils.loadAnimation(mPuzzleActivity,
				R.anim.push_left_out));
	}

	private void setRightInAnimation(View v) {
		v.setAnimation(AnimationUtils.loadAnimation(mPuzzleActivity,
				R.anim.push_right_in));
	}

}
