/*
 * Stand-in for the Aviary photo editor SDK (com.aviary.android.feather.sdk), which no registry
 * here serves.
 * The output sizes in megapixels; the stand-in editor keeps the picture's own size.
 */
package com.aviary.android.feather.sdk.internal.headless.utils;

public enum MegaPixels {
    Mp5
}
