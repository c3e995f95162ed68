/*
 * Shows a dialog sized from the host Activity's display metrics, with an edit button and a cancel
 * button above a ViewFlipper. The edit button logs an analytics event, flips to the second child
 * and disables itself; cancel dismisses the dialog. Showing the dialog also logs an analytics
 * event. Every constructor passes through init, which needs the context to be an Activity.
 */
package milero.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ViewFlipper;

import com.talmetec.AnalyticsUtil;

import milero.activity.R;
import milero.activity.homepage.DisplayModel;

public class EditDialog extends Dialog implements View.OnClickListener {

    private Button editBtn,cancel;
    private ViewFlipper mCompanyViewFlipper;
    private DisplayModel displayModel;

    public EditDialog(Context context) {
        super(context);
        init(context);
    }

    public EditDialog(Activity context, int theme) {
        super(context, theme);
        init(context);
    }

    public EditDialog(Activity context, boolean cancelable,
            OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        init(context);
    }

    @Override
    public void show() {
        super.show();
        AnalyticsUtil.logAnalyticsEvent("PowerEditorViewShow",null);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.cancel:
            dismiss();
            break;
        case R.id.edit_btn:
            AnalyticsUtil.logAnalyticsEvent("PowerEditorButtonClick",null);
            // Child 1 is the editing view; disabling the button stops repeat clicks from flipping
            // and logging again.
            mCompanyViewFlipper.setDisplayedChild(1);
            editBtn.setEnabled(false);
            break;
        default:
            break;
        }
    }

    /**
     * Precondition: context must be an Activity, because it is cast to reach the window manager;
     * the plain Context constructor passes it through unchanged.
     */
    private void init(Context context) {
        // Must come before setContentView, since window features cannot be requested after content
        // is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.edit_dialog);
        DisplayMetrics dm = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay()
                .getMetrics(dm);
        displayModel = DisplayModel
                .getInstance(dm.widthPixels, dm.heightPixels);
        LinearLayout layoutDialog = (LinearLayout) findViewById(R.id.edit_dialog_layout);
        // Sizes scale from a 480x800 reference. A 1080x1920 screen gives 1080*384/480 = 864 wide
        // and 1920*712/800 = 1708 tall; multiplying first means integer division loses less.
        int width = dm.widthPixels * 384 / 480,height = dm.heightPixels * 712/ 800;
        // The cast requires the layout's parent to be a FrameLayout.
        FrameLayout.LayoutParams homeParams = (FrameLayout.LayoutParams) layoutDialog
                .getLayoutParams();
        homeParams.width = width;
        homeParams.height = height;
        layoutDialog.setLayoutParams(homeParams);
        setCanceledOnTouchOutside(false);
        editBtn = (Button) findViewById(R.id.edit_btn);
        RelativeLayout.LayoutParams btnParams = (RelativeLayout.LayoutParams) editBtn.getLayoutParams();
        btnParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
        // Same 800px reference: 80/800 of the screen height, which is 192px on a 1920px-tall
        // screen.
        btnParams.height = dm.heightPixels * 80 / 800;
        editBtn.setLayoutParams(btnParams);
        cancel = (Button) findViewById(R.id.cancel);
        mCompanyViewFlipper = (ViewFlipper)findViewById(R.id.edit_viewflipper);
        editBtn.setOnClickListener(this);
        cancel.setOnClickListener(this);
    }
 
}
