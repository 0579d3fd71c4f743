/*
 * Holds per-call overrides of audio settings keyed by AudioParam, read from and written back to a
 * colon-separated list of NAME=value pairs. Any setting without an override falls back to its enum
 * default.
 */
package com.m800.sdk.call.internal.audio;

import android.text.TextUtils;

import com.elvavo.Log;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * A Class that store various values about the audio properties.
 */
public final class AudioParamSet {

    private static final String TAG = "b";

    /**
     * Only settings that were explicitly set are stored here. An EnumMap iterates in enum
     * declaration order, which fixes the order of the toString output.
     */
    private EnumMap<AudioParam, Integer> params = new EnumMap<>(AudioParam.class);

    public AudioParamSet() {
    }

    public AudioParamSet(AudioParamSet That) {
        merge(That);
    }

    public AudioParamSet(String params) {
        parseParams(params);
    }

    private void parseParams(String strParams) {
        for (String param : strParams.split(":")) {
            String[] pair = param.split("=");

            AudioParam audioParam;
            try {
                // Unknown names are logged and skipped, and so is the single empty token that an
                // empty input string produces. A value that is not an integer makes
                // Integer.valueOf throw out of the constructor.
                audioParam = AudioParam.valueOf(pair[0].trim());
            } catch (IllegalArgumentException e) {
                Log.d(TAG, "receive not support audio processing feature " + param, e);
                // we don't support this kind of audio param, leave to handle newly added feature
                continue;
            }

            Integer audioParamValue = Integer.valueOf(pair[1].trim());
            params.put(audioParam, audioParamValue);
        }
    }

    public int getParam(AudioParam param) {
        Integer value = params.get(param);
        if (value == null) {
            // Example: with no stored entry, OPUS_BITRATE returns its default of 10000.
            return param.getValue();
        }
        return value;
    }

    public void merge(AudioParamSet That) {
        // Entries from That replace entries with the same name here.
        params.putAll(That.params);
    }

    @Override
    public String toString() {
        List<String> audioParamStrings = new ArrayList<String>();
        for (Map.Entry<AudioParam, Integer> entry : params.entrySet()) {
            audioParamStrings.add(entry.getKey() + "=" + entry.getValue());
        }
        // Example: parsing "NS=2:EC=1" prints back as "EC=1:NS=2".
        return TextUtils.join(":", audioParamStrings);
    }

    public static AudioParamSet fromString(String params) {
        return new AudioParamSet(params);
    }

    public static AudioParamSet copyOf(AudioParamSet params) {
        return new AudioParamSet(params);
    }
}
