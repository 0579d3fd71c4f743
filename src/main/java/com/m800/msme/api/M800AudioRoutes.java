/*
 * Lists audio output routes, each carrying a lowercase string that getValue returns, such as
 * "speaker" for SPEAKER.
 */
package com.m800.msme.api;

/**
 * Sugar type about audio routes.
 */
public enum M800AudioRoutes {
    EARPIECE("earpiece"),
    SPEAKER("speaker"),
    BLUETOOTH("bluetooth"),
    UNKNOWN("unknown");
    private String value;
    M800AudioRoutes(String val) {
        this.value = val;
    }

    public String getValue() {
        return value;
    }
}
