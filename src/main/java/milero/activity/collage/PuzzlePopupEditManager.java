/*
 * Keeps at most one popup edit menu attached to a FrameLayout for a tapped collage cell.
 * showEditView finds the tapped cell's index in the parent's cell list and removes any popup
 * already shown. It then configures the rotate and delete buttons, adds the popup to rootView
 * sized to the root, and shows it. Edit operations are forwarded to the PuzzleListener together
 * with that index. The popup removes itself through its end-of-animation callback, and animFlag,
 * reset on every show, lets dismissEditViewAnim start the dismiss animation at most once per
 * popup.
 */
package milero.activity.collage;

import android.view.View;
import android.widget.FrameLayout;

/**
 * 用于管理弹出的编辑菜单
 */
public class PuzzlePopupEditManager {
	// 旋转功能是否显示
	private boolean showRotateBtn = true;

	// 弹出编辑菜单所加入的FrameLayout
	private FrameLayout rootView;
	/**
	 * Source of the cell list and the context, and set as the popup's parent view.
	 */
	private PuzzleBase parent;

	// 弹出编辑菜单类
	private PuzzlePopupEdit editView;

	// 编辑监听接口
	private PuzzleListener onPuzzleListener;
	// 变化监听
	private PuzzleChangeListener changeListener;

	// 编辑的单元格的位置
	private int touchPosition;
	private int frameShowWidth;
	private int frameShowHeight;
	// 如果动画已经执行了就不能执行动画了
	private boolean animFlag;

	public PuzzlePopupEditManager(FrameLayout rootView,
				PuzzleBase parent, int frameShowWidth, int frameShowHeight) {
		this.rootView = rootView;
		this.parent = parent;
		this.frameShowWidth = frameShowWidth;
		this.frameShowHeight = frameShowHeight;
	}

	public void setOnPuzzleListener(PuzzleListener onPuzzleListener) {
		this.onPuzzleListener = onPuzzleListener;
	}

	/**
	 * Any value other than View.VISIBLE, such as INVISIBLE or GONE, hides the rotate button; it
	 * takes effect on the next showEditView.
	 */
	public void setRotateVisibility(int v) {
		if (v == View.VISIBLE) {
			showRotateBtn = true;
		} else {
			showRotateBtn = false;
		}
	}

	public void showEditView(View v, float x, float y, int scrollY) {
		CollageCellBase touchBitmapView = (CollageCellBase) v;
		// Matched by reference; if v is not in the list, touchPosition keeps its previous value.
		for (int i = 0; i < parent.getCellViewList().size(); i++) {
			if (touchBitmapView == parent.getCellViewList().get(i)) {
				touchPosition = i;
				break;
			}
		}

		// The old popup is removed at once, without animation, so only one is ever attached.
		if (editView != null) {
			dismissEditView();
		}
		animFlag = false;
		editView = new PuzzlePopupEdit(parent.getContext(), frameShowWidth, frameShowHeight, scrollY);
		if (showRotateBtn)
			editView.dismissRotate(false);
		else {
			editView.dismissRotate(true);
		}
		// With zero or one cell, delete is hidden so the last cell cannot be removed from the
		// menu.
		if (parent.getCellViewList().size() <= 1)
			editView.dismissDelete(true);
		else {
			editView.dismissDelete(false);
		}
		editView.setTouchView((CollageCellBase) touchBitmapView, x, y);
		editView.setParentView(parent);
		editView.setEditListener(new PuzzlePopupEdit.OnEditListener() {
			@Override
			public void editCallback(int op) {
				if (null != onPuzzleListener) {
					onPuzzleListener.editAction(op, touchPosition);
				}
			}

			@Override
			public void endAnimation() {
				// Removing the popup here, when its animation ends, makes isShow return false.
				dismissEditView();
			}
		});
		rootView.addView(editView);
		// The cast holds because FrameLayout.addView gives the child FrameLayout.LayoutParams; the
		// size copies rootView's current width and height.
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) editView.getLayoutParams();
		params.width = rootView.getWidth();
		params.height = rootView.getHeight();
		editView.setLayoutParams(params);
		editView.show();
	}

	public void setPuzzleChangeListener(PuzzleChangeListener changeListener) {
		this.changeListener = changeListener;
	}

	public boolean isShow() {
		if (editView != null)
			return true;
		return false;
	}

	public void dismissEditView() {
		if (editView != null) {
			rootView.removeView(editView);
			editView = null;
		}
	}

	public void dismissEditViewAnim() {
		// The popup stays attached until its animation ends, so the flag stops repeated calls from
		// restarting the animation.
		if (editView != null && !animFlag) {
			animFlag = true;
			editView.startDismissAnim(200L);
		}
	}
}
