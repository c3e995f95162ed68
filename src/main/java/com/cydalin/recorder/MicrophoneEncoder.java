/*
 * startRecording adds the audio track to the muxer and starts a thread whose run loop owns the
 * AudioRecord. Each pass waits for an encoder input buffer, fills it with microphone bytes stamped
 * with the time since the loop began, and drains the encoder. stopRecording only clears the flag.
 * The loop then queues an empty end-of-stream buffer, drains once more, and releases the recorder
 * and the encoder on that thread. release waits for this to finish.
 */
package com.cydalin.recorder;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaRecorder;

import java.nio.ByteBuffer;

/**
 * Reads the microphone on its own thread and feeds the samples to an AacEncoder, whose output
 * goes to the session's muxer. Stopping sends the end of stream.
 */
public class MicrophoneEncoder implements Encoder, Runnable {
    private AacEncoder mEncoder;
    private int mSampleRate;
    /**
     * Volatile because the caller's thread clears it and the recording thread checks it on every
     * pass.
     */
    private volatile boolean mIsRecording;
    private Thread mThread;

    public MicrophoneEncoder(SessionConfig config) {
        init(config);
    }

    private void init(SessionConfig config) {
        AudioEncoderConfig audio = config.getAudioConfig();
        mSampleRate = audio.getSampleRate();
        mEncoder = new AacEncoder(audio.getChannelNum(), audio.getBitrate(), mSampleRate, config.getMuxer());
    }

    @Override
    public void startRecording() {
        mEncoder.addTrackToMuxer();
        mIsRecording = true;
        mThread = new Thread(this, "MicrophoneEncoder");
        mThread.start();
    }

    @Override
    public void stopRecording() {
        mIsRecording = false;
    }

    @Override
    public boolean isRecording() {
        return mIsRecording;
    }

    @Override
    public void reset(SessionConfig config) {
        init(config);
    }

    public void release() {
        mIsRecording = false;
        Thread thread = mThread;
        // A join from the recording thread itself would only sit out the timeout, so it is
        // skipped; any other caller waits at most 2 seconds.
        if (thread != null && thread != Thread.currentThread()) {
            try {
                thread.join(2000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        mThread = null;
    }

    @Override
    public void run() {
        int minSize = AudioRecord.getMinBufferSize(mSampleRate, mEncoder.channelConfig, AudioFormat.ENCODING_PCM_16BIT);
        AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.MIC, mSampleRate, mEncoder.channelConfig,
                AudioFormat.ENCODING_PCM_16BIT, Math.max(minSize, 2048) * 4);
        long startNs = System.nanoTime();
        record.startRecording();
        while (mIsRecording) {
            sendAudio(record, startNs, false);
        }
        sendAudio(record, startNs, true);
        record.stop();
        record.release();
        mEncoder.release();
    }

    private void sendAudio(AudioRecord record, long startNs, boolean endOfStream) {
        MediaCodec codec = mEncoder.getCodec();
        // Waits up to 10 ms. With no free buffer, nothing is read on this pass and the drain still
        // runs.
        int index = codec.dequeueInputBuffer(10000);
        if (index >= 0) {
            ByteBuffer input = codec.getInputBuffers()[index];
            input.clear();
            // A negative read, which is an error code, becomes a zero-length buffer.
            int read = endOfStream ? 0 : record.read(input, input.capacity());
            long ptsUs = (System.nanoTime() - startNs) / 1000L;
            codec.queueInputBuffer(index, 0, Math.max(read, 0), ptsUs,
                    endOfStream ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
        }
        mEncoder.drainEncoder(endOfStream);
    }
}
