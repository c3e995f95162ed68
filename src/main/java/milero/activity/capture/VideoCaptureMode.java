/*
 * Adds video recording to the effect capture layout. Pressing the shutter calls startCapture,
 * which shows the recording panel and plays the cue. After 500 ms a delayed message starts the
 * recorder on a new mp4 path, mutes the system stream and begins a one-second tick that updates
 * the clock and blinks the indicator. Storage and start failures come back as handler messages
 * that stop recording and reset the bar. Message 1 saves the finished file to the database and
 * media store. The recording and startedRecently flags, the saved volume and the clock counters
 * are shared by startCapture, the message cases, onKey and onReset.
 */
package milero.activity.capture;

import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;

import app.effect.EffectManager;
import app.util.PrefsUtil;
import com.cydalin.recorder.StorageWatcher;
import milero.R;
import milero.activity.CaptureActivity;
import app.dialog.MessageDialog;

/**
 * Video-recording mode: extends EffectCaptureLayout with a recording timer and
 * a sound cue when recording starts and stops.
 */
public class VideoCaptureMode extends EffectCaptureLayout implements Handler.Callback {

    private android.widget.TextView secondsText;
    private android.widget.TextView minutesText;
    private android.widget.TextView hoursText;
    private android.view.ViewGroup idlePanel;
    private android.view.ViewGroup recordingPanel;
    private android.widget.RelativeLayout bottomLayout;
    /**
     * True from the shutter press that starts recording until a stop, a failure, a storage event,
     * Back or reset. It is set before the recorder actually starts.
     */
    public boolean recording = false;
    private int seconds = 0;
    private int minutes = 0;
    private int hours = 0;
    /**
     * Set when recording starts and cleared on the tick where seconds goes above 1. Until then, a
     * second shutter press only shows a toast.
     */
    private boolean startedRecently = false;
    /**
     * System stream volume saved by muteSound(true) and written back by muteSound(false).
     */
    private int savedVolume = 0;
    private String outputPath;
    /**
     * Timer mode read at the last handleShutterMode; startCapture checks it for 2.
     */
    int pendingMode = -1;
    /**
     * Timer mode stored when the mode was shown, so hide can put mode 3 back.
     */
    private int timerMode;
    private AudioManager audioManager;

    public VideoCaptureMode(CaptureActivity activity, ViewGroup container, int widthPx, int heightPx, int id) {
        super(activity, container, widthPx, heightPx, id);
        this.audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
    }

    /** Ticks the recording clock up by one second and redraws digits. */
    private void tickClock() {
        this.seconds = (1 + this.seconds);
        if (this.seconds == 60) {
            this.seconds = 0;
            this.minutes = (1 + this.minutes);
            if (this.minutes == 60) {
                this.minutes = 0;
                this.hours = (1 + this.hours);
            }
        }
        this.hoursText.setText("" + this.hours);
        StringBuilder builder = new StringBuilder();
        if (this.minutes > 9) {
            builder.append(this.minutes).append("");
        } else {
            builder.append("0").append(this.minutes);
        }
        this.minutesText.setText(builder.toString());
        builder = new StringBuilder();
        if (this.seconds > 9) {
            builder.append(this.seconds).append("");
        } else {
            builder.append("0").append(this.seconds);
        }
        this.secondsText.setText(builder.toString());
    }

    /** Switches the panel from idle to recording and plays the start cue. */
    private void beginRecording() {
        setControlsEnabled(true);
        setMuted(app.util.PrefsUtil.getBoolean("sound", false));
        // The cue plays only when the "sound" preference is false and the system sound file
        // exists.
        if ((!app.util.PrefsUtil.getBoolean("sound", false)) && (new File("/system/media/audio/ui/VideoRecord.ogg").exists())) {
            app.util.ApplicationUtils.playSoundFile("/system/media/audio/ui/VideoRecord.ogg");
        }
        notifyShutterIdle();
        this.idlePanel.setVisibility(View.INVISIBLE);
        this.recordingPanel.setVisibility(View.VISIBLE);
        this.handler.sendEmptyMessageDelayed(74569, 500L);
    }

    /** Starts the recorder on a new output file. */
    private void startRecorder() {
        // A new output path is made for each recording and kept in outputPath, which message 1
        // reads later.
        this.outputPath = app.util.MediaStorage.createVideoPath(app.util.MediaStorage.mp4Type);
        try {
            this.captureSession.startRecording(this.outputPath, new StorageWatcher.StorageListener() {
                @Override
                public void onStorageEvent(StorageWatcher watcher, int msg, int ext) {
                    // Storage event 802 releases the recorder at once and posts 74567, which stops
                    // recording and shows the storage dialog.
                    if (msg == 802) {
                        captureSession.releaseRecorder();
                        handler.sendEmptyMessage(74567);
                    }
                }
            }, this.handler);
        } catch (Exception e) {
            // Any failure while starting is sent to the handler as 74570, which shows a toast and
            // returns to idle.
            this.handler.sendEmptyMessage(74570);
            e.printStackTrace();
        }
    }

