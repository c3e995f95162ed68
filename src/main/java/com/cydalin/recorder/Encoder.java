/*
 * Recording lifecycle contract: start, request a stop, query state, and reconfigure.
 */
package com.cydalin.recorder;

public interface Encoder {
    public void startRecording();
    public void stopRecording();
    public boolean isRecording();
    public void reset(SessionConfig config);
}
