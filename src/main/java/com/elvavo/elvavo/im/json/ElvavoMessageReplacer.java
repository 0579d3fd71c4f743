/*
 * Transforms message text into spans and rewrites displayed link text.
 */
package com.elvavo.elvavo.im.json;

import android.text.Spanned;

public interface ElvavoMessageReplacer {
    Spanned toSpanned(String source);
    String replaceText(String url);
}
