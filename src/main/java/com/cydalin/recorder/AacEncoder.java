/*
 * Builds and starts an AAC-LC audio encoder for one or two channels at the given sample rate and
 * bitrate. The inherited drain logic then feeds its output to the given muxer. The track index
 * starts at -1 and is replaced once the muxer accepts the track.
 */
package com.cydalin.recorder;

import android.media.AudioFormat;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import camera.device.DeviceHelper;

public class AacEncoder extends EncoderWrapper {

	protected int channelConfig;
	protected int sampleRate;

	public AacEncoder(int channels, int bitrate, int samplerate,Muxer muxer) {
		super();
		mimeType = "audio/mp4a-latm";
		
		// Only mono and stereo map to an input channel mask; any other count throws before a codec
		// is created.
		if (channels == 1) {
			channelConfig = AudioFormat.CHANNEL_IN_MONO;
		} else if (channels == 2) {
			channelConfig = AudioFormat.CHANNEL_IN_STEREO;
		} else {
			throw new IllegalArgumentException("Invalid channel count. Must be 1 or 2");
		}

		sampleRate = samplerate;
		this.muxer = muxer;
		
		bufferInfo = new MediaCodec.BufferInfo();

		MediaFormat format = MediaFormat.createAudioFormat("audio/mp4a-latm",
						sampleRate,
						channels);

		
		format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
		format.setInteger(MediaFormat.KEY_SAMPLE_RATE, sampleRate);
		format.setInteger(MediaFormat.KEY_CHANNEL_COUNT, channels);
		format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
		// Each input buffer the encoder hands out holds at most 16384 bytes of PCM.
		format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 16384);

		try {

			// Two device ids get a codec chosen by name; every other device lets the platform pick
			// an encoder for the MIME type.
			if (DeviceHelper.deviceId == 33560832) {
				codec = MediaCodec.createByCodecName("OMX.SEC.aac.enc");
			} 
			else if (DeviceHelper.deviceId == 83886192) {
				codec = MediaCodec.createByCodecName("OMX.google.aac.encoder");
			} 
			else {
				codec = MediaCodec.createEncoderByType("audio/mp4a-latm");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// configure must come before start; once the constructor returns, the encoder already
		// accepts input.
		codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
		codec.start();
		// -1 means there is no muxer track yet; addTrackToMuxer or drainEncoder sets the real
		// index.
		trackIndex=-1;
	}

}
