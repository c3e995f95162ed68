package milero.activity;

import android.widget.CompoundButton;

import app.util.PrefsUtil;

/**
 * Keeps the feedback screen's "attach log" choice, which the send button reads back.
 */
final class LogCheckListener implements CompoundButton.OnCheckedChangeListener {

	LogCheckListener(FeedbackActivity activity) {
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		PrefsUtil.putBoolean("feedback_with_system_log", isChecked);
	}
}
