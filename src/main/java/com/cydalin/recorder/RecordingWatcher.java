/*
 * Pairs a camera encoder and a microphone encoder with the periodic storage check of
 * StorageWatcher, starting and stopping all of them together. isRecording reports a flag that
 * start sets and stop clears, not the encoders' own state.
 */
package com.cydalin.recorder;

import com.alletro.gl.FrameRenderer;

public class RecordingWatcher extends StorageWatcher {
	private CameraEncoder videoEncoder;
	private MicrophoneEncoder audioEncoder;
	private boolean running;
	
	public RecordingWatcher(RecordConfig config, FrameRenderer frameRenderer) throws Exception {
		super(config);
		setup(config, frameRenderer);
	}

	private void setup(RecordConfig config, FrameRenderer frameRenderer) throws Exception {
		videoEncoder = new CameraEncoder(config, frameRenderer);
		audioEncoder = new MicrophoneEncoder(config);
		running = false;
	}
	
	@Override
	public boolean isRecording() {
		return running;
	}

	@Override
	public void onReset() {
	}
	
	@Override
	public void start() {
		super.start();
		running = true;
		// Audio starts before video here, and stop uses the same order.
		audioEncoder.startRecording();
		videoEncoder.startRecording();
	}
	
	@Override
	public void stop() {
		super.stop();
		running = false;
		audioEncoder.stopRecording();
		videoEncoder.stopRecording();
	}
	
	
}
