/*
 * Serves as the base for cursor-backed contact lists. Subclasses create rows tagged with a
 * ViewHolder and fill them, while bindView clears each recycled row and dispatches on the current
 * contact type. changeContactType sets the type and rescans the cursor. For each leading pinyin
 * character, it records the ids of the first and last rows and then swaps the cursor in.
 * Subclasses read these maps to place section headers.
 */
package com.elvavo.elvavo.ui.contacts;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.google.common.base.Strings;
import com.google.common.collect.Maps;
import com.elvavo.Log;
import com.elvavo.database.DBElvavoUserView;
import com.elvavo.database.ManagedObjectFactory;
import com.elvavo.elvavo.im.emoticon.EmojiImageGetter;

import java.util.Map;

/**
 * Adapts a Cursor of contacts to a contact list view
 */
public abstract class ContactAdapterBase extends CursorAdapter {
    private static final String TAG = "ContactAdapterBase";

    /**
     * Each first character in order of first appearance, upper-cased once the scan ends.
     */
    protected String sectionLetters = "";
    /**
     * True for a character not yet met in the current scan.
     */
    protected final Map<Character, Boolean> unseenLetters = Maps.newHashMap();
    protected final Map<Character, Long> firstUserIdByLetter = Maps.newHashMap();
    protected final Map<Character, Long> lastUserIdByLetter = Maps.newHashMap();
    protected final EmojiImageGetter emojiImageGetter;
    protected ContactType contactType = ContactType.NATIVE;

    public ContactAdapterBase(Context context, Cursor cursor, boolean autoRequery) {
        super(context, cursor, autoRequery);

        emojiImageGetter = new EmojiImageGetter(13, context);
    }

    private void initLetters() {
        // Marks 28 keys unseen: '*', the 26 lowercase letters and '~'.
        unseenLetters.put('*', true);
        int firstLetter = 'a';
        for (int i = 0; i < 26; i++) {
            unseenLetters.put((char) firstLetter, true);
            firstLetter++;
        }
        unseenLetters.put('~', true);
        sectionLetters = "";
    }

    private synchronized void indexLetters(Cursor cursor) {
        initLetters();

        firstUserIdByLetter.clear();

        // The starting position is saved so the scan can restore it afterwards.
        int pos = cursor.getPosition();
        if (cursor.getCount() <= 0) {
            Log.error("Cursor has no element.");
            return;
        }
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            DBElvavoUserView userView = ManagedObjectFactory.newElvavoUserView();
            userView.loadFromCursor(cursor);
            String pinyinName = userView.getPinYinName();
            if (!Strings.isNullOrEmpty(pinyinName)) {
                char letter = pinyinName.charAt(0);
                // Names are expected to start with '*', a lowercase letter or '~', since only
                // those keys have entries. Each row is loaded as an Elvavo user view whatever the
                // contact type.
                if (unseenLetters.get(letter)) {
                    firstUserIdByLetter.put(letter, userView.getId());
                    unseenLetters.put(letter, false);
                    sectionLetters += letter;
                }
                lastUserIdByLetter.put(letter, userView.getId());
            }
            cursor.moveToNext();
        }

        sectionLetters = sectionLetters.toUpperCase();
        cursor.moveToPosition(pos);
    }

    @Override
    public View newDropDownView(Context context, Cursor cursor, ViewGroup parent) {
        return newView(context, cursor, parent);
    }

    /**
     * Shares the lock with indexLetters so the type change and rescan happen together. A null or
     * closed cursor skips indexing but is still swapped in.
     */
    public synchronized void changeContactType(ContactType contactType, Cursor cursor) {
        this.contactType = contactType;
        if (cursor != null && !cursor.isClosed()) {
            indexLetters(cursor);
            cursor.moveToFirst();
        }
        super.swapCursor(cursor);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // Every bound view must carry a ViewHolder tag from creation. Clearing first removes
        // content left over from a recycled row. Contact types other than NATIVE and ELVAVO are
        // only cleared.
        ViewHolder holder = (ViewHolder) view.getTag();
        holder.clear();

        switch (contactType) {
            case NATIVE:
                fillNativeContact(holder, cursor);
                break;
            case ELVAVO:
                fillElvavoContact(holder, cursor);
                break;
        }

        view.requestLayout();
        view.invalidate();
    }

    /**
     * Receives the holder from the row's tag and a cursor already moved to that row.
     */
    protected abstract void fillElvavoContact(ViewHolder holderBase, Cursor cursor);

    protected abstract void fillNativeContact(ViewHolder holderBase, Cursor cursor);

    /**
     * Holds the views of one item in the contact list
     */
    public abstract static class ViewHolder {
        protected ViewHolder() {
        }

        /**
         * Clear all views in the viewHolder
         */
        public abstract void clear();
    }
}
