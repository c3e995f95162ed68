/*
 * Collects a suggestion and an optional email and sends them with FeedbackSender. The send button
 * starts disabled, and afterTextChanged enables it only while the suggestion text is non-empty.
 * The attach-log flag comes from the "feedback_with_system_log" preference, which defaults to
 * true. That preference both seeds the checkbox and decides the flag at send time.
 */
package milero.activity;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;

import com.util.FeedbackSender;
import app.util.PrefsUtil;
import app.util.ToastUtil;
import milero.share.provider.ShareUtils;

public class FeedbackActivity extends BaseActivity implements TextWatcher, View.OnClickListener {
	private EditText emailEdit;
	private EditText suggestionEdit;
	private Button sendButton;
	private CheckBox attachLogBox;
	private ImageButton backButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_feedback);
		initViews();
		super.onCreate(savedInstanceState);
	}

	private void initViews() {
		emailEdit = (EditText) findViewById(R.id.feedback_email_et);
		suggestionEdit = (EditText) findViewById(R.id.feedback_suggestion_et);
		suggestionEdit.addTextChangedListener(this);
		attachLogBox = (CheckBox) findViewById(R.id.attach_log_checkbox);
		attachLogBox.setChecked(PrefsUtil.getBoolean("feedback_with_system_log", true));
		attachLogBox.setOnCheckedChangeListener(new LogCheckListener(this));
		backButton = (ImageButton) findViewById(R.id.back_butn);
		backButton.setOnClickListener(this);
		sendButton = (Button) findViewById(R.id.send_butn);
		sendButton.setEnabled(false);
		sendButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_butn:
			finish();
			break;
		case R.id.send_butn: {
			String content = suggestionEdit.getText().toString();
			// Empty text sends nothing.
			if (content == null || content.equals(""))
				break;
			int state = ShareUtils.getNetworkType(this);
			// A network type of 0 shows the network error toast and sends nothing.
			if (state == 0) {
				ToastUtil.showResId(this, R.string.share_error_network, 1);
				break;
			}
			String mail = emailEdit.getText().toString();
			// Reads the preference, not the checkbox; with no stored value it defaults to true.
			boolean attachLog = PrefsUtil.getBoolean("feedback_with_system_log", true);
			FeedbackSender.send(mail, content, attachLog);
			ToastUtil.showResId(this, R.string.menu_thanks_tip, 0);
			break;
		}
		default:
			break;
		}
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Any non-empty text enables sending, including text made only of whitespace.
		if (s.toString().equals("")) {
			sendButton.setEnabled(false);
		} else {
			sendButton.setEnabled(true);
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

}
