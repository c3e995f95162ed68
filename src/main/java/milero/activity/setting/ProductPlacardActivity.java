/*
 * Shows a fixed web page in a WebView with UTF-8 as its default text encoding, and finishes when
 * the back control is tapped. On destroy it clears the WebView's history and child views, then
 * drops the reference.
 */
package milero.activity.setting;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import milero.activity.BaseActivity;
import milero.activity.R;

public class ProductPlacardActivity extends BaseActivity {

  private WebView webView;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    setContentView(R.layout.placard);
    webView = (WebView) findViewById(R.id.WebView_picture_list);
    // Set the page text encoding
    webView.getSettings().setDefaultTextEncodingName("UTF-8");
    webView.loadUrl("http://placard.example/wap/");
    findViewById(R.id.setting_back).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        finish();
      }
    });
    super.onCreate(savedInstanceState);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    if (null != webView) {
      webView.clearHistory();
      webView.removeAllViewsInLayout();
    }
    webView = null;
  }
}
