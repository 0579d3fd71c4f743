/*
 * Loads a file from the app's assets and returns its bytes decoded as UTF-8 text, logging and
 * returning null on any read error.
 */
package com.elvavo.utils;

import android.content.Context;

import com.elvavo.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class ElvavoAssetUtil {

    private static final String TAG = "ElvavoAssetUtil";

    private ElvavoAssetUtil() {
    }

    /**
     * The asset as UTF-8 text; null when it cannot be read.
     */
    public static String readAsset(Context context, String fileName) {
        InputStream in = null;
        try {
            in = context.getAssets().open(fileName);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Copies in 4 KB chunks until read returns -1, so an asset of any size is gathered
            // whole before it is decoded.
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return out.toString("UTF-8");
        } catch (IOException e) {
            Log.e(TAG, "Cannot read asset " + fileName, e);
            return null;
        } finally {
            if (in != null) {
                // A failure while closing is ignored, so it cannot replace the text already being
                // returned.
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
