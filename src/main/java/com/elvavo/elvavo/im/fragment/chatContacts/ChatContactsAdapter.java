/*
 * Binds a cursor of contacts to list rows and gives the list fast-scroll sections. indexLetters
 * runs on construction and after every changeContactType. It reads the pinYinName column and
 * builds an AlphabetIndexer plus maps from each section to its first row, and getSections,
 * getPositionForSection and getSectionForPosition answer from that state. newView inflates a row
 * and stores a ChatContactsAdapterViewHolder as its tag, and fillElvavoContact fills that holder.
 * It marks the checkbox through FragmentFunctionsInterface and shows a letter header only on the
 * first user for each letter.
 */
package com.elvavo.elvavo.im.fragment.chatContacts;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AlphabetIndexer;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.google.common.base.Strings;
import com.elvavo.Log;
import com.elvavo.database.DBElvavoUserView;
import com.elvavo.database.ManagedObjectFactory;
import com.elvavo.elvavo.R;
import com.elvavo.elvavo.im.emoticon.ElvavoEmoticonUtils;
import com.elvavo.elvavo.ui.contacts.ContactAdapterBase;
import com.elvavo.elvavo.ui.contacts.ContactType;
import com.elvavo.elvavo.utils.media.MediaUrl;
import com.elvavo.elvavo.utils.media.image.ContactThumbnail;
import com.elvavo.elvavo.utils.media.image.Gender;
import com.elvavo.elvavo.utils.media.image.ImageHolder;
import com.elvavo.elvavo.utils.media.image.ImageRadius;
import com.elvavo.elvavo.utils.media.image.ElvavoRoundedBitmapDisplayer;
import com.elvavo.type.UserProfile;
import com.nostra13.universalimageloader.core.display.BitmapDisplayer;

import java.lang.ref.WeakReference;
import java.util.TreeMap;

public class ChatContactsAdapter extends ContactAdapterBase implements SectionIndexer {
	private static final String logTag = ChatContactsAdapter.class.getSimpleName();

	private FragmentFunctionsInterface functionsInterface;
	private AlphabetIndexer alphabetIndexer;
	private boolean showCheckBoxes;
    /**
     * Read only while a row is bound, so a change shows on rows bound after the setter is called.
     */
    private boolean sectionHeadersHidden = false;
	/**
	 * Maps each section index to the lowest row position in that section; null when the cursor was
	 * null or empty.
	 */
	private TreeMap<Integer, Integer> positionBySection;
	private SparseIntArray sectionIndexMap;
	/**
	 * The sections that have rows, in ascending order; sectionIndexMap maps each one to its rank
	 * in this array.
	 */
	private int[] sectionKeys;
	/**
	 * Created on the first image load and then shared by every row's holder.
	 */
	private BitmapDisplayer roundedDisplayer = null;

    public ChatContactsAdapter(Context aContext, Cursor cursor, boolean autoRequery, boolean showCheckBoxes) {
        super(aContext, cursor, autoRequery);
        this.showCheckBoxes = showCheckBoxes;
        indexLetters(cursor);
    }

	
	@Override
	public Object[] getSections() {
		if (alphabetIndexer == null) { return null; }
		
		// Cloned so that relabelling the last entry does not change the array held by the indexer.
		Object[] result = alphabetIndexer.getSections().clone();
		
		if (result != null) {
			// A trailing "~" section is shown as "#", the same label fillElvavoContact puts on "~"
			// headers.
			if (result.length > 0 
					&& "~".equals(result[result.length-1])){
				result[result.length-1] = "#";
			}
		}
		return result;
	}

