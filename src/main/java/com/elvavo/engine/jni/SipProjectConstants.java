/*
 * Constants whose values come from native getters when the interface is initialised, not at
 * compile time. Because each initialiser is a method call, these fields are not Java constant
 * expressions: they cannot serve as switch case labels and are not inlined into callers. The first
 * access to any of them runs every getter, so all of them must be callable by then. A failing
 * getter raises ExceptionInInitializerError, and later accesses raise NoClassDefFoundError.
 */
package com.elvavo.engine.jni;

public interface SipProjectConstants {
  /**
   * The two engine IDs are read from native code like every other field here.
   */
  public final static int SIPENGINEPRIMARYID = SipProjectJNI.SIPENGINEPRIMARYID_get();
  public final static int SIPENGINESECONDARYID = SipProjectJNI.SIPENGINESECONDARYID_get();
  /**
   * The int entries are native values, so their order in this file says nothing about their
   * numbers.
   */
  public final static int NET_QOS_RR_PACKETS_LOST = SipProjectJNI.NET_QOS_RR_PACKETS_LOST_get();
  public final static int NET_QOS_RR_JITTER = SipProjectJNI.NET_QOS_RR_JITTER_get();
  public final static int NET_QOS_RR_ROUND_TRIP = SipProjectJNI.NET_QOS_RR_ROUND_TRIP_get();
  public final static int NET_QOS_RR_LOSS = SipProjectJNI.NET_QOS_RR_LOSS_get();
  public final static int NET_QOS_RR_MAX_SEQ_NUM = SipProjectJNI.NET_QOS_RR_MAX_SEQ_NUM_get();
  public final static int NET_QOS_SR_PACKET_CNT = SipProjectJNI.NET_QOS_SR_PACKET_CNT_get();
  public final static int NET_QOS_SR_LAST_SR_TS = SipProjectJNI.NET_QOS_SR_LAST_SR_TS_get();
  public final static int NET_QOS_VOE_TX_PACKET_CNT = SipProjectJNI.NET_QOS_VOE_TX_PACKET_CNT_get();
  public final static int NET_QOS_VOE_RX_PACKET_CNT = SipProjectJNI.NET_QOS_VOE_RX_PACKET_CNT_get();
  public final static int NET_QOS_VOE_BITRATE = SipProjectJNI.NET_QOS_VOE_BITRATE_get();
  public final static int NET_QOS_VOE_RX_LOST_CNT = SipProjectJNI.NET_QOS_VOE_RX_LOST_CNT_get();
  public final static int NET_QOS_VOE_RX_JITTER = SipProjectJNI.NET_QOS_VOE_RX_JITTER_get();
  /**
   * NET_QOS_ICE_STATE has no matching _KEY string below.
   */
  public final static int NET_QOS_ICE_STATE = SipProjectJNI.NET_QOS_ICE_STATE_get();
  public final static int NET_QOS_PEER_RTP_AUDIO_STATE = SipProjectJNI.NET_QOS_PEER_RTP_AUDIO_STATE_get();
  public final static int NET_QOS_LOCAL_RTP_AUDIO_STATE = SipProjectJNI.NET_QOS_LOCAL_RTP_AUDIO_STATE_get();
  public final static int NET_QOS_PEER_RTP_AUDIO_STATE_CHANGE_REASON = SipProjectJNI.NET_QOS_PEER_RTP_AUDIO_STATE_CHANGE_REASON_get();
  public final static int NET_QOS_LOCAL_RTP_AUDIO_STATE_CHANGE_REASON = SipProjectJNI.NET_QOS_LOCAL_RTP_AUDIO_STATE_CHANGE_REASON_get();
  /**
   * NET_QOS_SIZE has no _KEY counterpart either. The other fifteen int entries above each pair
   * with one of the sixteen string keys by name, except NET_QOS_ICE_STATE.
   */
  public final static int NET_QOS_SIZE = SipProjectJNI.NET_QOS_SIZE_get();
  /**
   * Compare these keys with equals rather than ==, because they are strings created by native code
   * and their identity is not guaranteed.
   */
  public final static String NET_QOS_RR_PACKETS_LOST_KEY = SipProjectJNI.NET_QOS_RR_PACKETS_LOST_KEY_get();
  public final static String NET_QOS_RR_JITTER_KEY = SipProjectJNI.NET_QOS_RR_JITTER_KEY_get();
  public final static String NET_QOS_RR_ROUND_TRIP_KEY = SipProjectJNI.NET_QOS_RR_ROUND_TRIP_KEY_get();
  public final static String NET_QOS_RR_LOSS_KEY = SipProjectJNI.NET_QOS_RR_LOSS_KEY_get();
  public final static String NET_QOS_RR_MAX_SEQ_NUM_KEY = SipProjectJNI.NET_QOS_RR_MAX_SEQ_NUM_KEY_get();
  public final static String NET_QOS_SR_PACKET_CNT_KEY = SipProjectJNI.NET_QOS_SR_PACKET_CNT_KEY_get();
  public final static String NET_QOS_SR_LAST_SR_TS_KEY = SipProjectJNI.NET_QOS_SR_LAST_SR_TS_KEY_get();
  public final static String NET_QOS_VOE_TX_PACKET_CNT_KEY = SipProjectJNI.NET_QOS_VOE_TX_PACKET_CNT_KEY_get();
  public final static String NET_QOS_VOE_RX_PACKET_CNT_KEY = SipProjectJNI.NET_QOS_VOE_RX_PACKET_CNT_KEY_get();
  public final static String NET_QOS_VOE_BITRATE_KEY = SipProjectJNI.NET_QOS_VOE_BITRATE_KEY_get();
  public final static String NET_QOS_VOE_RX_LOST_CNT_KEY = SipProjectJNI.NET_QOS_VOE_RX_LOST_CNT_KEY_get();
  public final static String NET_QOS_VOE_RX_JITTER_KEY = SipProjectJNI.NET_QOS_VOE_RX_JITTER_KEY_get();
  /**
   * The audio-state and change-reason keys follow the same naming as their int entries, with a
   * _KEY suffix.
   */
  public final static String NET_QOS_PEER_RTP_AUDIO_STATE_KEY = SipProjectJNI.NET_QOS_PEER_RTP_AUDIO_STATE_KEY_get();
  public final static String NET_QOS_LOCAL_RTP_AUDIO_STATE_KEY = SipProjectJNI.NET_QOS_LOCAL_RTP_AUDIO_STATE_KEY_get();
  public final static String NET_QOS_PEER_RTP_AUDIO_STATE_CHANGE_REASON_KEY = SipProjectJNI.NET_QOS_PEER_RTP_AUDIO_STATE_CHANGE_REASON_KEY_get();
  public final static String NET_QOS_LOCAL_RTP_AUDIO_STATE_CHANGE_REASON_KEY = SipProjectJNI.NET_QOS_LOCAL_RTP_AUDIO_STATE_CHANGE_REASON_KEY_get();
}
