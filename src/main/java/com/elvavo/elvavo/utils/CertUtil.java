/*
 * Provides local File copies of three bundled CA certificate assets. Each is copied out of the
 * app's assets on first use and the resulting File is cached in a static field. Each getter reuses
 * its cached file while it is still a regular file; otherwise it resolves a target path through
 * FileUtil, clears any directory in the way, copies the asset and checks the copy. All three
 * getters are static synchronized, so they share the class lock and never copy at the same time.
 */
package com.elvavo.elvavo.utils;

import com.elvavo.Log;
import com.elvavo.utils.ElvavoCertUtil;

import java.io.File;

public class CertUtil extends ElvavoCertUtil {
    private final static FileUtil.FileType THIS_FILE_TYPE = FileUtil.FileType.Asset;
    /**
     * Cached results: null until the first successful copy, and reset to null when the cached path
     * is no longer a regular file.
     */
    private static File sCACertFile = null;
    private static File sCallEngineCACertFileOne = null;
    private static File sCallEngineCACertFileTwo = null;

    public synchronized static File getCACert() {
        if (sCACertFile != null) {
            // The file was removed or replaced after it was cached, so the cache is dropped and
            // the copy is redone instead of handing out a stale path.
            if (!sCACertFile.isFile()) {
                Log.w("CA Cert File is invalid again!!!");
                sCACertFile = null;
            } else {
                return sCACertFile;
            }
        }

        File result;
        final String assetFileName = "elvavo_ca_cert.crt";
        result = FileUtil.getFile(THIS_FILE_TYPE, assetFileName);
        if (result == null) {
            Log.wtf("Cannot create a path for storing CA cert!!!");
            return null;
        }

        if (!result.isFile()) {
            // A directory at the target path would block the copy, so it is deleted first.
            if (result.isDirectory()) {
                FileUtil.deleteRecursively2(result);
            }

            FileUtil.copyAsset(assetFileName, result);
        }

        // The return value of copyAsset is not checked; success means only that a regular file now
        // exists. Null tells callers that no certificate is available.
        if (!result.isFile()) {
            Log.e("Failed to copy CA cert from assets!!");
            return null;
        }

        sCACertFile = result;
        Log.d("Prepared CA cert at : " + sCACertFile);
        return result;
    }
    public synchronized static File getsCallEngineCACertOne() {
        if (sCallEngineCACertFileOne != null) {
            if (sCallEngineCACertFileOne.isFile()) {
                return sCallEngineCACertFileOne;
            } else {
                sCallEngineCACertFileOne = null;
            }
        }

        File result;
        final String assetFileName = "ca.crt";
        result = FileUtil.getFile(THIS_FILE_TYPE, assetFileName);
        if (result == null) {
            return null;
        }

        if (!result.isFile()) {
            if (result.isDirectory()) {
                FileUtil.deleteRecursively2(result);
            }

            FileUtil.copyAsset(assetFileName, result);
        }

        if (!result.isFile()) {
            return null;
        }

        sCallEngineCACertFileOne = result;
        return result;
    }
    public synchronized static File getsCallEngineCACertTwo() {
        if (sCallEngineCACertFileTwo != null) {
            if (sCallEngineCACertFileTwo.isFile()) {
                return sCallEngineCACertFileTwo;
            } else {
                sCallEngineCACertFileTwo = null;
            }
        }

        File result;
        final String assetFileName = "ca2.crt";
        result = FileUtil.getFile(THIS_FILE_TYPE, assetFileName);
        if (result == null) {
            return null;
        }

        if (!result.isFile()) {
            if (result.isDirectory()) {
                FileUtil.deleteRecursively2(result);
            }

            FileUtil.copyAsset(assetFileName, result);
        }

        if (!result.isFile()) {
            return null;
        }

        sCallEngineCACertFileTwo = result;
        return result;
    }
}