    /** Stops recording and switches the panel back to idle. */
    private void stopRecording() {

        // System volume is restored before the stop cue further down is played. A start still
        // pending (74569) has not muted it yet, and is dropped.
        if (!this.handler.hasMessages(74569)) {
            muteSound(false);
        }
        this.handler.removeMessages(74569);

        this.recordingPanel.setVisibility(View.INVISIBLE);
        this.idlePanel.setVisibility(View.VISIBLE);
        this.effectBar.setRecordIndicator(false);
        // Stops the tick, so the clock and indicator no longer update.
        this.handler.removeMessages(74566);
        // The timer effect shown follows the stored timer mode again, or -1 if none is stored.
        setEffectVisibility(app.util.PrefsUtil.getInt("time_smile_steady", -1));

        if (this.captureSession != null) {
            this.captureSession.releaseRecorder();
        }
        setMuted(app.util.PrefsUtil.getBoolean("sound", false));
        if ((!app.util.PrefsUtil.getBoolean("sound", false)) && (new File("/system/media/audio/ui/VideoRecord.ogg").exists())) {
            app.util.ApplicationUtils.playSoundFile("/system/media/audio/ui/VideoRecord.ogg");
        }
        notifyShutterIdle();

        // Starting at -1 lets tickClock roll to 0 and draw the clock as "0", "00", "00".
        this.seconds = -1;
        this.minutes = 0;
        this.hours = 0;
        tickClock();
    }

    /** Stores and applies the timer mode. */
    private void applyTimerMode(int mode) {
        app.util.PrefsUtil.putInt("time_smile_steady", mode);
        setEffectVisibility(mode);
        if (this.timerPanel != null) {
            this.timerPanel.refresh();
        }
    }

    @Override
    protected void refreshEffects() {
        super.refreshEffects();
        this.activity.layoutGridView(View.GONE);
        this.activity.layoutLevelView(View.GONE);
        if (app.util.ApplicationUtils.isOldAndroid()) {
            this.effectBar.setShutterEnabled(false);
        }
    }

