/*
 * Wraps a single native MSMEClient behind the M800Client interface and translates each request
 * between Java types and the JNI layer. Instances come from the static getInstance methods. These
 * cache one object under a fixed key, attach the shared M800ClientEventCenter as the native
 * delegate, and can store an Android Context. Each operation first checks that the native client
 * exists; when it does not, the method logs an error and returns a neutral value such as Stopped,
 * null, false or an empty string. Call, push-notification and camera requests are converted to
 * native maps and enums before they are passed to the engine.
 */
package com.m800.msme.impl;

import android.content.Context;
import android.os.Bundle;

import com.m800.msme.api.Log;
import com.m800.msme.api.M800Call;
import com.m800.msme.api.M800CallNotification;
import com.m800.msme.api.M800Client;
import com.m800.msme.api.M800ClientConfiguration;
import com.m800.msme.api.M800ClientDelegate;
import com.m800.msme.api.M800IncomingCall;
import com.m800.msme.api.M800MergedCall;
import com.m800.msme.api.M800OutgoingCall;
import com.m800.msme.audio.MergedCallImpl;
import com.m800.msme.jni.MSMECall;
import com.m800.msme.jni.MSMEClient;
import com.m800.msme.jni.MSMEClientConfiguration;
import com.m800.msme.jni.MSMEClientState;
import com.m800.msme.jni.MSMEVideoCameraSelection;
import com.m800.msme.jni.StringMap;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class M800ClientImpl
  implements M800Client
{
  /**
   * Static cache of client instances; only the key "MSMEClient-Singleton" is ever used, so it
   * holds at most one entry.
   */
  private static Map<String, M800ClientImpl> _allClients = new HashMap();
  private Context _context;
  private final MSMEClient _jniClient;

  private void setContext(Context context)
  {
    this._context = context;
  }

  public Context getContext()
  {
    return this._context;
  }

  /**
   * The context is set on the cached instance on every call, so the most recent context replaces
   * any earlier one. A fresh native client is created each time but is kept only when no instance
   * is cached yet.
   */
  protected static M800ClientImpl getInstance(Context context)
  {
    MSMEClient jniClient = MSMEClient.createClient();
    M800ClientImpl client = getInstance(jniClient);
    client.setContext(context);
    return client;
  }

  protected static M800ClientImpl getInstance()
  {
    MSMEClient jniClient = MSMEClient.createClient();
    return getInstance(jniClient);
  }

  /**
   * The supplied native client is used only when the cache is empty; otherwise it is ignored and
   * the existing instance is returned. Registration with the event center happens here, so an
   * instance built directly with the constructor gets no native delegate.
   */
  protected static M800ClientImpl getInstance(MSMEClient jniClient)
  {
    String key = "MSMEClient-Singleton";
    M800ClientImpl client = (M800ClientImpl)_allClients.get(key);
    if (client == null)
    {
      client = new M800ClientImpl(jniClient);
      jniClient.addClientDelegate(M800ClientEventCenter.getInstance());
      _allClients.put(key, client);
    }
    return client;
  }

  /**
   * getMediaEngineName handles a null native client, so the log line is reached even then; the
   * feature object is attached only when a native client exists.
   */
  public M800ClientImpl(MSMEClient jniClient)
  {
    this._jniClient = jniClient;
    Log.d("M800Client", "Create client with c++ object:" + this._jniClient);
    Log.d("M800Client", "Using media engine:" + getMediaEngineName());
    if (this._jniClient != null)
      this._jniClient.setClientFeature(M800ClientFeature.getInstance());
  }

  /**
   * Maps the native state by comparing swig values; Finialized and any unrecognised value both
   * yield Stopped, and the unrecognised case also logs an error.
   */
  public M800Client.M800ClientState getState()
  {
    M800Client.M800ClientState state = M800Client.M800ClientState.Stopped;
    if (this._jniClient == null)
    {
      Log.e("M800Client", "getState()-Exit(), NO JNI CLIENT");
      state = M800Client.M800ClientState.Stopped;
    }
    else
    {
      MSMEClientState jniState = this._jniClient.clientState();
      state = M800Client.M800ClientState.Stopped;
      int value = jniState.swigValue();
      if (value == MSMEClientState.Finialized.swigValue())
      {
        state = M800Client.M800ClientState.Stopped;
      }
      else if (value == MSMEClientState.Initializing.swigValue())
      {
        state = M800Client.M800ClientState.Initializing;
      }
      else if (value == MSMEClientState.Initialized.swigValue())
      {
        state = M800Client.M800ClientState.Initialized;
      }
      else if (value == MSMEClientState.Configurating.swigValue())
      {
        state = M800Client.M800ClientState.Configurating;
      }
      else if (value == MSMEClientState.Ready.swigValue())
      {
        state = M800Client.M800ClientState.Ready;
      }
      else if (value == MSMEClientState.Registered.swigValue())
      {
        state = M800Client.M800ClientState.Registered;
      }
      else
      {
        Log.e("M800Client", "NOT APPLICABLE");
      }
    }
    return state;
  }

  public void start(M800ClientConfiguration configuration)
  {
    if (this._jniClient == null)
    {
      Log.e("M800Client", "start()-Exit(), NO JNI CLIENT");
      return;
    }
    // The cast requires a configuration created by M800Factory.createConfiguration; any other
    // M800ClientConfiguration implementation throws ClassCastException here.
    M800ClientConfigurationImpl configurationImpl = (M800ClientConfigurationImpl)configuration;
    MSMEClientConfiguration jniConfiguration = configurationImpl.jniObject();
    // ICE is switched on in the native configuration right before starting, which overrides
    // whatever the caller set.
    jniConfiguration.setEnabledICE(true);
    this._jniClient.start(jniConfiguration);
  }

  public void stop(boolean cleanup)
  {
    if (this._jniClient == null)
      Log.e("M800Client", "stop()-Exit(), NO JNI CLIENT");
    else
      this._jniClient.stop(cleanup);
  }

  public M800ClientConfiguration getCurrentConfiguration()
  {
    M800ClientConfigurationImpl configuration = null;
    if (this._jniClient == null)
    {
      Log.e("M800Client", "getCurrentConfiguration()-Exit(), NO JNI CLIENT");
    }
    else
    {
      // Each call builds a new wrapper around the native configuration; null is returned when the
      // engine reports none.
      MSMEClientConfiguration jniConfiguration = this._jniClient.configuration();
      if (jniConfiguration != null)
        configuration = new M800ClientConfigurationImpl(jniConfiguration);
    }
    return configuration;
  }

  public void addDelegate(M800ClientDelegate delegate)
  {
    Log.d("M800Client", "addClientDelegate:" + delegate);
    // Delegates are kept by the shared event center, which receives native events because
    // getInstance registers it with the native client.
    M800ClientEventCenter.getInstance().addClientDelegate(delegate);
  }

  public M800OutgoingCall createOutgoingCall(String username, String display, String carrier, Map<String, String> userInfo, String callID)
  {
    M800CallImpl call = null;
    // User info is copied into the native map before the client check, so the copy happens even
    // when the method then returns null; each key and value is also logged.
    StringMap extraInfo = new StringMap();
    if (userInfo != null)
    {
      Iterator keyIterator = userInfo.keySet().iterator();
      while (keyIterator.hasNext())
      {
        String key = (String)keyIterator.next();
        extraInfo.set(key, (String)userInfo.get(key));
        Log.d("M800Client", "CreateCall key:" + key + " value:" + (String)userInfo.get(key));
      }
    }
    if (this._jniClient == null)
    {
      Log.e("M800Client", "createCall()-Exit(), NO JNI CLIENT");
    }
    else
    {
      // The trailing false is passed unchanged to the native createCall; a null native call yields
      // a null result.
      MSMECall jniCall = this._jniClient.createCall(username, display, carrier, extraInfo, callID, false);
      if (jniCall == null)
        call = null;
      else
        call = M800CallImpl.getCall(jniCall);
    }
    return call;
  }

  public M800IncomingCall createIncomingCall(Bundle pushInfo)
  {
    M800CallImpl call = null;
    Log.d("M800Client", "catchRemoteNotification()");
    // Null is returned in each failure branch: a null bundle, no native client, a notification
    // that is neither missed nor incoming, a null native call, or an exception from the engine.
    if (pushInfo == null)
    {
      Log.e("M800Client", "catchRemoteNotification()-Exit(-1) push info is null.");
    }
    else if (this._jniClient == null)
    {
      Log.e("M800Client", "catchRemoteNotification()-Exit(-2), NO JNI CLIENT");
    }
    else if ((M800CallNotification.isMissedCall(pushInfo)) || (M800CallNotification.isIncomingCall(pushInfo)))
    {
      Log.d("M800Client", "catchRemoteNotification()-pushInfo:" + pushInfo);
      // Every bundle entry is flattened to a string, and then short keys are added: t from type,
      // and f and c from caller and callId only when a caller entry exists. For example, a bundle
      // with type, caller and callId produces those three original entries plus t, f and c.
      StringMap info = M800Utils.toStringMap(pushInfo);
      info.set("t", pushInfo.getString("type"));
      if (pushInfo.containsKey("caller"))
      {
        info.set("f", pushInfo.getString("caller"));
        info.set("c", pushInfo.getString("callId"));
      }
      try
      {
        // Engine exceptions are caught and logged, so a malformed notification returns null
        // instead of propagating.
        MSMECall jniCall = this._jniClient.catchRemoteNotification(info);
        if (jniCall != null)
        {
          call = M800CallImpl.getCall(jniCall);
          Log.d("M800Client", "catchRemoteNotification()-Exit(0)");
        }
      }
      catch (Exception e)
      {
        Log.e("M800Client", "CatchRemoteNotification() throw a exception:", e);
      }
    }
    else
    {
      Log.e("M800Client", "catchRemoteNotification()-Exit(-3), Neither incoming call nor missed call notification");
    }
    return call;
  }

  /**
   * Unlike createIncomingCall, this does not check the notification type. Any non-null bundle
   * is forwarded with the same t, f and c keys.
   */
  public void rejectCallSinceBusy(Bundle pushInfo)
  {
    Log.d("M800Client", "rejectCallSinceBusyWithRemoteNotification()");
    if (pushInfo == null)
    {
      Log.e("M800Client", "rejectCallSinceBusyWithRemoteNotification()-Exit() push info is null.");
    }
    else if (this._jniClient == null)
    {
      Log.e("M800Client", "rejectCallSinceBusyWithRemoteNotification()-Exit(), NO JNI CLIENT");
    }
    else
    {
      Log.d("M800Client", "rejectCallSinceBusyWithRemoteNotification()-pushInfo:" + pushInfo);
      StringMap info = M800Utils.toStringMap(pushInfo);
      info.set("t", pushInfo.getString("type"));
      if (pushInfo.containsKey("caller"))
      {
        info.set("f", pushInfo.getString("caller"));
        info.set("c", pushInfo.getString("callId"));
      }
      try
      {
        // Failures are only logged; the caller gets no indication of whether the rejection reached
        // the engine.
        this._jniClient.rejectCallSinceBusyWithRemoteNotification(info);
      }
      catch (Exception e)
      {
        Log.e("M800Client", "rejectCallSinceBusyWithRemoteNotification() throw a exception:", e);
      }
    }
  }

  public String getMediaEngineName()
  {
    // Defaults to an empty string when there is no native client.
    String name = "";
    if (this._jniClient == null)
      Log.e("M800Client", "getMediaEngineName()-Exit(), NO JNI CLIENT");
    else
      name = this._jniClient.getMediaEngineName();
    return name;
  }

  public void notifyNetworkChange()
  {
    if (this._jniClient == null)
      Log.e("M800Client", "notifyNetworkChange()-Exit(), NO JNI CLIENT");
    else
      this._jniClient.notifyNetworkChange();
  }

  /**
   * True whenever the engine reports any call at all.
   */
  public boolean hasCalls()
  {
    boolean active = false;
    if (this._jniClient == null)
      Log.e("M800Client", "notifyNetworkChange()-Exit(), NO JNI CLIENT");
    else if (this._jniClient.getNumOfCalls() > 0)
      active = true;
    return active;
  }

  /**
   * Returns false without a native client; otherwise the result comes straight from the native
   * hasCallActiveExcept.
   */
  public boolean hasCallActiveExcept(String callID)
  {
    boolean active = false;
    if (this._jniClient == null)
      Log.e("M800Client", "notifyNetworkChange()-Exit(), NO JNI CLIENT");
    else
      active = this._jniClient.hasCallActiveExcept(callID);
    return active;
  }

  public void removeDelegate(M800ClientDelegate delegate)
  {
    Log.d("M800Client", "removeClientDelegate" + delegate);
    M800ClientEventCenter.getInstance().removeClientDelegate(delegate);
  }

  public M800Call getCall()
  {
    return M800CallImpl.getCall(null);
  }

  public void selectCamera(M800Client.M800VideoCameraSelection selection)
  {
    if (this._jniClient == null)
    {
      Log.e("M800Client", "selectVideoCamera()-Exit(), NO JNI CLIENT");
      return;
    }
    // Any selection other than front or back, including null, is sent as eMSME_VC_UNSPECIFIED.
    MSMEVideoCameraSelection camera = MSMEVideoCameraSelection.eMSME_VC_UNSPECIFIED;
    if (selection == M800Client.M800VideoCameraSelection.M800_VIDEO_CAMERA_FRONT)
      camera = MSMEVideoCameraSelection.eMSME_VC_FRONT;
    else if (selection == M800Client.M800VideoCameraSelection.M800_VIDEO_CAMERA_BACK)
      camera = MSMEVideoCameraSelection.eMSME_VC_BACK;
    this._jniClient.selectVideoCamera(camera);
  }

  public M800MergedCall getMergedCall()
  {
    if (this._jniClient == null)
    {
      Log.e("M800Client", "getMergedCall()-Exit(), NO JNI CLIENT");
      return null;
    }
    // The native merged call is wrapped by MergedCallImpl.getCall, and this line is reached only
    // when a native client exists.
    return MergedCallImpl.getCall(this._jniClient.getMergedCall());
  }

  /**
   * Single calls are addressed by their string id and merged calls by a numeric id, both through
   * overloads of the native SwapToThisCall; false is returned when no native client exists.
   */
  public boolean swapToSingleCall(String callId)
  {
    boolean swapped = false;
    if (this._jniClient == null)
      Log.e("M800Client", "swapToSingleCall()-Exit(), NO JNI CLIENT");
    else
      swapped = this._jniClient.SwapToThisCall(callId);
    return swapped;
  }

  public boolean swapToMergedCall(long mergedCallId)
  {
    boolean swapped = false;
    if (this._jniClient == null)
      Log.e("M800Client", "swapToMergedCall()-Exit(), NO JNI CLIENT");
    else
      swapped = this._jniClient.SwapToThisCall(mergedCallId);
    return swapped;
  }
}
