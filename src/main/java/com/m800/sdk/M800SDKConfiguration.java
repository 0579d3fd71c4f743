/*
 * Declares a get/set pair for each SDK setting: the Android context, application identifier, keys
 * and secret, version, carrier, platform, feature switches, capabilities, expiration, and the host
 * lists and certificate used for IM and HTTP signup. It gives only the contract; storage and any
 * validation belong to the implementing class.
 */
package com.m800.sdk;

import android.content.Context;

public interface M800SDKConfiguration {

  void setApplicationContext(Context val);
  Context getApplicationContext();

  void setApplicationIdentifier(String val);
  String getApplicationIdentifier();

  void setDeveloperKey(String val);
  String getDeveloperKey();

  void setApplicationKey(String val);
  String getApplicationKey();
  
  void setApplicationSecret(String val);
  String getApplicationSecret();
  
  void setApplicationVersion(String Val);
  String getApplicationVersion();

  void setCarrier(String val);
  String getCarrier();

  /**
   * @see M800ApplicationPlatform
   */
  void setApplicationPlatform(M800ApplicationPlatform val);
  M800ApplicationPlatform getApplicationPlatform();

  /**
   * Each boolean switch is read back through an is-prefixed getter rather than a get-prefixed one.
   */
  void  setAutoResendEnabled(boolean val);
  boolean isAutoResendEnabled();
  
  void setM800RosterDisabled(boolean val);
  boolean isM800RosterDisabled();
  
  void setNativeContactSyncDisabled(boolean val);
  boolean isNativeContactSyncDisabled();

  void    setCapabilities(String val);
  String  getCapabilities();

  void   setDefaultIMHosts(String[] val);
  String[] getDefaultIMHosts();

  void setExpiration(String val);
  String getExpiration();

  void   setCertificateForIM(String val);
  String getCertificateForIM();

  void     setHTTPSignupHosts(String[] val);
  String[] getHTTPSignupHosts();

}
