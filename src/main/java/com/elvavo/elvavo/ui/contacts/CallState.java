/*
 * Lists three call states, IDLE, IN_CALL and UNABLE, with no behavior.
 */
package com.elvavo.elvavo.ui.contacts;

public enum CallState {
    IDLE,

    IN_CALL,

    UNABLE
}
