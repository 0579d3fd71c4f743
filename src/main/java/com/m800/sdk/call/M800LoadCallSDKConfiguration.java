package com.m800.sdk.call;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Utility for preparing M800CallConfiguration using resource in assets folder.
 */
public class M800LoadCallSDKConfiguration {

    /**
     * Tag for errors logged when an asset cannot be copied.
     */
    private static final String LOG_TAG = "M800LoadCallSDKConfiguration";

    /**
     * These asset names are public and mutable. Changing them before a copy changes both the asset
     * read and the name of the file written under the app's files directory.
     */
    public static String holdToneFileName = "hold_tone.raw";
    public static String bellRingbackFileName = "bell_ringback.raw";
    public static String caCertFileName = "cacert.crt";
    public static String ringToneFileName = "ring_tone.mp3";

    /**
     * Created lazily without synchronization. Threads racing here may each create an instance, and
     * the class holds no other state.
     */
    private static M800LoadCallSDKConfiguration instance;
    private M800LoadCallSDKConfiguration(){}

    public static M800LoadCallSDKConfiguration getInstance() {
        if (instance == null) {
            instance = new M800LoadCallSDKConfiguration();
        }
        return instance;
    }

    /**
     * Build callConfiguration using resources in assets folder.
     *
     * @param context application context.
     * @return M800CallConfiguration
     */
    public M800CallConfiguration buildConfiguration(Context context) {
        // Each copy returns null when the asset cannot be read or written, so null files can reach
        // the builder.
        File holdToneFile = copyAssetToFile(context, holdToneFileName);
        File bellRingbackFile = copyAssetToFile(context, bellRingbackFileName);
        File ringToneFile = copyAssetToFile(context, ringToneFileName);

        return new M800CallConfiguration.Builder()
                .setHoldToneFile(holdToneFile)
                .setRingbackToneFile(bellRingbackFile)
                .setRingtoneFile(ringToneFile)
                .setAutoReconfigurationEnabled(true)
                .build();
    }

    /**
     * Copy asset to file, and return the copied file.
     *
     * @param context application context.
     * @param filename filename of the asset.
     * @return copied file, or null if copying failed.
     */
    public File copyAssetToFile(Context context, String filename) {
        AssetManager assetManager = context.getAssets();

        InputStream in = null;
        OutputStream out = null;
        File outFile = null;
        try {
            in = assetManager.open(filename);
            String absolutePath = context.getFilesDir().getAbsolutePath();
            outFile = new File(absolutePath, filename);

            // An existing file is returned as is, without comparing it to the asset. An asset that
            // changes later is not copied over a file left by an earlier run.
            if (outFile.exists()) {
                // The outFile already exist.
                in.close();
                return outFile;
            }

            out = new FileOutputStream(outFile);

            // Copies in 1 KB chunks. Only the count returned by each read is written, so a short
            // final read writes no stale bytes.
            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            in.close();
            out.flush();
            out.close();
        } catch (IOException e) {
            Log.e(LOG_TAG, "Failed to copy file from asset!", e);
            if (out != null) {
                outFile.delete();
            }
            return null;
        }
        return outFile;
    }

    /**
     * Return CallConfiguration that fill the missing file in configuration from the context's
     * file.
     *
     * @param context application context.
     * @param configuration configuration where the files will be added.
     * @return M800CallConfiguration with updated files.
     */
    public M800CallConfiguration fillMissingFiles(Context context,
            M800CallConfiguration configuration) {
        M800CallConfiguration.Builder builder = new M800CallConfiguration.Builder(configuration);
        // Only unset entries are filled from assets. Values already present in the configuration
        // are kept.
        if (configuration.getHoldToneFile() == null) {
            builder.setHoldToneFile(copyAssetToFile(context, holdToneFileName));
        }

        if (configuration.getRingbackToneFile() == null) {
            builder.setRingbackToneFile(copyAssetToFile(context, bellRingbackFileName));
        }

        if (configuration.getRingtoneFile() == null) {
            builder.setRingtoneFile(copyAssetToFile(context, ringToneFileName));
        }
        return builder.build();
    }
}
