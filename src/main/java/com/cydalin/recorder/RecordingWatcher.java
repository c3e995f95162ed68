package com.cydalin.recorder;

import com.alletro.gl.FrameRenderer;

/**
 * Runs one audio and one video encoder alongside the inherited storage check.
 */
public class RecordingWatcher extends StorageWatcher {
	private VideoEncoder videoEncoder;
	private AudioEncoder audioEncoder;
	private boolean running;
	
	public RecordingWatcher(RecordConfig config, FrameRenderer frameRenderer) throws Exception {
		super(config);
		setup(config, frameRenderer);
	}

	private void setup(RecordConfig config, FrameRenderer frameRenderer) throws Exception {
		videoEncoder = new VideoEncoder(config, frameRenderer);
		audioEncoder = new AudioEncoder(config);
		running = false;
	}
	
	@Override
	public boolean isRunning() {
		return running;
	}

	@Override
	public void onReset() {
	}
	
	@Override
	public void start() {
		super.start();
		running = true;
		// Audio starts before video.
		audioEncoder.start();
		videoEncoder.start();
	}
	
	@Override
	public void stop() {
		super.stop();
		running = false;
		// running turns false at once, but the encoders may still be draining.
		audioEncoder.requestStop();
		videoEncoder.signalEndOfStream();
	}
	
	
}
