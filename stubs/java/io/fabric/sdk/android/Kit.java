/*
 * Stand-in for the Fabric SDK (io.fabric.sdk.android:fabric), which no registry here serves.
 * A kit is one service started through Fabric.with; the stand-in kits only log.
 */
package io.fabric.sdk.android;

public abstract class Kit {
}
