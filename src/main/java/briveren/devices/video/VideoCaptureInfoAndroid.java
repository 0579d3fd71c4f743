/*
 * Enumerates the device cameras and reports the properties of one selected camera.
 * intializeVideoCaptureInfo must run first: it sets the camera count and creates cameraInfo, which
 * openCamera fills in. prepareCameraInfo then opens the camera at an index and loads its facing,
 * orientation and supported sizes, and selectFormat applies a preview size and format and records
 * the fps range. While cameraIndex is negative, meaning no camera is selected, each getter returns
 * -1 or a fixed text.
 */
package briveren.devices.video;

import android.hardware.Camera;
import android.util.Log;

import java.util.List;

/**
 * Queries the capabilities of the device cameras.
 * It holds a java camera device.
 */
public class VideoCaptureInfoAndroid
{
    /**
     * Kept after release; cameraIndex, not this field, tells whether a camera is selected.
     */
    Camera activeCamera = null;
    private int numberOfCameras = 0;
    private int cameraIndex = -1;
    private int minFps = -1;
    private int maxFps = -1;
    private List<Camera.Size> supportedSizes;
    private Camera.CameraInfo cameraInfo;

    private final static String TAG = "JAVA-VideoCaptureInfo";

    /**
     * Returns the camera count, or -1 if the query fails; before this runs numberOfCameras is 0,
     * so prepareCameraInfo rejects every index.
     */
    private int intializeVideoCaptureInfo()
    {
        try 
        {
            numberOfCameras = Camera.getNumberOfCameras();
            cameraInfo = new Camera.CameraInfo();
        }

        catch (RuntimeException e)
        {
            Log.e(TAG, "Failed to initialize the capture device ", e);
            return -1;
        }

        Log.i(TAG, "Number of available cameras: " + numberOfCameras);
        return numberOfCameras;
    }

    private int prepareCameraInfo(int index)
    {
        // An index past the end also drops any current selection.
        if (index >= numberOfCameras)
        {
            Log.e(TAG, "Camera index ("+index+") is out of range");
            closeCamera();
            cameraIndex = -1;
            return -1;
        }

        // Close the old active camera and open a new one at the requested index
        if (cameraIndex >= 0)
            closeCamera();
            
        // If opening fails, openCamera resets this to -1, leaving no selection.
        cameraIndex = index;
        return openCamera(index);
    }

    private int openCamera(int index)
    {
        try
        {
            // Close the old active camera and open a new one at the requested index
            if (cameraIndex >= 0)
                closeCamera();

            activeCamera = Camera.open(index);
            // Load the camera info
            Camera.getCameraInfo(index, cameraInfo);
            // Load the parameters as a prerequisite of getting 
            // and setting camera related information.
            Camera.Parameters param = activeCamera.getParameters();
            // getSupportedVideoSizes returns null when the camera has no separate video sizes,
            // hence the fallback to preview sizes.
            supportedSizes = param.getSupportedVideoSizes();
            // In case of unsupported video size, get list of 
            // supported preview size
            if (supportedSizes == null)
                supportedSizes = param.getSupportedPreviewSizes();
        }
        catch (RuntimeException e)
        {
            Log.e(TAG, "Failed to open camera with index " + index, e);
            closeCamera();
            cameraIndex = -1;
            return -1;
        }
        
        return 0;
    }

    private int closeCamera()
    {
        if (activeCamera == null || cameraIndex < 0)
        {
            Log.i(TAG, "closeCamera(): No open camera !");
            return 0;
        }

        try 
        {
            activeCamera.release();
            // Don't NULL the activeCamera here, keep its latter information.
        }

        catch (RuntimeException e)
        {
            Log.e(TAG, "Failed to close the camera !", e);
            return -1;
        }

        return 0;
    }

    private int selectFormat(int width, int height, int pixelFormat)
    {
        if (cameraIndex < 0)
        {
            return -1;
        }

        int status = 0;
        try 
        {
            Camera.Parameters param = activeCamera.getParameters();
            param.setPreviewFormat(pixelFormat);
            param.setPreviewSize(width, height);
            activeCamera.setParameters(param);

            // Get the frame rate supported by camera
            int[] fRange = new int[2];
            // Read back from the same Parameters object just applied. Values under 1000 are taken
            // as whole fps and scaled, so 30 becomes 30000 while 15000 is kept.
            param.getPreviewFpsRange(fRange);
            // Values below 1000 are scaled up by 1000
            minFps = fRange[0];
            if (minFps<1000) minFps = minFps * 1000;
            maxFps = fRange[1];
            if (maxFps<1000) maxFps = maxFps * 1000;
        }

        catch (RuntimeException e)
        {
            Log.e(TAG, "Failed to select the camera with resolution " + 
                    width + "x" + height + "and pixel format " + pixelFormat, e);
            status = -1;
        }
        
        return status;
    }

    private int getCameraPosition()
    {
        if (cameraIndex < 0)
            return -1;

        // Returns 0 for a back camera and 1 for any other facing.
        if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK)
            return 0;

        return 1;
    }

    private int getCameraOrientation()
    {
        if (cameraIndex < 0)
            return -1;

        return cameraInfo.orientation;
    }

    private String getDeviceName()
    {
        if (cameraIndex < 0)
            return "No camera selected";

        // Example: index 1 on a front camera mounted at 270 gives "Camera 1, Facing front,
        // Orientation 270".
        String strDeviceName = "Camera " + cameraIndex;
        strDeviceName += ", Facing " + ((cameraInfo.facing == 
                    Camera.CameraInfo.CAMERA_FACING_FRONT) ? "front" : "back");
        strDeviceName += ", Orientation " + cameraInfo.orientation;
        
        return strDeviceName;
    }

    private String getDeviceID()
    {
        if (cameraIndex < 0)
            return "No camera selected";

        String strDeviceID = "Camera_" + cameraIndex;
        
        return strDeviceID;
    }

    private int getNumberOfCameras()
    {
        if (cameraIndex < 0)
            return -1;

        return numberOfCameras;
    }

    private int getNumberOfSupportedSizes()
    {
        if (cameraIndex < 0)
            return -1;

        // In case of unsupported video size, 
        // there is no list of supported sizes.
        if (supportedSizes != null)
            return supportedSizes.size();
        return 0;
    }

    private int getFrameWidth(int index)
    {
        if (cameraIndex < 0 || supportedSizes == null)
            return -1;

        // Indexes follow the order of supportedSizes, the same as in getFrameHeight, so one index
        // gives the width and height of one size.
        if (index >= supportedSizes.size())
            return -1;
            
        return supportedSizes.get(index).width;
    }

    private int getFrameHeight(int index)
    {
        if (cameraIndex < 0 || supportedSizes == null)
            return -1;

        if (index >= supportedSizes.size())
            return -1;
            
        return supportedSizes.get(index).height;
    }

    private int getNumberOfFpsRanges()
    {
        if (cameraIndex < 0)
            return -1;

        // Reports 1 while a camera is selected, since only the single min/max pair from
        // selectFormat is stored.
        return 1;
    }

    private int getMinFps()
    {
        if (cameraIndex < 0)
            return -1;
            
        return minFps;
    }

    private int getMaxFps()
    {
        if (cameraIndex < 0)
            return -1;

        return maxFps;
    }
}
