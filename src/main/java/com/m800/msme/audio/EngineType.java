/*
 * Names the two media engines, Spirit and WebRTC.
 */
package com.m800.msme.audio;

public enum EngineType {
    Spirit, WebRTC,
}
