/*
 * Collects native SIP callbacks from the delegate wrappers, copies selected string values into a
 * Bundle and delivers them to static listener lists on one background thread. Every notify entry
 * point goes through notifyListeners, which picks a dispatch type from the code, starts the
 * handler thread on first use and posts a task. That task stores the code and Bundle in the shared
 * mWhat and mBundle, then runs a cached per-type runnable. The runnable walks the matching list
 * and resets mWhat to 0. Tasks run one at a time in posting order.
 */
package com.elvavo.engine.jni.wrap;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;

import com.google.common.collect.Lists;
import com.elvavo.Log;
import com.elvavo.engine.jni.map_string_string;
import com.elvavo.engine.sip.ElvavoSipLogInfo;

import java.util.ArrayList;
import java.util.List;

public class ElvavoSipCallBackCenter {
  private static final String TAG = "ElvavoSipCallBackCenter";
  /**
   * Copy-on-write lists let listeners be added or removed from any thread, even from inside a
   * callback, while a delivery loop iterates over a snapshot.
   */
  private static List<IElvavoSipCallStateListener> mCallList = Lists.newCopyOnWriteArrayList();
  private static List<IElvavoSipRegistStateListener> mRegistList = Lists.newCopyOnWriteArrayList();
  private static List<IElvavoMediaDelegate> mMediaList = Lists.newCopyOnWriteArrayList();
  /**
   * Created when the class loads but started only by the first notification.
   */
  private static HandlerThread mHandlerThread = new HandlerThread("SipCallbackCenterThread");
  /**
   * Built on the first notification and bound to the looper of mHandlerThread.
   */
  private static Handler mHandler = null;

  /**
   * The code and bundle of the notification being delivered, set on the handler thread from the
   * posted values just before its runnable runs. A value of 0 means the last one was delivered.
   */
  private static int mWhat;
  private static Bundle mBundle;
  /**
   * Built once by switchRunnable and then reused; they read their input from mWhat and mBundle
   * rather than from captured values.
   */
  private static Runnable mRegRunnable;
  private static Runnable mCallRunnable;
  private static Runnable mMediaRunnable;

  /**
   * All four notify methods behave the same; which list is reached depends only on the code, not
   * on which method is called.
   */
  public static void notifyRegistListeners(final int what, final map_string_string object) {
    notifyListeners(what, object);
  }

  public static void notifyCallListeners(final int what, final map_string_string object) {
    notifyListeners(what, object);
  }

  public static void notifyLifecycleListeners(final int what, final map_string_string object) {
    notifyListeners(what, object);
  }

  public static void notifyMediaListeners(final int what, final map_string_string object) {
    notifyListeners(what, object);
  }
  
  /**
   * addRegistListener().
   * 
   * @param listener
   */
  public static boolean addRegistListener(final IElvavoSipRegistStateListener listener) {
    if (mRegistList == null) {
      mRegistList = new ArrayList<IElvavoSipRegistStateListener>();
    }
    boolean isAdd = false;
    // A null listener is not added and false is returned; the same listener can be added twice and
    // is then called twice per notification.
    if (null != listener) {
      Log.i(TAG, "reg List size:  " + mRegistList.size());
      isAdd = mRegistList.add(listener);
    }
    return isAdd;
  }

  /**
   * removeRegistListener().
   * 
   * @param listener
   */
  public static boolean removeRegistListener(final IElvavoSipRegistStateListener listener) {
    // Returns false if the listener was not registered, and removes only one occurrence if it was
    // added more than once.
    return mRegistList.remove(listener);
  }
  
  public static void clearRegistListeners() {
	  mRegistList.clear();
  }

  /**
   * addCallListener().
   * 
   * @param listener
   */
  public static boolean addCallListener(final IElvavoSipCallStateListener listener) {
    if (mCallList == null) {
      mCallList = new ArrayList<IElvavoSipCallStateListener>();
    }
    boolean isAdd = false;
    if (null != listener) {
      Log.i(TAG, "call List size:  " + mCallList.size());
      isAdd = mCallList.add(listener);
    }
    return isAdd;
  }

  /**
   * removeCallListener().
   * 
   * @param listener IElvavoSipCallStateListener
   */
  public static boolean removeCallListener(final IElvavoSipCallStateListener listener) {
    return mCallList.remove(listener);
  }
  
  public static void clearCallListeners() {
	  mCallList.clear();
  }

