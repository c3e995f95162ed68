/*
 * Muxes into an MP4 file through a native FFmpeg wrapper with fixed track indices: 0 for video/avc
 * and 1 for every other MIME type. The output context is prepared once, after all tracks are
 * added, from the video and audio settings in mConfig; until then, samples are dropped. Each
 * sample is written under mReadyFence, and its output buffer is returned unless that track's
 * encoder has already been released. When all tracks finish, the context is finalized and the
 * muxer shuts down. Encoders report their release through onEncoderReleased, which shares a second
 * lock with the buffer returns.
 */
package com.cydalin.recorder;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;

import com.cydalin.recorder.ffmpegwrapper.FFmpegWrapper;

import java.nio.ByteBuffer;

public class FFmpegMuxer extends Muxer {

	private static final boolean VERBOSE = false;
	private static final String TAG = "FFmpegMuxer";	
	private final int mAudioTrackIndex = 1;
	private final int mVideoTrackIndex = 0;
	private final Object mEncoderReleasedSync = new Object();
	private final Object mReadyFence = new Object();
	private FFmpegWrapper.AVOptions mAVOptions;
	private FFmpegWrapper mFFmpeg;
	private boolean mReady = false;
	private boolean mStarted;
	private boolean mVideoEncoderReleased;
	private boolean mAudioEncoderReleased;
	
	public FFmpegMuxer(String outputFilePath) {
		super(outputFilePath);
		mFFmpeg = new FFmpegWrapper();
		mAVOptions = new FFmpegWrapper.AVOptions();

		String containerFormat = "mp4";
		mAVOptions.outputFormatName = containerFormat;
		mAVOptions.outputPath = outputFilePath;
		mStarted = false;
	}
	
	@Override
	public boolean isStarted() {
		return mStarted;
	}

	/**
	 * Copies size, bitrate, frame rate, orientation and audio settings into the options; the
	 * mStarted check makes the native prepare run at most once, and the video config's orientation
	 * replaces any earlier setOrientationHint value.
	 */
	private void prepareMuxer()
	{
		VideoEncoderConfig videoConfig = mConfig.getVideoConfig();
		mAVOptions.videoWidth = videoConfig.getWidth();
		mAVOptions.videoHeight = videoConfig.getHeight();
		mAVOptions.videoBitrate = videoConfig.getBitrate();
		mAVOptions.videoFrameRate = videoConfig.getFrameRate();
		mAVOptions.videoOrientation = videoConfig.getOrientationHint();
		
		AudioEncoderConfig audioConfig = mConfig.getAudioConfig();
		mAVOptions.audioBitrate = audioConfig.getBitrate();
		mAVOptions.audioSampleRate = audioConfig.getSampleRate();
		mAVOptions.numAudioChannels = audioConfig.getChannelNum();
		
		if (!mStarted) {
			mFFmpeg.prepareAVFormatContext(mAVOptions);
			mStarted = true;
			mReady = true;
		}				
	}

	@Override
	public int addTrack(MediaFormat format) {				
		super.addTrack(format);
		// Only an exact video/avc match gets index 0; e.g. audio/mp4a-latm gets 1.
		int trackIx = format.getString(MediaFormat.KEY_MIME).compareTo("video/avc")==0?mVideoTrackIndex:mAudioTrackIndex;
		// The call that adds the last expected track triggers preparation; earlier calls just
		// return their index.
		if (!mStarted && allTracksAdded())
			prepareMuxer();
		return trackIx;
	}

	/**
	 * The release flag is looked up for the given track, and any index other than 0 counts as
	 * audio; encodedData is not used.
	 */
	private void releaseOutputBufer(MediaCodec encoder, ByteBuffer encodedData, int bufferIndex, int trackIndex){
		synchronized(mEncoderReleasedSync){
			// Buffers are returned only while that track's encoder is not released, since a released codec
			// cannot take them back.
			boolean released = trackIndex == mVideoTrackIndex ? mVideoEncoderReleased : mAudioEncoderReleased;
			if(!released){
				encoder.releaseOutputBuffer(bufferIndex, false);
			}
		}
	}
	
