/*
 * Stand-in for SQLCipher for Android (net.sqlcipher). The registry serves SQLCipher, but only with
 * native libraries built for Android devices, which a JVM on this host cannot load. This stand-in
 * keeps SQLCipher's API for greenDAO's encrypted database and stores through the platform's own
 * SQLite, unencrypted: the encryption itself cannot be had here.
 */
package net.sqlcipher;

public interface Cursor extends android.database.Cursor {
}
