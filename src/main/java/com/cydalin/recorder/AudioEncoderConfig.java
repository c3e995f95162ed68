/*
 * Holds an audio channel count, sample rate and bitrate, set once in the constructor and read by
 * AndroidMediaRecorder when it sets up audio encoding.
 */
package com.cydalin.recorder;

public class AudioEncoderConfig {
	private int mChannels;
	private int mSampleRate;
	private int mBitrate;
	
	public AudioEncoderConfig(int channels, int sampleRate, int bitrate) {
		mChannels = channels;
		mSampleRate = sampleRate;
		mBitrate = bitrate;
	}
	
	public int getChannelNum() {
		return mChannels;
	}
	
	public int getSampleRate() {
		return mSampleRate;
	}
	
	public int getBitrate() {
		return mBitrate;
	}
}
