/*
 * Settings row showing a title with the current photo save path beneath it and an arrow at the
 * right; tapping it opens FileBrowserActivity. The path is read from MediaFile once when the row
 * is built. It is read again each time the window becomes visible, so a folder chosen in the
 * browser shows up when this screen comes back.
 */
package milero.activity.setting;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.utils.MediaFile;

import milero.activity.R;

public class ItemImagePath extends ButtonView {

	private TextView mLabel;
	private TextView mPathTV;

	public ItemImagePath(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ItemImagePath(Context context, int normalDrawable, int pressDrawableId) {
		super(context, normalDrawable, pressDrawableId);
		init();
	}

	private void init() {
		initChildViews();
	}

	private void initChildViews() {
		initLabel();
		initPathTV();
		// Both text views must exist before addAllViews places them into the vertical column.
		addAllViews();
	}

	private void initLabel() {
		mLabel = new TextView(getContext());
		mLabel.setText(R.string.setting_photo_path_title);
		mLabel.setSingleLine(true);
		mLabel.setTextColor(mRes.getColor(R.color.text_on_background));
		mLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
	}

	private void initPathTV() {
		mPathTV = new TextView(getContext());
		mPathTV.setText(MediaFile.getCurrentPhotoPath());
		mPathTV.setTextColor(mRes.getColor(R.color.text_on_background));
		mPathTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
	}

	private void addAllViews() {
		ImageView gotoIV = new ImageView(getContext());
		gotoIV.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		gotoIV.setBackgroundResource(R.drawable.setting_goto_normal);
		// The text column is laid out left of this ID; it only has to be unique among this row's
		// children.
		gotoIV.setId(1985);
		addView(gotoIV, new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		LayoutParams gotoLP = (LayoutParams) gotoIV.getLayoutParams();
		gotoLP.addRule(RelativeLayout.CENTER_VERTICAL);
		gotoLP.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		gotoIV.setLayoutParams(gotoLP);

		LinearLayout layout = new LinearLayout(getContext());
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(mLabel, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		layout.addView(mPathTV, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		addView(layout, new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		LayoutParams lp = (LayoutParams) layout.getLayoutParams();
		lp.addRule(RelativeLayout.CENTER_VERTICAL);
		lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		// With both ALIGN_PARENT_LEFT and LEFT_OF, the column spans from the row's left edge to
		// the arrow. A long path therefore wraps instead of running under the arrow.
		lp.addRule(RelativeLayout.LEFT_OF, 1985);
		layout.setLayoutParams(lp);
	}

	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		// Hidden or gone states skip the lookup; the path is re-read only when the window becomes
		// visible.
		if (visibility == VISIBLE) {
			String path = MediaFile.getCurrentPhotoPath();
			mPathTV.setText(path);
		}
		super.onWindowVisibilityChanged(visibility);
	}

	@Override
	protected void onViewClicked(View v) {
		getContext().startActivity(new Intent(getContext(), FileBrowserActivity.class));
	}
}