	private void shutdown() {
		mStarted = false;
		release();
	}

	@Override
	public void writeSampleData(MediaCodec encoder, int trackIndex, int bufferIndex, ByteBuffer encodedData, 
			MediaCodec.BufferInfo info) {
		
		synchronized(mReadyFence){
			
			// Before preparation the sample is dropped, but its buffer still goes back to the
			// encoder.
			if(!mReady){
				Log.w(TAG, "Dropping frame because Muxer not ready!");
				releaseOutputBufer(encoder, encodedData, bufferIndex, trackIndex);
				return;
			}

			super.writeSampleData(encoder, trackIndex, bufferIndex, encodedData, info);

			// Audio codec config is skipped, while video codec config falls through and is written
			// as a packet.
			if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0){
				if(trackIndex == mAudioTrackIndex) {
					releaseOutputBufer(encoder, encodedData, bufferIndex, trackIndex);
					return;
				}
			}

			// Bounds the buffer to this sample before the native write.
			encodedData.position(info.offset);
			encodedData.limit(info.offset + info.size);			
						
			// Once all tracks are finished no packet is written, but the buffer is still returned
			// below.
			if (!allTracksFinished() ) {
				boolean isVideo = ( trackIndex == mVideoTrackIndex ? true : false );
				// The wrapper takes 1 for video and 0 for audio, the reverse of this class's track
				// indices.
				mFFmpeg.writeAVPacketFromEncodedData(
						encodedData, isVideo ? 1 : 0, 
						info.offset, info.size, info.flags,
						getSafePts(info.presentationTimeUs));					
			}
			releaseOutputBufer(encoder, encodedData, bufferIndex, trackIndex);
			
			// The write that completes the last track finalizes the file and releases the muxer,
			// inside the same lock, so no other write can slip in between.
			if(allTracksFinished()) {
				mFFmpeg.finalizeAVFormatContext();
				shutdown();
			}
		}
	}

	/**
	 * Software path: there is no encoder buffer to return, so data that arrives before preparation
	 * is simply dropped, and the flags and arrival time go straight to the wrapper.
	 */
	@Override
	public void writeSampleData2(int trackIndex, ByteBuffer encodedData, boolean eof,
            int offset, int size, long presentationTimeUs,int flags, int arrivalTimeUs)
	{
		synchronized(mReadyFence)
		{
			if(!mReady )
			{
				Log.w(TAG, "Dropping frame because Muxer not ready!");
				return;				
			}			
			
			super.writeSampleData2(trackIndex, encodedData, eof, offset, size,
					presentationTimeUs, flags, arrivalTimeUs);			  
	        if (!allTracksFinished())
	        {
	        	mFFmpeg.writeAVPacketFromNonEncodedData( encodedData, offset, size,
	        		getSafePts(presentationTimeUs), flags, arrivalTimeUs);	  
	        }
	        if(allTracksFinished())
	        {
				mFFmpeg.finalizeAVFormatContext();
				shutdown();
			}
		}        
        
	}

	/**
	 * Only matters if set before prepareMuxer runs, and even then the video config's orientation
	 * overwrites it there.
	 */
	@Override
	public void setOrientationHint(int degrees) {
		mAVOptions.videoOrientation = degrees;
	}

	
	@Override
	public void release() {
		super.release();
	}

	/**
	 * Index 0 marks video as released; any other index, including -1, marks audio.
	 */
	@Override
	public void onEncoderReleased(int trackIndex) {
		synchronized(mEncoderReleasedSync){
			if(trackIndex == mVideoTrackIndex){
				mVideoEncoderReleased=true;
			} else {
				mAudioEncoderReleased=true;
			}
		}
	}
	
}
