/*
 * Single-method contract the filters implement: return true when a message matches.
 */
package com.elvavo.chat.message.filter;

import com.elvavo.chat.message.ElvavoMessage;

public interface MessageFilter {
    boolean accept(ElvavoMessage msg);
}
