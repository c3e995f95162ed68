package com.cydalin.recorder;

/**
 * The capture screen's name for a SessionConfig: the same muxer, video and audio settings.
 */
public class RecordConfig extends SessionConfig {

    public RecordConfig(SessionConfig config) {
        super(config.getMuxer(), config.getVideoConfig(), config.getAudioConfig());
    }
}
