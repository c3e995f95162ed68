/*
 * Shows an about screen with the app version and introduction text, plus download and feedback
 * buttons. The download button opens a store page, trying one specific store app first and falling
 * back to a chooser over every app that handles the link. Back, by button or key, finishes with an
 * optional transition whose animations come from an extra in the launching intent. The logo is
 * resized once the window gains focus and the view sizes are known.
 */
package milero.activity.setting;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.util.ApplicationUtils;
import app.util.Pair;
import app.util.ThemeResources;

import com.talmetec.AnalyticsUtil;

import java.util.ArrayList;
import java.util.List;

import milero.activity.BaseActivity;
import milero.activity.R;

/**
 * 产品介绍
 * 
 */
public class ProductIntroductionActivity extends BaseActivity implements View.OnClickListener {

	private ImageButton backButton;
	private Button downloadButton;
	private TextView versionText;
	private TextView introText;
	private ImageView backgroundImage;
	private ImageView logoImage;
    private Button feedbackButton;

    /**
     * If getPackageInfo finds the store package, a COLLAB_ACTION intent goes to it and the method
     * returns whether or not that start succeeds; a NameNotFoundException means the app is absent
     * and control falls through. The fallback builds one VIEW intent per resolving app, with the
     * first as the chooser's main target and the rest as extra initial intents; when no app
     * resolves, nothing is started.
     */
    public static void openProductPage(Activity context, String url) {
		Intent intent = new Intent("android.intent.action.VIEW");
		intent.setData(Uri.parse(url));

		try {
			PackageManager pmanager = context.getPackageManager();
			PackageInfo pinfo = pmanager.getPackageInfo("com.skt.skaf.A000Z00040", 0);
			if (pinfo != null) {
				try {
					Intent storeIntent = new Intent();
					storeIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					storeIntent.setClassName("com.skt.skaf.A000Z00040", "com.skt.skaf.A000Z00040.A000Z00040");
					storeIntent.setAction("COLLAB_ACTION");
					String uri = "PRODUCT_VIEW/PRODUCT_ID/0";
					// The URI extra is sent as bytes rather than as a String.
					storeIntent.putExtra("com.skt.skaf.COL.URI", uri.getBytes());
					storeIntent.putExtra("com.skt.skaf.COL.REQUESTER", "A000Z00040");// caller app
					context.startActivity(storeIntent);
				} catch (Exception e) {
					e.printStackTrace();
				}
				return;
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		PackageManager manager = context.getPackageManager();
		List<ResolveInfo> infos = manager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		if (infos.size() > 0) {
			List<Intent> intentList = new ArrayList<Intent>();
			for (ResolveInfo info : infos) {
				Intent viewIntent = new Intent("android.intent.action.VIEW");
				viewIntent.setData(Uri.parse(url));
				viewIntent.setPackage(info.activityInfo.packageName);
				intentList.add(viewIntent);
			}

			try {
				Intent chooserIntent = Intent.createChooser(intentList.remove(0),
						context.getString(R.string.kk_setting_upgrade_selector_chooser));
				if (chooserIntent != null) {
					chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentList.toArray(new Parcelable[] {}));
				}
				context.startActivity(chooserIntent);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Maps full-width forms to half-width ASCII: 12288 becomes a space, and any char strictly
	 * between 65280 and 65375 is lowered by 65248, e.g. 65313 becomes 65 ('A'). Every other char,
	 * 65280 included, is kept as is.
	 */
	public static String toHalfWidth(String source) {
		char[] chars = source.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			if (chars[i] == 12288) {
				chars[i] = ' ';
			} else if (chars[i] > 65280 && chars[i] < 65375) {
				chars[i] = (char) (chars[i] - 65248);
			}
		}

		return new String(chars);
	}

	@TargetApi(Build.VERSION_CODES.FROYO)
	private void finishWithTransition() {
		finish();
		// overridePendingTransition is called right after finish so the animations for the
		// AboutPage given as the activity_transition extra apply; without that extra the default
		// transition is kept.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			ThemeResources.AboutPage aboutPage = (ThemeResources.AboutPage) getIntent().getSerializableExtra(
					"activity_transition");

			if (aboutPage != null) {
				Pair transition = ThemeResources.getAboutResource(aboutPage, true);
				overridePendingTransition((Integer) transition.first, (Integer) transition.second);
			}
		}
	}

	private String getVersionName() {
		String version = null;
		try {
			PackageManager manager = this.getPackageManager();
			PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
			version = info.versionName;
			// Drops the last dotted part, e.g. "3.2.1" becomes "3.2"; a name with no dot throws,
			// which is caught and yields null.
			version = version.substring(0, version.lastIndexOf("."));
		} catch (Exception e) {
			e.printStackTrace();
			version = null;
		}
		return version;
	}

	private void initViews() {
		backButton = (ImageButton) findViewById(R.id.setting_back);
		backButton.setOnClickListener(this);
        feedbackButton = (Button) findViewById(R.id.feedback_product);
        feedbackButton.setOnClickListener(this);
		downloadButton = (Button) findViewById(R.id.product_download);
		downloadButton.setOnClickListener(this);
		versionText = (TextView) findViewById(R.id.about_version);
		// about_inro is the same view later stored as introText, so link handling applies to the
		// introduction text set in onCreate.
		TextView weibo = (TextView) findViewById(R.id.about_inro);
		weibo.setMovementMethod(LinkMovementMethod.getInstance());
		backgroundImage = (ImageView) findViewById(R.id.about_bg);
		logoImage = (ImageView) findViewById(R.id.about_logo);
		introText = (TextView) findViewById(R.id.about_inro);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.setting_back:
			finishWithTransition();
			break;
        case R.id.feedback_product:
            // Only logs an analytics event; nothing else is opened.
            AnalyticsUtil.logAnalyticsGroupEvent("FeedBackAct", "feedback(product)");
            break;
		case R.id.product_download:
			openProductPage(this, "market://details?id=milero.activity");
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_product);
		super.onCreate(savedInstanceState);
		ApplicationUtils.setRepeatTileBackground(findViewById(R.id.titlebar));
		initViews();
		String version = getVersionName();
		versionText.setText("V" + version);
		// The introduction string is converted to half-width before display.
		introText.setText(toHalfWidth(getString(R.string.about_inro)));
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finishWithTransition();
			// Consuming the key stops the default back handling, so finishing goes through the
			// transition above.
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	// Once the window has focus the view sizes are known: fit the logo to the background height,
	// keeping its aspect ratio
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		RelativeLayout.LayoutParams logoParam = (RelativeLayout.LayoutParams) logoImage.getLayoutParams();
		logoParam.height = backgroundImage.getHeight() - versionText.getHeight();
		// E.g. a background height of 600 and a version text height of 40 give a logo height of
		// 560; a 200 by 400 logo then gets width 560 * 200 / 400 = 280.
		logoParam.width = logoParam.height * logoImage.getWidth() / logoImage.getHeight();
		logoImage.setLayoutParams(logoParam);
		super.onWindowFocusChanged(hasFocus);
	}

}
