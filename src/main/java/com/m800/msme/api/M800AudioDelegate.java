package com.m800.msme.api;

public interface M800AudioDelegate {

    /**
     * route arrives as a raw int, not an M800AudioRoutes value.
     */
    void onRouteChanged(int route);

    void onMuteChanged(boolean muted);

    void onSpeakerChanged(boolean speakerOn);
}
