package com.elvavo.elvavo.launch;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.elvavo.elvavo.main.ApplicationClass;

public class AndroidSystemInfo {
	
	/**
	 * Converts a value in dp to pixels, based on the device screen density.
	 * 
	 * @param dp value in dp
	 * @return px
	 */
	public int dpToPx(int dp) {
	    DisplayMetrics displayMetrics = new DisplayMetrics();
		Context applicationContext = ApplicationClass.getInstance().getApplicationContext();
		WindowManager wm = (WindowManager) applicationContext.getSystemService(Context.WINDOW_SERVICE);
	    wm.getDefaultDisplay().getMetrics(displayMetrics);
	    // Adding 0.5 before the int cast rounds to the nearest pixel instead of truncating: at
	    // density 1.5, 15 dp gives 22.5 + 0.5 = 23 px.
	    int px = (int) (dp * displayMetrics.density + 0.5f);
	    return px;
	}

	/**
	 * The logical density of the default display: 1.0 at 160 dpi, 2.0 at 320 dpi.
	 */
	public float getDisplayDensity() {
		DisplayMetrics displayMetrics = new DisplayMetrics();
		Context applicationContext = ApplicationClass.getInstance().getApplicationContext();
		WindowManager wm = (WindowManager) applicationContext.getSystemService(Context.WINDOW_SERVICE);
	    wm.getDefaultDisplay().getMetrics(displayMetrics);
		return displayMetrics.density;
	}

	/**
	 * Returns {width, height} in pixels of the default display, in that order.
	 */
	public int[] getScreenSize() {
		DisplayMetrics displayMetrics = new DisplayMetrics();
		Context applicationContext = ApplicationClass.getInstance().getApplicationContext();
		WindowManager wm = (WindowManager) applicationContext.getSystemService(Context.WINDOW_SERVICE);
	    wm.getDefaultDisplay().getMetrics(displayMetrics);
		return new int[]{displayMetrics.widthPixels, displayMetrics.heightPixels};
	}
	
}
