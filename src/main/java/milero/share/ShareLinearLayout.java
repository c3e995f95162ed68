/*
 * A horizontal row of image views. Items added as clickable forward their clicks, with the clicked
 * view, to the one listener set through setListener. Clicks before a listener is set go nowhere.
 */
package milero.share;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class ShareLinearLayout extends LinearLayout implements View.OnClickListener {
    private OnClickListener clickListener;

    public ShareLinearLayout(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
    }

    public ShareLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public void addItem(ImageView iv, boolean clickable) {
        // Items added as not clickable get no listener here, so a listener they already had is
        // kept.
        if (clickable) iv.setOnClickListener(this);
        addView(iv);
    }

    @Override
    public void onClick(View v) {
        if (clickListener != null) clickListener.onClick(v);
    }

    public void setListener(OnClickListener clickListener) {
        this.clickListener = clickListener;
    }
}
