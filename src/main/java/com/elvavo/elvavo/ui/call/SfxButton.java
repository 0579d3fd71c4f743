/*
 * A sound-effect tile: a FrameLayout that inflates an image and a progress bar, exposes the image
 * so pictures can be loaded into it, and shows or hides the progress bar for a pending download.
 * The three constructors share initView, so the child views exist however the button is created.
 */
package com.elvavo.elvavo.ui.call;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.elvavo.elvavo.R;

public class SfxButton extends FrameLayout
{
    private ImageView imageView;
    private ProgressBar progressBar;

    public SfxButton(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        initView();
    }

    public SfxButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initView();
    }

    public SfxButton(Context context)
    {
        super(context);
        initView();
    }

    private void initView()
    {
        inflate(getContext(), R.layout.sfx_button, this);
        imageView = (ImageView) findViewById(R.id.sfx_image_frame);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        // FIT_XY stretches each picture to the image view's bounds whatever its own aspect ratio.
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
    }

    public ImageView getImageView()
    {
        return imageView;
    }

    public void setImage(Bitmap sfxImage)
    {
        if(imageView != null)
            imageView.setImageBitmap(sfxImage);
    }

    public void setLoading(boolean enable)
    {
        // Uses GONE rather than INVISIBLE, so a hidden spinner takes no layout space.
        if(progressBar != null)
            progressBar.setVisibility(enable ? View.VISIBLE : View.GONE);
    }
}
