package com.m800.sdk.call.internal.audio;

/**
 * Each constant holds the default that AudioParamSet.getParam returns when no value was parsed or
 * merged. Constant names are also the keys of the string form, so renaming one changes the
 * accepted input.
 */
public enum AudioParam {

    EC( 0),
    AGC(0),
    SPKFIR( 1),

    OPUS_DTX(0),
    NS(/*Noise Suppression*/4),

    OPUS_FRAMESIZE(/*Opus Frame Size*/20),
    OPUS_BITRATE(/*Initial Opus Bitrate*/10000),
    OPUS_BITRATE_MIN(7000),
    OPUS_BITRATE_MAX(30000),
    OPUS_COMPLEXITY(/*Opus Complexity*/9),

    CALL_REPORT_BEGIN_TALKING_UPON_RTP(0),

    CONGEST_CTRL_BR_STEPS(2),
    CONGEST_CTRL_BR_DROP_THRESH(15),
    CONGEST_CTRL_BR_BOOST_THRESH(3),
    CONGEST_CTRL_JIT_TOL(6),
    CONGEST_CTRL_RTT_SLOPE(20),
    OPUS_FEC(0),
    SRTP(0),
    RTP_FALLBACK(0),
    ;

    /**
     * Default value of the audio param.
     */
    private final int value;

    AudioParam(int value) {
        this.value = value;
    }

    /**
     * Default value of the audio param.
     * @return Default value of the audio param.
     */
    public int getValue() {
        return value;
    }
}
