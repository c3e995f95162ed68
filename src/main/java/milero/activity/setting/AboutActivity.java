/*
 * Shows the about screen. The description is converted from full-width to half-width characters
 * and shown with tappable links. The version label is the package version name without its last
 * dot segment. The back view and the Back key both finish the activity, and opening the screen
 * logs an analytics event.
 */
package milero.activity.setting;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.talmetec.AnalyticsUtil;

import milero.R;
import milero.activity.BaseActivity;

public class AboutActivity extends BaseActivity implements View.OnClickListener {

    private TextView versionTextView, descriptionTextView;

    /**
     * Maps the ideographic space U+3000 to an ASCII space, and lowers every char strictly between
     * U+FF00 and U+FF5F by 65248 (0xFEE0): U+FF21 becomes U+0041, 'A'. All other chars pass
     * through unchanged.
     */
    private static String toHalfWidth(String fullWidthStr) {
        char[] c = fullWidthStr.toCharArray();
        for (int i = 0; i < c.length; i++) {
            if (c[i] == '\u3000') {
                c[i] = ' ';
                continue;
            }

            if (c[i] > '\uff00' && c[i] < '\uff5f') {
                c[i] -= 65248;
            }
        }
        return new String(c);
    }

    private String getVersionName() {
        try {
            String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            // Drops the last dot segment, so "2.3.1" becomes "2.3". A name with no dot makes
            // substring throw, and that exception and any lookup failure are caught and return
            // null.
            return version.substring(0, version.lastIndexOf("."));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private void initViews() {
        findViewById(R.id.z_iv_more_help_back).setOnClickListener(this);

        versionTextView = (TextView)findViewById(R.id.version_text);
        descriptionTextView = (TextView)findViewById(R.id.about_desc);
        // LinkMovementMethod lets links inside the description text be tapped.
        descriptionTextView.setMovementMethod(LinkMovementMethod.getInstance());

        String desc = getString(R.string.wd_camera_desc);
        desc = toHalfWidth(desc);
        descriptionTextView.setText(desc);

        String versionName = getVersionName();
        versionTextView.setText("V" + versionName);
    }

    @SuppressLint("NewApi")
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.z_iv_more_help_back:
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.wd_more_about);
        AnalyticsUtil.logAnalyticsGroupEvent("AboutAct", null);
        initViews();
        super.onCreate(savedInstanceState);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                finish();
                // Returning true consumes the key, so super.onKeyUp does not also handle Back.
                return true;
        }
        return super.onKeyUp(keyCode, event);
    }
}
