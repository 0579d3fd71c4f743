/*
 * Creates timestamped .m4a files in the audio directory and supplies recorder settings drawn from
 * a fixed grid of candidate audio sources, sample rates and encoding bit rates. The grid position
 * is kept in static fields shared by all callers. Each buildRecorderConfiguration(true) call
 * therefore moves on from the previous configuration, while a false call stays put and lets
 * device-profile values override the candidates. isAllConfigurationsTried reports when the grid
 * has been used up.
 */
package com.elvavo.elvavo.utils.media.audio;

import android.media.MediaRecorder;
import android.os.Environment;

import com.elvavo.Log;
import com.elvavo.database.ElvavoDatabase;
import com.elvavo.elvavo.utils.FileUtil;
import com.elvavo.type.DeviceProfile;

import java.io.File;

public class AudioUtils {

	/**
	 * Candidate sample rates in Hz, tried in this order; each entry is held while the source list
	 * cycles through all five sources.
	 */
	private static final int[] sampleRates = new int[] {
		8000, 44100, 22050, 11025
	};
		
	private final static int[] encodingRates = new int[] {
		16000, 8000
		};
		
	private final static int[] audioSources = new int[] {
		MediaRecorder.AudioSource.VOICE_RECOGNITION,
		MediaRecorder.AudioSource.VOICE_COMMUNICATION,
		MediaRecorder.AudioSource.CAMCORDER,
		MediaRecorder.AudioSource.MIC,
		MediaRecorder.AudioSource.DEFAULT
		};
	
	/**
	 * Grid position, advanced like an odometer: the source index changes fastest, then the sample
	 * rate, then the encoding rate.
	 */
	private static int audioSourceIndex = 0;
	private static int sampleRateIndex = 0;
	private static int encodingRateIndex = 0;
	/**
	 * Set once all 40 combinations (5 sources × 4 sample rates × 2 encoding rates) have been
	 * stepped past; nothing in this class clears it again.
	 */
	private static boolean triedAllConfigurations = false;
	private static final FileUtil.FileType audioFileType = FileUtil.FileType.Audio;
		
	public static File createAudioFile(String prefix) {
		if (prefix == null) {
			prefix = "";
		}
		
		// The name is prefix + millisecond clock + .m4a, so two calls with the same prefix in the
		// same millisecond produce the same file name.
		String filename = prefix + System.currentTimeMillis() + ".m4a"; 
		
		return FileUtil.getFile(audioFileType, filename);
	}
	
	public static File createAudioFile() {
		return createAudioFile(null);
	}
	
	public static boolean isStorageAvailable() {
        // True when external storage is mounted, or otherwise when FileUtil can resolve an audio
        // directory.
        String state = Environment.getExternalStorageState();

        // Check either there's external storage or not, 
        // if not external storage, check phone's own internal storage.
        return state.equals(Environment.MEDIA_MOUNTED) || FileUtil.getDirectory(audioFileType) != null;
	}
	
	protected static boolean isAllConfigurationsTried() {
		return triedAllConfigurations;
	}
	
	protected static AudioRecorderConfiguration buildRecorderConfiguration(boolean advanceToNext) {
		int channelCount = 1;
		int sampleBitRate = -1;
		int encodingBitRate = -1;
		int audioSource = -1;
	
		// Advancing never consults the device profile, so every value comes from the grid. Once
		// the flag is set the indices stay at zero, so further advances keep returning the first
		// combination.
		if (advanceToNext) {
			if (!triedAllConfigurations) {
				audioSourceIndex++;
				if (audioSourceIndex >= audioSources.length) {
					audioSourceIndex = 0;
					sampleRateIndex++;
					if (sampleRateIndex >= sampleRates.length) {
						sampleRateIndex = 0;
						encodingRateIndex++;
						if (encodingRateIndex >= encodingRates.length) {
							encodingRateIndex = 0;
							triedAllConfigurations = true;
						}
					}
				}
			}
		} else {
			//read from device profile
			DeviceProfile profile = ElvavoDatabase.System.getDeviceProfile();
			
			// Profile values win only when positive (for the source, when non-negative); anything
			// else falls back to the grid entry below.
			if (profile != null) {
				sampleBitRate = profile.getInt("com.elvavo.device.android.audio.sample.bitrate");
				encodingBitRate = profile.getInt("com.elvavo.device.android.audio.encoding.bitrate");
				audioSource = profile.getInt("com.elvavo.device.android.audio.source");
				Log.debug("server config read sampleBitRate:"+sampleBitRate+" encodingBitRate:"+encodingBitRate+" audioSource:"+audioSource);
			}		
		}
		
		if (sampleBitRate<=0) {
			sampleBitRate = sampleRates[sampleRateIndex];
			Log.debug("Try sampleBitRate:"+sampleBitRate+" _triedSamplingRates:"+sampleRateIndex);
		} else {
			Log.debug("Use server provided sampleBitRate:"+sampleBitRate);
		}
		
		if (encodingBitRate<=0) {
			encodingBitRate = encodingRates[encodingRateIndex];
			Log.debug("Try encodingBitRate:"+encodingBitRate+" _triedEncodingRates:"+encodingRateIndex);
		} else {
			Log.debug("Use server provided encodingBitRate:"+encodingBitRate);
		}
		
		// Zero is accepted here, unlike for the rates, because MediaRecorder.AudioSource.DEFAULT
		// is 0.
		if (audioSource<0) {
			audioSource = audioSources[audioSourceIndex];
			Log.debug("Try audioSource:"+audioSource+" _triedAudioSources:"+audioSourceIndex);
		} else {
			Log.debug("Use server provided audioSource:"+audioSource);
		}
		
		return new AudioRecorderConfiguration(
			channelCount,
			sampleBitRate,
			encodingBitRate,
			audioSource
			);
	}
	
	public static class AudioRecorderConfiguration {
		public final int channelCount;
		public final int sampleRate;
		public final int encodingBitRate;
		public final int audioSource;
		
		public AudioRecorderConfiguration(int channelCount, int sampleRate, int encodingBitRate, int audioSource) {
			this.channelCount = channelCount;
			this.sampleRate = sampleRate;
			this.encodingBitRate = encodingBitRate;
			this.audioSource = audioSource;
		}
	}
}
