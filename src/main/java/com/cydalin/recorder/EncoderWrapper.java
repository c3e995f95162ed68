/*
 * Holds a MediaCodec encoder and moves its output into a shared Muxer. The muxer object serves as
 * the lock, so audio and video writers never call into it at the same time. Hardware output goes
 * through drainEncoder, which registers the track from the real output format when the muxer is an
 * AndroidMuxer. An FFmpegMuxer instead gets its track up front through addTrackToMuxer, using only
 * the MIME type. Data already encoded in software skips the codec and goes through
 * writeSoftwareSample. Subclasses fill in codec, mimeType, bufferInfo and muxer.
 */
package com.cydalin.recorder;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;

import java.nio.ByteBuffer;

import camera.device.DeviceHelper;

public class EncoderWrapper {
	private static final String TAG = "com.cydalin.recorder.c";
	protected MediaCodec codec;
	protected int trackIndex;
	protected MediaCodec.BufferInfo bufferInfo;
	protected String mimeType;
	protected Muxer muxer;
	
	boolean isBufferInfoMissing() {
		return bufferInfo == null;
	}
	
	/**
	 * Only FFmpegMuxer registers here; AndroidMuxer tracks are added in drainEncoder once the
	 * encoder reports its output format.
	 */
	public void addTrackToMuxer(){
		if (muxer instanceof FFmpegMuxer) {
			MediaFormat format = new MediaFormat();
			format.setString(MediaFormat.KEY_MIME, mimeType);
			trackIndex = muxer.addTrack(format);
		}
	}
	
	public MediaCodec getCodec() {		
		return codec;
	}

	/**
	 * The muxer is told first so it can stop handing buffers back to this codec; on one device id
	 * the codec is left running.
	 */
	public void release() {
		if(muxer!=null)
			muxer.onEncoderReleased(trackIndex);
		if (codec != null && DeviceHelper.deviceId != 67108870) {
			codec.stop();
			codec.release();				
			codec = null;
		}
	}
	
	public boolean isFinishing() {
		return false;
	}
	
	/**
	 * Loops until no output is pending or, with endOfStream set, until the end-of-stream flag
	 * arrives; the 1 ms dequeue timeout keeps each poll short.
	 */
	public void drainEncoder(boolean endOfStream) {
		synchronized(muxer){
		final int TIMEOUT_USEC = 1000;	
		if(endOfStream) {
			isFinishing();
		}
		
 		try{
			ByteBuffer[] encoderOutputBuffers = codec.getOutputBuffers();
			while (true) {
				int encoderStatus = codec.dequeueOutputBuffer(bufferInfo, TIMEOUT_USEC);
				if(encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
					// no output available yet
					if(!endOfStream) {
						break;      // out of while
					}

				} else if (encoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
					encoderOutputBuffers = codec.getOutputBuffers();
				} else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
					MediaFormat newFormat = codec.getOutputFormat();
					// AndroidMuxer needs the real output format, which only arrives with this
					// status.
					if(muxer instanceof AndroidMuxer){
						trackIndex = muxer.addTrack(newFormat);
					}
				} else if (encoderStatus < 0) {
					// let's ignore it
					Log.w(TAG,"unexpected result from encoder.dequeueOutputBuffer: " + encoderStatus);
				}else { // encoderStatus >= 0
					ByteBuffer encodedData = encoderOutputBuffers[encoderStatus];
					if(encodedData == null) {
						throw new RuntimeException("encoderOutputBuffer "+ encoderStatus +" was null");
					}

					// Position and limit are bounded to this sample; e.g. offset 0 and size 372
					// give position 0 and limit 372.
					if(bufferInfo.size >= 0) {
						// Adjust the ByteBuffer values to match BufferInfo
						encodedData.position(bufferInfo.offset);
						encodedData.limit(bufferInfo.offset + bufferInfo.size);
						if (endOfStream && DeviceHelper.deviceId == 67108870) {
							// On this device the end-of-stream flag is set manually.
							bufferInfo.flags |= MediaCodec.BUFFER_FLAG_END_OF_STREAM;
						} 
						// From here the muxer is responsible for releasing the output buffer back
						// to the codec.
						muxer.writeSampleData(codec, trackIndex, encoderStatus, encodedData, bufferInfo);						
					}

					if((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
						if(!endOfStream ) {
							Log.w(TAG, "reached end of stream unexpectedly");
						}
						break;      // out of while
					}

				}
			}
		}catch(Throwable t){
			// Any failure ends this drain and is only logged; the caller sees no exception.
			Log.e(TAG, "drainEncoder exception");
			t.printStackTrace();
		}
		
		}
	}
	
	/**
	 * Passes already-encoded data straight to the muxer under the same lock as drainEncoder; null
	 * data is dropped.
	 */
	public void writeSoftwareSample(ByteBuffer encodedData, boolean eof,
            int offset, int size, long presentationTimeUs,int flags, int arrivalTimeUs)
	{
		synchronized(muxer)
		{
			if(encodedData == null)
			{
				return;
			}
			
			if(eof)
			{
				isFinishing();
			}
			
			try {
				muxer.writeSampleData2(this.trackIndex, encodedData, eof,
						offset, size, presentationTimeUs, flags, arrivalTimeUs);
			} catch (Throwable t) {
				Log.e(TAG, "drainSoftwareEncoder exception");
				t.printStackTrace();
			}
		}
		return;
	}
	
	

}
