/*
 * Exposes a native client resource record through getters and setters for host, port, protocol,
 * priority and type, plus a derived key and a string-map view. Instances come from createResource,
 * which builds one from a StringMap, and every accessor forwards this object's native pointer to
 * MSMEJNI. After delete the pointer is zero, and any later call passes zero down.
 */
package com.m800.msme.jni;

public class MSMEClientResource {
  private transient long swigCPtr;
  private transient boolean swigCMemOwn;

  protected MSMEClientResource(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(MSMEClientResource obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  @SuppressWarnings("deprecation")
  protected void finalize() {
    delete();
  }

  /**
   * The ownership flag is cleared before the native delete and the pointer is zeroed after it, so
   * a second call, from user code or finalize, does nothing. A non-owning wrapper only drops its
   * pointer.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        MSMEJNI.delete_MSMEClientResource(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public static MSMEClientResource createResource(StringMap resource) {
    long cPtr = MSMEJNI.MSMEClientResource_createResource(StringMap.getCPtr(resource), resource);
    // A zero pointer from the native side becomes null rather than a wrapper around nothing.
    return (cPtr == 0) ? null : new MSMEClientResource(cPtr, true);
  }

  public static String getResourceKey(String protocol, String priority) {
    return MSMEJNI.MSMEClientResource_getResourceKey(protocol, priority);
  }

  public void setInformation(StringMap info) {
    MSMEJNI.MSMEClientResource_setInformation(swigCPtr, this, StringMap.getCPtr(info), info);
  }

  public void setHost(String host) {
    MSMEJNI.MSMEClientResource_setHost(swigCPtr, this, host);
  }

  public String host() {
    return MSMEJNI.MSMEClientResource_host(swigCPtr, this);
  }

  public void setPort(int port) {
    MSMEJNI.MSMEClientResource_setPort(swigCPtr, this, port);
  }

  public int port() {
    return MSMEJNI.MSMEClientResource_port(swigCPtr, this);
  }

  public void setProtocol(String protocol) {
    MSMEJNI.MSMEClientResource_setProtocol(swigCPtr, this, protocol);
  }

  public String protocol() {
    return MSMEJNI.MSMEClientResource_protocol(swigCPtr, this);
  }

  public void setPriority(String priority) {
    MSMEJNI.MSMEClientResource_setPriority(swigCPtr, this, priority);
  }

  public String priority() {
    return MSMEJNI.MSMEClientResource_priority(swigCPtr, this);
  }

  public void setType(String type) {
    MSMEJNI.MSMEClientResource_setType(swigCPtr, this, type);
  }

  public String type() {
    return MSMEJNI.MSMEClientResource_type(swigCPtr, this);
  }

  public String key() {
    return MSMEJNI.MSMEClientResource_key(swigCPtr, this);
  }

  public StringMap stringMap() {
    return new StringMap(MSMEJNI.MSMEClientResource_stringMap(swigCPtr, this), true);
  }

}