    @Override
    protected void startCapture() {
        // From API 23, a missing storage, camera or audio permission requests all three and
        // returns without changing the recording state. checkSelfPermission returns 0 when
        // granted.
        if ((Build.VERSION.SDK_INT >= 23) && ((this.activity.checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") != 0) || (this.activity.checkSelfPermission("android.permission.CAMERA") != 0) || (this.activity.checkSelfPermission("android.permission.RECORD_AUDIO") != 0))) {
            this.activity.requestPermissions(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.CAMERA", "android.permission.RECORD_AUDIO"}, 1024000);
            return;
        }
        if (!this.recording) {
            this.recording = true;
            this.startedRecently = true;
            beginRecording();
        } else if (this.startedRecently) {
            android.widget.Toast.makeText(this.activity, R.string.capture_for_video, android.widget.Toast.LENGTH_SHORT).show();
            return;
        } else {
            this.recording = false;
            stopRecording();
        }
        // Only a start with timer mode 2 pending cancels the countdown and steady state and puts
        // the effect UI back with a message.
        if ((this.recording) && (this.pendingMode == 2)) {
            cancelCountdown();
            clearSteadyReady();
            showEffectUi();
            showMessageRes(R.string.cancel_timer_smile);
        }
        // The bar is updated after every start or stop that gets this far, so its layout and icons
        // match the recording flag.
        this.effectBar.setRecordingLayout(this.recording);
        this.effectBar.setRecordIcons(this.recording);
    }

    @Override
    protected android.view.ViewGroup createView(CaptureActivity activity, int resId) {
        this.rootView = super.createView(activity, resId);
        // restoreQuality() runs before the null check, so it happens even when the base preview
        // could not be created.
        this.qualityButton.restoreQuality();
        if (this.rootView == null) {
            return null;
        }
        // The clock text views and the idle and recording panels sit in the bottom bar, so
        // bottomBar must be set by the base createView.
        this.hoursText = ((android.widget.TextView) this.bottomBar.findViewById(R.id.capture_zoomImage_tv));
        this.minutesText = ((android.widget.TextView) this.bottomBar.findViewById(R.id.capture_film));
        this.secondsText = ((android.widget.TextView) this.bottomBar.findViewById(R.id.capture_movie_rvbg));
        this.recordingPanel = ((ViewGroup) this.bottomBar.findViewById(R.id.thumbs_fadein));
        this.idlePanel = ((ViewGroup) this.bottomBar.findViewById(R.id.filter_gpu));
        this.hoursText.setText("0");
        this.minutesText.setText("00");
        this.secondsText.setText("00");
        this.bottomLayout = ((android.widget.RelativeLayout) this.rootView.findViewById(R.id.bottom_layout));
        this.rootView.setPadding(0, 0, 0, 0);
        this.levelButton.setVisibility(View.GONE);
        if (this.bottomLayout != null) {
            // Keeps the bottom controls above the offset given by the activity.
            this.bottomLayout.setPadding(0, 0, 0, activity.getBottomOffset());
        }
        return this.rootView;
    }

    @Override
    protected void setControlsEnabled(boolean enabled) {
        super.setControlsEnabled(enabled);
        if (app.util.ApplicationUtils.isOldAndroid()) {
            this.effectBar.setShutterEnabled(false);
        }
    }

    @Override
    public void release() {
        // Shows the level button that createView hid, before the base class releases.
        this.levelButton.setVisibility(View.VISIBLE);
        super.release();
    }

    @Override
    public void hide() {
        // Removes every delayed message this mode posts, so no tick, recorder start or failure
        // handling runs after the mode is hidden.
        this.handler.removeMessages(74566);
        this.handler.removeMessages(74567);
        this.handler.removeMessages(74568);
        this.handler.removeMessages(74569);
        this.handler.removeMessages(74570);
        if ((this.drawer != null) && (this.drawer.getVisibility() == View.GONE)) {
            this.drawer.setVisibility(View.VISIBLE);
        }
        // Puts timer mode 3 back if show2 cleared it when this mode was shown.
        if (timerMode == 3) {
            applyTimerMode(3);
        }
        EffectManager.setCurrentGroup(EffectManager.getGroupType(PrefsUtil.getInt("effect_type_id", 0)));
        super.hide();
    }

    @Override
    public boolean handleMessage(Message message) {
        // Returns false without handling or passing on the message once the activity reference is
        // gone.
        if (this.activity == null) {
            return false;
        }
        switch (message.what) {
            default:
                break;
            // The indicator shows on even seconds and hides on odd ones, so it blinks once every
            // two seconds. If the recorder starts at 0.5 s, seconds reaches 2 at 2.5 s, which
            // clears startedRecently.
            case 74566:
                tickClock();
                if (seconds % 2 == 0) {
                    effectBar.setRecordIndicator(true);
                } else {
                    effectBar.setRecordIndicator(false);
                }
                if (seconds > 1) {
                    startedRecently = false;
                }
                handler.sendEmptyMessageDelayed(74566, 1000L);
                break;

            // The recorder has already been released by the storage listener. This stops the clock
            // and panels and shows a dialog that can't be cancelled and has a single button.
            case 74567: {
                recording = false;
                stopRecording();
                if (effectBar != null) {
                    effectBar.setRecordingLayout(recording);
                    effectBar.setRecordIcons(recording);
                }
                MessageDialog dialog = new MessageDialog(activity, R.style.ChoiceDialogTheme);
                dialog.setMessage(R.string.capture_video_storage_warning);
                dialog.getSecondButton().setVisibility(View.GONE);
                dialog.setCancelable(false);
                dialog.getSeparator().setVisibility(View.GONE);
                dialog.show();
                break;
            }
            case 74570:
                android.widget.Toast.makeText(this.activity, R.string.capture_video_failed, android.widget.Toast.LENGTH_SHORT).show();
                this.recording = false;
                stopRecording();
                if (effectBar != null) {
                    effectBar.setRecordingLayout(recording);
                    effectBar.setRecordIcons(recording);
                }
                break;

            // Starts the recorder, schedules the first tick one second later and mutes the system
            // stream, saving the current volume first.
            case 74569:
                startRecorder();
                handler.sendEmptyMessageDelayed(74566, 1000L);
                muteSound(true);
                break;

            // If a thumbnail can be made from the recorded file, the file is added to the database
            // and media store. The capture count rises only when the database add returns true. If
            // no thumbnail can be made, the file is deleted and the bar returns to idle.
            case 1:
                if (this.outputPath != null) {
                    File outputFile = new File(this.outputPath);
                    if (effectBar != null) {
                        if (effectBar.loadBitmap(outputPath)) {
                            boolean hasLoaded;
                            // The file name is the text after the last separator, for example
                            // "/dir/VID_1.mp4" gives "VID_1.mp4".
                            int index = this.outputPath.lastIndexOf(File.separator);
                            String fileName = this.outputPath.substring(1 + index);
                            hasLoaded = com.database.FilterDbManager.getInstance().addItemWithExtra(this.outputPath, fileName, outputFile.lastModified(), "", 0, null, "video");
                            com.database.MediaStoreUtils.insertOrUpdateImage(app.util.ApplicationUtils.getAppContext(), this.outputPath);
                            if (hasLoaded) {
                                app.util.MediaStorage.saveCaptureNumber();
                            }
                            com.database.MediaStoreUtils.scanMediaFile(this.activity, this.outputPath);
                        } else {
                            outputFile.delete();
                            if (effectBar != null) {
                                effectBar.setRecordingLayout(false);
                                effectBar.setRecordIcons(false);
                            }
                        }
                    }
                }
                break;

            case 74568:
                effectBar.showRecording();
                break;
        }
        // Every message, handled here or not, is also passed to the base class.
        return super.handleMessage(message);
    }

    /**
     * Hides the drawer while video mode is shown and clears a stored timer mode 3, which hide puts
     * back. On newer Android it resets effect tab 11000 to 10000 and reloads the current effect
     * group.
     */
    @Override
    public void show2() {
        if ((this.drawer != null) && (this.drawer.getVisibility() == View.VISIBLE)) {
            this.drawer.setVisibility(View.GONE);
        }
        timerMode = app.util.PrefsUtil.getInt("time_smile_steady", -1);
        if (timerMode == 3) {
            applyTimerMode(-1);
        }
        if (!app.util.ApplicationUtils.isOldAndroid()) {
            if (app.util.PrefsUtil.getInt("effect_tab_type", 10000) == 11000) {
                app.util.PrefsUtil.putInt("effect_tab_type", 10000);
            }
            app.util.PrefsUtil.putInt("effect_group_id", EffectManager.getGroupType(app.util.PrefsUtil.getInt("effect_type_id", 0)));
            EffectManager.loadCurrentGroup(10000);
        }
        this.activity.layoutGridView(View.VISIBLE);
        if (this.effectBar != null) {
            // A null path makes the panel fall back to the first database item for the preview.
            this.effectBar.loadImage((String) null);
        }
        super.show2();
    }

    @Override
    protected void handleShutterMode() {
        // While recording with timer mode 2, the shutter goes straight to startCapture, which
        // stops recording or shows the too-soon toast, and the base timer handling is skipped.
        this.pendingMode = PrefsUtil.getInt("time_smile_steady", -1);
        if ((this.recording) && (this.pendingMode == 2)) {
            startCapture();
            return;
        } else {
            super.handleShutterMode();
        }
    }

    @Override
    protected void updateFlashModes() {
        String flashMode = PrefsUtil.getString("CameraFlash", "off");
        // Only "off" and "torch" are kept; any other stored value, such as "auto", is reset to
        // "off" before the base class reads it.
        if (("off".equals(flashMode) == false) && ("torch".equals(flashMode) == false)) {
            PrefsUtil.putString("CameraFlash", "off");
        }
        super.updateFlashModes();
    }

    @Override
    public void onReset() {
        if (this.recording) {
            this.recording = false;
            stopRecording();
        }
        if (this.effectBar != null) {
            this.effectBar.setRecordingLayout(this.recording);
            this.effectBar.setRecordIcons(this.recording);
        }
        super.onReset();
    }

    /**
     * Changes only the system stream; the sound and vibrate flag makes the change itself silent.
     */
    private void muteSound(boolean mute) {
        if (mute) {
            this.savedVolume = this.audioManager.getStreamVolume(AudioManager.STREAM_SYSTEM);
            this.audioManager.setStreamVolume(AudioManager.STREAM_SYSTEM, 0, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
        }
        else {
            this.audioManager.setStreamVolume(AudioManager.STREAM_SYSTEM, this.savedVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
        }
    }

    @Override
    public boolean onFling2(MotionEvent startEvent, MotionEvent endEvent, float velocityX, float velocityY, View view) {
        // Always reports the fling as consumed and stores the effect group for the current effect
        // type.
        super.onFling2(startEvent, endEvent, velocityX, velocityY, view);
        app.util.PrefsUtil.putInt("effect_group_id", EffectManager.getGroupType(app.util.PrefsUtil.getInt("effect_type_id", 0)));
        return true;
    }

    @Override
    public boolean onKey(int action, int keyCode, android.view.KeyEvent event) {
        // While recording, Back is always consumed; the recorder state decides whether
        // stopRecording runs, and the bar and panels return to idle either way.
        if ((keyCode == android.view.KeyEvent.KEYCODE_BACK) && (recording)) {
            // Drops a start that is still pending, so the recorder does not start after Back.
            this.handler.removeMessages(74569);
            if (this.captureSession.isRecording()) {
                stopRecording();
            } else {
                this.recordingPanel.setVisibility(View.INVISIBLE);
                this.idlePanel.setVisibility(View.VISIBLE);
            }
            recording = false;
            effectBar.setRecordingLayout(recording);
            effectBar.setRecordIcons(recording);
            return true;
        }
        return super.onKey(action, keyCode, event);
    }

    @Override
    public int getType() {
        return 10;
    }
}
