package com.elvavo.elvavo.im.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;

import com.elvavo.Log;
import com.elvavo.elvavo.R;
import com.elvavo.elvavo.main.BaseActivity;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * Shows the picked image, whose Uri comes in "BITMAP_IMAGE_URI", before it is sent. The send
 * button returns RESULT_OK with the same Uri as the result data; back returns RESULT_CANCELED.
 */
public class ImagePreviewActivity extends BaseActivity {
    private static final String TAG = ImagePreviewActivity.class.getSimpleName();
    private static final int sendMenuId = 1;

    private Uri imageUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        imageUri = getIntent().getParcelableExtra("BITMAP_IMAGE_URI");
        if (imageUri == null) {
            Log.error(TAG, "No image to preview");
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        ImageView imageView = new ImageView(this);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        setContentView(imageView);
        ImageLoader.getInstance().displayImage(imageUri.toString(), imageView);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayShowCustomEnabled(false);
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setHomeAsUpIndicator(R.drawable.bar_icon_back);
            ab.setDisplayShowTitleEnabled(true);
            ab.setTitle(R.string.ss_preview);
        }

        MenuItem sendMenuItem = menu.add(Menu.NONE, sendMenuId, Menu.NONE, R.string.gallery_click);
        sendMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        sendMenuItem.setIcon(R.drawable.bar_icon_post_on);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case sendMenuId: {
                Intent data = new Intent();
                data.setData(imageUri);
                setResult(RESULT_OK, data);
                finish();
                return true;
            }
            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }
}
