/*
 * Declares one static native method, implemented outside Java through JNI.
 */
package com.elvavo.elvavo.debug;

public class NativeWrapper {
    public static native void generateNativeCrash();
}
