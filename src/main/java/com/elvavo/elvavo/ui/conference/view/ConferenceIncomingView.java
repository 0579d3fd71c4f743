/*
 * Abstract conference view that adds caller display and answer hooks with empty bodies.
 */
package com.elvavo.elvavo.ui.conference.view;

/**
 * Incoming conference call
 */

public abstract class ConferenceIncomingView extends ConferenceView {
    public void showCaller(String name, int type) {

    }

    public void onAnswer() {

    }
}
