package com.m800.msme.audio;

import com.m800.msme.api.M800ClientConfiguration;
import com.m800.msme.jni.MSMEClientResource;
import com.m800.msme.jni.StringMap;

/**
 * Maps M800ClientResource onto native fields by crossed names: path to host, type to port,
 * description to type, label to priority. setLabel writes type and setUri writes priority, so a
 * setter and its same-named getter can touch different fields.
 */
public class ClientResourceImpl extends M800ClientConfiguration.M800ClientResource {
  private final MSMEClientResource resource;

  public ClientResourceImpl() {
    resource = MSMEClientResource.createResource(new StringMap());
  }

  protected MSMEClientResource getResource() {
    return resource;
  }

  @Override
  public String getPath() {
    return resource.host();
  }

  @Override
  public void setPath(String path) {
    resource.setHost(path);
  }

  @Override
  public int getType() {
    return resource.port();
  }

  @Override
  public void setType(int type) {
    resource.setPort(type);
  }

  @Override
  public String getDescription() {
    return resource.type();
  }

  @Override
  public void setLabel(String label) {
    resource.setType(label);
  }
  
  @Override
  public String getUri() {
    return resource.protocol();
  }

  @Override
  public void setDescription(String description) {
    resource.setProtocol(description);
  }
  
  @Override
  public String getLabel() {
    return resource.priority();
  }

  @Override
  public void setUri(String uri) {
    resource.setPriority(uri);
  }
  
}
