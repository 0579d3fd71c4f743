/*
 * Lists the media combinations a call can carry: audio, video, or both.
 */
package com.m800.sdk.call;

public enum M800CallMedia {
    AUDIO,
    VIDEO,
    AUDIO_VIDEO
}
