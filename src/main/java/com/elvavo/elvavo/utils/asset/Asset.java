package com.elvavo.elvavo.utils.asset;

import com.elvavo.Log;
import com.elvavo.json.ElvavoJson;

import java.io.File;
import java.util.Collections;
import java.util.Map;

/**
 * A downloaded asset: the folder its resource was unpacked into, with the properties of the
 * folder's manifest.json, and the preview image of its package.
 */
public class Asset {

    private String assetId;
    private String basePath;
    private String previewPath;
    private Map<String, Object> properties = Collections.emptyMap();

    /**
     * Fills the asset from its unpacked folder. A missing or unreadable manifest leaves the
     * asset without properties.
     */
    @SuppressWarnings("unchecked")
    void load(String assetId, File folder, String previewPath) {
        this.assetId = assetId;
        this.basePath = folder.getAbsolutePath() + File.separator;
        this.previewPath = previewPath;
        File manifestFile = new File(folder, "manifest.json");
        if (manifestFile.isFile()) {
            try {
                properties = ElvavoJson.objectMapperWithNonNull().readValue(manifestFile, Map.class);
            } catch (Exception e) {
                Log.error("Read \"manifest.json\" of asset " + assetId + " failed", e);
            }
        }
    }

    public String getAssetId() {
        return assetId;
    }

    /**
     * The asset's folder, ending with a separator.
     */
    public String getBasePath() {
        return basePath;
    }

    public String getPreviewPath() {
        return previewPath;
    }

    public Object getProperty(String key) {
        return properties.get(key);
    }
}
