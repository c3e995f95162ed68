/*
 * Base for clickable settings rows: it swaps between a normal and a pressed background while
 * touched and passes clicks to the abstract onViewClicked. Inflated rows read both drawable IDs
 * from custom attributes in their own namespace. Rows built in code get them as constructor
 * arguments.
 */
package milero.activity.setting;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import milero.activity.R;

public abstract class ButtonView extends RelativeLayout implements View.OnClickListener {

	private static final String NAME_SPACE = "http://www.milero.us";
	private static final String ATTR_NORMAL_DRAWABLE = "normal";
	private static final String ATTR_PRESSED_DRAWABLE = "pressed";

	private AttributeSet mAttrs;
	private int mNormalDrawableId;
	private int mPressDrawableId;
	protected Resources mRes;

	public ButtonView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mAttrs = attrs;
		mRes = getResources();
		setPadding(10, 30, 10, 30);
		setOnClickListener(this);
		initAttrs();
	}

	public ButtonView(Context context, int normalDrawable, int pressDrawableId) {
		super(context);
		mNormalDrawableId = normalDrawable;
		mPressDrawableId = pressDrawableId;
		mRes = getResources();
		setPadding(10, context.getResources().getDimensionPixelSize(R.dimen.dp_20), 10, getResources().getDimensionPixelSize(R.dimen.dp_20));
		setOnClickListener(this);
	}

	private void initAttrs() {
		// A missing attribute yields 0, and setBackgroundResource(0) leaves the row with no
		// background.
		mNormalDrawableId = mAttrs.getAttributeResourceValue(NAME_SPACE, ATTR_NORMAL_DRAWABLE, 0);
		setBackgroundResource(mNormalDrawableId);

		mPressDrawableId = mAttrs.getAttributeResourceValue(NAME_SPACE, ATTR_PRESSED_DRAWABLE, 0);
	}

	@Override
	public boolean onTouchEvent(android.view.MotionEvent event) {
		// The pressed drawable stays from ACTION_DOWN until the gesture ends, is cancelled or
		// leaves the view.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			setBackgroundResource(mPressDrawableId);
			break;

		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_OUTSIDE:
			setBackgroundResource(mNormalDrawableId);
			break;
		default:
			break;
		}

		// Calling super keeps the normal click handling, which delivers the tap to onClick and
		// from there to onViewClicked.
		return super.onTouchEvent(event);
	};

	@Override
	public void onClick(View v) {
		onViewClicked(v);
	}

	protected abstract void onViewClicked(View v);

}
