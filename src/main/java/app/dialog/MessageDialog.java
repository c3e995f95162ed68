/*
 * Message dialog with a title, a text message, a web view and two buttons. Taps pass 0 for the
 * first button and 1 for the second to the BaseDialog listener without dismissing, and cancel
 * passes 3. Long text is switched to left alignment as it changes. On each focus gain the window
 * is sized from the display and the measured message, or to 80% of a portrait display when the web
 * view is visible.
 */
package app.dialog;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import milero.activity.R;

/**
 * Dialog which has a message text view and two buttons.
 */
public class MessageDialog extends BaseDialog implements View.OnClickListener, TextWatcher {

    private LinearLayout buttonBar;
    private Button firstButton;
    private Button secondButton;

    private WebView webView;
    private TextView titleView;
    private TextView messageView;

    private boolean showWebView = false;

    public MessageDialog(Context context, int theme) {
        super(context, theme);
        setCanceledOnTouchOutside(true);
    }

    public void setMessage(String text) {
        messageView.setText(text);
    }

    @Override
    public void afterTextChanged(Editable s) {
        try {
            // GBK stores ASCII in one byte and Chinese characters in two, so 22 bytes is about 11
            // Chinese or 22 Latin characters; e.g. 12 Chinese characters give 24 bytes and switch
            // to left alignment. If the encoding fails, the gravity stays as it is.
            byte[] bytes = s.toString().getBytes("GBK");
            // Gravity is not reset here when the text shortens; adjustLayout centers one-line text
            // on focus.
            if (bytes.length > 22)
                messageView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        } catch (Exception e) {
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    public void setMessage(int resId) {
        messageView.setText(resId);
    }

    public void setSecondButtonText(int resId) {
        secondButton.setText(resId);
    }

    /** The root of the dialog's layout, inside the window's content frame. */
    public View getContentView() {
        return ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
    }

    public View getSecondButton() {
        return secondButton;
    }

    public View getSeparator() {
        return buttonBar.findViewById(R.id.dlg_button_divider);
    }

    public void setFirstButtonText(int resId) {
        firstButton.setText(resId);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.dlg_second_button:
                notifyResult(1);
                break;

            case R.id.dlg_first_button:
                notifyResult(0);
                break;

            default:
                break;
        }
    }

    @Override
    protected void initContent() {
        setContentView(R.layout.message_dialog);
        buttonBar = (LinearLayout) findViewById(R.id.dlg_button_bar);

        firstButton = (Button) findViewById(R.id.dlg_first_button);
        firstButton.setOnClickListener(this);

        secondButton = (Button) findViewById(R.id.dlg_second_button);
        secondButton.setOnClickListener(this);

        webView = (WebView) findViewById(R.id.dlg_web_view);
        if (showWebView) {
            webView.setVisibility(View.VISIBLE);
        }

        titleView = (TextView) findViewById(R.id.dlg_title_view);

        TextView textSubTitle = (TextView) findViewById(R.id.dlg_text_sub_title);

        messageView = (TextView) findViewById(R.id.dlg_message_view);
        // Registered inside initContent, before any setMessage call, so every message set passes
        // through afterTextChanged.
        messageView.addTextChangedListener(this);

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus) {
            adjustLayout();
        }
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    public void setTitle(int resId) {
        titleView.setText(resId);
    }

    private void adjustLayout() {
        Display display = getWindow().getWindowManager().getDefaultDisplay();
        Window window = getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        float scale = getContext().getResources().getDisplayMetrics().density;
        // 30 dp in pixels, e.g. 45 at density 1.5.
        int padding = (int) (30 * scale);

        int defHeight = findViewById(R.id.dlg_button_bar).getHeight();
        // Starts from the button bar height, takes away the message height and adds padding.
        defHeight = defHeight - messageView.getHeight() + padding;

        int width = display.getWidth();
        int height = display.getHeight();

        int lines = messageView.getLineCount();
        int textHeight = lines * messageView.getLineHeight();

        if (lines == 1) {
            messageView.setGravity(Gravity.CENTER);
        } else if (lines >= 6) {
            messageView.setMovementMethod(ScrollingMovementMethod.getInstance());
            messageView.setVerticalScrollBarEnabled(true);
        }

        if (width > height) {// horizontal
            lp.width = (int) (display.getWidth() * 0.5);
            // The message height is scaled to the new width, e.g. 6 lines of 40 px at width 480 in
            // a 720 px window give 240 × 480 / 720 = 160.
            lp.height = defHeight + textHeight * messageView.getWidth() / lp.width + padding;
        } else {
            lp.width = (int) (display.getWidth() * 0.8);
            // A visible web view takes a fixed 80% of a portrait display height in place of the
            // text-based height; landscape ignores it.
            if (webView.getVisibility() == View.VISIBLE)
                lp.height = (int) (display.getHeight() * 0.8);
            else
                lp.height = defHeight + textHeight * messageView.getWidth() / lp.width + padding;
        }
        window.setAttributes(lp);
    }
}
