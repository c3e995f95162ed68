/*
 * Shows the popup_share_wait layout as a full-screen popup over an anchor view.
 * createPopupShareWait builds an instance only when given null, shows it centred, and returns it
 * so the caller can keep reusing one instance.
 */
package milero.popup_dialog;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;

import milero.activity.R;

public class PopupShareWait extends PopupWindow {
    public static final int NO_NETWORK = 0;
    private Activity mActivity;
    private View mAnchor;
    private View mRootView;

    /**
     * Shows even an existing instance again, always with Gravity.CENTER.
     */
    public static PopupShareWait createPopupShareWait(PopupShareWait authPopupWindow,
                                                      View anchor, Activity activity) {
        if (authPopupWindow == null) {
            authPopupWindow = new PopupShareWait(anchor, activity);
        }
        authPopupWindow.show(Gravity.CENTER);
        return authPopupWindow;
    }

    public void show(int gravity) {
        showAtLocation(mAnchor, gravity, 0, 0);
    }

    public PopupShareWait(View anchor, Activity activity) {
        super(activity);
        mAnchor = anchor;

        // With a null activity neither the view nor the popup settings are prepared, so no content
        // view is set.
        if (activity != null) {
            this.mActivity = activity;
            init();
        }
    }

    private void init() {
        prepareView();
        preparePopup();
    }

    @SuppressWarnings("deprecation")
    private void preparePopup() {
        // Not focusable, so key events such as back go to the host window rather than this popup,
        // while touches still reach it.
        this.setFocusable(false);
        this.setTouchable(true);
        this.setOutsideTouchable(true);
        this.setBackgroundDrawable(new BitmapDrawable());
        this.setWidth(LayoutParams.FILL_PARENT);
        this.setHeight(LayoutParams.FILL_PARENT);
        this.setContentView(mRootView);
    }

    private void prepareView() {
        mRootView = View
                .inflate(mActivity, R.layout.popup_share_wait, null);
    }

}