	@Override
	public int getPositionForSection(int sectionIndex) {
		Log.debug(logTag, "section: " + sectionIndex);
		
		// With no index, the section number is used as the position.
		if (positionBySection == null || positionBySection.isEmpty()) {
			return sectionIndex;
		}
		
		Integer position = positionBySection.get(sectionIndex);
		// A section with no entry takes the next higher section's first row. For example, with
		// {0→0, 2→5, 4→9}, section 3 gives 9, and section 6 falls back to the last key 4 and also
		// gives 9.
		if (position == null) {
			if (sectionIndex == 0) {
				//if sectionIndex is 0, then take the first value in the positionBySection map
				position = positionBySection.get(positionBySection.firstKey());
			} else {
				//find the next section in the positionBySection map, if there's one return its position.
				Integer nextSectionIndex = positionBySection.higherKey(sectionIndex);
				if (nextSectionIndex == null) {
					//if there's no next section then the position should be last section of the positionBySection map.
					nextSectionIndex = positionBySection.lastKey();
				}
				position = positionBySection.get(nextSectionIndex);
			}
		}
		return position;
	}

	@Override
	public int getSectionForPosition(int position) {
		// Without an indexer, positions double as section numbers.
		if (alphabetIndexer == null) { return position; }
		int section = position;

		try {
			// On failure the error is logged and the position itself is returned.
			section = alphabetIndexer.getSectionForPosition(position);
		} catch (Exception e) {
			Log.error("Error on getting section!!", e);
		}

		return section;
	}

    public void setFunctionsInterface(FragmentFunctionsInterface functionsInterface) {
        this.functionsInterface = functionsInterface;
    }

    @Override
    public void changeContactType(ContactType contactType, Cursor cursor){
        super.changeContactType(contactType, cursor);
        // The base class swaps the cursor, so the sections are rebuilt from the new one.
        indexLetters(cursor);
    }

	private void indexLetters(Cursor cursor) {		
		// Clearing every field makes the three section methods use their fallbacks.
		if (cursor == null || !cursor.moveToFirst()) {
			Log.info("The provided cursor is empty!");
			this.alphabetIndexer = null;
            this.sectionKeys = null;
			this.sectionIndexMap = null;
			this.positionBySection = null;
			return;
		}

        int nameIndexCol = cursor.getColumnIndex("pinYinName");
        // Without a pinYinName column the method returns and leaves any earlier index state as it
        // was.
        if(nameIndexCol == -1) {
            Log.debug(logTag, "nameIndexCol is -1. Return");
            return;
        }

        StringBuilder indexString = new StringBuilder();
        do {
            String nameIdx = cursor.getString(nameIndexCol);
            // Empty names add nothing to the alphabet but still count as rows below.
            if (TextUtils.isEmpty(nameIdx)) {
                Log.warn("User with empty name");
                continue;
            }
            nameIdx = nameIdx.toUpperCase();

            char firstChar = nameIdx.charAt(0);
            int strLen = indexString.length();
            // Only repeats of the previous letter are dropped, so the alphabet follows cursor
            // order. For example, "ann", "bob", "bea", "al" yield "ABA".
            boolean isConsecutiveDuplicate = strLen != 0 && indexString.charAt(strLen-1) == firstChar;

            if(!isConsecutiveDuplicate){
                indexString.append(firstChar);
            }
        } while (cursor.moveToNext());

        // The collected letters serve as the indexer's alphabet, so each distinct run becomes one
        // section.
        this.alphabetIndexer = new AlphabetIndexer(cursor, nameIndexCol, indexString);
        this.positionBySection = new TreeMap<Integer, Integer>();
        this.sectionIndexMap = new SparseIntArray();

        int n = cursor.getCount();
        // Walking from the last row to the first means each put overwrites with a smaller
        // position. For example, rows 0–2 in section 0 and rows 3–4 in section 1 leave {0→0, 1→3}.
        for(int i = n - 1; i >= 0; i--){
            try {
                positionBySection.put(alphabetIndexer.getSectionForPosition(i), i);
            } catch (Exception e) {
                Log.error("Error on setting section to position!", e);
                // A row whose section cannot be found is filed under section 0.
                positionBySection.put(0, i);
            }
        }

        int indexIdx = 0;

        // TreeMap keys iterate in ascending order. For example, keys {0, 2, 4} give sectionKeys
        // [0, 2, 4] and ranks 0, 1 and 2.
        this.sectionKeys = new int[positionBySection.keySet().size()];
        for(Integer sectionKey : positionBySection.keySet()) {
            sectionIndexMap.put(sectionKey, indexIdx);
            this.sectionKeys[indexIdx] = sectionKey;
            indexIdx++;
        }

        for(Integer sectionKey : positionBySection.keySet())
            positionBySection.put(sectionKey, positionBySection.get(sectionKey));
    }

