package com.m800.msme.audio;

import android.content.Context;

/**
 * Audio director that does nothing
 */
public class NullAudioDirector extends AudioDevice {

  /**
   * Package-private. M800ClientFactory uses it when audio controls are disabled.
   */
  NullAudioDirector() {
  }

  @Override
  public void initialize(Context context) {
    // do nothing
  }

  @Override
  public void playRingback() {
    // do nothing
  }

  @Override
  public void playDisconnect() {
    // do nothing
  }

  @Override
  public void setActive(boolean speaker) {
    // do nothing
  }

  @Override
  public void mute() {
    // do nothing
  }

  @Override
  public void unmute() {
    // do nothing
  }

  @Override
  public boolean isMute() {
    return super.isMute();
  }

  @Override
  protected void setSpeakerphone(boolean speaker) {
    // do nothing
  }

  @Override
  protected void setCommunicationMode(boolean commMode, boolean force, String callId) {
    // do nothing - nothing to configure
  }

  /**
   * Always false, so every M800ClientFactory.createClient call re-runs initialize and re-registers
   * this director.
   */
  @Override
  protected boolean isStarted() {
    return false;
  }

  @Override
  protected void setBluetoothEnabled(boolean bluetooth) {
    // do nothing
  }

  @Override
  public boolean isWiredHeadsetConnected() {
    return false;
  }

  @Override
  public boolean isBluetoothHeadsetConnected() {
    return false;
  }

}
