/*
 * Binds contact rows for two list modes, native contacts and Elvavo users, and supplies the
 * section data for a fast-scroll index. indexLetters reads the pinYinName column once per cursor.
 * It builds an AlphabetIndexer over the runs of first letters and a map from each section to its
 * first row. The SectionIndexer methods answer from these and fall back to the raw index when they
 * are absent. Headers depend on the base class's firstUserIdByLetter, which only changeContactType
 * fills, so no header shows until that call.
 */
package com.elvavo.elvavo.ui.contacts;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AlphabetIndexer;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.google.common.base.Strings;
import com.elvavo.Log;
import com.elvavo.database.DBElvavoUserView;
import com.elvavo.database.DBNativeContact;
import com.elvavo.database.ManagedObjectFactory;
import com.elvavo.elvavo.R;
import com.elvavo.elvavo.im.emoticon.ElvavoEmoticonUtils;
import com.elvavo.elvavo.utils.ContactUtils;
import com.elvavo.elvavo.utils.media.image.ContactThumbnail;
import com.elvavo.elvavo.utils.media.image.Gender;
import com.elvavo.elvavo.utils.media.image.ImageHolder;
import com.elvavo.elvavo.utils.media.image.ImageRadius;
import com.elvavo.elvavo.utils.media.image.ElvavoRoundedBitmapDisplayer;
import com.elvavo.elvavo.utils.media.image.MemberType;
import com.nostra13.universalimageloader.core.display.BitmapDisplayer;

import java.util.TreeMap;

public class ContactAdapter extends ContactAdapterBase implements SectionIndexer {
    private static final String TAG = "ContactAdapter";
    /**
     * Maps a section index to the list position of its first row. It is null after a null or empty
     * cursor.
     */
    private TreeMap<Integer, Integer> sectionPositions;
    /**
     * Null in the same cases as sectionPositions. Then getSections returns null and the other two
     * indexer methods return their argument.
     */
    private AlphabetIndexer sectionIndexer;
    /**
     * When true, no row shows a section header or the featured icon.
     */
    private boolean hideSectionHeaders = false;
    //shared display option between all imageview
    private BitmapDisplayer bitmapDisplayer;

    public ContactAdapter(Context context, Cursor c, boolean autoRequery) {
        super(context, c, autoRequery);

        bitmapDisplayer = new ElvavoRoundedBitmapDisplayer(ImageRadius.ContactListIcon.getRadius(context));

        indexLetters(c);
    }

    /**
     * The base class update runs first: it re-indexes the base letter maps and swaps the cursor.
     * This class's section index is then rebuilt from the same cursor.
     */
    public void changeContactType(ContactType contactType, Cursor cursor) {
        super.changeContactType(contactType, cursor);
        indexLetters(cursor);
    }

    private void indexLetters(Cursor c) {
        if (c == null || !c.moveToFirst()) {
            Log.warn("The provided cursor is empty!");
            sectionIndexer = null;
            sectionPositions = null;
            return;
        }

        final int pinyinColumn = c.getColumnIndex("pinYinName");
        final StringBuilder sb = new StringBuilder();
        /*
            Collect the section letters
         */
        do {
            final String pinyinName = c.getString(pinyinColumn);
            if (TextUtils.isEmpty(pinyinName)) {
                // An empty name adds no section letter.
                Log.wtf("User with empty name");
            } else {
                char firstChar = pinyinName.toUpperCase().charAt(0);
                // A letter is appended only when it differs from the last one appended, giving one
                // character per run. For names "an", "bo", "bi", "ce" the alphabet is "ABC". A
                // letter that comes back after another letter is appended again.
                if ((sb.length() == 0) || (sb.charAt(sb.length() - 1) != firstChar)) {
                    sb.append(firstChar);
                }
            }
        } while (c.moveToNext());

        sectionIndexer = new AlphabetIndexer(c, pinyinColumn, sb);
        sectionPositions = new TreeMap<Integer, Integer>();

        // Positions are walked from last to first, so each section ends up holding its lowest
        // position. With sections [0,0,1,1,1] the map becomes {0:0, 1:2}.
        for (int i = c.getCount() - 1; i >= 0; i--) {
            try {
                Integer section = sectionIndexer.getSectionForPosition(i);
                sectionPositions.put(section, i);
            } catch (Exception e) {
                Log.error("Error on setting section to position!", e);
                // A position the indexer cannot place is filed under section 0.
                sectionPositions.put(0, i);
            }
        }

        for (Integer section : sectionPositions.keySet()) {
            int position = sectionPositions.get(section);
            sectionPositions.put(section, position);
        }
    }

    public void setHideSectionHeaders(boolean hideSectionHeaders) {
        this.hideSectionHeaders = hideSectionHeaders;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.contact_list_item, parent, false);

        ContactAdapterViewHolder holder = new ContactAdapterViewHolder();
        holder.bindViews(view);
        // bindView in the base class reads this tag back and casts it to ViewHolder.
        view.setTag(holder);