    @Override
	public View newView(Context context, Cursor c, ViewGroup parent) {
        Log.verbose(logTag, "new View");

        // Inflate the view.
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        // Passing false keeps the row detached and uses the parent only for layout parameters.
        View contactListItem = layoutInflater.inflate(R.layout.contact_list_item, parent, false);
        ChatContactsAdapterViewHolder viewHolder = new ChatContactsAdapterViewHolder();
        // bindViews finds the child views and sets the holder as the row's tag.
        viewHolder.bindViews(contactListItem, showCheckBoxes);
        return contactListItem;
    }

	/**
	 * Native contacts get no content from this adapter.
	 */
	@Override
	protected void fillNativeContact(ContactAdapterBase.ViewHolder holder, Cursor c){
        // do nothing
    }

	@Override
	public void fillElvavoContact(final ContactAdapterBase.ViewHolder holderBase, Cursor cursor) {
        Log.verbose(logTag, "fill Elvavo contact");
        // Any other holder type is left untouched.
        if (!(holderBase instanceof ChatContactsAdapterViewHolder)) {
            return;
        }
        final ChatContactsAdapterViewHolder holder = (ChatContactsAdapterViewHolder) holderBase;
        // A new user view is loaded for each bind and kept on the holder along with its contact
        // id.
        final DBElvavoUserView userView = ManagedObjectFactory.newElvavoUserView();
        userView.loadFromCursor(cursor);

        holder.userId = userView.getContactId();

        holder.statusText.setVisibility(View.VISIBLE);
        String statusText = userView.getStatus();
        // A null status or name is shown as empty text.
        if (statusText == null) {
            statusText = "";
        }
        holder.statusText.setText(ElvavoEmoticonUtils.toSpannable(statusText, emojiImageGetter));

        String nameText = userView.getDisplayName();

        if (nameText == null) {
            nameText = "";
        }

        holder.nameText.setText(ElvavoEmoticonUtils.toSpannable(nameText, emojiImageGetter));
        String pinyinName = userView.getPinYinName();
        holder.userView = userView;
        Gender userGender = Gender.fromIndex(userView.getGender());
        MediaUrl mediaUrl = new MediaUrl(userView.getJid());
        // The image request carries the profile thumbnail url and the gender's icon, and the
        // blocked flag sets the thumbnail's blocked icon.
        bindImage(holder, new ImageHolder(mediaUrl.getImageUrl(UserProfile.ProfileImageType.profile_thumbnail),
                null, true, null, userGender.getIcon()), userView.isBlocked());

        if (functionsInterface != null) {
            // checking to see if this Elvavo contact is marked
            ContactUtil contactUtil = functionsInterface.getContactUtil(holder.userId, ContactType.ELVAVO);
            // Only a selected contact changes the box here; clear() is what unchecks it. The
            // ContactUtil gets a weak reference to this row's box, so it does not keep the row
            // view alive.
            if (contactUtil != null){
                holder.checkBox.setChecked(true);
                contactUtil.checkBox = new WeakReference<>(holder.checkBox);
            }
        }

        //Set Featured Friends Section
        holder.featuredIcon.setVisibility(View.GONE);
        // The header appears only on the row whose id matches the first user id stored for its
        // pinyin first letter, and never while headers are hidden. The lookup uses the letter as
        // stored, not upper-cased.
        if(!Strings.isNullOrEmpty(pinyinName) && firstUserIdByLetter.get(pinyinName.charAt(0)) != null
                && firstUserIdByLetter.get(pinyinName.charAt(0)).longValue() == userView.getId()
                && !sectionHeadersHidden) {
            holder.sectionHeader.setVisibility(View.VISIBLE);
            char headerLetter = pinyinName.charAt(0);
            switch(headerLetter) {
                // Rows starting with '*' show the featured icon instead of a letter header.
                case '*':
                    holder.sectionHeader.setVisibility(View.GONE);
                    holder.featuredIcon.setVisibility(View.VISIBLE);
                    break;
                case '~':
                    holder.sectionHeader.setText("#");
                    break;
                default:
                    holder.sectionHeader.setText(String.valueOf(headerLetter).toUpperCase());

            }
        } else {
            // The header is hidden here because rows are reused and may still show one from an
            // earlier bind.
            holder.sectionHeader.setVisibility(View.GONE);
        }
	}

