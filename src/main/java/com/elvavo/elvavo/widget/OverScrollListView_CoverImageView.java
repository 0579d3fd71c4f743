/*
 * An ImageView that logs each of the four ways an image can be set, then hands the call to
 * ImageView unchanged. It adds no state and changes no drawing, sizing or layout behaviour. It is
 * therefore usable wherever a plain ImageView is, with the debug log showing which setter fed the
 * cover image.
 */
package com.elvavo.elvavo.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.elvavo.Log;

public class OverScrollListView_CoverImageView extends ImageView
{

    public OverScrollListView_CoverImageView(Context context)
    {
        super(context);
    }

    public OverScrollListView_CoverImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public OverScrollListView_CoverImageView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    @Override
    public void setImageDrawable(Drawable drawable)
    {
    	Log.d("OverScrollListView_CoverImageView", "Requesting layout for setImageDrawable");
        super.setImageDrawable(drawable);
    }

    @Override
    public void setImageResource(int resid)
    {
    	Log.d("OverScrollListView_CoverImageView", "Requesting layout for setImageResource");
        super.setImageResource(resid);
    }

    @Override
    public void setImageBitmap(Bitmap bitmap)
    {
    	// This message differs from the other three setters, so log filters matching "Requesting
    	// layout" will miss bitmap updates.
    	Log.d("OverScrollListView_CoverImageView", "setImageBitmap Called");
        super.setImageBitmap(bitmap);
    }

    @Override
    public void setImageURI(Uri uri)
    {
    	Log.d("OverScrollListView_CoverImageView", "Requesting layout for setImageURI");
        super.setImageURI(uri);
    }
}
