/*
 * Declares an empty class; SipEngine keeps a field of this type initialized to null.
 */
package com.elvavo.engine.webrtc.jni;

public class NativeWebRtcContextRegistry {
	
}
