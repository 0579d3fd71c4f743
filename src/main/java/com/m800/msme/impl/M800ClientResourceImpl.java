/*
 * Exposes the host, port, type, protocol and priority of a connection resource as Java properties
 * without storing anything in Java: every getter and setter reads or writes the native
 * MSMEClientResource created with the instance.
 */
package com.m800.msme.impl;

import com.m800.msme.api.M800ClientConfiguration;
import com.m800.msme.jni.MSMEClientResource;
import com.m800.msme.jni.StringMap;

public class M800ClientResourceImpl extends M800ClientConfiguration.M800ClientResource
{
  /**
   * Each instance owns its own native resource, created from an empty StringMap when the object is
   * built.
   */
  private final MSMEClientResource _jniResource = MSMEClientResource.createResource(new StringMap());

  /**
   * Gives code in this package and subclasses direct access to the native object.
   */
  protected MSMEClientResource jniObject()
  {
    return this._jniResource;
  }

  public String getHost()
  {
    return this._jniResource.host();
  }

  public void setHost(String host)
  {
    this._jniResource.setHost(host);
  }

  public int getPort()
  {
    return this._jniResource.port();
  }

  public void setPort(int port)
  {
    this._jniResource.setPort(port);
  }

  public String getType()
  {
    return this._jniResource.type();
  }

  public void setType(String type)
  {
    this._jniResource.setType(type);
  }

  public String getProtocol()
  {
    return this._jniResource.protocol();
  }

  public void setProtocol(String protocol)
  {
    this._jniResource.setProtocol(protocol);
  }

  public String getPriority()
  {
    return this._jniResource.priority();
  }

  public void setPriority(String priority)
  {
    this._jniResource.setPriority(priority);
  }
}
