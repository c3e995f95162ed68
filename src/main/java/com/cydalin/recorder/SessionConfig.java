/*
 * Bundles the muxer and the video and audio encoder settings for one recording session. Builder
 * starts from fixed defaults, lets callers override them, and picks the muxer in its constructor
 * from the device id, a stored color-format preference, the API level and VideoEncoderCore's
 * format checks. build creates new settings objects but hands over the same muxer instance.
 * release only drops references, and the getters return null afterwards.
 */
package com.cydalin.recorder;

import android.os.Build;

import com.velraria.DeviceHelper;
import com.utils.SharedPrefsUtil;

public class SessionConfig {
    // A config thats used to build a muxer and video encoder.
    public VideoEncoderConfig mVideoEncoderConfig;
    public AudioEncoderConfig mAudioEncoderConfig;
    public Muxer mMuxer;

    /**
     * Fields are public and assigned as given, with no validation.
     */
    public SessionConfig(Muxer muxer, VideoEncoderConfig videoConfig, AudioEncoderConfig audioConfig) {
        mMuxer = muxer;
        mVideoEncoderConfig = videoConfig;
        mAudioEncoderConfig = audioConfig;        
    }
    
    /**
     * Drops references only; the muxer object itself is not released here.
     */
    public void release(){
    	mVideoEncoderConfig = null;
    	mAudioEncoderConfig = null;
    	mMuxer = null;
    }
    
    public Muxer getMuxer () {
        return mMuxer;
    }
    
    public VideoEncoderConfig getVideoConfig () {
        return mVideoEncoderConfig;    
    }
    
    public AudioEncoderConfig getAudioConfig () {
    	return mAudioEncoderConfig;
    }
    
    // Determines how audio/video recording will be configured.
    public static class Builder {
        private int mWidth;
        private int mHeight;
        private int mVideoBitrate;
        private int mFrameRate;
        /**
         * Has no default in setAVDefaults, so it stays 0 unless withOrientationDegress is called.
         */
        private int mOrientationDegress;
        
        private int mAudioSamplerate;
        private int mAudioBitrate;
        private int mNumAudioChannels;
        
        private Muxer mMuxer;
        
        /**
         * The muxer is chosen before any with* call runs, so resolution or bitrate never affects
         * that choice.
         */
        public Builder(String outputPath) {
        	setAVDefaults();
			// The stored preference defaults to 0 when it is absent; an unrecognized value forces
			// FFmpegMuxer.
			int colorFormat = SharedPrefsUtil.getInt("color_format", 0);
			if ((DeviceHelper.device_id == DeviceHelper.Device_Samsung_I9300)
				|| (DeviceHelper.device_id == DeviceHelper.Device_IM_A850K)		
				|| (DeviceHelper.device_id == DeviceHelper.Device_LG_d958)
				||(!VideoEncoderCore.isRecognizedFormat(colorFormat))){
				mMuxer = new FFmpegMuxer(outputPath);
			}else{
	            	// AndroidMuxer is used only on API 18 or higher when VideoEncoderCore reports
	            	// a valid color format; otherwise FFmpegMuxer is used.
	            	if ((Build.VERSION.SDK_INT >= 18) && (VideoEncoderCore.hasValidColorFormat())){
	            		mMuxer = new AndroidMuxer(outputPath);
	            	}else{
	            		mMuxer = new FFmpegMuxer(outputPath);
	            	}
			}
        }
        
        /**
         * Defaults are 1280x720 at 2 Mbps and 30 fps, with 44.1 kHz mono audio at 96 kbps.
         */
        private void setAVDefaults() {
            mWidth = 1280;
            mHeight = 720;
            mVideoBitrate = 2000000;
            mFrameRate = 30;
            mAudioSamplerate = 44100;
            mAudioBitrate = 96000;
            mNumAudioChannels = 1;
          }
        
        public Builder withVideoResolution(int width, int height) {
            mWidth = width;
            mHeight = height;
            return this;
        }
        
        public Builder withVideoBitrate(int bitrate) {
            mVideoBitrate = bitrate;
            return this;
        }
        
        public Builder withAudioSamplerate(int samplerate) {
            mAudioSamplerate = samplerate;
            return this;
        }
        
        public Builder withAudioBitrate(int bitrate) {
            mAudioBitrate = bitrate;
            return this;
        }
        
        public Builder withAudioChannels(int numChannels) {
            mNumAudioChannels = numChannels;
            return this;
        }
        
        public Builder withOrientationDegress(int degress) {
            mOrientationDegress = degress;
            return this;
        }

        public Builder withFrameRate(int frameRate) {
            mFrameRate = frameRate;
            return this;
        }
        
        /**
         * Calling build twice gives two sessions that share one muxer.
         */
        public SessionConfig build() {
            return new SessionConfig(
                mMuxer,
                new VideoEncoderConfig(
                    mWidth,
                    mHeight,
                    mVideoBitrate,
                    mFrameRate,
                    mOrientationDegress),
                new AudioEncoderConfig(
                    mNumAudioChannels,
                    mAudioSamplerate,
                    mAudioBitrate)
            );
        }
    }
}
