/*
 * Gates client, audio, configuration and resource creation on CallEngine.isSupported, and each
 * factory method returns null when the engine is not loaded. The first createClient call records
 * the application Context in a static field and initialises the call engine. M800NetWorkManager
 * later reads that context through getClientContext. Client creation also sets up the audio
 * director once and attaches it to the native audio object when one exists.
 */
package com.m800.msme.impl;

import android.content.Context;

import com.m800.msme.api.Log;
import com.m800.msme.api.M800Audio;
import com.m800.msme.api.M800Client;
import com.m800.msme.api.M800ClientConfiguration;
import com.m800.msme.audio.CallEngine;
import com.m800.msme.jni.MSMEAudio;

public class M800Factory
{
  private static Context sContext = null;

  /**
   * The context is stored even when the engine is unsupported, but CallEngine.initialize runs only
   * when it is supported.
   */
  private static void setClientContext(Context context)
  {
    Log.d("M800ClientFactory", "setClientContext()");
    sContext = context;
    if (!CallEngine.isSupported())
    {
      Log.e("M800ClientFactory", "ERROR:Call engine not loaded!");
    }
    else
    {
      CallEngine.initialize(context);
      Log.d("M800ClientFactory", "setClientContext-Exit()");
    }
  }

  public static Context getClientContext()
  {
    return sContext;
  }

  public static M800Client createClient(Context context)
  {
    M800ClientImpl client = null;
    // Only the first context is kept in sContext; later calls still pass their own context to the
    // client instance.
    if (sContext == null)
      setClientContext(context);
    if (!CallEngine.isSupported())
    {
      Log.e("M800ClientFactory", "ERROR:Call engine not loaded!");
    }
    else
    {
      client = M800ClientImpl.getInstance(context);
      M800AndroidAudioDirectorImpl director = M800AndroidAudioDirectorImpl.getInstance();
      // The director is initialised only once; later clients reuse it and skip attaching it to
      // MSMEAudio again.
      if (!director.hasInitialized())
      {
        director.initialized(context);
        MSMEAudio audio = MSMEAudio.getAudioRef();
        if (audio != null)
          audio.setAndriodAudioDirector(director);
      }
    }
    return client;
  }

  public static M800Audio getAudio()
  {
    M800Audio audio = null;
    if (!CallEngine.isSupported())
    {
      Log.e("M800ClientFactory", "ERROR:Call engine not loaded!");
    }
    else
    {
      audio = M800AudioImpl.getInstance();
    }
    return audio;
  }

  public static M800ClientConfiguration createConfiguration()
  {
    M800ClientConfigurationImpl configuration = null;
    if (!CallEngine.isSupported())
    {
      Log.e("M800ClientFactory", "ERROR:Call engine not loaded!");
    }
    else
    {
      configuration = new M800ClientConfigurationImpl();
    }
    return configuration;
  }

  public static M800ClientConfiguration.M800ClientResource createResource()
  {
    M800ClientResourceImpl resource = null;
    if (!CallEngine.isSupported())
    {
      Log.e("M800ClientFactory", "ERROR:Call engine not loaded!");
    }
    else
    {
      resource = new M800ClientResourceImpl();
    }
    return resource;
  }
}