	private void bindImage(final ChatContactsAdapterViewHolder holder,
			              final ImageHolder mediaContainer, boolean blocked) {
        holder.loadProfileImage(mediaContainer);
        holder.setBlocked(blocked);
	}

	/**
	 * Strangers use the same row layout as Elvavo contacts.
	 */
	@Override
	public View newDropDownView(Context context, Cursor cursor, ViewGroup parent) {
		// Builds the drop-down row with newView, so it gets a bound holder as its tag.
		View view = newView(context, cursor, parent);
		
		return view;
	}

	/**
	 * Returns the selection record for a contact, or null when that contact is not selected.
	 */
	public static interface FragmentFunctionsInterface {
        public ContactUtil getContactUtil(long contactId, ContactType contactType);
	}

	public class ChatContactsAdapterViewHolder extends ContactAdapterBase.ViewHolder {

        public TextView sectionHeader;
        public TextView nameText;
        public TextView statusText;
        public CheckBox checkBox;
        public DBElvavoUserView userView;
        public long userId;
        private ContactThumbnail thumbnail;
        private ImageView featuredIcon;

        /**
         * Resets the texts, the blocked icon and the checkbox; the featured icon and the profile
         * image are left as they are.
         */
        @Override
        public void clear() {
            sectionHeader.setText("");
            nameText.setText("");
            statusText.setText("");
            userView = null;
            setBlocked(false);
            checkBox.setChecked(false);
        }

        public void bindViews(View view, boolean showCheckBoxes) {
            sectionHeader = (TextView) view.findViewById(R.id.left_section_header_text);
            nameText = (TextView) view.findViewById(R.id.name);
            statusText = (TextView) view.findViewById(R.id.status);
            checkBox = (CheckBox) view.findViewById(R.id.check_multiple_icon);
            // Checkbox visibility is fixed when the row is inflated, from the flag passed to the
            // adapter.
            if (showCheckBoxes) {
                checkBox.setVisibility(View.VISIBLE);
            } else {
                checkBox.setVisibility(View.GONE);
            }

            // The Elvavo flag is always hidden in this list.
            view.findViewById(R.id.elvavo_flag).setVisibility(View.GONE);

            thumbnail = (ContactThumbnail) view.findViewById(R.id.contact_thumbnail_layout);
            featuredIcon = (ImageView) view.findViewById(R.id.featured_friends_icon);
            view.setTag(this);
        }

        public void setBlocked(boolean blocked) {
            // Skipped when the layout has no thumbnail view.
            if (thumbnail != null) {
                thumbnail.setBlockedIcon(blocked);
            }
        }

        public void loadProfileImage(ImageHolder mediaContainer) {
            // Assigns the adapter's field, not a holder field, so all rows reuse one displayer
            // sized for contact list icons.
            if (roundedDisplayer == null) {
                roundedDisplayer = new ElvavoRoundedBitmapDisplayer(ImageRadius.ContactListIcon.getRadius(mContext));
            }
            mediaContainer.setBitmapDisplayer(roundedDisplayer);
            thumbnail.setProfileImage(mediaContainer);
        }
    }

    /**
     * Takes effect for rows bound after this call.
     */
    public void setSectionHeadersHidden(boolean sectionHeadersHidden) {
        this.sectionHeadersHidden = sectionHeadersHidden;
    }
}
