package com.elvavo.json;

import android.text.Spanned;

public interface ElvavoMessageReplacer {
    /**
     * <p>
     * Try to translate a string to another using pre-configured keys and values.
     * </p>
     *
     * @param originalMessage The original string receive from a remote party.
     * @return The translate string (after keys-values pair substitution).
     */
    String toReadableString(String originalMessage);

    /**
     * Applied to text elements before link detection, which then runs on the returned text.
     */
    Spanned toEmoticonSpanned(String originalMessage);
}
