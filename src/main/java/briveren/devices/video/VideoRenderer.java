/*
 * Picks the video drawing surface: a GLES 2.0 renderer when the context supports it, otherwise
 * logs an error and returns null.
 */
package briveren.devices.video;

import android.content.Context;
import android.util.Log;
import android.view.SurfaceView;

public class VideoRenderer {
    public static SurfaceView CreateRenderer(Context context) {
        if(VideoRendererGLES20.IsSupported(context)) {
            return new VideoRendererGLES20(context);
        }

        Log.e("JAVA-VideoRenderer", "Only OpenGL-ES 2.0 is supported");
        return null;
    }
};
