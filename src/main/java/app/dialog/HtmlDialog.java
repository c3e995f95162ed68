/*
 * Shows HTML in a web view with open and close buttons. Close reports confirmResult; open reports
 * defaultResult and, when url is non-null, starts an ACTION_VIEW activity for it. The result goes
 * to the listener if one is set, otherwise the dialog dismisses itself. The web view is destroyed
 * when the dialog stops.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import milero.activity.R;

@SuppressWarnings("unused")
public class HtmlDialog extends Dialog implements View.OnClickListener{
    private WebView webView;
    private Button openButton;
    private Button closeButton;
    /**
     * Static and public, so a value set here applies to every instance; as an unassigned int it
     * starts at 0.
     */
    public static int defaultResult;
    private HtmlListener listener;
    private Context context;
    private String url;
    public static int confirmResult=1;
    public HtmlDialog(Context context, int theme, String url,String locale) {
        super(context, theme);
        this.context = context;
        this.url = url;
        initViews();
        setCanceledOnTouchOutside(true);
    }
    private void initViews() {
        setContentView(R.layout.html_dialog);
        openButton = (Button)findViewById(R.id.dlg_open_button);
        openButton.setOnClickListener(this);
        closeButton = (Button) findViewById(R.id.dlg_close_button);
        closeButton.setOnClickListener(this);
        webView = (WebView)findViewById(R.id.dlg_message_view);
        webView.getSettings().setDefaultTextEncodingName("UTF-8");
        Display display = getWindow().getWindowManager().getDefaultDisplay();
        Window window = getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        // The window gets 70% × 90% of a landscape display, 90% × 70% of a portrait one.
        if(display.getWidth()>display.getHeight()){//land
            lp.width = (int)(display.getWidth()*0.7);
            lp.height=(int)(display.getHeight()*0.9);
        }else{
            lp.width = (int)(display.getWidth()*0.9);
            lp.height=(int)(display.getHeight()*0.7);
        }
        window.setAttributes(lp);

    }
    @Override
    public void onClick(View v) {
        // Views other than the two buttons keep defaultResult.
        int result=defaultResult;
        switch (v.getId()) {
            case R.id.dlg_close_button:
                result=confirmResult;
                break;
            case R.id.dlg_open_button:
                result=defaultResult;
                if(url!=null){
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    Uri content_url = Uri.parse(url);
                    intent.setData(content_url);
                    context.startActivity(intent);
                }
                break;
            default:
                break;
        }

        // With a listener the dialog stays open; closing is left to the listener.
        if(listener!=null){
            listener.onResult(result);
        }else{
            dismiss();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // After this webView is null, so loadHtml only works before the dialog has stopped.
        webView.destroy();
        webView = null;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if(hasFocus){
            onShown();
        }
        super.onWindowFocusChanged(hasFocus);
    }

    private void onShown(){
    }

    /**
     * Loads the given HTML text into the web view.
     * @param html
     */
    public void loadHtml(String html){
        // Loads with no base URL and about:blank as the history entry, decoding the text as UTF-8.
        webView.loadDataWithBaseURL(null, html, "text/html","UTF-8", "about:blank");
    }

    public interface HtmlListener{
        void onResult(int result);
    }

}
