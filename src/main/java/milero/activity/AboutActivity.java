/*
 * Shows the about screen and routes its three buttons: back finishes, feedback opens
 * FeedbackActivity, and rating opens the store page for this package. onCreate binds the views,
 * creates a Handler on the calling thread and starts a VersionLoader with this activity. Each
 * resume picks the app-name image for the current language. Each window focus change resizes that
 * image to fit beside the logo.
 */
package milero.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;
import java.util.Locale;

/**
 * Shows the description of the App, including its version.
 * People can click rating button to rate it in google play store. People can
 * also leave us feedbacks.
 */
public class AboutActivity extends BaseActivity implements View.OnClickListener {
	private ImageButton backButton;
	private Button feedbackButton;
	private Button ratingButton;
	TextView versionView;
    Handler handler;
    private  ImageView logoView;
    private  ImageView nameView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_about);
		super.onCreate(savedInstanceState);

		initViews();

		handler = new Handler();

        new VersionLoader(this).start();
	}

    @Override
    protected void onResume(){
        super.onResume();
		// Runs on every resume, so a language change made while the activity was stopped is picked
		// up.
		applyLocalizedAppName();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus){
        // Sizes the name image to the logo height minus the version text height and keeps its
        // current aspect ratio. Example: a logo of 300 and version text of 60 give height 240, so
        // a 400x100 name view gets width 240 * 400 / 100 = 960.
        RelativeLayout.LayoutParams layoutParams =(RelativeLayout.LayoutParams)nameView.getLayoutParams();
        layoutParams.height = logoView.getHeight() - versionView.getHeight();
        layoutParams.width = layoutParams.height * nameView.getWidth() / nameView.getHeight();
        nameView.setLayoutParams(layoutParams);
        super.onWindowFocusChanged(hasFocus);
    }

    private void initViews() {
		backButton = (ImageButton) findViewById(R.id.back_butn);
		backButton.setOnClickListener(this);
		feedbackButton = (Button) findViewById(R.id.feedback_butn);
		feedbackButton.setOnClickListener(this);
		ratingButton = (Button) findViewById(R.id.rating_butn);
		ratingButton.setOnClickListener(this);
        versionView = (TextView) findViewById(R.id.app_version);

		TextView tx = (TextView) findViewById(R.id.ws_desc);
		tx.setMovementMethod(LinkMovementMethod.getInstance());
		logoView = (ImageView) findViewById(R.id.app_logo);
        nameView = (ImageView) findViewById(R.id.app_name);

	}

	/**
	 * Scans every installed package for this app's own package name and returns its versionName,
	 * or null if no entry matches.
	 */
	final String getVersionName() {
		String version = null;
		List<PackageInfo> packages = getPackageManager().getInstalledPackages(0);
		for (int i = 0; i < packages.size(); i++) {
			PackageInfo packageInfo = packages.get(i);
			if (packageInfo.packageName.equals(getPackageName())) {
				version = packageInfo.versionName;
				break;
			}
		}
		return version;
	}

	private void applyLocalizedAppName() {
		int resId = R.drawable.app_name;
		// Any language code that contains "zh" after lowercasing selects the Chinese image; every
		// other language keeps the default.
		String lan = Locale.getDefault().getLanguage();
		if (lan.toLowerCase().contains("zh")) {
			resId = R.drawable.app_name_cn;
		}
		findViewById(R.id.app_name).setBackgroundResource(resId);
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		case R.id.back_butn:
            finish();
			break;

		case R.id.feedback_butn: {
			intent = new Intent(this, FeedbackActivity.class);
			startActivity(intent);
			break;
		}

		case R.id.rating_butn: {
			intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse("market://details?id=milero.activity"));
			try {
				startActivity(intent);
			} catch (ActivityNotFoundException e) {
				showToast(R.string.wd_application_not_found);
			}
			break;
		}

		default:
			break;
		}
	}


}
