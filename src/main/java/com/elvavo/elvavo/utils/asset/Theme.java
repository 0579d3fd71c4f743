/*
 * Resolves theme images and colour keys for a theme asset. Each drawable key names a property
 * whose value is a file name. That file is loaded from the asset's base path under a density
 * folder computed once per process. Decoded drawables are shared through a static weak-reference
 * cache keyed by asset id and key.
 */
package com.elvavo.elvavo.utils.asset;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;

import com.google.common.collect.Maps;
import com.elvavo.Log;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Map;

public class Theme extends Asset {
    public enum ThemeDrawableKey {
        title_bg, chatroom_bg, sharingView_bg, audio_sticker_panel_bg,
        input_bg, btn_attach, btn_emoticon, btn_keyboard, btn_send,
        btn_send_audio, audio_effect_panel_bg, attachment_item_bg,
        group_default_photo, user_default_icon
    }

    public enum ThemeColorKey {
        input_field_text_color, bubble_user_name_text_color, chat_info_title_color,
        chat_info_content_color, chat_info_bg_color, btn_leave_and_delete
    }

    /**
     * Static and synchronized because getDrawable only locks its own instance, while the cache is
     * shared by every Theme. Weak references let unused drawables be garbage collected.
     */
    private static final Map<String, WeakReference<Drawable>> drawableCache =
            Collections.synchronizedMap(Maps.<String, WeakReference<Drawable>>newHashMap());
    private static String densityFolder = null;

    public synchronized Drawable getDrawable(ThemeDrawableKey key) {
        // The key is the asset id concatenated with the enum name, so two themes never share an
        // entry.
        String cacheKey = getAssetId() + key;
        WeakReference<Drawable> ref = drawableCache.get(cacheKey);
        if (ref != null) {
            Drawable drawable = ref.get();
            if (drawable != null) {
                return drawable;
            }
        }
        String fileName = (String) getProperty(key.name());
        Log.debug("file name : " + fileName);
        if (fileName == null)
            return null;

        String rawPath = getBasePath() + File.separator
                + getDensityFolder() + File.separator + fileName;

        Log.debug("Get Drawable Image : " + rawPath);

        Drawable drawable = Drawable.createFromPath(rawPath);
        // Only successful decodes are cached, so a missing file is retried on each call.
        if (drawable != null) {
            drawableCache.put(cacheKey, new WeakReference<>(drawable));
        }

        return drawable;
    }

    public synchronized String getDrawableUri(ThemeDrawableKey key) {
        String fileName = (String) getProperty(key.name());
        Log.debug("file name : " + fileName);
        if (fileName == null) return null;

        // No separator is added after the base path; the density folder's own leading slash
        // supplies it.
        String uriPath = "file://" + getBasePath() + getDensityFolder()
                + File.separator + fileName;

        return uriPath;
    }

    /**
     * Computed once from the system display metrics and then reused. TV, XHIGH and XXHIGH all map
     * to /xhdpi, and every other density, higher or lower, maps to /hdpi.
     */
    private static String getDensityFolder() {
        if (densityFolder == null) {
            DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
            switch (metrics.densityDpi) {

                case DisplayMetrics.DENSITY_TV:
                    densityFolder = "/xhdpi";
                    break;
                case DisplayMetrics.DENSITY_XHIGH:
                    densityFolder = "/xhdpi";
                    break;
                case DisplayMetrics.DENSITY_XXHIGH:
                    densityFolder = "/xhdpi";
                    break;
                default:
                    densityFolder = "/hdpi";
                    break;
            }
        }

        return densityFolder;
    }
}
