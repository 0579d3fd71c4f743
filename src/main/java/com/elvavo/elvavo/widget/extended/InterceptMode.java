/*
 * Read by InterceptorDelegate: NONE never intercepts, BLOCKALL intercepts and then consumes the
 * rest of the gesture, and INTERCEPT_PARENT_INTERCEPT intercepts but leaves touch events to the
 * layout.
 */
package com.elvavo.elvavo.widget.extended;

public enum InterceptMode {
    NONE,
    BLOCKALL,
    INTERCEPT_PARENT_INTERCEPT
}
