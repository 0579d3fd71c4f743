/*
 * Caches the enabled chat room styles and their display names, taken from three parallel string
 * arrays in resources on the first call with a non-null Context. Every lookup loads first, so
 * positions index the filtered lists, not the raw arrays. A theme drawable is found by name, as
 * the style plus a type suffix, with a default id as fallback.
 */
package com.elvavo.elvavo.utils;

import android.content.Context;
import android.text.TextUtils;

import com.elvavo.elvavo.R;

import java.util.ArrayList;
import java.util.List;

public class ChatRoomThemeManager {
    private static List<String> roomStyles = null;
    private static List<String> displayNames = null;

    public static List<String> getRoomStyles(Context context) {
        loadStyles(context);
        return roomStyles;
    }

    public static synchronized String getRoomStyle(Context context, int position) {
        loadStyles(context);
        // Returns null when no Context has loaded the lists yet; a position out of range throws,
        // unlike getDisplayName.
        return roomStyles != null ? roomStyles.get(position) : null;
    }

    public static int indexOfRoomStyle(Context context, String style) {
        loadStyles(context);
        return roomStyles != null ? roomStyles.indexOf(style) : -1;
    }

    public static String getDisplayName(Context context, int position) {
        loadStyles(context);
        return displayNames != null && position >= 0 && position < displayNames.size() ? displayNames.get(position) : null;
    }

    public static int resolveThemeResource(Context context, String theme, ThemeResourceType type, int defaultResId) {
        loadStyles(context);

        int resId = 0;
        if (context != null && !TextUtils.isEmpty(theme) && type != null) {
            try {
                // Example: theme "x" with PREVIEW looks up drawable "x_theme_preview". A missing
                // name yields 0 and so defaultResId.
                resId = context.getResources().getIdentifier(theme + type.getPostfix(), "drawable", context.getPackageName());
            } catch (Exception e) {
            }
        }

        return resId != 0 ? resId : defaultResId;
    }

    private static synchronized void loadStyles(Context context) {
        // Once roomStyles is set, later contexts are ignored until clearCache runs.
        if (context != null && roomStyles == null) {
            roomStyles = new ArrayList<String>();
            displayNames = new ArrayList<String>();
            String[] styles = context.getResources().getStringArray(R.array.chat_room_styles);
            String[] names = context.getResources().getStringArray(R.array.chat_room_styles_display_name);
            String[] enabled = context.getResources().getStringArray(R.array.chat_room_styles_enabled);
            // The loop runs over the enabled array's length and reads all three arrays at the same
            // index, so they must line up. A style is kept only when its flag parses as true,
            // ignoring case.
            for (int i = 0; i < enabled.length; i++) {
                if (Boolean.valueOf(enabled[i])) {
                    roomStyles.add(styles[i]);
                    displayNames.add(names[i]);
                }
            }
        }
    }

    public static synchronized void clearCache() {
        if (roomStyles != null) {
            roomStyles.clear();
            // Setting roomStyles to null makes the next lookup reload both lists, displayNames
            // included.
            roomStyles = null;
        }
    }

    public enum ThemeResourceType {
        PREVIEW("_theme_preview"),
        GROUP_CHAT_DEFAULT("_theme_group_chat_default");

        private String postfix;

        ThemeResourceType(String postfix) {
            this.postfix = postfix;
        }

        public String getPostfix() {
            return postfix;
        }
    }
}
