/*
 * Wraps a native client resource created from an empty string map and forwards each getter and
 * setter for host, port, type, protocol and priority straight to it, so the values live only in
 * the native object. Other classes in the package reach that same native object through
 * getResource.
 */
package com.m800.msme.audio;

import com.m800.msme.api.M800ClientConfiguration;
import com.m800.msme.jni.MSMEClientResource;
import com.m800.msme.jni.StringMap;

/**
 * Maps M800ClientResource onto the native resource fields of the same names.
 */
public class ClientResourceImpl extends M800ClientConfiguration.M800ClientResource {
  /**
   * Assigned once in the constructor and never replaced, so every accessor reads and writes the
   * same native resource.
   */
  private final MSMEClientResource resource;

  public ClientResourceImpl() {
    resource = MSMEClientResource.createResource(new StringMap());
  }

  protected MSMEClientResource getResource() {
    return resource;
  }

  @Override
  public String getHost() {
    return resource.host();
  }

  @Override
  public void setHost(String host) {
    resource.setHost(host);
  }

  @Override
  public int getPort() {
    return resource.port();
  }

  @Override
  public void setPort(int port) {
    resource.setPort(port);
  }

  @Override
  public String getType() {
    return resource.type();
  }

  @Override
  public void setType(String type) {
    resource.setType(type);
  }
  
  @Override
  public String getProtocol() {
    return resource.protocol();
  }

  @Override
  public void setProtocol(String protocol) {
    resource.setProtocol(protocol);
  }
  
  @Override
  public String getPriority() {
    return resource.priority();
  }

  @Override
  public void setPriority(String priority) {
    resource.setPriority(priority);
  }
  
}
