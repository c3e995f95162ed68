/*
 * Receives preview frames from a PreviewRenderer, converts each one into a YUV buffer in the
 * encoder's color format, and feeds it either to a software encoder or to a MediaCodec input
 * queue, then drains the output. init builds the VideoEncoderCore from the session's video
 * settings and configures the muxer. startRecording registers this object as the frame listener
 * and adds the track. stopRecording only sets a flag, and the next frame callback sends end of
 * stream, releases the encoder and unregisters. mReadyFence guards the flags shared by
 * startRecording, stopRecording and onFrameCallback, and presentation times count from the first
 * encoded frame.
 */
package com.cydalin.recorder;

import android.annotation.SuppressLint;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.os.Build;
import android.util.Log;

import com.alletro.render.PreviewRenderer;
import com.velraria.DeviceHelper;
import com.rensabex.CSConvEngine;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class CameraEncoder implements Encoder,
		PreviewRenderer.PreviewFrameListen {
    private static final String TAG = CameraEncoder.class.getName();
	// Display debugging logs?
	private static final boolean VERBOSE = false;

	/**
	 * The lock is also held for each whole onFrameCallback, so a stop request can never land
	 * partway through encoding a frame.
	 */
	private final Object mReadyFence = new Object(); // Synchronize recording
														// start/stop
	private VideoEncoderCore mEncoder;
	private SessionConfig mConfig;

	/**
	 * Set by startRecording and cleared after the end-of-stream frame or by release; isRecording
	 * reads it without the lock.
	 */
	private boolean mIsRecording;
	/**
	 * Stays set until the next frame callback consumes it, so the stream is only finished once
	 * another frame arrives after stopRecording.
	 */
	private boolean mEosRequested;
	private PreviewRenderer mRender;

	/**
	 * The first frame gets timestamp 0 and starts the clock in mStartTimeNs, and later timestamps
	 * are measured from it.
	 */
	private boolean mEncodedFirstFrame;
	private long mStartTimeNs;
	/**
	 * Reused across frames and reallocated only when the configured frame size outgrows it.
	 */
	private ByteBuffer mYUVFrame;

	private int mSrcColorFormat;
	/**
	 * The conversion target; the software path always uses 4114, and the hardware path picks it
	 * from the encoder's reported format.
	 */
	private int mDstColorFormat;

	public CameraEncoder(SessionConfig config,
			PreviewRenderer render) throws Exception {
		init(config);

		mRender = render;
	}

	/**
	 * Resets the first-frame state and builds a new VideoEncoderCore, so timestamps start again
	 * from 0 after reset.
	 */
	private void init(SessionConfig config) throws Exception {
		mIsRecording = false;
		mEncodedFirstFrame = false;
		mStartTimeNs = 0;
		mConfig = config;
		VideoEncoderConfig vConfig = config.getVideoConfig();
		Muxer muxer = config.getMuxer();
		mEncoder = new VideoEncoderCore( vConfig.getWidth(), vConfig.getHeight(),
				vConfig.getBitrate(), vConfig.getFrameRate(), config.getMuxer());
		muxer.setConfig(config);
		muxer.setOrientationHint( vConfig.getOrientationHint());
		mSrcColorFormat = 8209;

		if (mEncoder.IsSoftwareEncoder()) {
			mDstColorFormat = 4114;
		} else {
			boolean bIsNeedColorConvert = false;
			// Applies only on SDK 16 or lower for the listed device ids; the P6 check below
			// applies on any SDK.
			if ((Build.VERSION.SDK_INT <= 16)
					&& ((DeviceHelper.device_id == DeviceHelper.Device_Samsung_I9300)
							|| (DeviceHelper.device_id == DeviceHelper.Device_Samsung_GT_I8262)
					|| (DeviceHelper.device_id == DeviceHelper.Device_Samsung_GT_I8262D))) {
				bIsNeedColorConvert = true;
			}
			if (bIsNeedColorConvert || (DeviceHelper.device_id == DeviceHelper.Device_P6)) {
				mSrcColorFormat = 8193;
			}
			// An encoder that reports COLOR_FormatYUV420SemiPlanar gets 4115, and any other
			// reported format gets 4114.
			mDstColorFormat = mEncoder.getColorFormat()
					== MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar
					? 4115 : 4114;
		}
	}

	/**
	 * Each field is null-checked, so calling this twice is harmless, but startRecording must not
	 * follow it because mRender and mEncoder are then null.
	 */
	public void release() {
		if (mEncoder != null)
			mEncoder.release();
		mEncoder = null;

		if (mYUVFrame != null) {
			mYUVFrame.clear();
		}
		mYUVFrame = null;

		if (mConfig != null) {
			mConfig.release();
		}
		mConfig = null;

		mRender = null;
		mIsRecording = false;
	}

	@Override
	public void startRecording() {
		// The listener is registered and the track added under the lock, so a frame callback
		// cannot see mIsRecording true before both are done.
		synchronized (mReadyFence) {
			mIsRecording = true;

			mRender.setFrameCallbackListener(this);

			mEncoder.addTrack();
		}
	}

	@Override
	public void stopRecording() {
		synchronized (mReadyFence) {
			mEosRequested = true;
		}
	}

	@Override
	public boolean isRecording() {
		return mIsRecording;
	}

	@Override
	public void reset(SessionConfig config) {
		// Init failures are printed and swallowed, and the flags set before the failure stay
		// updated.
		try {
			init(config);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Queues a frame into the hardware encoder. If endOfStream is true,
	 * queues an empty end-of-stream buffer instead.
	 */
	@SuppressLint("InlinedApi")
	private void sendVideoToEncoder(ByteBuffer data, boolean endOfStream) {
		try {
			// transfer buffer to encoder
			MediaCodec pMediaCodec = mEncoder.getMediaCodec();
			ByteBuffer[] inputBuffers = pMediaCodec.getInputBuffers();
			// A timeout of -1 blocks until an input buffer is free; a negative index skips the
			// frame without queuing anything.
			int inputBufferIndex = pMediaCodec.dequeueInputBuffer(-1);
			if (inputBufferIndex >= 0) {
				ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
				inputBuffer.clear();
				// Only the current frame size is copied from the backing array, so data must be
				// array-backed and the frame must fit the input buffer.
				VideoEncoderConfig vConfig = mConfig.getVideoConfig();
				// NV-style 4:2:0 size is 1.5 bytes per pixel, so 1280x720 gives 921,600 × 3 / 2 =
				// 1,382,400 bytes.
				int frameSize = vConfig.getWidth() * vConfig.getHeight() * 3 / 2;
				inputBuffer.put(data.array(), 0, frameSize);
				
				long ptsUs = 0;
				if (!mEncodedFirstFrame) {
					ptsUs = 0;
					mEncodedFirstFrame = true;
					mStartTimeNs = System.nanoTime();
				} else {
					long nowNs = System.nanoTime();
					// this computation produce the video presentation time in
					// microseconds
					ptsUs = (nowNs - mStartTimeNs) / 1000L;
				}

				// End of stream queues a zero-length buffer, so the frame data copied above is not
				// submitted.
				if (endOfStream) {
					ptsUs = 0;
					pMediaCodec.queueInputBuffer(inputBufferIndex, 0, 0, ptsUs,
							MediaCodec.BUFFER_FLAG_END_OF_STREAM);
					Log.d(TAG, "~~~~~~~~~~~~~ BUFFER_FLAG_END_OF_STREAM");
				} else {
					pMediaCodec.queueInputBuffer(inputBufferIndex, 0,
							frameSize, ptsUs, 0);
				}
			}
		} catch (Throwable t) {
			// Any failure, including one from MediaCodec, is logged and that frame is dropped.
			Log.e(TAG, "sendVideoToEncoder exception");
			t.printStackTrace();
		}
	}

	@Override
	public void onFrameCallback(ByteBuffer frame, int nFrameColorFormat) {
		synchronized (mReadyFence) {
			// Frames that arrive while not recording are ignored.
			if (mIsRecording) {
				System.currentTimeMillis();
				VideoEncoderConfig vConfig = mConfig.getVideoConfig();
				int yuvSize = vConfig.getWidth() * vConfig.getHeight() * 3 / 2;
				// ByteBuffer.allocate gives a heap buffer with a backing array, which the
				// conversion and sendVideoToEncoder both need through array().
				if ((mYUVFrame == null) || (mYUVFrame.capacity() < yuvSize)) {
					if (mYUVFrame != null) {
						mYUVFrame.clear();
						mYUVFrame = null;
					}
					mYUVFrame = ByteBuffer.allocate(yuvSize).order(
							ByteOrder.nativeOrder());
				}

				// Converts from the format the frame reports into mDstColorFormat at the
				// configured size, writing into the buffer's array.
				CSConvEngine.convertBBufB(frame, mYUVFrame.array(), nFrameColorFormat,
						mDstColorFormat, vConfig.getWidth(), vConfig.getHeight());
				System.currentTimeMillis();

				// On the software path, the first frame is sent with BUFFER_FLAG_CODEC_CONFIG and
				// timestamp 0, and it starts the clock.
				if (mEncoder.IsSoftwareEncoder()) {
					if (!mEncodedFirstFrame) {
						mEncoder.drainSoftwareEncoder(mYUVFrame, mEosRequested, yuvSize,
								MediaCodec.BUFFER_FLAG_CODEC_CONFIG, 0, vConfig.getWidth(), vConfig.getHeight());
						mEncodedFirstFrame = true;
						mStartTimeNs = System.nanoTime();
					} else {
						long nowNs = System.nanoTime();
						// this computation produce the video presentation time in
						// microseconds
						long ptsUs = (nowNs - mStartTimeNs) / 1000L;
						mEncoder.drainSoftwareEncoder(mYUVFrame, mEosRequested, yuvSize, 0, ptsUs,
								vConfig.getWidth(),
								vConfig.getHeight());
					}
				} else {
					// On the hardware path, the frame is queued and then drained, and
					// mEosRequested marks the final call in both steps.
					sendVideoToEncoder(mYUVFrame, mEosRequested);
					System.currentTimeMillis();
					mEncoder.drainEncoder(mEosRequested);
				}

				// After end of stream, recording stops, the encoder is released and the listener
				// is cleared so no further frames arrive.
				if (mEosRequested) {
					mEosRequested = false;
					mIsRecording = false;
					mEncoder.release();
					mRender.setFrameCallbackListener(null);
				}
			}
		}
	}
}
