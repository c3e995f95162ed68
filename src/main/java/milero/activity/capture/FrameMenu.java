/*
 * Builds a menu dialog of three buttons from the parallel arrays rotateIds, textIds and resultIds,
 * which must keep the same length and order. initLayout creates a RotateViewText per entry with
 * decoded bitmaps. onTouch swaps the pressed and normal backgrounds, and onClick reports the
 * item's result and then KResultCancel. show sizes the buttons from the window size in
 * layoutViews, and dismiss recycles every decoded bitmap.
 */
package milero.activity.capture;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.quavovel.RotateViewText;

import milero.activity.R;

public class FrameMenu extends Frame implements
		android.view.View.OnTouchListener, android.view.View.OnClickListener {

	private Bitmap[] rotateBitmaps;
	private Bitmap bitmapNormal;
	private Bitmap bitmapPress;
	private RotateViewText[] rotateViews;
	private ViewGroup layout_menu;
	private int textLines = 0;
	/**
	 * Is assigned only in initLayout, always 270, because rotateView is empty. As a result,
	 * layoutViews always takes its vertical branch.
	 */
	private int rotateAngle;

	/**
	 * Gives the base icon size in pixels, scaled in layoutViews by the fourth root of the window
	 * height over 480.
	 */
	private static int bitmap_width = 71;
	private static int bitmap_height = 50;

	public static final int KMenuExit = 0;
	public static final int KMenuSetting = 1;
	public static final int KMenuUploadManager = 2;

	private static final int[] rotateIds = { R.drawable.butn_share_state,
			R.drawable.butn_set_state,
			R.drawable.butn_send_state };
	private static final int[] textIds = { R.string.common_exit,
			R.string.common_setting, R.string.menu_upload_manager_title };
	private static final int[] resultIds = { KMenuExit, KMenuSetting,
			KMenuUploadManager };

	public FrameMenu(Context context, int theme) {
		super(context, theme);
	}

	@Override
	protected void initLayout() {
		this.setContentView(R.layout.dialog_menu);
		rotateAngle = 270;
		getWindow().setWindowAnimations(R.style.menu_anim);// 设置动画
		bitmapNormal = decode(R.drawable.menu_normal);
		bitmapPress = decode(R.drawable.menu_pressed);
		ViewGroup layout_root = (ViewGroup) findViewById(R.id.dialog_menu);
		layout_menu = (ViewGroup) findViewById(R.id.layout_menu);
		rotateViews = new RotateViewText[rotateIds.length];
		rotateBitmaps = new Bitmap[rotateIds.length];
		for (int i = 0; i < rotateIds.length; i++) {
			rotateViews[i] = new RotateViewText(getContext());
			// The tag is the index plus 1000 and is not read anywhere in this class.
			rotateViews[i].setTag(i + 1000);// 设置id
			layout_menu.addView(rotateViews[i]);
			rotateBitmaps[i] = decode(rotateIds[i]);
			rotateViews[i].setImageBitmap(rotateBitmaps[i]);
			rotateViews[i].setBackgroundBitmap(bitmapNormal);
			rotateViews[i].setText(textIds[i]);
			rotateViews[i].setTextSize(15.0f);
			rotateViews[i].setTextColor(Color.BLACK);
			rotateViews[i].setGravity(Gravity.BOTTOM);
			rotateViews[i].setImageAngle(rotateAngle);// 设置图片旋转角度
			rotateViews[i].setOnTouchListener(this);
			rotateViews[i].setOnClickListener(this);
		}
		// Touches on the root also reach onTouch, so an ACTION_DOWN outside every button reports
		// cancel.
		layout_root.setOnTouchListener(this);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			boolean touch = false;
			for (int i = 0; i < rotateIds.length; i++) {
				if (rotateViews[i] == v) {
					touch = true;
					rotateViews[i].setBackgroundBitmap(bitmapPress);
					break;
				}
			}
			// The menu itself does not close here; closing is left to the listener.
			if (!touch) {
				doResult(KResultCancel);//关闭自身
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_OUTSIDE:
		case MotionEvent.ACTION_CANCEL:
			for (int i = 0; i < rotateIds.length; i++) {
				if (rotateViews[i] == v) {
					rotateViews[i].setBackgroundBitmap(bitmapNormal);
					break;
				}
			}
			break;
		}
		// Returning false lets the click listener still fire after a touch.
		return false;
	}

	@Override
	public void onClick(View v) {
		// At most one view matches. A button click therefore reaches the listener twice: first its
		// result, then KResultCancel.
		for (int i = 0; i < rotateIds.length; i++) {
			if (rotateViews[i] == v) {
				doResult(resultIds[i]);
			}
		}
		doResult(KResultCancel);//关闭自身
	}

	@Override
	public void show() {
		// layoutViews runs after showing and reads the window's width and height. These must be
		// positive pixel sizes, for example set through setLayout.
		super.show();
		layoutViews();
	}

	@Override
	public void dismiss() {
		super.dismiss();
		recycle(bitmapNormal);
		recycle(bitmapPress);
		bitmapNormal = null;
		bitmapPress = null;
		for (int i = 0; i < rotateIds.length; i++) {
			recycle(rotateBitmaps[i]);
			rotateBitmaps[i] = null;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The menu key closes the dialog and reports cancel, then still passes to the default
		// handling.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			this.dismiss();// 消失本身
			doResult(KResultCancel);
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 通过旋转角和字符串长度，以及图片大小自动调整按钮大小
	 */
	private void layoutViews() {
		int height = getWindow().getAttributes().height;// 获得布局大小
		int width = getWindow().getAttributes().width;
		int menu_width = width;
		int menu_height = height;
		// 获得文字的最大高度和宽度
		float text_height = 0.0f, text_width = 0.0f;
		for (int i = 0; i < rotateIds.length; i++) {
			float h = rotateViews[i].getFontHeight();
			text_height = Math.max(text_height, h);
			float w = rotateViews[i].getStringWidth();
			text_width = Math.max(text_width, w);
		}
		// Assumes one line of text; the text side reserves text_height*(textLines+0.1).
		textLines = 1;
		int item_height, item_width;
		int icon_width = 0, icon_height = 0;
		int marginL = 0, marginR = 0, marginT = 0, marginB = 0;

		// For example, at angle 270 with height 800: 50*(800/480)^0.25 truncates to 56 for
		// icon_width, icon_height is 71*56/50=79, and item_height is 266. With text_height 20, the
		// margins are 2 and 22, item_width is 80, and marginT and marginB are each (266-79)/2=93.
		if (rotateAngle == 0 || rotateAngle == 180) {
			icon_height = (int) (bitmap_height * Math.pow((double) height / 480,
					0.25d));
			icon_width = bitmap_width * icon_height / bitmap_height;
			item_height = icon_height;
			item_width = width / 3;

			if (rotateAngle == 0) {
				marginT = (int) (text_height * 0.1f);
				marginB = (int) (text_height * (textLines + 0.1f));
			} else {
				marginT = (int) (text_height * (textLines + 0.1f));
				marginB = (int) (text_height * 0.1f);
			}
			item_height += marginT + marginB;
			marginL = (item_width - icon_width) / 2;
			marginR = marginL;
			menu_height = item_height;
		} else {
			icon_width = (int) (bitmap_height * Math.pow((double) height / 480,
					0.25d));
			icon_height = bitmap_width * icon_width / bitmap_height;
			item_height = height / 3;
			item_width = icon_width;
			if (rotateAngle == 270) {
				marginL = (int) (text_height * 0.1f);
				marginR = (int) (text_height * (textLines + 0.1f));
			} else {
				marginL = (int) (text_height * (textLines + 0.1f));
				marginR = (int) (text_height * 0.1f);
			}
			item_width += marginL + marginR;
			marginB = (item_height - icon_height) / 2;
			marginT = marginB;
			menu_width = item_width;
		}

		for (int i = 0; i < rotateIds.length; i++) {
			rotateViews[i].setWidth(item_width);
			rotateViews[i].setHeight(item_height);
			rotateViews[i].setPadding(marginL, marginT, marginR, marginB);
		}

		// Only the menu container is resized. In the vertical branch its height stays the window
		// height.
		ViewGroup.LayoutParams params = layout_menu.getLayoutParams();
		if (params != null) {
			params.width = menu_width;
			params.height = menu_height;
			layout_menu.setLayoutParams(params);
		}
	}

	/**
	 * Is empty, so the menu keeps the fixed image angle set in initLayout.
	 */
	@Override
	protected void rotateView(int from, int to) {
	}

	private Bitmap decode(int id) {
		return BitmapFactory.decodeResource(this.getContext().getResources(),
				id);
	}

	/**
	 * Tolerates null bitmaps and ones already recycled.
	 */
	private void recycle(Bitmap bitmap) {
		if (bitmap != null) {
			if (!bitmap.isRecycled()) {
				bitmap.recycle();
			}
		}
	}
}
