/*
 * Declares the small, full-screen and hidden display modes for video.
 */
package com.elvavo.elvavo.ui.call.presenter;

public interface CallScreenPresenter {
    enum VideoDisplay {SMALL, FULLSCREEN, INVISIBLE}
}
