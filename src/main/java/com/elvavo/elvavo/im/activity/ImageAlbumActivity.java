/*
 * Shows one image full screen in a zoomable view; its uri, title and fallback drawable come from
 * the launching intent's "extra_bundle". Tapping the image slides the toolbar out or back in. The
 * share item copies the downloader's disk cache file to a sibling ending in ".jpg" and hands that
 * copy to the share helper.
 */
package com.elvavo.elvavo.im.activity;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.elvavo.Log;
import com.elvavo.elvavo.R;
import com.elvavo.elvavo.im.emoticon.EmojiImageGetter;
import com.elvavo.elvavo.im.emoticon.ElvavoEmoticonUtils;
import com.elvavo.elvavo.main.BaseActivity;
import com.elvavo.elvavo.utils.FileUtil;
import com.elvavo.elvavo.utils.LanguageUtil;
import com.elvavo.elvavo.utils.NavigationHelper;
import com.elvavo.elvavo.utils.UiUtils;
import com.elvavo.elvavo.utils.media.image.ImageDownloader;
import com.elvavo.elvavo.widget.ImageViewTouch;
import com.elvavo.elvavo.widget.animation.HeightMovingAnimator;

import java.io.File;

public class ImageAlbumActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = ImageAlbumActivity.class.getSimpleName();

    private String uri;

    private String title;

    private HeightMovingAnimator heightAnimator;

    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.debug(TAG, "onCreate");

        LanguageUtil.initLanguage(this, getConnectMassMarket());
        super.onCreate(savedInstanceState);

        // FLAG_LAYOUT_NO_LIMITS lets the layout extend under the status bar. The toolbar's top
        // padding is therefore raised by the status bar height to keep its content below it.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

        setContentView(R.layout.image_album_layout);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setPadding(
                toolbar.getPaddingLeft(),
                toolbar.getPaddingTop() + UiUtils.getStatusBarHeight(this),
                toolbar.getPaddingRight(),
                toolbar.getPaddingBottom()
        );
        setSupportActionBar(toolbar);

        heightAnimator = new HeightMovingAnimator(new AccelerateDecelerateInterpolator());

        // The bundle is dereferenced at once, so the activity must be started with "extra_bundle"
        // present.
        Bundle bundle = getIntent().getBundleExtra("extra_bundle");
        title = bundle.getString("extra_title");
        uri = bundle.getString("extra_uri");
        int defaultImage = bundle.getInt("extra_default_image");
        ImageViewTouch imageViewTouch = (ImageViewTouch) findViewById(R.id.iv_preview);
        imageViewTouch.setZoomMode(ImageViewTouch.ZoomMode.ALLOW);
        imageViewTouch.setOnClickListener(this);

        ImageDownloader.getInstance().display(uri, imageViewTouch, false, null, defaultImage, -1.0);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Log.debug(TAG, "onCreateOptionsMenu");

        ActionBar ab = getSupportActionBar();
        ab.setDisplayShowTitleEnabled(false);
        ab.setDisplayShowHomeEnabled(true);
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setHomeAsUpIndicator(R.drawable.bar_icon_back);
        // Emoji codes in the title are rendered as images at size 20.
        ab.setTitle(ElvavoEmoticonUtils.toSpannable(title, new EmojiImageGetter(20, this)));

        getMenuInflater().inflate(R.menu.activity_image_album_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.debug(TAG, "onOptionsItemSelected");
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.item_share:
                if (!TextUtils.isEmpty(uri)) {
                    // A null file means the image is not in the disk cache, so nothing is shared
                    // and the uri is logged.
                    File file = ImageDownloader.getInstance().getDiskCacheFile(uri);

                    if (file != null) {
                        File jpgFile = new File(file.getAbsolutePath() + ".jpg");
                        try {
                            FileUtil.copyFile(file, jpgFile, false);
                        } catch (Exception e) {
                            Log.warn(TAG, "copy file error ", e);
                            // Leaves the switch, so a failed copy skips sharing.
                            break;
                        }

                        NavigationHelper.shareImage(this, jpgFile);
                    } else {
                        Log.error(TAG, "image file is empty, uri: " + uri);
                    }
                } else {
                    Log.error(TAG, "uri is empty");
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.iv_preview) {
            toggleToolbar();
        }
    }

    /**
     * The toolbar's enabled flag records whether it is showing. The animator moves it over 200 ms
     * in the direction chosen by menuWasVisible, and the flag is then flipped so the next tap
     * reverses it.
     */
    private void toggleToolbar() {
        boolean menuWasVisible = toolbar.isEnabled();

        heightAnimator.animateTranslation(
                toolbar, menuWasVisible, -1, 200L);

        toolbar.setEnabled(!menuWasVisible);
    }
}
