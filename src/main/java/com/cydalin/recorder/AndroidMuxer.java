/*
 * Wraps the platform MediaMuxer to write an MPEG-4 file. The muxer starts only when every expected
 * track has been added, and it stops and releases itself when every track has finished. The base
 * class keeps the track bookkeeping and the timestamp adjustment. This class forwards each sample,
 * returns each output buffer to its encoder, and drops samples that arrive while it is not
 * started.
 */
package com.cydalin.recorder;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;

public class AndroidMuxer extends Muxer {

	private MediaMuxer mediaMuxer; 
	private static final String TAG = "com.cydalin.recorder.d";
	private boolean started;

		
	public AndroidMuxer(String outputFilePath)
	{
		super(outputFilePath);
		try {
			mediaMuxer = new MediaMuxer(outputFilePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
		} catch (IOException e) {
			e.printStackTrace();
		}
		started = false;
	}

	protected void startMuxer(){
		mediaMuxer.start();
		started = true;
	}
	
	@Override
	public int addTrack(MediaFormat format) {
		super.addTrack(format);
		// Tracks can only be added before start; adding a format to a started muxer throws.
		if(!started){
			int result = mediaMuxer.addTrack(format);
			// The last expected track starts the muxer, so writes for earlier tracks are dropped
			// until then.
			if(allTracksAdded())
				startMuxer();
			return result;
		}else{
			throw new RuntimeException("format changed twice");
		}
		
	}
	
	protected void stopMuxer(){
		mediaMuxer.stop();
		started = false;
	}
	
	@Override
	public boolean isStarted() {
		return started;
	}
	
	@Override
	public void release() {
		Log.d(TAG, "Release AndroidMuxer");
		super.release();
		
		mediaMuxer.release();
	}
	
	@Override
	public void setOrientationHint(int degrees) {
		mediaMuxer.setOrientationHint(degrees);
		
	}

	@Override
	public void writeSampleData(MediaCodec encoder, int trackIndex, int bufferIndex, ByteBuffer encodedData, 
			MediaCodec.BufferInfo info) {
		super.writeSampleData(encoder, trackIndex, bufferIndex, encodedData, info);

		// Codec config buffers are not written as samples; the buffer is just handed back to the
		// encoder.
		if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
			encoder.releaseOutputBuffer(bufferIndex, false);
			return;
		}

		// An empty buffer carries nothing to write, but if it completes the last track the muxer
		// is stopped and released here.
		if(info.size == 0) {
			encoder.releaseOutputBuffer(bufferIndex, false);
			if(allTracksFinished()) {
				stopMuxer();
				release();
			}
			return;    
		}

		if(!started) {
			Log.e(TAG, "writeSampleData called before muxer started. Ignoring packet. Track index: "+trackIndex
					+" tracks added: "+mNumTracks);
			encoder.releaseOutputBuffer(bufferIndex, false);
			return;
		}

		// The base class adjusts the timestamp, and the result is written back into info before
		// muxing.
		info.presentationTimeUs = getSafePts(info.presentationTimeUs);
		mediaMuxer.writeSampleData(trackIndex, encodedData, info);

		// The buffer goes back to the encoder only after the write, since encodedData is the
		// encoder's own output buffer.
		encoder.releaseOutputBuffer(bufferIndex, false);
		if (allTracksFinished()) {
			stopMuxer();
			release();
		}
	}
	
}