  /**
   * addMediaDelegate().
   * 
   * @param delegate IElvavoMediaDelegate
   * @return True/False
   */
  public static boolean addMediaDelegate(final IElvavoMediaDelegate delegate) {
    boolean isAdd = false;
    // Unlike the registration and call lists, this list rejects duplicates, so adding the same
    // delegate a second time returns false.
    if (!mMediaList.contains(delegate)) {
      isAdd = mMediaList.add(delegate);
    }
    return isAdd;
  }

  /**
   * removeMediaDelegate().
   * 
   * @param delegate IElvavoMediaDelegate
   * @return True/False
   */
  public static boolean removeMediaDelegate(final IElvavoMediaDelegate delegate) {
    return mMediaList.remove(delegate);
  }

  public static void clearMediaDelegates() {
    mMediaList.clear();
  }

  /**
   * Copies only keys listed in ElvavoSipLogInfo.LOG_KEYS into the Bundle. A null map gives an empty
   * Bundle, which is still delivered.
   */
  public static void notifyListeners(final int what, final map_string_string map) throws IllegalArgumentException {
    Log.i(TAG, "notifyListeners, what=" + what);
    final Bundle args = new Bundle();
    for (final String mapKey : ElvavoSipLogInfo.LOG_KEYS) {
      if (null != map && map.has_key(mapKey)) {
        Log.i(TAG, mapKey + " >>> " + map.get(mapKey));
        final String keyValue = map.get(mapKey);
        args.putString(mapKey, keyValue);
      }
    }
    
    // A nonzero mWhat means the previous runnable has not finished yet. Each posted runnable sets
    // mWhat and mBundle from its own values on the handler thread just before it runs.
    if(mWhat != 0) {
      Log.e("Last sip notification hasn't been processed yet, while another notification has arrivied.");
    }
    // Explicit cases send codes 16 to 19, 26 and 27 to registration listeners (type 0) and codes
    // 20 to 25 to call listeners (type 1); codes 32 to 35 get type 2.
    final int type;
    switch(what) {
    case 16:
    case 17:
    case 18:
    case 19:
    case 26:
    case 27:
      type = 0;
      break;
    case 20:
    case 21:
    case 22:
    case 23:
    case 24:
    case 25:
      type = 1;
      break;
    case 32:
    case 33:
    case 34:
    case 35:
      type = 2;
      break;
    default:
      // Example: 65 is 0x41, so (0x41 & 0xF0) >> 4 gives 4, the media type.
      type = (what & 0xF0) >> 4; /* high nibble of the low byte */
    }
    if(mHandler==null) {
      // The thread must be started before getLooper is called: getLooper returns null for an
      // unstarted thread and waits until a started thread has its looper ready.
      if(!mHandlerThread.isAlive()) { 
        mHandlerThread.start();
      }
      mHandler = new Handler(mHandlerThread.getLooper());
    }
    // Only types 0, 1 and 4 yield a runnable; for any other type target is null, so the posted
    // task does nothing and leaves mWhat unchanged.
    final Runnable target = switchRunnable(type);
    mHandler.post(new Runnable() {
      @Override
      public void run() {
        if (target != null) {
          // These must be set here, on the handler thread and right before the runnable runs,
          // because the cached runnables read these statics.
          mWhat = what;
          mBundle = args;
          target.run();
        }
      }
    });
  }
  
  /**
   * Returns the cached runnable for a dispatch type and creates it on first use.
   */
  private static Runnable switchRunnable(final int type) {
    final Runnable res;
    if(type==0) {
      if(mRegRunnable==null) {
        mRegRunnable = new Runnable() {
          @Override
          public void run() {
            for (final IElvavoSipRegistStateListener listener : mRegistList) {
              listener.onChangeRegistStatus(mWhat, mBundle);
            }
            // Resetting to 0 marks the notification as delivered, which is the state the check in
            // notifyListeners reads.
            mWhat = 0;
          }
        };
      }
      res = mRegRunnable;
    } else if(1==type) {
      if(mCallRunnable==null) {
        mCallRunnable = new Runnable() {
          @Override
          public void run() {
            for (final IElvavoSipCallStateListener listener : mCallList) {
              listener.onChangeCallStatus(mWhat, mBundle);
            }
            mWhat = 0;
          }
        };
      }
      res = mCallRunnable;
    } else if(4==type) {
      if(mMediaRunnable==null) {
        mMediaRunnable = new Runnable() {
          @Override
          public void run() {
            for (final IElvavoMediaDelegate listener : mMediaList) {
              listener.onPlaybackChanged(mWhat, mBundle);
            }
            mWhat = 0;
          }
        };
      } 
      res = mMediaRunnable;
    } else {
      res = null;
    }
    return res;
  }
}
