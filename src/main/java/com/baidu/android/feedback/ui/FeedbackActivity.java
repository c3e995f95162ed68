/*
 * Shows the feedback chat screen: onCreate binds the views by resource name, starts a fetch of up
 * to 50 messages, and shows a toast when no network is active. Fetched and sent messages reach the
 * screen through FeedbackActivityListener, which posts them to FeedbackHandler; the handler
 * appends them to the messages list that ChatAdapter displays. initViews must run before initList,
 * because initList uses messageList.
 */
package com.baidu.android.feedback.ui;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.baidu.android.feedback.FeedbackListener;
import com.baidu.android.feedback.FeedbackManager;
import com.baidu.android.feedback.message.FeedbackMessage;
import com.baidu.android.feedback.util.UserInfo;

import java.util.ArrayList;
import java.util.List;

public class FeedbackActivity extends Activity implements View.OnClickListener {

	private FeedbackManager feedbackManager;
	EditText messageInput;
	/**
	 * ChatAdapter wraps this same list instance and FeedbackHandler appends to it; replacing it
	 * would cut the adapter off from new messages.
	 */
	List<FeedbackMessage> messages = new ArrayList<FeedbackMessage>();
	protected ListView messageList;
	ChatAdapter adapter;
	private Button sendButton;
	private ImageView backButton;
	Handler handler = new FeedbackHandler(this);
	private FeedbackListener listener = new FeedbackActivityListener(this);

	/**
	 * Resolves a resource by name in the app's own package and returns 0 when the name is not
	 * found.
	 */
	final int getResourceId(String name, String defType) {
		return getResources().getIdentifier(name, defType,
				getPackageName());
	}

	/**
	 * The greeting is a server-type message built locally and posted with what 0, the same path a
	 * sent message takes, so it only joins the on-screen list. When no user name is stored, the
	 * default name string fills the greeting.
	 */
	private void sendWelcomeMessage() {
		Message message = handler.obtainMessage(0);
		FeedbackMessage msg = new FeedbackMessage();
		msg.setMsgType(2);
		String name = UserInfo.getUserName(getApplicationContext());
		String userName = getString(getResourceId("bd_fb_hint_text_default_name", "string"));
		if (!TextUtils.isEmpty(name)) {
			userName = name;
		}
		msg.setMsgBody(getString(getResourceId("bd_fb_hint_text", "string"), userName));
		msg.setHasRead(true);
		msg.setTime(System.currentTimeMillis());
		message.obj = msg;
		message.sendToTarget();
	}

	private void checkNetwork() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) {
			return;
		}
		NetworkInfo info = cm.getActiveNetworkInfo();
		boolean isCon = (info != null && info.isAvailable());
		// The check only warns. It runs after the fetch has already been issued and blocks
		// nothing.
		if (!isCon) {
			Toast.makeText(getApplicationContext(),
					getResourceId("bd_fb_net_fail_toast", "string"),
					Toast.LENGTH_SHORT).show();
		}
	}

	private void sendInputMessage() {
		String msg = messageInput.getText().toString();
		// Empty input is ignored. The field is cleared only when a successful send reaches the
		// handler, so the text stays after a failed send.
		if (!TextUtils.isEmpty(msg)) {
			feedbackManager.sendMessage(msg, listener);
		}
	}

	public void initViews() {
		messageList = (ListView) findViewById(this.getResourceId(
				"bd_fb_listview", "id"));
		// Keeps the newest message in view.
		messageList.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);

		sendButton = (Button) findViewById(getResourceId("bd_fb_btn_send", "id"));
		sendButton.setOnClickListener(this);

		backButton = (ImageView) findViewById(getResourceId("bd_fb_btn_back", "id"));
		backButton.setClickable(true);
		backButton.setOnClickListener(this);

		messageInput = (EditText) findViewById(getResourceId("bd_fb_et_sendmessage", "id"));
	}

	public void initList() {
		feedbackManager = FeedbackManager.getInstance(getApplicationContext());
		if (feedbackManager != null) {
			feedbackManager.fetchMessages(0, 50, true, listener);
		}

		adapter = new ChatAdapter(this, messages);
		messageList.setAdapter(adapter);
		messageList.setSelection(messageList.getCount() - 1);
		// The greeting appears only when the list is still empty and the manager reports no stored
		// messages.
		if (messageList.getCount() == 0 && !feedbackManager.hasMessages()) {
			sendWelcomeMessage();
		}
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == getResourceId("bd_fb_btn_send", "id")) {
			sendInputMessage();
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS); 
		} else if (view.getId() == getResourceId("bd_fb_btn_back", "id")) {
			finish();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(getResourceId("baidu_fb_main_layout", "layout"));
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		initViews();
		initList();
		checkNetwork();
	}
}
