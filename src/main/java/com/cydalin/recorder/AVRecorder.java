/*
 * Records audio and video through two encoders built from one session config, with the camera
 * encoder also given the preview renderer. start and stop switch three things together: the base
 * class disk-space timer, the recording flag and both encoders. reset hands a new config to each
 * encoder.
 */
package com.cydalin.recorder;

import com.alletro.render.PreviewRenderer;

public class AVRecorder extends AbsMediaRecorder {
	
	private boolean mIsRecording;
	private CameraEncoder mCameraEncoder;
	private MicrophoneEncoder mMicrophoneEncoder;

	public AVRecorder(SessionConfig config, PreviewRenderer renderer)
			throws Exception {
		super(config);
		init(config, renderer);
	}

	private void init(SessionConfig config, PreviewRenderer renderer)
			throws Exception {
		mCameraEncoder = new CameraEncoder(config, renderer);
		mMicrophoneEncoder = new MicrophoneEncoder(config);
		mIsRecording = false;
	}
	
	@Override
	public void start() {
		super.start();
		mIsRecording = true;
		// The microphone starts before the camera, and stop keeps the same order.
		mMicrophoneEncoder.startRecording();
		mCameraEncoder.startRecording();
	}
	
	@Override
	public void stop() {
		super.stop();
		mIsRecording = false;
		mMicrophoneEncoder.stopRecording();
		mCameraEncoder.stopRecording();
	}
	
	@Override
	public void prepare() {
	}
	
	@Override
	public void reset(SessionConfig config) {
		super.reset(config);
		mCameraEncoder.reset(config);
		mMicrophoneEncoder.reset(config);
		mIsRecording = false;
	}
	
	@Override
	public boolean isRecording() {
		return mIsRecording;
	}
	
	@Override
	public void release() {
		// Stopping first cancels the timer and halts both encoders before they are released and
		// dropped.
		stop();
		if (null != mCameraEncoder) {
			mCameraEncoder.release();
		}
		mCameraEncoder = null;
		if (null != mMicrophoneEncoder) {
			mMicrophoneEncoder.release();
		}
		mMicrophoneEncoder = null;
		super.release();
	}
}
