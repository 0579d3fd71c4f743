/*
 * Maps store asset rows, each keyed by assetId and categoryId, that record an image path, a file
 * path and a hash of that file. setFile stores the path and computes the hash at once. getFile
 * later returns the file only while it still exists, is readable and, unless told to skip, still
 * hashes to the stored value. The instance field cachedFileModified remembers the modification
 * time of the last file that matched, so a repeat check of an untouched file avoids rereading it,
 * and setFileHash clears it whenever the stored hash changes.
 */
package com.elvavo.database;

import android.database.sqlite.SQLiteDatabase;
import android.util.Base64;

import com.elvavo.Log;
import com.elvavo.utils.ElvavoSimpleCrypto;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;

public class DBStoreItemAsset extends ManagedObject {

    public static final ElvavoTable table = ElvavoTable.StoreItemAsset;
    public static final String tableName = table.getTableName();
    /**
     * -1 marks that no file has matched the stored hash since the hash was last set.
     */
    private long cachedFileModified = -1;

    @Override
    public M800Table getTable() {
        return hasListeners();
    }

    protected DBStoreItemAsset() {
        super();
    }

    protected static void createTable(SQLiteDatabase db) {
        final String sql = "CREATE TABLE " + tableName + " (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "assetId VARCHAR NOT NULL," +
                "categoryId VARCHAR NOT NULL," +
                "imagePath VARCHAR," +
                "filePath VARCHAR," +
                "fileHash VARCHAR," +
                "UNIQUE(assetId,categoryId)" +
                ");";

        try {
            db.execSQL(sql);
            createIndexes(db);

        } catch (Exception e) {
            Log.error("Error on create DBStoreItemAsset", e);
        }
    }

    private static void createIndexes(SQLiteDatabase db) {
        db.execSQL(ElvavoDB.createIndexSql(tableName, "_id"));
        db.execSQL(ElvavoDB.createIndexSql(tableName, "assetId"));
    }

    /**
     * The index drops and the table drop sit in separate tries, so the table drop runs even if an
     * index drop fails.
     */
    protected static void dropTable(SQLiteDatabase db) {
        try {
            db.execSQL(ElvavoDB.dropIndexSql(tableName, "_id"));
            db.execSQL(ElvavoDB.dropIndexSql(tableName, "assetId"));

        } catch (Exception e) {
            Log.error("Error on drop index DBStoreItemAsset", e);
        }

        try {
            db.execSQL(ElvavoDB.dropTableSql(tableName));

        } catch (Exception e) {
            Log.error("Error on drop DBStoreItemAsset", e);
        }
    }

    public static void recreate(SQLiteDatabase db) {
        dropTable(db);
        createTable(db);
    }

    public ElvavoTable hasListeners() {
        return table;
    }

    public void setAssetId(String assetId) {
        this.setValue("assetId", assetId);
    }

    public String getAssetId() {
        return this.getValue("assetId");
    }

    public void setCategoryId(String categoryId) {
        this.setValue("categoryId", categoryId);
    }

    public void setImagePath(String imagePath) {
        this.setValue("imagePath", imagePath);
    }

    public String getImagePath() {
        return this.getValue("imagePath");
    }

    /**
     * A null file stores a null path and, since computeFileHash returns null for it, a null hash.
     */
    public void setFile(File file) {
        this.setValue("filePath", file == null ? null : file.getAbsolutePath());
        updateFileHash(file);
    }

    /**
     * With skipHashCheck false, the file is hashed unless its modification time equals the cached
     * one; any failed check returns null instead of a file that no longer matches.
     */
    public File getFile(boolean skipHashCheck) {
        final String filePath = this.getValue("filePath");
        File file = null;
        if (filePath != null) {
            file = new File(filePath);
            if (!file.exists() || !file.canRead() || (!skipHashCheck && !isFileUnchanged(file))) {
                file = null;
            }
        }
        return file;
    }

    /**
     * Clearing the cache forces the next isFileUnchanged call to rehash against the new value.
     */
    public void setFileHash(String hashString) {
        cachedFileModified = -1;
        this.setValue("fileHash", hashString);
    }

    private void updateFileHash(File file) {
        String fileHash = computeFileHash(file);
        setFileHash(fileHash);
    }

    // Compares the file against the stored hash; a matching modification time skips rehashing.
    private boolean isFileUnchanged(File file) {
        boolean hashMatch = false;

        // Example: after a match at time 1000 the cache holds 1000; a later call that sees 1000
        // returns true without reading, and one that sees 2000 rehashes and updates the cache only
        // if the hash still matches.
        if (file != null && file.lastModified() == cachedFileModified) {
            hashMatch = true;
        } else {
            // A null hash, from a missing file or a hashing error, leaves hashMatch false.
            String fileHash = computeFileHash(file);
            if (fileHash != null) {
                final String existing = this.getValue("fileHash");
                hashMatch = fileHash.equals(existing);
                if (hashMatch) {
                    cachedFileModified = file.lastModified();
                }
            }
        }
        return hashMatch;
    }

    /**
     * MD5, then Base64, then ElvavoSimpleCrypto.encrypt. The stored fileHash is in this same form,
     * so comparison is on the encrypted text. Returns null for a null or missing file, or on any
     * error.
     */
    protected static String computeFileHash(File file) {
        String fileHash = null;

        if (file != null && file.exists()) {
            try {
                MessageDigest md5Checksum = MessageDigest.getInstance("MD5");

                updateDigest(file, md5Checksum);

                byte[] md5Bytes = md5Checksum.digest();
                fileHash = Base64.encodeToString(md5Bytes, Base64.DEFAULT);
                fileHash = ElvavoSimpleCrypto.encrypt(fileHash);
            } catch (Exception e) {
                Log.error("getFileHash.generateFileHash", e);
            }
        }

        return fileHash;
    }

    /**
     * Regular files are read in 20480-byte chunks until read returns -1, and the stream is closed
     * in finally. A directory feeds each child into the same digest in the order listFiles returns
     * them, which Java does not guarantee. A path that is neither a file nor a directory adds
     * nothing.
     */
    private static void updateDigest(
            File file,
            MessageDigest digest)
            throws IOException {

        if (file == null)
            return;

        if (file.isFile()) {
            InputStream in = new FileInputStream(file);
            byte buffer[] = new byte[20480];
            int len;
            try {
                while ((len = in.read(buffer)) > 0) {
                    digest.update(buffer, 0, len);
                }
            } finally {
                in.close();
            }
        } else if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null && children.length > 0) {
                for (File f : children) {
                    updateDigest(f, digest);
                }
            }
        }
    }
}
