/*
 * Wraps a native utility object by its address and offers static lookups over a native StringMap.
 * Each lookup passes both the map's address and the map itself to MSMEJNI.
 */
package com.m800.msme.jni;

public class MSMEUtils {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;
  
  protected MSMEUtils(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }
  
  protected static long getCPtr(MSMEUtils obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
  
  protected void finalize() {
    delete();
  }
  
  /**
   * Frees the native object at most once: the native delete runs only if this wrapper owns it, and
   * the address is zeroed either way, so repeat calls and finalize do nothing.
   */
  public synchronized void delete() {
    if(swigCPtr != 0) {
      if(swigCMemOwn) {
        swigCMemOwn = false;
        MSMEJNI.delete_MSMEUtils(swigCPtr);
      }
      swigCPtr = 0;
    }
  }
  
  public static String valueOfKey(com.m800.msme.jni.StringMap map, String key) {
    return MSMEJNI.MSMEUtils_valueOfKey(com.m800.msme.jni.StringMap.getCPtr(map), map, key);
  }
  
  public static boolean containsKey(com.m800.msme.jni.StringMap map, String key) {
    return MSMEJNI.MSMEUtils_containsKey(com.m800.msme.jni.StringMap.getCPtr(map), map, key);
  }
  
  public static com.m800.msme.jni.StringList keys(com.m800.msme.jni.StringMap map) {
    // Passing true makes the returned StringList own the native list, so its delete frees it.
    return new com.m800.msme.jni.StringList(MSMEJNI.MSMEUtils_keys(com.m800.msme.jni.StringMap.getCPtr(map), map), true);
  }
  
}
