/*
 * Detects the CPU from /proc/cpuinfo and loads the native libraries the engine needs. Each line is
 * lowercased and checked for armv7 and neon. On armv7, three libraries are loaded in a fixed
 * order; on any other CPU nothing is loaded.
 */
package com.elvavo.engine.jni.wrap;

import com.elvavo.Log;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

class ElvavoSipCommonUtil {
  public static final boolean USE_WEBRTC = false; 
    
  private static final String TAG = "ElvavoSipCommonUtil";
  private static final String CPU_FILE = "/proc/cpuinfo";
  /**
   * Appended to the ElvavoKit library name, which gives ElvavoKit_armv7-an-v2.0.2.424.
   */
  private static final String MAAIIKIT_VERSION = "2.0.2.424";
  

  protected static void loadElvavoAndSpiritLibrary() {
    final String libElvavoKit;
    final String libSpirit;
    boolean isArmv7 = false;
    boolean isNEON = false;

    try {
      final FileReader fr = new FileReader(ElvavoSipCommonUtil.CPU_FILE);
      final BufferedReader reader = new BufferedReader(fr, 1024);
      while (reader.read() != -1) {
        final String str = reader.readLine().toLowerCase();
        if (str.contains("armv7")) {
          isArmv7 = true;
        }

        if (str.contains("neon")) {
          isNEON = true;
        }
      }
      reader.close();
    } catch (final IOException e) {
      Log.e(ElvavoSipCommonUtil.TAG, "Failed to retreive platform" + e);
    }

    // isNEON appears only in this log; the branch below depends on isArmv7 alone.
    Log.d(ElvavoSipCommonUtil.TAG, "loadElvavoAndSpiritLibrary, isArmv7=" + isArmv7 + ", isNEON=" + isNEON);
    if (isArmv7) {
      libElvavoKit = "ElvavoKit_armv7-an-v" + ElvavoSipCommonUtil.MAAIIKIT_VERSION;
      try {
        // Loads gnustl_shared first, then the media manager, then ElvavoKit, in that order.
        System.loadLibrary("gnustl_shared");
        libSpirit = "media_manager_gcc.armv7n";
        System.loadLibrary(libSpirit);
        System.loadLibrary(libElvavoKit);
      } catch (final Exception | UnsatisfiedLinkError e) {
        Log.e(ElvavoSipCommonUtil.TAG, "Failed to load library: " + libElvavoKit);
      }
    }else {
      Log.e(ElvavoSipCommonUtil.TAG, "Platform not supported");
    }
  }
}
