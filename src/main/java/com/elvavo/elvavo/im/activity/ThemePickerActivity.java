/*
 * Shows the chat room themes as an endlessly scrolling pager of preview images and returns the
 * tapped theme's index to the calling activity. createContentView builds the view each time the
 * activity is created or restarted. It stores the density, theme count, screen width and title
 * view in fields that the adapter and the page listener read later. GalleryAdapter maps each
 * virtual pager position onto a theme by taking it modulo the theme count, sizes the page and tags
 * its image with that index. Tapping an image sets RESULT_OK with the index and finishes, while
 * the home button finishes without setting a result.
 */
package com.elvavo.elvavo.im.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvavo.Log;
import com.elvavo.elvavo.R;
import com.elvavo.elvavo.main.BaseActivity;
import com.elvavo.elvavo.utils.ChatRoomThemeManager;
import com.elvavo.elvavo.utils.LanguageUtil;
import com.elvavo.elvavo.widget.CustomPagerAdapter;
import com.elvavo.elvavo.widget.RotaryViewPager;

import java.util.List;

public class ThemePickerActivity extends BaseActivity {
    private float density;
    private int themeCount;
    private View rootView;
    /**
     * Index of the theme to show first, read from the launching intent's extras; it stays 0 when
     * the intent has no extras.
     */
    private int startingPosition;
    private TextView titleView;
    /**
     * Width of the default display in pixels, set in createContentView and read by GalleryAdapter
     * to choose page and image sizes.
     */
    private int screenWidth = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LanguageUtil.initLanguage(this, getConnectMassMarket());
        if (getIntent().getExtras() != null)
            startingPosition = getIntent().getExtras().getInt("com.elvavo.elvavo.im.fragment.ChatRoomInfo.STARTING_POSITION");
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowCustomEnabled(false);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeAsUpIndicator(R.drawable.bar_icon_back);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle(R.string.THEME_CHOOSER_TITLE);

