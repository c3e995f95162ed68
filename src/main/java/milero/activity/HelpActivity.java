/*
 * Shows help pages from HelpPagerAdapter in a ViewFlow with a CircleFlowIndicator and registers
 * itself through setReachEndListener; a() closes the help screen and launches CaptureActivity.
 */
package milero.activity;

import android.content.res.Configuration;
import android.os.Bundle;

import org.taptwo.android.widget.CircleFlowIndicator;
import org.taptwo.android.widget.ViewFlow;
import org.taptwo.android.widget.e;

public class HelpActivity extends BaseActivity implements e {
	private ViewFlow viewFlow;

	@Override
	public void a() {
		finish();
		ActivityHelper.launchActivity(this, CaptureActivity.class);
	}

	@Override
	public void onConfigurationChanged(Configuration configuration) {
		super.onConfigurationChanged(configuration);

		// Forwards configuration changes to the flow, which onCreate must already have set.
		viewFlow.onConfigurationChanged(configuration);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help);

		viewFlow = (ViewFlow) findViewById(R.id.viewflow);
		viewFlow.setAdapter(new HelpPagerAdapter(this));
		viewFlow.setReachEndListener(this);

		CircleFlowIndicator indic = (CircleFlowIndicator) findViewById(R.id.viewflowindic);
		viewFlow.setFlowIndicator(indic);
	}
}
