/*
 * Shows a loaded bitmap in an ImageView as a drawable with rounded corners, replacing the base
 * displayer's output with its own RoundedDrawable. The displayer passes its corner radius and
 * margin to the drawable. The drawable keeps a clamped bitmap shader, rescales it to fit each time
 * its bounds change, and paints it as one rounded rectangle.
 */
package com.elvavo.elvavo.utils.media.image;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;

public class ElvavoRoundedBitmapDisplayer extends RoundedBitmapDisplayer
{
	public ElvavoRoundedBitmapDisplayer(int cornerRadisPx) 
	{
		super(cornerRadisPx);
	}

	@Override
	public void display(Bitmap bitmap, ImageAware imageAware, LoadedFrom loadedFrom) 
	{
		// Only ImageViewAware targets are accepted; any other target throws, so callers must wrap
		// a real ImageView.
		if (imageAware instanceof ImageViewAware) 
		{
			// corner radius and margin of the base displayer
			imageAware.setImageDrawable(new RoundedDrawable(bitmap, cornerRadius, margin));
		} 
		else 
		{
			throw new IllegalArgumentException("ImageAware should wrap ImageView. ImageViewAware is expected.");
		}
	}

    public static class RoundedDrawable extends Drawable
    {
    	protected final float cornerRadius;
        protected final BitmapShader shader;
        protected final RectF bitmapRect;
        protected final Paint paint;
        protected final RectF innerRect = new RectF();
        protected final int borderWidth;
        
    	public RoundedDrawable(Bitmap bitmap, int cornerRadius, int margin)
    	{
            this.cornerRadius = cornerRadius;
            this.borderWidth = margin;
			// CLAMP repeats the edge pixels, so any part of the rounded rectangle outside the
			// mapped bitmap takes the edge colour instead of tiling the image.
			shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            // The source area is the bitmap inset by margin on each side, so the margin trims the
            // bitmap edges before they are mapped into the drawable.
            bitmapRect = new RectF(margin, margin, bitmap.getWidth() - margin, bitmap.getHeight() - margin);
    		
    		// Create paint for drawing custom bitmap
            paint = new Paint();
            paint.setAntiAlias(true);
            paint.setShader(shader);
    	}

        @Override
        protected void onBoundsChange(Rect bounds){
            super.onBoundsChange(bounds);
            innerRect.set(borderWidth, borderWidth, bounds.width() - borderWidth, bounds.height() - borderWidth);

            Matrix shaderMatrix = new Matrix();
            // CENTER scales the bitmap by one factor to fit inside innerRect and centres it: a
            // 200x100 bitmap with margin 0 in 100x100 bounds scales by 0.5 to 100x50, shifted 25
            // px down.
            shaderMatrix.setRectToRect(bitmapRect, innerRect, Matrix.ScaleToFit.CENTER);
			shader.setLocalMatrix(shaderMatrix);
        }

    	@Override
    	public void draw(Canvas canvas) 
    	{
    		canvas.drawRoundRect(innerRect, cornerRadius, cornerRadius, paint);
    	}

    	@Override
    	public int getOpacity() 
    	{
    		// Translucent because the clipped corners leave transparent pixels.
    		return PixelFormat.TRANSLUCENT;
    	}

    	@Override
    	public void setAlpha(int alpha) 
    	{
    		paint.setAlpha(alpha);
    	}

    	@Override
    	public void setColorFilter(ColorFilter cf) 
    	{
    		paint.setColorFilter(cf);
    	}
    }
}