        return view;
    }

    @Override
    protected void fillNativeContact(ViewHolder holderBase, Cursor cursor) {
        Log.debug(TAG, "fill Native contact");
        if (!(holderBase instanceof ContactAdapterViewHolder)) {
            return;
        }

        ContactAdapterViewHolder holder = (ContactAdapterViewHolder) holderBase;
        // Native rows carry no status, so contactId is null.
        holder.contactId = null;

        DBNativeContact nativeContact = ManagedObjectFactory.newNativeContact();

        // The contact is loaded from the cursor only when getId() of the new object is negative.
        if (nativeContact.getId() < 0) {
            nativeContact.loadFromCursor(cursor);
        }

        // The flag is shown when at least one Elvavo user shares this contact id. INVISIBLE keeps
        // its space in the layout. This runs a query for every bound row.
        if (ManagedObjectFactory.ElvavoUser.listElvavoUsers(
                nativeContact.getContactId(), null, null).size() > 0) {
            holder.elvavoFlag.setVisibility(View.VISIBLE);
        } else {
            holder.elvavoFlag.setVisibility(View.INVISIBLE);
        }
        String pinyinName = nativeContact.getPinYinName();

        holder.featuredIcon.setVisibility(View.GONE);
        if (!Strings.isNullOrEmpty(pinyinName)) {
            char letter = pinyinName.charAt(0);
            Long firstId = firstUserIdByLetter.get(letter);
            // A header shows only on the first row for its letter, matched by id against
            // firstUserIdByLetter. The lookup uses the raw first character, not an upper-cased
            // one. '*' shows the featured icon instead of a header, '~' is labelled "#", and any
            // other letter is shown upper-cased.
            if (firstId != null && firstId == nativeContact.getId() && !hideSectionHeaders) {
                holder.sectionHeaderView.setVisibility(View.VISIBLE);
                switch (letter) {
                    case '*':
                        holder.sectionHeaderView.setVisibility(View.GONE);
                        holder.featuredIcon.setVisibility(View.VISIBLE);
                        break;
                    case '~':
                        holder.sectionHeaderView.setText("#");
                        break;
                    default:
                        holder.sectionHeaderView.setText(String.valueOf(letter).toUpperCase());
                }
            } else {
                holder.sectionHeaderView.setVisibility(View.GONE);
            }
        } else {
            holder.sectionHeaderView.setVisibility(View.GONE);
        }
        // Native rows show no thumbnail. The status line shows the contact id only while logging
        // is enabled.
        holder.thumbnail.setVisibility(View.GONE);
        if (Log.isLogEnabled()) {
            holder.statusText.setVisibility(View.VISIBLE);
            holder.statusText.setText("Contact Id:" + nativeContact.getContactId());
        } else {
            holder.statusText.setVisibility(View.GONE);
        }
        holder.nameText.setText(ElvavoEmoticonUtils.toSpannable(nativeContact.getDisplayName(),
                emojiImageGetter));
    }

    @Override
    protected void fillElvavoContact(ViewHolder holderBase, Cursor cursor) {
        Log.debug(TAG, "fill Elvavo contact");
        if (!(holderBase instanceof ContactAdapterViewHolder)) {
            return;
        }

        ContactAdapterViewHolder holder = (ContactAdapterViewHolder) holderBase;

        holder.statusText.setVisibility(View.VISIBLE);
        DBElvavoUserView elvavoUser = ManagedObjectFactory.newElvavoUserView();
        elvavoUser.loadFromCursor(cursor);

        // Unlike native rows, the flag is removed from the layout with GONE.
        holder.elvavoFlag.setVisibility(View.GONE);
        String pinyinName = elvavoUser.getPinYinName();

        holder.featuredIcon.setVisibility(View.GONE);
        if (!Strings.isNullOrEmpty(pinyinName)) {
            char letter = pinyinName.charAt(0);
            Long firstId = firstUserIdByLetter.get(letter);
            // Same header rule as for native rows, keyed by the Elvavo user's id.
            if (firstId != null && firstId == elvavoUser.getId() && !hideSectionHeaders) {
                holder.sectionHeaderView.setVisibility(View.VISIBLE);
                switch (letter) {
                    case '*':
                        holder.sectionHeaderView.setVisibility(View.GONE);
                        holder.featuredIcon.setVisibility(View.VISIBLE);
                        break;
                    case '~':
                        holder.sectionHeaderView.setText("#");
                        break;
                    default:
                        holder.sectionHeaderView.setText(String.valueOf(letter).toUpperCase());
                }
            } else {
                holder.sectionHeaderView.setVisibility(View.GONE);
            }
        } else {
            holder.sectionHeaderView.setVisibility(View.GONE);
        }
        holder.nameText.setText(ElvavoEmoticonUtils.toSpannable(elvavoUser.getDisplayName(),
                emojiImageGetter));
        // In Elvavo rows, contactId holds the user's status text. A null status hides the status
        // line.
        holder.contactId = elvavoUser.getStatus();
        if (holder.contactId != null) {
            // The status is cut by truncate with a limit of 50 before emoticons become images.
            holder.statusText.setText(ElvavoEmoticonUtils.toSpannable(
                    ElvavoEmoticonUtils.truncate(holder.contactId, 50), emojiImageGetter));
        } else {
            holder.statusText.setVisibility(View.GONE);
        }
        holder.thumbnail.setVisibility(View.VISIBLE);

        // The gender's icon goes into the ImageHolder along with the profile image URL built from
        // the user's jid and contact id.
        Gender gender = Gender.fromIndex(elvavoUser.getGender());

        holder.setProfileImage(new ImageHolder(
                ContactUtils.getProfileImageUrl(elvavoUser.getJid(), elvavoUser.getContactId()), null, true, null, gender.getIcon()
        ));
        holder.setBlockedIcon(elvavoUser.isBlocked());
        // Every Elvavo row gets MemberType.NULL.
        holder.setSocialIcon(MemberType.NULL);
    }

    @Override
    public int getPositionForSection(int i) {
        // Without a map, the section index itself is returned as the position.
        if (sectionPositions == null || sectionPositions.isEmpty()) return i;

        Integer position = sectionPositions.get(i);
        // A section with no entry resolves to the next higher section's row, or to the last
        // section's row when none is higher. Section 0 resolves to the first section's row. With
        // entries {0:0, 2:5}, sections 1 and 3 both give 5.
        if (position == null) {
            if (i == 0) {
                return sectionPositions.get(sectionPositions.firstKey());
            } else {
                Integer higher = sectionPositions.higherKey(i);
                if (higher == null) {
                    return sectionPositions.get(sectionPositions.lastKey());
                } else {
                    return sectionPositions.get(higher);
                }
            }
        }
        return position;
    }

    @Override
    public Object[] getSections() {
        if (sectionIndexer == null) return null;

        // Cloning keeps the indexer's own array unchanged while a final "~" is relabelled "#". For
        // the alphabet "AB~" the sections shown are A, B and #.
        Object[] sectionObjects = sectionIndexer.getSections().clone();
        if (sectionObjects != null && sectionObjects.length > 0) {
            if ("~".equals(sectionObjects[sectionObjects.length - 1])) {
                sectionObjects[sectionObjects.length - 1] = "#";
            }
        }
        return sectionObjects;
    }

    @Override
    public int getSectionForPosition(int i) {
        if (sectionIndexer == null) return i;

        int sectionForPosition;
        try {
            sectionForPosition = sectionIndexer.getSectionForPosition(i);
        } catch (Exception e) {
            Log.error("Error on getting section for position", e);
            sectionForPosition = i;
        }

        return sectionForPosition;
    }

    /**
     * bindViews must run before clear or any fill method, since the text views and flag are used
     * without null checks. Only the thumbnail is checked for null.
     */
    public class ContactAdapterViewHolder extends ViewHolder {
        private ImageView featuredIcon;
        private TextView sectionHeaderView;
        private TextView nameText;
        private TextView statusText;
        private ImageView elvavoFlag;
        private ContactThumbnail thumbnail;
        private String contactId;

        /**
         * Clears all views in the viewHolder
         */
        public void clear() {
            // Only the flag, texts, contactId and images are reset here. Each fill method sets the
            // section header and featured icon itself.
            elvavoFlag.setVisibility(View.INVISIBLE);
            nameText.setText("");
            statusText.setText("");
            contactId = "";
            thumbnail.clearImages();
        }

        public void bindViews(View view) {
            sectionHeaderView = (TextView) view.findViewById(R.id.left_section_header_text);
            featuredIcon = (ImageView) view.findViewById(R.id.featured_friends_icon);
            nameText = (TextView) view.findViewById(R.id.name);
            statusText = (TextView) view.findViewById(R.id.status);
            elvavoFlag = (ImageView) view.findViewById(R.id.elvavo_flag);
            thumbnail = (ContactThumbnail) view.findViewById(R.id.contact_thumbnail_layout);
            clear();
        }

        public void setBlockedIcon(boolean blocked) {
            // Layouts without the thumbnail view skip these icon updates.
            if (thumbnail != null) {
                thumbnail.setBlockedIcon(blocked);
            }
        }

        public void setSocialIcon(MemberType memberType) {
            if (thumbnail != null) {
                thumbnail.setSocialIcon(memberType);
            }
        }

        public void setProfileImage(ImageHolder holder) {
            //assign page specific bitmap displayer
            if (thumbnail != null) {
                // Every row's image uses the adapter's single displayer, rounded to the
                // contact-list icon radius.
                holder.setBitmapDisplayer(bitmapDisplayer);
                thumbnail.setProfileImage(holder);
            }
        }
    }
}
