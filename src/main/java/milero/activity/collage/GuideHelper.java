/*
 * Shows guide overlays that highlight a rectangle on screen, and chains them so tapping one hides
 * it and opens the next. Each entry point picks a tip string and a click handler. showGuideView
 * then sorts the rectangle's center into one of four screen regions, takes the matching overlay
 * view from the activity's layout and anchors its tip box to the rectangle. It also sets the text
 * and sizes the highlight circle to the rectangle. The overlay views must already exist in the
 * activity's layout.
 */
package milero.activity.collage;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.utils.Utils;

import milero.activity.R;

public class GuideHelper {

	/**
	 * Placement codes returned by getPointPlace; both getGuideView and showGuideView switch on
	 * them, and RIGHT_BOTTOM doubles as the default.
	 */
	public static final int POINT_PLACE_LEFT_TOP = 1;
	public static final int POINT_PLACE_LEFT_BOTTOM = 2;
	public static final int POINT_PLACE_RIGHT_TOP = 3;
	public static final int POINT_PLACE_RIGHT_BOTTOM = 4;

	/**
	 * One-step guide: the tap hides the overlay and stops the animation on the tip-text view that
	 * the activity finds by id.
	 */
	public static void showBottomGuide(final Activity activity, Rect bottomRect) {
		showGuideView(activity, bottomRect, R.string.puzzle_guide_bottom_freedom_tip, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				v.setVisibility(View.GONE);
				View deleteTip = (View) activity.findViewById(R.id.guide_bottom_freedom_extends_delete_tip);
				deleteTip.clearAnimation();
			}
		});
	}

    /**
     * Starts a two-step chain: the edit tip at editRect first, then, on tap, the adjust tip at
     * adjustRect.
     */
    public static void showFirstGuide(Activity activity, Rect editRect, Rect adjustRect) {
        showFirstGuideEdit(activity, editRect, adjustRect);
    }

	/**
	 * Two-step chain: the save tip first, and its tap opens the discard tip; discardRect is final
	 * so the listener can use it later.
	 */
	public static void showEditSaveGuide(final Activity activity, Rect saveRect, final Rect discardRect) {
		showGuideView(activity, saveRect, R.string.edit_guide_save, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				v.setVisibility(View.GONE);
				View deleteTip = (View) activity.findViewById(R.id.guide_bottom_freedom_extends_delete_tip);
				deleteTip.clearAnimation();
				showEditDiscardGuide(activity, discardRect);
			}
		});
	}

	private static void showEditDiscardGuide(final Activity activity, Rect discardRect) {
		showGuideView(activity, discardRect, R.string.edit_discard_change, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				v.setVisibility(View.GONE);
				View deleteTip = (View) activity.findViewById(R.id.guide_bottom_freedom_extends_delete_tip);
				deleteTip.clearAnimation();
			}
		});
	}

    /**
     * Hides this overlay before opening the adjust guide, so only one guide shows at a time.
     */
    private static void showFirstGuideEdit(final Activity activity, Rect editRect, final Rect adjustRect) {
        showGuideView(activity, editRect, R.string.puzzle_guide_first_edit_tip, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setVisibility(View.GONE);
                View deleteTip = (View) activity.findViewById(R.id.guide_bottom_freedom_extends_delete_tip);
                deleteTip.clearAnimation();
                showFirstGuideAdjust(activity, adjustRect);
            }
        });
    }

    private static void showFirstGuideAdjust(final Activity activity, Rect adjustRect) {
        showGuideView(activity, adjustRect, R.string.puzzle_guide_first_adjust_tip, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setVisibility(View.GONE);
                View deleteTip = (View) activity.findViewById(R.id.guide_bottom_freedom_extends_delete_tip);
                deleteTip.clearAnimation();
            }
        });
    }

    /**
     * Margins are measured as if rect used the same coordinates as the screen size. For example,
     * on a 1920-pixel-high screen a rect with bottom 1800 gives bottomMargin 120, so the tip box's
     * bottom edge lines up with the rect's.
     */
    private static void showGuideView(Activity activity, Rect rect, int showTipTextResid, View.OnClickListener onClickListener) {
		final int screenWidth = Utils.getScreenWidth();
		final int screenHeight = Utils.getScreenHeight();

		int place = getPointPlace(rect);
		View guideView = getGuideView(activity, rect, place);
		guideView.setVisibility(View.VISIBLE);
		View tipsView = (View) guideView.findViewById(R.id.guide_bottom_freedom_tip);
		// The params object is edited in place; each case anchors the tip box to the parent edges
		// nearest the target and offsets it so its corner meets the matching corner of rect.
		RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) tipsView.getLayoutParams();
		switch (place) {
			case POINT_PLACE_LEFT_TOP:
				rlp.topMargin = rect.top;
				rlp.leftMargin = rect.left;
				break;
			case POINT_PLACE_LEFT_BOTTOM:
				rlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				rlp.bottomMargin = screenHeight - rect.bottom;
				rlp.leftMargin = rect.left;
				break;
			case POINT_PLACE_RIGHT_TOP:
				rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				rlp.topMargin = rect.top;
				rlp.rightMargin = screenWidth - rect.right;
				break;
			case POINT_PLACE_RIGHT_BOTTOM:
			default:
				rlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				rlp.bottomMargin = screenHeight - rect.bottom;
				rlp.rightMargin = screenWidth - rect.right;
				break;
		}

		guideView.setOnClickListener(onClickListener);

		TextView deleteTip = (TextView) guideView.findViewById(R.id.guide_bottom_freedom_extends_delete_tip);
		// A resource id of 0 keeps whatever text the layout already holds.
		if (showTipTextResid != 0) {
			deleteTip.setText(showTipTextResid);
		}

		View circleView = (View) guideView.findViewById(R.id.guide_bottom_freedom_extends_circle);
		RelativeLayout.LayoutParams circlerlp = (RelativeLayout.LayoutParams) circleView.getLayoutParams();
		// The circle takes rect's exact width and height so the highlight covers the target.
		circlerlp.width = rect.width();
		circlerlp.height = rect.height();
	}

	private static View getGuideView(Activity activity, Rect rect, int place) {
		View guideView;
		switch (place) {
			case POINT_PLACE_LEFT_TOP:
				guideView = (View) activity.findViewById(R.id.puzzle_activity_guide_lt);
				break;
			case POINT_PLACE_LEFT_BOTTOM:
				guideView = (View) activity.findViewById(R.id.puzzle_activity_guide_lb);
				break;
			case POINT_PLACE_RIGHT_TOP:
				guideView = (View) activity.findViewById(R.id.puzzle_activity_guide_rt);
				break;
			case POINT_PLACE_RIGHT_BOTTOM:
			default:
				guideView = (View) activity.findViewById(R.id.puzzle_activity_guide_rb);
				break;
		}
		return guideView;
	}

	/**
	 * The top band is cY below a quarter of the screen height; inside it a target counts as left
	 * only if cX is below a quarter of the width, elsewhere below half. On 1080x1920, center (300,
	 * 400) is top and 300 >= 270, so RIGHT_TOP; center (300, 1000) is lower and 300 < 540, so
	 * LEFT_BOTTOM.
	 */
	private static int getPointPlace(Rect rect) {
		int sWidth = Utils.getScreenWidth();
		int sHeight = Utils.getScreenHeight();
		int place;
		int cX = (rect.left + rect.right) / 2;
		int cY = (rect.top + rect.bottom) / 2;
		if (cY < sHeight / 4) {
			if (cX < sWidth / 4) {
				place = POINT_PLACE_LEFT_TOP;
			} else {
				place = POINT_PLACE_RIGHT_TOP;
			}
		} else {
			if (cX < sWidth / 2) {
				place = POINT_PLACE_LEFT_BOTTOM;
			} else {
				place = POINT_PLACE_RIGHT_BOTTOM;
			}
		}
		return place;
	}

}
