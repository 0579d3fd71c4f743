/*
 * A list row that shows one YouKuItem (title, view count, duration, thumbnail), plus a static
 * helper that writes an item to the viewing history. The constructor inflates the layout and
 * caches its child views, and setYouKuListViewItem then fills them.
 */
package com.elvavo.elvavo.im.share.youku;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.common.base.Strings;
import com.elvavo.database.DBYouKuHistory;
import com.elvavo.database.ManagedObjectContext;
import com.elvavo.database.ManagedObjectFactory;
import com.elvavo.elvavo.R;
import com.elvavo.elvavo.im.share.utility.LoadingThumbnail;
import com.elvavo.elvavo.utils.DateUtil;
import com.elvavo.utils.ElvavoStringUtils;

import java.text.NumberFormat;

public class YouKuListViewItem extends LinearLayout {

    private LoadingThumbnail thumbnail;
    private Context context;
    private TextView durationView;
    private TextView titleView;
    private TextView viewsView;

    public YouKuListViewItem(Context context) {
        super(context);
        this.context = context;
        initViews(context);
    }

    private void initViews(Context context) {
        // Inflates into this LinearLayout. The four lookups below must match ids in that layout,
        // and setYouKuListViewItem relies on them, since the fields stay null until this runs.
        View.inflate(context, R.layout.youtube_list_item, this);

        thumbnail = (LoadingThumbnail) findViewById(R.id.loadingThumbnail);
        durationView = (TextView) findViewById(R.id.durationTextView);
        titleView = (TextView) findViewById(R.id.titleTextView);
        viewsView = (TextView) findViewById(R.id.numViewsTextView);
    }

    public void setYouKuListViewItem (YouKuItem youKuItem) {
        // The title is unescaped from XML entities before display.
        titleView.setText(ElvavoStringUtils.unescapeXml(youKuItem.getTitle()));

        // Formats the view count with the default locale's grouping, e.g. 1234567 as "1,234,567"
        // in an English locale.
        viewsView.setText(context.getString(R.string.online_video_views,
                NumberFormat.getInstance().format(youKuItem.getNumOfViews())));

        durationView.setText(DateUtil.formatSecondsClock(youKuItem.getDurationSec()));

        // A null or empty URL clears the image, so the row shows none rather than whatever it held
        // before.
        if (!Strings.isNullOrEmpty(youKuItem.getThumbnailURL())) {
            thumbnail.setImageUrl(youKuItem.getThumbnailURL());
        } else {
            thumbnail.clearImage();
        }
    }

    /**
     * Builds a fresh history object on each call and stamps the current time as its last view
     * time, which the recently-viewed tab sorts by, newest first.
     */
    public static void recordHistory(YouKuItem youKuItem) {
        DBYouKuHistory dbYouKuItem = ManagedObjectFactory.newYouKuHistory();
        dbYouKuItem.setYoukuId(youKuItem.getYoukuID());
        dbYouKuItem.setTitle(youKuItem.getTitle());
        dbYouKuItem.setDuration(youKuItem.getDurationSec());
        dbYouKuItem.setLastViewTime(System.currentTimeMillis());
        dbYouKuItem.setNumOfViews(youKuItem.getNumOfViews());
        dbYouKuItem.setThumbnailUrl(youKuItem.getThumbnailURL());

        ManagedObjectContext context = new ManagedObjectContext();
        context.register(dbYouKuItem);
        context.save(true);
    }
}
