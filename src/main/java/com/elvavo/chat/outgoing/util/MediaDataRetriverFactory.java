/*
 * Hands out a fresh MediaDataRetriver on each call to create.
 */
package com.elvavo.chat.outgoing.util;

import com.elvavo.chat.outgoing.file.MediaDataRetriver;

public class MediaDataRetriverFactory {
    public MediaDataRetriver create() {
        return new MediaDataRetriver();
    }
}