        rootView = createContentView();
        setContentView(rootView);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Log.debug("ThemePickerActivity", "onRestart");
        LanguageUtil.initLanguage(this, getConnectMassMarket());
        // Rebuilding the whole view recreates the adapter and pager, so the pager goes back to
        // startingPosition rather than the page the user last scrolled to.
        setContentView(createContentView());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.debug("ThemePickerActivity", "onDestroy");
        rootView = null;
        titleView = null;
    }

    /**
     * Inflates the picker layout, wires a fresh adapter and page listener to the pager and sets
     * the page margin from the screen width; it also refreshes the density, themeCount,
     * screenWidth and titleView fields on every call.
     */
    protected View createContentView() {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        density = dm.density;
        View imagePickerLayout = getLayoutInflater().inflate(R.layout.image_picker_layout, null);
        List<String> themeNames = ChatRoomThemeManager.getRoomStyles(this);
        themeCount = themeNames.size();
        RotaryViewPager viewPager = (RotaryViewPager) imagePickerLayout.findViewById(R.id.imageviewpager);
        titleView = (TextView) imagePickerLayout.findViewById(R.id.image_picker_layout_titleTextView);
        GalleryAdapter adapter = new GalleryAdapter(this);
        adapter.setItems(themeNames);
        ImagePageChangeListener pageListener = new ImagePageChangeListener();
        viewPager.setAdapter(adapter);
        viewPager.setOnPageChangeListener(pageListener);

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        screenWidth = size.x;

        // The margin is a base gap minus the room left beside one 234 dp page, so it is negative
        // whenever the screen is wider than a page; e.g. a 480 px screen at density 1.5 gives 234
        // dp = 351 px and a margin of 4 - (480 - 351) = -125.
        if (screenWidth < 720) {
            viewPager.setPageMargin(4 - (screenWidth - (int) (234 * density)));
        } else if ((screenWidth == 800) && android.os.Build.MODEL.equals("GT-N7000")) {
            // One device model at exactly 800 px wide uses a 250 dp page width and a base gap of
            // 12 instead.
            viewPager.setPageMargin(12 - (screenWidth - (int) (250 * density)));
        } else {
            viewPager.setPageMargin(10 - (screenWidth - (int) (234 * density)));
        }

        // Start far from position 0 so the endless pager can be scrolled both ways
        viewPager.setCurrentItem(startingPosition + (themeCount * 1000));
        viewPager.setOffscreenPageLimit(1);

        return imagePickerLayout;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home arrow is handled here; finishing without setResult leaves the caller with
        // RESULT_CANCELED.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Click handler for preview images; the clicked view's tag holds the real theme index set in
     * instantiateItem, and that index is returned under the SELECTED_POSITION extra.
     */
    protected class CallBackListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            int position = (Integer) v.getTag();
            Intent intent = new Intent();
            intent.putExtra("com.elvavo.elvavo.im.fragment.ChatRoomInfo.SELECTED_POSITION", position);
            setResult(Activity.RESULT_OK, intent);
            finish(); // dismiss
        }
    }

    /**
     * Pager adapter over theme names that reports a huge virtual page count, so the pager can be
     * scrolled in either direction without reaching an end.
     */
    protected class GalleryAdapter extends CustomPagerAdapter {
        private final Context context;
        private List<String> items;
        private int padding = 0;

        public GalleryAdapter(Context context) {
            this.context = context;
            DisplayMetrics metrics = new DisplayMetrics();
            ThemePickerActivity.this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            // Padding of 4 scaled pixels around each preview image, e.g. a scaledDensity of 2.0
            // gives 8 px.
            padding = Math.round(4 * metrics.scaledDensity);
        }

        public void setItems(List<String> items) {
            this.items = items;
        }

        @Override
        public int getCount() {
            // With one theme the pager is finite with a single page; otherwise Integer.MAX_VALUE
            // virtual pages are folded onto the themes by modulo.
            if (getRealCount() == 1) return 1;
            return Integer.MAX_VALUE;
        }

        public int getRealCount() {
            return items.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // The page object is the page view itself.
            return view == object;
        }

        @SuppressLint("InflateParams")
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Folds the virtual position onto a theme index; with 5 themes and a starting position
            // of 2, the first page shown is 2 + 5 * 1000 = 5002, and 5002 % 5 = 2.
            int realPostion = position % getRealCount();
            String item = items.get(realPostion);
            int themeId = ChatRoomThemeManager.resolveThemeResource(context, item,
                    ChatRoomThemeManager.ThemeResourceType.PREVIEW, android.R.color.transparent);
            View view = getLayoutInflater().inflate(R.layout.theme_picker_page, null);
            int itemWidth = 0;
            int itemHeight = 0;
            int margin = 0;
            // Page width is 234 dp in every branch; height is 297 dp on narrow screens and the
            // listed device, 284 dp otherwise, with an inset margin of 10 or 12 dp.
            if (screenWidth < 720) {
                itemWidth = (int) (234 * density);
                itemHeight = (int) (297 * density);
                margin = (int) (10 * density);
            } else if ((screenWidth == 800) && android.os.Build.MODEL.equals("GT-N7000")) {
                itemWidth = (int) (234 * density);
                itemHeight = (int) (297 * density);
                margin = (int) (12 * density);
            } else {
                itemWidth = (int) (234 * density);
                itemHeight = (int) (284 * density);
                margin = (int) (10 * density);
            }
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(itemWidth, itemHeight);
            ImageView imageView = (ImageView) view.findViewById(R.id.theme_picker_page_image);
            // The tag is the real index, not the virtual position, so CallBackListener returns an
            // index into the theme list.
            imageView.setTag(realPostion);
            imageView.setOnClickListener(new CallBackListener());
            imageView.setImageResource(themeId);
            imageView.setBackgroundResource(android.R.color.white);
            imageView.setPadding(padding, padding, padding, padding);
            // The image is inset by the margin on every side of the page; e.g. density 2.0 on a
            // narrow screen gives a 468 x 594 px page, a 20 px margin and a 428 x 554 px image.
            FrameLayout.LayoutParams imageViewLayout = new FrameLayout.LayoutParams(itemWidth - margin * 2, itemHeight - margin * 2);
            imageViewLayout.gravity = Gravity.CENTER_HORIZONTAL;
            imageView.setLayoutParams(imageViewLayout);
            // The page view is tagged with its theme name and returned as the page object.
            view.setTag(item);
            // The page view is added at the full page size, while the image inside keeps the
            // smaller inset size.
            container.addView(view, layoutParams);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The page object is the exact view to remove.
            container.removeView((View) object);
        }
    }

    protected class ImagePageChangeListener implements RotaryViewPager.OnPageChangeListener {
        @Override
        public void onPageScrollStateChanged(int arg0) {
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }

        @Override
        public void onPageSelected(int arg0) {
            // Maps the virtual page back to a theme index before looking up the name shown in the
            // title.
            titleView.setText(ChatRoomThemeManager.getDisplayName(ThemePickerActivity.this, arg0 % themeCount));
        }

    }
}
