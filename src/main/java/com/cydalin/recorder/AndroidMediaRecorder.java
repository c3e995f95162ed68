/*
 * Records straight to a file with the platform MediaRecorder, taking the camera from
 * com.camera.Camera and the settings from the session config. init builds and configures a fresh
 * MediaRecorder, which prepare, start and stop then drive, and reset rebuilds it for a new config.
 * Platform error and info callbacks are forwarded to the listeners held by the base class, and an
 * error also clears the recording flag.
 */
package com.cydalin.recorder;

import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Build;
import android.view.Surface;

import com.velraria.DeviceHelper;

import java.io.IOException;

public class AndroidMediaRecorder extends AbsMediaRecorder {
	
	private MediaRecorder mMediaRecorder;
	private MediaRecorder.OnErrorListener mMRErrorListener;
	private MediaRecorder.OnInfoListener mMRInfoListener;
	
	private boolean mIsRecording;

	public AndroidMediaRecorder(SessionConfig config) {
		super(config);
		mMRErrorListener = new ErrorListener();
		mMRInfoListener = new InfoListener();
		init(config);
	}
	
	@SuppressWarnings("deprecation")
	private void init(SessionConfig sessionConfig) {
		mIsRecording = false;
		// This is null on the first call from the constructor. On reset it releases the recorder
		// that reset just cleared, so each init starts from a new instance.
		if(mMediaRecorder != null) {
			mMediaRecorder.release();
			mMediaRecorder = null;
		}
		mMediaRecorder = new MediaRecorder();
		mMediaRecorder.setOnErrorListener(mMRErrorListener);
		mMediaRecorder.setOnInfoListener(mMRInfoListener);
		Camera camera = com.camera.Camera.getCamera();
		try {
			camera.reconnect();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// The camera must be unlocked before MediaRecorder.setCamera so that the recorder can use
		// it.
		camera.unlock();
		
		mMediaRecorder.setCamera(camera);
		// MediaRecorder needs its sources set before the output format or profile, and the format
		// set before encoders and sizes, so these calls keep that order.
		mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
		mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		VideoEncoderConfig videoConfig = sessionConfig.getVideoConfig();
		// On this device the back camera records with the 720p camcorder profile
		boolean isFrontCamera = com.camera.Camera.isFront();
		if (DeviceHelper.device_id == DeviceHelper.Device_Samsung_I9300 && !isFrontCamera) {
			// setProfile sets the output format, encoders, bitrates and audio settings at once, so
			// the config's video and audio values are not applied in this branch. Only the frame
			// size is forced, to 1280 by 720.
			CamcorderProfile profile = CamcorderProfile.get(CamcorderProfile.QUALITY_720P);
			profile.videoFrameWidth = 1280;
			profile.videoFrameHeight = 720;
			mMediaRecorder.setProfile(profile);
		} else {
			mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
			mMediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
			mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
			mMediaRecorder.setVideoSize(videoConfig.getWidth(), videoConfig.getHeight());
			mMediaRecorder.setVideoFrameRate(videoConfig.getFrameRate());
			mMediaRecorder.setVideoEncodingBitRate(videoConfig.getBitrate());
			
			AudioEncoderConfig audioConfig = sessionConfig.getAudioConfig();
			mMediaRecorder.setAudioChannels(audioConfig.getChannelNum());
			mMediaRecorder.setAudioEncodingBitRate(audioConfig.getBitrate());
			mMediaRecorder.setAudioSamplingRate(audioConfig.getSampleRate());
		}
		
		int degress = videoConfig.getOrientationHint();
		// Front camera video gets an extra 180 degree rotation
		if (isFrontCamera) {
			// For example, a hint of 90 becomes 270 and a hint of 270 becomes 90; the modulo keeps
			// the result between 0 and 359.
			degress = (degress + 180) % 360;
		}
		// setOrientationHint exists only from API level 9, one above FROYO.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
			mMediaRecorder.setOrientationHint(degress);
		}
        mMediaRecorder.setOutputFile(sessionConfig.getMuxer().getOutputPath());
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public void start() {
		super.start();
		mMediaRecorder.start();
		mIsRecording = true;
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public void stop() {
		super.stop();
		mMediaRecorder.stop();
		mIsRecording = false;
		// Stopping also releases the session's muxer, whose output path was set as the recorder's
		// output file.
		mSessionConfig.getMuxer().release();
	}
	
	@Override
	public void setSurface(Surface surface) {
		mMediaRecorder.setPreviewDisplay(surface);
	}
	
	@Override
	public void reset(SessionConfig config) {
		super.reset(config);
		mMediaRecorder.reset();
		// init releases this recorder, builds a new one and takes the camera again.
		init(config);
	}
	
	@Override
	public void prepare() {
		try {
			// Failures are printed and not rethrown, so callers get no signal that prepare failed.
			mMediaRecorder.prepare();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public boolean isRecording() {
		return mIsRecording;
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public void release() {
		if(mMediaRecorder != null) {
			mMediaRecorder.release();
			mMediaRecorder = null;
		}
	}
	
	private class InfoListener implements MediaRecorder.OnInfoListener {

		@Override
		public void onInfo(MediaRecorder mr, int what, int extra) {
			if(mInfoListener != null) {
                mInfoListener.onInfo(AndroidMediaRecorder.this, what, extra);
            }
		}
	}
	
	private class ErrorListener implements MediaRecorder.OnErrorListener {

		@Override
		public void onError(MediaRecorder mr, int what, int extra) {
			mIsRecording = false;
			if(mErrorListener != null) {
                mErrorListener.onError(AndroidMediaRecorder.this, what, extra);
            }
		}
	}
}
