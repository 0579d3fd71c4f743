/*
 * Stand-in for the Java glue of the media5 video library (media5.m5t.sce.demo), which no registry
 * here serves. The members keep the short names the callers use: a(Context) readies the library
 * for a context, a(Context, boolean) makes the surface a local (camera) or remote video is drawn
 * on. The video engine behind it is the native call engine.
 */
package media5.m5t.sce.demo;

import android.content.Context;
import android.util.Log;
import android.view.SurfaceView;

public class CSceDemoLibrary {
    private static final String TAG = "CSceDemoLibrary";

    public static void a(Context context) {
        Log.i(TAG, "initialized for " + context.getPackageName());
    }

    public static SurfaceView a(Context context, boolean isLocal) {
        SurfaceView surfaceView = new SurfaceView(context);
        surfaceView.setZOrderMediaOverlay(isLocal);
        return surfaceView;
    }
}
