/*
 * List adapter for group chat members; each row shows a member's avatar, name, status, admin badge
 * and muted overlay. The member list is replaced whole by setMembers or setMembersWithAction,
 * which also refresh the list. A separate map of pending actions per member drives a spinner on
 * that member's row. putAction and putActions add entries without refreshing, so the spinner
 * appears on the next redraw, and a MemberChanged or ProfileChanged update clears all pending
 * entries at once.
 */
package com.elvavo.elvavo.im.fragment.chatRoom;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elvavo.chat.room.ElvavoChatMemberRole;
import com.elvavo.elvavo.R;
import com.elvavo.elvavo.im.emoticon.EmojiImageGetter;
import com.elvavo.elvavo.im.emoticon.ElvavoEmoticonUtils;
import com.elvavo.elvavo.im.fragment.chatRoom.ChatRoomInfoFragment.MemberInfo;
import com.elvavo.elvavo.im.fragment.chatRoom.LoadGroupMemberInfoTask.Action;
import com.elvavo.elvavo.utils.media.image.ContactThumbnail;
import com.elvavo.elvavo.utils.media.image.ImageRadius;
import com.elvavo.elvavo.utils.media.image.ElvavoRoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.BitmapDisplayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChatRoomInfoAdapter extends BaseAdapter {
	private Context context;
	private BitmapDisplayer bitmapDisplayer;
	private List<MemberInfo> members;
	
	/**
	 * Keyed by MemberInfo, so lookups depend on its equals and hashCode; any entry shows an
	 * indeterminate spinner on that member's row.
	 */
	private Map<MemberInfo, Action> pendingActions;
    private EmojiImageGetter largeEmojiGetter;
    private EmojiImageGetter smallEmojiGetter;

	public ChatRoomInfoAdapter(Context context) {
		this.context = context;
		bitmapDisplayer = new ElvavoRoundedBitmapDisplayer(ImageRadius.ProfileIcon.getRadius(context));
		// Status text uses size 15 emoji and names use size 13.
		largeEmojiGetter = new EmojiImageGetter(15, context);
        smallEmojiGetter = new EmojiImageGetter(13, context);
		members = new ArrayList<MemberInfo>();
		pendingActions = new HashMap<MemberInfo, Action>();
	}
	
	@Override
	public int getCount() {
		// A null list passed to setMembers is reported as no rows.
		return members == null ? 0 : members.size();
	}

	@Override
	public Object getItem(int position) {
		if (members == null) return null;
		// Out-of-range positions return null instead of throwing.
		if (position < 0 || position >= members.size()) return null;
		return members.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}
	
	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder vh = null;
		
		// Rows are recycled: a new view is inflated and its child views are looked up once, then
		// stored as the tag, so reuse skips findViewById.
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.group_chat_one_member_layout, null);
			
			vh = new ViewHolder();
			vh.bindViews(convertView);
			
			convertView.setTag(vh);
		} else {
			vh = (ViewHolder) convertView.getTag();
		}
		
		MemberInfo memberInfo = members.get(position);

		// Non-admins get INVISIBLE rather than GONE, so the icon's space is kept.
		if (ElvavoChatMemberRole.Admin == memberInfo.role) {
			vh.adminIcon.setImageResource(R.drawable.ico_admin);
			vh.adminIcon.setVisibility(View.VISIBLE);
		} else {
			vh.adminIcon.setVisibility(View.INVISIBLE);
		}

		final CharSequence nameText;

		// A selectable member is shown with the YOU string instead of its display name.
		if (memberInfo.selectable) {
			nameText = (context.getResources().getString(R.string.YOU));
		} else {
			nameText = ElvavoEmoticonUtils.toSpannable(
                    memberInfo.displayName,
                    smallEmojiGetter);
		}
		
		vh.nameView.setText(nameText);
		
		// Each branch sets the view state explicitly, because a recycled row keeps whatever the
		// previous member set.
		if (pendingActions.containsKey(memberInfo)) {
			vh.progressBar.setVisibility(View.VISIBLE);
			vh.progressBar.setIndeterminate(true);
		} else {
			vh.progressBar.setVisibility(View.GONE);
		}

        // A null status is shown as empty text, so a recycled row does not keep the previous
        // member's status.
        String status = memberInfo.statusText == null ? "" : memberInfo.statusText;
        vh.statusView.setText(ElvavoEmoticonUtils.toSpannable(status, largeEmojiGetter));

		vh.bind(memberInfo);

        if (memberInfo.muted) {
            vh.mutedIcon.setVisibility(View.VISIBLE);
            vh.blockLayer.setVisibility(View.VISIBLE);
        } else {
            vh.mutedIcon.setVisibility(View.GONE);
            vh.blockLayer.setVisibility(View.GONE);
        }
		
		return convertView;
	}
	
	public void setMembers(List<MemberInfo> members) {
		setMembersWithAction(members, Action.MemberChanged);
	}
	
	public void setMembersWithAction(List<MemberInfo> members, Action action) {
		this.members = members;
		// Other actions keep their pending entries, so those rows keep their spinner.
		if (action == Action.MemberChanged || action == Action.ProfileChanged) {
			pendingActions.clear();
		}
		notifyDataSetChanged();
	}
	
	public List<MemberInfo> getMembers() {
		// Returns a copy, so callers changing it do not alter the rows shown.
		return new ArrayList<MemberInfo>(members);
	}
	
	public void putAction(MemberInfo memberInfo, Action action) {
		pendingActions.put(memberInfo, action);
	}
	
	public void putActions(List<MemberInfo> memberInfo, Action action) {
		for (MemberInfo mi : memberInfo) {
			pendingActions.put(mi, action);
		}
	}
	
	public void removeAction(MemberInfo memberInfo) {
		pendingActions.remove(memberInfo);
	}
	
	public Action getAction(MemberInfo memberInfo) {
		return pendingActions.get(memberInfo);
	}
	
	private class ViewHolder {
		private TextView nameView;
		private TextView statusView;
		private ImageView adminIcon;
		private ProgressBar progressBar;
		private ContactThumbnail thumbnail;
        private ImageView mutedIcon;
        private ImageView blockLayer;

		
		private void bindViews(View v) {
			nameView = (TextView) v.findViewById(R.id.member_name);
			statusView = (TextView) v.findViewById(R.id.member_status);
			adminIcon = (ImageView) v.findViewById(R.id.owner_admin_icon);
			progressBar = (ProgressBar) v.findViewById(R.id.member_progressbar);
			thumbnail = (ContactThumbnail) v.findViewById(R.id.contact_thumbnail_layout);
            mutedIcon = (ImageView) v.findViewById(R.id.iv_user_muted);
            blockLayer = (ImageView) v.findViewById(R.id.iv_blockLayer);
		}
		
		public void bind(MemberInfo memberInfo) {
			// The thumbnail may be absent from the layout. An avatar gets the rounded displayer
			// before it is shown, a member without one gets the default icon, and the blocked icon
			// flag comes from hasContact.
			if (thumbnail != null) {
				if (memberInfo.avatar != null) {
					memberInfo.avatar.setBitmapDisplayer(bitmapDisplayer);
					thumbnail.setProfileImage(memberInfo.avatar);
				} else {
					thumbnail.setProfileImageResource(R.drawable.default_theme_ico_elvavo_user, bitmapDisplayer);
				}
				thumbnail.setBlockedIcon(memberInfo.hasContact);
			}
		}
	}
}
