/*
 * Stand-in for the Aviary photo editor SDK (com.aviary.android.feather.sdk), which no registry
 * here serves.
 * The editor's tools; the stand-in editor applies none.
 */
package com.aviary.android.feather.sdk.internal.filters;

public class ToolLoaderFactory {

    public enum Tools {
        CROP
    }
}
