package briveren.devices.video;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

/**
 * This class is used to handle any device/app specific information required
 * Currently this is to handle device orientation change.
 */
public class AndroidCoreManager implements SensorEventListener
{
    /**
    * Instance of callback: set when object is created in native code
    */
    long m_nativeInstance = 0;

    /**
     * Application specific context information.
     * This class will have access to app. specific details.
     */
    Context m_appContext = null;

    /**
     * Defines current orientation of device.
     */
    private int m_deviceOrientation = 65535;

    /**
     * Latest accelerometer and magnetometer readings; both must be non-null before an orientation
     * is computed, and both are cleared after each computation.
     */
    float[] m_afAccel = null;

    float[] m_afMagnetic = null;

    /**
    * Logging
    */
    private final boolean ms_LOG_LEVEL_VERBOSE = true;
    private final boolean ms_LOG_LEVEL_EXTRA_VERBOSE = false;

    /**
     * Default constructor
     */
    public AndroidCoreManager()
    {
    }

    /**
    * Constructor that is called from native code.
    * @param appContext - Java context variable that is obtained from native code.
    * @param pNativeInstance - Pointer/Reference to the instance 
    *                          passed so that events from this instance of this class
    *                          can be passed back to it as connected.
    */

    public AndroidCoreManager(Context appContext, long pNativeInstance)
    {
        // A null context or zero instance is only logged and the object is still built;
        // StartOrientationListener later returns -1 when the context is null.
        if(null == appContext)
        {
            Log.e("M5T", "AndroidCoreManager::AndroidCoreManager- App context pointer is null.");
        }
        m_appContext = appContext;

        if(0 == pNativeInstance)
        {
            Log.e("M5T", "AndroidCoreManager::AndroidCoreManager- Instance pointer is null.");
        }
        m_nativeInstance = pNativeInstance;
    }

    /**
    * Function called from native code to initialize the device orientation listener.
    */
    public int StartOrientationListener()
    {
        if (m_appContext == null)
        {
            Log.e("M5T", "AndroidCoreManager::AndroidCoreManager- application context is null, device orientation detection is inactive");
            return -1;
        }

        // Both sensors are needed because getRotationMatrix takes a gravity and a geomagnetic
        // vector; their events arrive in either order at onSensorChanged.
        SensorManager sensorMgr = (SensorManager)m_appContext.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometerSensor = sensorMgr.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        Sensor compassSensor = sensorMgr.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        sensorMgr.registerListener(this, accelerometerSensor, SensorManager.SENSOR_DELAY_NORMAL);
        sensorMgr.registerListener(this, compassSensor, SensorManager.SENSOR_DELAY_NORMAL);
        Log.i("M5T-SensorEvent", "AndroidCoreManager::AndroidCoreManager()- Registered for sensor events");
		
        return 0;
    }

    /**
    * Function called from native to un-register from listening to sensor events.
    */
    public void StopOrientationListener()
    {
        if (m_appContext != null)
        {
            SensorManager sensorMgr = (SensorManager)m_appContext.getSystemService(Context.SENSOR_SERVICE);
            // Unregistering this listener removes it from both sensors at once.
            sensorMgr.unregisterListener(this);
        }
    }

    /**
    * Accuracy changes are ignored.
    */
    public void onAccuracyChanged(Sensor arg0, int arg1)
    {
    }

    /**
    * Function called when sensor value changes.
    * @param sensorEvent - Event (containing accelerometer and compass values) sent by the sensor.
    */
    public void onSensorChanged(SensorEvent sensorEvent)
    {
        if (sensorEvent.sensor.getType() == Sensor.TYPE_ACCELEROMETER)
        {
            // The values are copied so the stored reading stays as it was after the event is
            // handed back to the framework.
            m_afAccel = sensorEvent.values.clone();
        }
        else if (sensorEvent.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD)
        {
            m_afMagnetic = sensorEvent.values.clone();
        }
        if ((m_afAccel != null) && (m_afMagnetic != null))
        {
            float[] R = new float[9];
            float[] rR = new float[9];
            float[] I = new float[9];
            float[] Angles = new float[3];

            SensorManager.getRotationMatrix(R, I, m_afAccel, m_afMagnetic);

            // The angles are taken in the remapped frame (X to -X, Y to Z), so the pitch and roll
            // bands below apply to that frame.
            SensorManager.remapCoordinateSystem(R, SensorManager.AXIS_MINUS_X, SensorManager.AXIS_Z, rR);
            SensorManager.getOrientation(rR, Angles);

            // Clearing both means the next computation waits for a fresh reading from each sensor.
            m_afAccel = null;
            m_afMagnetic = null;

            // getOrientation gives radians, with Angles[1] pitch and Angles[2] roll; for example
            // 1.5708 becomes 90.
            int iPitch = (int)Math.toDegrees(Angles[1]);
            int iRoll = (int)Math.toDegrees(Angles[2]);
            
            // The orientation changes only when pitch is within 45 degrees of 0 or of 180; at a
            // pitch of -60 the last value is kept.
            if ((iPitch < -135) || (iPitch > -45 && iPitch < 45) || (iPitch > 135))
            {
                // Roll is moved into 0..359, so -30 becomes 330, which falls in the 0 band.
                if (iRoll < 0)
                    iRoll += 360;

                int iNewOrientation = 0;
                if (iRoll > 315 || iRoll <= 45)
                {
                    //portrait upright (potrait-primary)
                    iNewOrientation = 0;
                }
                else if (iRoll > 45 && iRoll <= 135)
                {
                    //landscape left (rotate 90 degrees CW. landscape-primary) device's top is facing right
                    iNewOrientation = 90;
                }
                else if (iRoll > 135 && iRoll <= 225) 
                {
                    //portrait upright device's top is facing down
                    iNewOrientation = 180;
                }
                else if (iRoll > 225 && iRoll <= 315)
                {
                    //rotate 270 degrees CW, devices top is facing left
                    iNewOrientation = 270;
                }

                // Native code is called only on a change. The initial value matches no band, so
                // the first computed orientation is always sent.
                if (m_deviceOrientation != iNewOrientation)
                {
                    m_deviceOrientation = iNewOrientation;
                    EvDeviceOrientationJni(m_nativeInstance, m_deviceOrientation);
                    Log.i("M5T", "VideoCaptureAndroid::onSensorChanged. Current: " + m_deviceOrientation + "New: " + iNewOrientation);
                }
            }
        }
    }

    /**
    * Function that is implemented in native code and will post the call of device orientation change.
    * @param callbackRef - reference to the class in which to post this event.
    * @param degOrientation - New device orientation value.
    */
    private static native void EvDeviceOrientationJni(long callbackRef, int degOrientation);
}
