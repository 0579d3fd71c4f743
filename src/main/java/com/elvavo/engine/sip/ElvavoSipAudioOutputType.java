/*
 * Names the audio routes passed to SipEngine.sipSwitchAudioOutput: default, speaker or Bluetooth.
 */
package com.elvavo.engine.sip;

public enum ElvavoSipAudioOutputType {
	DEFAULT, SPEAKER, BLUETOOTH;
}
