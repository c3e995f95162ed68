/*
 * Shows the saved image's path and offers share, home, capture and close actions. onCreate must
 * find the views before loadImagePath writes the path. The path comes from the first entry of the
 * image_paths extra and is passed on under the same key to the multi-share screen.
 */
package milero.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.talmetec.AnalyticsUtil;

import java.util.ArrayList;

import milero.activity.share.ShareMultiActivity;

/*
 * 分享界面
 */
public class SaveAndShareActivity extends BaseActivity implements View.OnClickListener {

    private TextView pathView;
    private Button shareButton;
    private Button homeButton;
    private ImageButton closeButton;
    private ImageButton captureButton;
    private String imagePath;

    /**
     * Starts the capture screen and finishes this one, so pressing back from capture does not
     * return here.
     */
    private void openCapture() {
        ActivityHelper.launchActivity(this, CaptureActivity.class);
        finish();
    }

    /**
     * Goes back to the home screen through ActivityHelper and logs the view switch.
     */
    private void returnToCapture() {
        ActivityHelper.backToHome(this);
        AnalyticsUtil.logSwtichViewEvent("HomePageActivity", "CaptureActivity");
    }

    private void shareImage() {
        ArrayList<String> paths = new ArrayList<String>();
        paths.add(imagePath);
        // Closes open instances of this screen before the share screen starts. The single path is
        // wrapped in a list because the share screen is given a string list under image_paths.
        ActivityHelper.finishActivitiesOfClass(SaveAndShareActivity.class);
        Intent intent = new Intent(this, ShareMultiActivity.class);
        intent.putStringArrayListExtra("image_paths", paths);
        startActivity(intent);
    }

    private void loadImagePath() {
        Intent intent = getIntent();
        // Without the extra, imagePath stays null and the path text keeps its layout value; with
        // it, only the first entry is used, so a list of three paths shows and shares just the
        // first.
        if (intent.hasExtra("image_paths")) {
            ArrayList<String> paths = intent.getStringArrayListExtra("image_paths");
            imagePath = paths.get(0);
            pathView.setText(imagePath);
        }
    }

    private void initViews() {
        pathView = (TextView) findViewById(R.id.path);
        shareButton = (Button) findViewById(R.id.share);
        homeButton = (Button) findViewById(R.id.home);
        closeButton = (ImageButton) findViewById(R.id.close);
        captureButton = (ImageButton) findViewById(R.id.capture);

        captureButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        shareButton.setOnClickListener(this);
        homeButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.share:
                shareImage();
                break;
            case R.id.home:
                openCapture();
                break;
            case R.id.capture:
                returnToCapture();
                break;
            case R.id.close:
                finish();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.m_save_share);
        initViews();
        // Must follow initViews, since loadImagePath writes into pathView.
        loadImagePath();
    }

}
