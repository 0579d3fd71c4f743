/*
 * Names audio recording files and picks the recording settings to try. getAudioConfiguration
 * either takes the sampling rate, encoding rate and audio source from the stored device profile,
 * or steps a counter through every table combination. Either way, any value not supplied comes
 * from the tables at the counters' current positions. Stepping lets a caller retry with the next
 * combination until isTriedAllAudioConfigurationCombination reports true. The counters are static,
 * so every caller in the process shares one position in the search.
 */
package com.elvavo.elvavo.utils.audio;

import android.os.Environment;

import com.elvavo.Log;
import com.elvavo.database.ElvavoDatabase;
import com.elvavo.elvavo.utils.FileUtil;
import com.elvavo.type.DeviceProfile;

import java.io.File;

public class AudioUtils {

    /**
     * Together the three tables give 4 × 2 × 5 = 40 combinations, each indexed by the matching
     * static counter below.
     */
    private static final int[] AUDIO_SAMPLING_BIT_RATES = new int[] { 8000, 44100, 22050, 11025 };
    private static final int[] AUDIO_ENCODING_BIT_RATES = new int[] { 16000, 8000 };
    private static final int[] AUDIO_SOURCES = new int[] { 6, 7, 5, 1, 0 }; // See MediaRecorder.AudioSource

    private static final FileUtil.FileType THIS_FILE_TYPE = FileUtil.FileType.Audio;

    /**
     * Indexes into the tables, with the audio source changing fastest, then the sampling rate,
     * then the encoding rate, like the digits of a counter.
     */
    private static int _triedAudioSources = 0;
    private static int _triedSamplingRates = 0;
    private static int _triedEncodingRates = 0;
    /**
     * Set once the counter wraps past the last combination, and nothing here clears it. After that
     * getNext no longer advances, and the first combination is returned each time.
     */
    private static boolean _triedAllCombination = false;

    /**
     * Get AAC file that is centrally managed
     *
     * @param fileNamePrefix - Optional prefix (you can use message id)
     */
    public static File getAccFile(String fileNamePrefix) {
        // The name is prefix + current millis + ".m4a", so prefix "msg7" at 1234 ms gives
        // "msg71234.m4a", and a null prefix yields just the millis. Two calls in the same
        // millisecond with the same prefix give the same name.
        return FileUtil.getFile(THIS_FILE_TYPE,
                (((fileNamePrefix == null) ? "" : fileNamePrefix) + System.currentTimeMillis()) + ".m4a");
    }

    /**
     * Get ACC file that is centrally managed
     */
    public static File getAccFile() {
        return getAccFile(null);
    }

    public static boolean isSdcardExit() {
        // True when external storage is mounted, or otherwise when FileUtil still returns a
        // directory for audio files.
        return Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)
                || FileUtil.getDirectory(THIS_FILE_TYPE) != null;
    }

    /**
     * Check if all combinations of sampling rate, encoding rate, and audio source is tried
     */
    protected static boolean isTriedAllAudioConfigurationCombination() {
        return _triedAllCombination;
    }

    /**
     * Get next set of audio configuration
     *
     * @param getNext - if true, iterate to next set of audio sampling rate, encoding rate, and audio source
     *                  until all combination are tried
     */
    protected static AudioRecorderConfiguration getAudioConfiguration(boolean getNext) {

        int samplingBitRate = -1, encodingBitRate = -1, audioSource = -1;

        // Reconfigure iterators
        if (getNext) {
            // Advancing example: indexes (source 4, rate 3, encoding 0) step to (0, 0, 1), giving
            // 8000 sampling, 8000 encoding and source 6 from the tables.
            if (!_triedAllCombination) {
                _triedAudioSources++;
                if (_triedAudioSources >= AUDIO_SOURCES.length) {
                    _triedAudioSources = 0;
                    _triedSamplingRates++;
                    if (_triedSamplingRates >= AUDIO_SAMPLING_BIT_RATES.length) {
                        _triedSamplingRates = 0;
                        _triedEncodingRates++;
                        if (_triedEncodingRates >= AUDIO_ENCODING_BIT_RATES.length) {
                            _triedEncodingRates = 0;
                            _triedAllCombination = true;
                        }
                    }
                }
            }
        } else { // Read from server

            // Only this branch reads the profile. A profile value is used per field, and any field
            // not set (left at or below the bounds checked below) falls back to the table entry at
            // the current counters.
            final DeviceProfile dp = ElvavoDatabase.System.getDeviceProfile();

            if (dp != null) {
                samplingBitRate = dp.getInt("com.elvavo.device.android.audio.sample.bitrate");
                encodingBitRate = dp.getInt("com.elvavo.device.android.audio.encoding.bitrate");
                audioSource = dp.getInt("com.elvavo.device.android.audio.source");
                Log.d("server config read sampleBitRate:" + samplingBitRate + " encodingBitRate:" + encodingBitRate + " audioSource:" + audioSource);
            }
        }

        // Read from table
        if (samplingBitRate <= 0) {
            samplingBitRate = AUDIO_SAMPLING_BIT_RATES[_triedSamplingRates];
            Log.d("Try sampleBitRate:" + samplingBitRate + " _triedSamplingRates:" + _triedSamplingRates);
        } else {
            Log.d("Use server provided sampleBitRate:" + samplingBitRate);
        }

        if (encodingBitRate <= 0) {
            encodingBitRate = AUDIO_ENCODING_BIT_RATES[_triedEncodingRates];
            Log.d("Try encodingBitRate:" + encodingBitRate + " _triedEncodingRates:" + _triedEncodingRates);
        } else {
            Log.d("Use server provided encodingBitRate:" + encodingBitRate);
        }

        // The source test is < 0 rather than <= 0 because 0 is a valid table entry.
        if (audioSource < 0) {
            audioSource = AUDIO_SOURCES[_triedAudioSources];
            Log.d("Try audioSource:" + audioSource + " _triedAudioSources:" + _triedAudioSources);
        } else {
            Log.d("Use server provided audioSource:" + audioSource);
        }

        // One channel is always requested.
        return new AudioRecorderConfiguration(1, samplingBitRate, encodingBitRate, audioSource);
    }

    public static class AudioRecorderConfiguration {

        public final int numOfChannel, samplingBitRate, encodingBitRate, audioSource;

        public AudioRecorderConfiguration(int numOfChannel, int samplingBitRate, int encodingBitRate, int audioSource) {
            this.numOfChannel = numOfChannel;
            this.samplingBitRate = samplingBitRate;
            this.encodingBitRate = encodingBitRate;
            this.audioSource = audioSource;
        }
    }
}
