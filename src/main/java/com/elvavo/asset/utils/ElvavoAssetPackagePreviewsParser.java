/*
 * Reads a package's preview manifest and checks that each icon file it lists exists. parsePreviews
 * only reads a manifest that is already on disk, while parsePreviewsAsync first unzips an archive
 * into the destination folder and then reads the manifest found there. Both go through
 * readManifest. It deletes any manifest it rejects, so the next parsePreviews call returns null
 * and the caller goes back to its download path.
 */
package com.elvavo.asset.utils;

import com.elvavo.Log;
import com.elvavo.asset.IGetItemPreviewsListener;
import com.elvavo.asset.dto.IAssetPackagePreviews;
import com.elvavo.asset.dto.ElvavoAssetPackagePreviews;
import com.elvavo.json.ElvavoJson;
import com.elvavo.utils.ElvavoFileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class ElvavoAssetPackagePreviewsParser implements
        IAssetPackagePreviewsParser {

    @Override
    public IAssetPackagePreviews parsePreviews(File folder) {
        // Load the manifests
        File manifestFile = new File(folder, "manifest.json");
        // Returns null when manifest.json is missing or is not a regular file. A manifest that
        // exists can still give null if readManifest rejects it.
        if (manifestFile.isFile()) {
            return readManifest(manifestFile);
        }
        return null;
    }

    @Override
    public void parsePreviewsAsync(File zipFile, File destDir,
                                   IGetItemPreviewsListener listener) {
        boolean unziped = ElvavoFileUtil.unzipFile(zipFile, destDir, 5);
        // After a successful unzip, the manifest is looked for directly under destDir.
        if (unziped) {
            File manifestFile = new File(destDir, "manifest.json");
            ElvavoAssetPackagePreviews previews = readManifest(manifestFile);
            if (listener != null) {
                // A non-null listener gets exactly one callback: loaded, or failed with a message
                // saying whether unzipping or reading failed.
                if (previews == null) {
                    listener.onPreviewsFailed("Read \"manifest.json\" Failed!");
                } else {
                    listener.onPreviewsLoaded(previews);
                }
            }
        } else {
            if (listener != null) {
                listener.onPreviewsFailed("Unzip Failed from: " + zipFile
                        + " to " + destDir);
            }
        }
    }

    /**
     * Maps the whole file to ElvavoAssetPackagePreviews and sets its icon folder to the manifest's
     * parent directory. It then checks every icon path. A missing icon, or an exception thrown
     * while reading or mapping, leaves the result null.
     */
    public ElvavoAssetPackagePreviews readManifest(File manifestFile) {
        ElvavoAssetPackagePreviews previews = null;
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(manifestFile);
            byte[] buffer = new byte[fis.available()];
            fis.read(buffer);
            fis.close();
            String json = new String(buffer);
            previews = ElvavoJson.objectMapperWithNonNull().readValue(json,
                    ElvavoAssetPackagePreviews.class);
            previews.setIconFolder(manifestFile.getParentFile());
            for (int i = 0; i < previews.size(); i++) {
                File iiconFile = new File(previews.getPreviewIconPath(i));
                // One missing icon discards the whole manifest, not just that entry.
                if (!iiconFile.isFile()) {
                    Log.e("Some preview is missing! - "
                            + iiconFile.getAbsolutePath());
                    previews = null;
                    break;
                }
            }
        } catch (Exception e) {
            Log.error("Read \"manifest.json\" Failed", e);
        } finally {
            // Closing again here covers the exception paths. On success the stream was already
            // closed above, so this is a second close.
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException ex) {
                    Log.error("Close \"manifest.json\" Failed", ex);
                }
            }
        }
        // The rejected manifest is deleted so it is not read again.
        if (previews == null) {
            Log.d("Delete the preview JSON as it is invalid.");
            manifestFile.delete();
        }
        return previews;
    }
}
