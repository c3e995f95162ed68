/*
 * Feedback screen that collects a contact email, a message and an opt-in for logs, then hands them
 * to a mail app as a mailto intent. Submit is enabled while either field has text or logs are
 * included, but sending still needs a network connection and an email that passes isValidEmail.
 * When logs are included, createLogFile merges files from the log directory into one attachment
 * and removes the rest. The include-log choice is mirrored into the "feedback_with_system_log"
 * preference, which is what sendFeedback receives.
 */
package milero.activity.setting;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import app.util.ApplicationUtils;
import app.util.FileUriHelper;
import app.util.FileUtils;
import app.util.MediaStorage;
import app.util.PrefsUtil;
import app.util.ToastUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import milero.R;
import milero.activity.BaseActivity;
import milero.share.provider.ShareTarget;
import milero.share.provider.ShareUtils;

public class FeedbackActivity extends BaseActivity implements View.OnClickListener, TextWatcher {

    private ImageButton backButton;
    private Button submitButton;
    private EditText emailEdit, contentEdit;
    private CheckBox logCheckBox;
    /**
     * Mirrors logCheckBox for the submit enable rule and starts true, as the box does.
     */
    private boolean includeLog = true;

    /**
     * Create a file which contain all log messages.
     * 
     * @return the merged log file, or null if there were no logs to merge
     */
    private File createLogFile() {
        // The name is appended to getLogDir with no separator in between, so that path must end
        // with one.
        File logFile = new File(MediaStorage.getLogDir() + "milero_error_log.txt");
        if (logFile.exists()) {
            // A merged file modified within the last hour (3,600,000 ms) is returned as is, with
            // no rescan and no deletion of other logs.
            if (System.currentTimeMillis() - logFile.lastModified() < 60 * 60 * 1000) {
                return logFile;
            }
            // An older merged file is replaced by an empty one before merging again.
            logFile.delete();
            try {
                logFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            try {
                logFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        ArrayList<File> files = new ArrayList<File>();

        File[] list = new File(MediaStorage.getLogDir()).listFiles();
        // listFiles returns null when the directory is missing or unreadable, and then no
        // attachment is made.
        if (list == null) {
            return null;
        }
        for (File f : list) {
            if (f.isFile()) {
                // Skips the merged file itself so it is never appended into itself.
                if (!f.equals(logFile)) {
                    files.add(f);
                }
            } else {
                // only the three newest logs of each sub directory
                String[] logsList = f.list();
                Arrays.sort(logsList);
                int size = logsList.length;
                // Names are sorted ascending, so the loop takes up to the last three: with 5 names
                // it takes indexes 4, 3 and 2. With 2 names, i runs 1, 0 and -1, and the i >= 0
                // check drops -1.
                for (int i = size - 1; i > size - 4; i--) {
                    if (i >= 0) {
                        files.add(new File(f.getAbsoluteFile() + File.separator + logsList[i]));
                    }
                }
            }
        }
        if (files.size() != 0) {
            FileWriter writer = null;
            try {
                // Opens in append mode on a file that was just created or recreated empty above.
                writer = new FileWriter(logFile, true);
                for (File f : files) {
                    FileInputStream in = null;
                    try {
                        in = new FileInputStream(f);
                        byte[] buffer = new byte[8192];
                        int len = 0;
                        while ((len = in.read(buffer)) > 0) {
                            // Each chunk of up to 8192 bytes is decoded on its own with the
                            // platform default charset.
                            String str = new String(buffer, 0, len);
                            writer.write(str);
                        }
                        // A separator line follows each source file's contents.
                        writer.write("============================================" + "\n");
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        if (in != null) {
                            in.close();
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (writer != null) {
                    try {
                        writer.flush();
                        writer.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } else {
            // With nothing to merge, returns null and leaves the log directory as it is, including
            // the empty merged file.
            return null;
        }

        File rootDir = new File(MediaStorage.getLogDir());
        // After merging, every other entry in the log directory, file or folder, is passed to
        // FileUtils.deleteDirectory for removal.
        for (File dir : rootDir.listFiles()) {
            if (!dir.getAbsolutePath().equals(logFile.getAbsolutePath())) {
                FileUtils.deleteDirectory(dir.getAbsolutePath());
            }
        }

        return logFile;
    }

    private void initViews() {
        emailEdit = (EditText)findViewById(R.id.contact_email);
        emailEdit.addTextChangedListener(this);
        contentEdit = (EditText)findViewById(R.id.feedback_edit);
        contentEdit.addTextChangedListener(this);
        logCheckBox = (CheckBox)findViewById(R.id.include_log);
        // The box is checked before its listener is attached, so no callback runs while
        // submitButton is still unassigned. The preference is reset to true each time the screen
        // is created.
        logCheckBox.setChecked(true);
        PrefsUtil.putBoolean("feedback_with_system_log", true);
        logCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                includeLog = isChecked;
                // Same enable rule as afterTextChanged, checked again here because the log choice
                // is part of that rule.
                if (emailEdit.getText().length() != 0 || contentEdit.getText().length() != 0
                        || includeLog) {
                    submitButton.setEnabled(true);
                } else {
                    submitButton.setEnabled(false);
                }
                PrefsUtil.putBoolean("feedback_with_system_log", isChecked);
            }
        });
        backButton = (ImageButton)findViewById(R.id.z_iv_more_help_back);
        backButton.setOnClickListener(this);
        submitButton = (Button)findViewById(R.id.submit);
        submitButton.setOnClickListener(this);
    }

    /*
     * (non-Javadoc)
     * @see android.text.TextWatcher#afterTextChanged(android.text.Editable)
     */
    @Override
    public void afterTextChanged(Editable s) {
        // Called for both edit fields; for example, clearing both fields while logs are unchecked
        // disables submit.
        if (emailEdit.getText().length() != 0 || contentEdit.getText().length() != 0 || includeLog) {
            submitButton.setEnabled(true);
        } else {
            submitButton.setEnabled(false);
        }
    }

    /*
     * (non-Javadoc)
     * @see android.text.TextWatcher#beforeTextChanged(java.lang.CharSequence,
     * int, int, int)
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    /*
     * (non-Javadoc)
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.z_iv_more_help_back:
                finish();
                break;
            case R.id.submit:
                String contentString = contentEdit.getText().toString();
                // 0 means there is no network connection
                if (ShareUtils.getNetworkType(this) == ShareTarget.CONN_TYPE_NONE) {
                    ToastUtil.showResId(this, R.string.wd_feed_back_network_disconnection, Toast.LENGTH_LONG);
                    break;
                }
                String email = emailEdit.getText().toString();
                // This check runs even when only logs were chosen, so an empty email fails here
                // and nothing is sent.
                if (!isValidEmail(email)) {
                    ToastUtil.showResId(this, R.string.wd_error_email_format, Toast.LENGTH_LONG);
                    break;
                }
                // Reads the preference, which the checkbox listener keeps equal to includeLog.
                sendFeedback(email, contentString,
                        PrefsUtil.getBoolean("feedback_with_system_log", true));
                break;
        }
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.feedback);

        ApplicationUtils.setRepeatTileBackground(findViewById(R.id.feedback_title));
        initViews();
    }

    private boolean isValidEmail(String email) {
        Pattern pattern = Pattern.compile("\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*");
        Matcher matcher = pattern.matcher(email);
        return matcher.matches();
    }

    private void sendFeedback(String fromEmail, String content, boolean includeLog) {
        Uri uri = Uri.parse("mailto:support@feedback.example");
        Intent intent = new Intent(Intent.ACTION_SENDTO, uri);

        // The subject carries the sender's email between '#'-separated fields.
        intent.putExtra(
                Intent.EXTRA_SUBJECT,
                new StringBuffer().append("T#").append(fromEmail)
                        .append("#1139#contact from product# Suggestion for MileRo").toString());
        intent.putExtra(Intent.EXTRA_TEXT, content);
        // Log merging runs here, on the caller's thread, before the mail app is started.
        if (includeLog) {
            File logFile = createLogFile();
            if (logFile != null && logFile.exists()) {
                Uri stream_uri = FileUriHelper.getFileUri(logFile);
                intent.putExtra(Intent.EXTRA_STREAM, stream_uri);
            }
        }
        Intent chooser = Intent.createChooser(intent,
                getResources().getString(R.string.wd_feedback));

        // An ActivityNotFoundException, thrown when no app handles the intent, shows a toast
        // instead.
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            showToast(R.string.wd_application_not_found);
        }
    }

    /*
     * (non-Javadoc)
     * @see android.text.TextWatcher#onTextChanged(java.lang.CharSequence, int,
     * int, int)
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

}
