/*
 * Fills an AdapterView with call log rows, coloring each row by whether the entry is a contact,
 * its call result and whether its email marks it on-net, then showing either a missed label or the
 * talk time. Rows are recycled through a ViewHolder stored in the view's tag; the more button
 * carries its row position in its own tag so the shared onClick can hand the right entry to the
 * CallLogListener. Selection mode swaps the more button for a checkbox whose state lives in
 * selectedIds, keyed by each entry's timestamp, which getItemId also returns. The setters change
 * data and flags only; rows reflect them on the next getView.
 */
package com.elvavo.elvavo.ui.calllog;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvavo.Log;
import com.elvavo.elvavo.R;
import com.elvavo.elvavo.calllog.CallResult;
import com.elvavo.elvavo.im.emoticon.EmojiImageGetter;
import com.elvavo.elvavo.im.emoticon.ElvavoEmoticonUtils;
import com.elvavo.elvavo.ui.contacts.UserInfoCallHistory;
import com.elvavo.elvavo.utils.DateUtil;
import com.elvavo.elvavo.utils.media.image.ContactThumbnail;
import com.elvavo.elvavo.utils.media.image.ImageRadius;
import com.elvavo.elvavo.utils.media.image.ElvavoRoundedBitmapDisplayer;
import com.elvavo.utils.ElvavoStringUtils;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class CallLogAdapter extends BaseAdapter implements View.OnClickListener {

    private final static String TAG = "CallLogAdapter";

    public interface CallLogListener {
        void onMoreClicked(CallLogFragment.CallLogInfo callLogInfo);
    }

    private EmojiImageGetter emojiImageGetter;

    private Context context;

    /**
     * Replaced wholesale by setCallLogs; starts empty so getCount returns 0 before any data
     * arrives.
     */
    private List<CallLogFragment.CallLogInfo> callLogs = new ArrayList<>();

    private CallLogListener listener;

    /**
     * When true the more button shows the suspend image instead of the more-info image.
     */
    private boolean suspended;

    private boolean selectionMode;
    /**
     * Timestamps of checked entries; two entries with the same timestamp share one selection
     * state.
     */
    private Set<Long> selectedIds = new HashSet<>();

    /**
     * Each constant pairs a type icon with a status text color and a name text color; the on-net
     * variants reuse the grey icons and colors of the plain ones.
     */
    private enum CallStateIcon {
        MISSED(R.drawable.icon_call_log_big_red_in, R.color.elvavo_red, R.color.elvavo_amber),
        INCOMING(R.drawable.icon_call_log_big_grey_in, R.color.calllog_type_text_color, R.color.calllog_name_text_color),
        OUTGOING(R.drawable.icon_call_log_big_grey_out, R.color.calllog_type_text_color, R.color.calllog_name_text_color),
        ONNET_INCOMING(R.drawable.icon_call_log_big_grey_in, R.color.calllog_type_text_color, R.color.calllog_name_text_color),
        ONNET_OUTGOING(R.drawable.icon_call_log_big_grey_out, R.color.calllog_type_text_color, R.color.calllog_name_text_color);

        int iconResId;
        int textColor;
        int nameTextColor;

        CallStateIcon(int iconResId, int textColor, int nameTextColor) {
            this.iconResId = iconResId;
            this.textColor = textColor;
            this.nameTextColor = nameTextColor;
        }
    }

    private RoundedBitmapDisplayer roundedDisplayer;

    /**
     * Resolved colors per state, held as {status color, name color}, so getView reads index 0 for
     * status or missed text and index 1 for names.
     */
    private Map<CallStateIcon, int[]> stateIconColors;

    public CallLogAdapter(Context context) {
        this.context = context;

        // Emoji spans in names are drawn through this getter.
        emojiImageGetter = new EmojiImageGetter(15, this.context);

        roundedDisplayer = new ElvavoRoundedBitmapDisplayer(ImageRadius.CallListIcon.getRadius(this.context));

        stateIconColors = new HashMap<>();
        Resources resources = this.context.getResources();
        // Colors are looked up once here rather than on every row bind.
        for (CallStateIcon stateIcon : CallStateIcon.values()) {
            stateIconColors.put(stateIcon, new int[]{resources.getColor(stateIcon.textColor), resources.getColor(stateIcon.nameTextColor)});
        }
    }

    /**
     * Only the reference is swapped; the caller must notify the adapter for the list to redraw.
     */
    public void setCallLogs(List<CallLogFragment.CallLogInfo> callLogs) {
        this.callLogs = callLogs;
    }

    @Override
    public int getCount() {
        return callLogs.size();
    }

    @Override
    public Object getItem(int location) {
        return callLogs.get(location);
    }

    @Override
    public long getItemId(int location) {
        // Row ids are the entry timestamps, the same keys used by selectedIds.
        return ((CallLogFragment.CallLogInfo)getItem(location)).timestamp;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // A null convertView means a fresh row: inflate it, look up its children once and keep
        // them in the tag for later reuse.
        if (null == convertView) {
            convertView = LayoutInflater.from(context).inflate(R.layout.call_log_list_item, parent, false);

            holder = new ViewHolder();
            holder.nameView = (TextView) convertView.findViewById(R.id.tv_name);
            holder.statusView = (TextView) convertView.findViewById(R.id.tv_callstatus);
            holder.dateView = (TextView) convertView.findViewById(R.id.tv_datetime);
            holder.typeIcon = (ImageView) convertView.findViewById(R.id.iv_typeimage);
            holder.callTypeIcon = (ImageView) convertView.findViewById(R.id.iv_calltype);
            holder.checkBox = (CheckBox) convertView.findViewById(R.id.cb_multiple);
            holder.moreButton = (ImageView) convertView.findViewById(R.id.iv_more);
            // One listener serves every row; the position tag set below tells rows apart.
            holder.moreButton.setOnClickListener(this);
            holder.thumbnail = (ContactThumbnail) convertView.findViewById(R.id.contact_thumbnail_layout);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Rewritten on each bind because a recycled button may still hold another row's position.
        holder.moreButton.setTag(position);

        final CallLogFragment.CallLogInfo info = callLogs.get(position);
        UserInfoCallHistory callLog = info.callHistory;

        // An entry counts as on-net when it has an email address containing "@"; a null address
        // means off-net.
        boolean isOnNet = null != callLog.getEmailAddress() && callLog.getEmailAddress().contains("@");

        // Names are XML-unescaped before emoticons are turned into spans.
        holder.nameView.setText(ElvavoEmoticonUtils.toSpannable(ElvavoStringUtils.unescapeXml(callLog.getName()), emojiImageGetter));

        info.avatar.setBitmapDisplayer(roundedDisplayer);
        holder.thumbnail.setProfileImage(info.avatar);
        holder.thumbnail.setBlockedIcon(info.hidden);

        String dateTime = DateUtil.formatShortTime(new Date(callLog.getTime()), context);
        holder.dateView.setText(dateTime);
        holder.dateView.setVisibility(View.VISIBLE);

        boolean isFreeCall = callLog.isFreeCall();

        //set type icon and caller name color
        int[] textColors = null;

        // Contact entries take the missed icon for Missed or Rejected results and an incoming icon
        // otherwise; other entries take an outgoing icon, with the on-net variant when isOnNet
        // holds.
        if (callLog.isContact()) {
            switch (callLog.getResult()) {
                case Missed:
                case Rejected: {
                    holder.typeIcon.setImageResource(CallStateIcon.MISSED.iconResId);
                    textColors = stateIconColors.get(CallStateIcon.MISSED);
                    // For missed rows the name and date use the name color and the status uses the
                    // status color.
                    holder.nameView.setTextColor(textColors[1]);
                    holder.statusView.setTextColor(textColors[0]);
                    holder.dateView.setTextColor(textColors[1]);
                    holder.callTypeIcon.setImageResource(isFreeCall ? R.drawable.icon_call_log_big_grey_video : R.drawable.icon_call_log_big_grey_freecall);
                    break;
                }
                default: {
                    if (isOnNet) {
                        holder.typeIcon.setImageResource(CallStateIcon.ONNET_INCOMING.iconResId);
                        textColors = stateIconColors.get(CallStateIcon.ONNET_INCOMING);
                        holder.nameView.setTextColor(textColors[1]);
                        holder.statusView.setTextColor(textColors[1]);
                        holder.dateView.setTextColor(textColors[1]);
                        holder.callTypeIcon.setImageResource(isFreeCall ? R.drawable.icon_call_log_big_grey_video : R.drawable.icon_call_log_big_grey_freecall);
                    } else {
                        holder.typeIcon.setImageResource(CallStateIcon.INCOMING.iconResId);
                        textColors = stateIconColors.get(CallStateIcon.INCOMING);
                        holder.nameView.setTextColor(textColors[1]);
                        holder.dateView.setTextColor(textColors[1]);
                        holder.callTypeIcon.setImageResource(isFreeCall ? R.drawable.icon_call_log_big_grey_video : R.drawable.icon_call_log_big_grey_freecall);
                        holder.statusView.setTextColor(textColors[1]);
                    }
                    break;
                }
            }
        } else {
            // Non-contact entries use the status-neutral name color for name, status and date
            // alike.
            if (isOnNet) {
                holder.typeIcon.setImageResource(CallStateIcon.ONNET_OUTGOING.iconResId);
                textColors = stateIconColors.get(CallStateIcon.ONNET_OUTGOING);
                holder.nameView.setTextColor(textColors[1]);
                holder.statusView.setTextColor(textColors[1]);
                holder.dateView.setTextColor(textColors[1]);
                holder.callTypeIcon.setImageResource(isFreeCall ? R.drawable.icon_call_log_big_grey_video : R.drawable.icon_call_log_big_grey_freecall);
            } else {
                holder.typeIcon.setImageResource(CallStateIcon.OUTGOING.iconResId);
                textColors = stateIconColors.get(CallStateIcon.OUTGOING);
                holder.nameView.setTextColor(textColors[1]);
                holder.statusView.setTextColor(textColors[1]);
                holder.dateView.setTextColor(textColors[1]);
                holder.callTypeIcon.setImageResource(isFreeCall ? R.drawable.icon_call_log_big_grey_video : R.drawable.icon_call_log_big_grey_freecall);
            }
        }

        // Missed calls get the date color, a red call type icon and the missed label
        if (callLog.getResult() == CallResult.Missed) {
            // Every branch above assigns textColors, so it is non-null here; this recolors the
            // date with the status color, overriding the branch above.
            holder.dateView.setTextColor(textColors[0]);
            if (isFreeCall)
                holder.callTypeIcon.setImageResource(R.drawable.icon_call_log_big_red_video);
            else
                holder.callTypeIcon.setImageResource(R.drawable.icon_call_log_big_red_freecall);
            // Missed rows show a fixed label instead of a duration.
            holder.statusView.setText(R.string.ss_missed_calls);
        } else {
            // The duration is read as seconds; 3725 gives s = 5, m = 2, h = 1 and shows
            // "01:02:05".
            int duration = callLog.getDuration();
            int calDuration = duration;
            int s = calDuration % 60;
            calDuration = calDuration / 60;
            int m = calDuration % 60;
            calDuration = calDuration / 60;
            // Hours wrap at 24, so 90000 s (25 h) shows as "01:00:00".
            int h = calDuration % 24;

            // Under an hour only minutes and seconds are shown, so 125 s shows "02:05".
            if (h > 0) {
                holder.statusView.setText(String.format(Locale.US, "%02d:%02d:%02d", h, m, s));
            } else {
                holder.statusView.setText(String.format(Locale.US, "%02d:%02d", m, s));
            }
        }

        if (suspended) {
            holder.moreButton.setImageResource(R.drawable.calllog_call_suspend);
        } else {
            holder.moreButton.setImageResource(R.drawable.calllog_more_info);
        }

        // The listener is replaced before setChecked below, so restoring a recycled checkbox
        // updates this row's timestamp rather than the one it was last bound to; re-adding a
        // timestamp already in the set changes nothing.
        holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    selectedIds.add(info.timestamp);
                } else {
                    selectedIds.remove(info.timestamp);
                }
            }
        });

        if (selectionMode) {
            holder.checkBox.setVisibility(View.VISIBLE);
            // INVISIBLE rather than GONE keeps the row layout the same width in both modes.
            holder.moreButton.setVisibility(View.INVISIBLE);
            // The checkbox state comes from selectedIds, so checks survive scrolling and row
            // recycling.
            holder.checkBox.setChecked(selectedIds.contains(info.timestamp));

        } else {
            holder.checkBox.setVisibility(View.INVISIBLE);
            holder.moreButton.setVisibility(View.VISIBLE);
        }

        return convertView;
    }

    static class ViewHolder {
        TextView nameView;
        TextView statusView;
        TextView dateView;
        ImageView typeIcon;
        ImageView callTypeIcon;
        ContactThumbnail thumbnail;
        CheckBox checkBox;
        ImageView moreButton;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_more: {
                // The position stored by getView picks the entry; with no listener set the click
                // is ignored.
                Integer position = (Integer) v.getTag();

                Log.debug(TAG, "calllog_more_icon clicked, position = " + position);

                if (listener != null) {
                    listener.onMoreClicked((CallLogFragment.CallLogInfo) getItem(position));
                }
                break;
            }
        }
    }

    public void setListener(CallLogListener listener) {
        this.listener = listener;
    }

    public boolean isSuspended() {
        return suspended;
    }

    /**
     * Takes effect only when rows are next bound.
     */
    public void setSuspended(boolean suspended) {
        this.suspended = suspended;
    }

    public boolean isSelectionMode() {
        return selectionMode;
    }

    /**
     * Takes effect only when rows are next bound; selectedIds is kept across mode changes until
     * clearSelection.
     */
    public void setSelectionMode(boolean selectionMode) {
        this.selectionMode = selectionMode;
    }

    /**
     * Returns the live set, so changes made through it affect the adapter's selection.
     */
    public Set<Long> getSelectedIds() {
        return selectedIds;
    }

    public void clearSelection() {
        selectedIds.clear();
    }
}
