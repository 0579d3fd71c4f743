/*
 * Binds phone-contact rows, each with a checkbox, and shows an alphabetical section header above
 * the first row of each letter. A row's letter is the first character of NativeContactHelper's
 * sort key for its name. initalHeaderList walks the cursor once. For each letter still flagged
 * true in mHeaderList, it stores the first row's contact id joined with its data, then clears the
 * flag. bindView shows a header only on the row whose id and data match that stored key. Checkbox
 * state comes from a set of data strings, which setSelectedAll can fill from the whole cursor.
 * changeMethod must be given a new cursor so columns and headers are recomputed.
 */
package com.elvavo.elvavo.ui.contacts;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.elvavo.Log;
import com.elvavo.account.NativeContactHelper;
import com.elvavo.elvavo.R;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class InviteFriendsAdapter extends CursorAdapter {

    /**
     * Created in newView, stored as the view's tag and read back in bindView; contactId is
     * rewritten on every bind.
     */
    public static class ViewHolder {
        private View header;
        private TextView headerText;
        private TextView name;
        public TextView phoneNumOrEmailField;
        public CheckBox checkBox;
        public long contactId;
    }

    /**
     * Keys are 'a' to 'z' plus '~'; a flag turns false once a leader row for that character is
     * found.
     */
    private Map<Character, Boolean> mHeaderList = Maps.newHashMap();//init in genList, the boolean values are all assigned to true
    /**
     * Maps a header character to the id-plus-data key of its leader row; null when the cursor is
     * missing, closed or empty.
     */
    private Map<Character, String> mLeaderList;
    /**
     * Holds phone numbers or emails; setSelectedSet stores the caller's set itself, so later
     * changes made on either side are seen by both.
     */
    private Set<String> mSelectedSet = Sets.newHashSet();
    private int mLayout;
    /**
     * These column indices are -1 when the cursor lacks the column.
     */
    private int mContactIdCol;
    private int mDataCol;
    private int mNameCol;

    public InviteFriendsAdapter(Context context, int layout, Cursor cursor
            , boolean autoRequery) {
        super(context, cursor, autoRequery);

        genList('a');
        mLayout = layout;
        mLeaderList = Maps.newHashMap();

        if (cursor != null && !cursor.isClosed()) {
            mContactIdCol = cursor.getColumnIndex(Phone.CONTACT_ID);
            mDataCol = cursor.getColumnIndex(Phone.DATA1);
            mNameCol = cursor.getColumnIndex(Phone.DISPLAY_NAME);

            mLeaderList = initalHeaderList(mHeaderList, cursor, mContactIdCol, mNameCol, mDataCol);
        } else {
            mLeaderList = null;
        }
    }

    /**
     * Sets 26 consecutive characters from c, plus '~', to true; with 'a' that is 'a' to 'z' and
     * '~'. Also empties mLeaderList, or creates it if null.
     */
    public final void genList(int c) {

        if (mLeaderList != null) {
            mLeaderList.clear();
        } else {
            mLeaderList = Maps.newHashMap();
        }

        for (int i = 0; i < 26 + 1; i++) {
            if (i < 26) {
                mHeaderList.put((char) (c), true);
            } else if (i == 26) {
                mHeaderList.put((char) ('~'), true);
            }
            c++;
        }

    }

    public synchronized void setSelectedSet(Set<String> set) {
        mSelectedSet = set;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        if (cursor != null && !cursor.isClosed()) {
            ViewHolder cache = (ViewHolder) view.getTag();

            //set ID only for the phone number here
            long contactId = cursor.getLong(mContactIdCol);
            cache.contactId = contactId;

            String contactName = cursor.getString(mNameCol);
            String pinyin = getPinYinString(contactName);
            String contactData = cursor.getString(mDataCol);

            // Header visibility is decided only when leader rows were found.
            if (!mLeaderList.isEmpty()) {
                char c = pinyin.charAt(0);
                if (c <= 'a' && c >= 'z' && c != '~') {
                    cache.header.setVisibility(View.GONE);
                } else if ((contactId + contactData).equals(mLeaderList.get(c))) {
                    cache.header.setVisibility(View.VISIBLE);
                    if (c != '~') {
                        // Letters are shown in upper case, and '~' is shown as "#".
                        cache.headerText.setText(String.valueOf(c).toUpperCase());
                    } else {
                        cache.headerText.setText("#");
                    }
                } else {
                    cache.header.setVisibility(View.GONE);
                }
            }

            cache.name.setText(contactName);

            if (!TextUtils.isEmpty(contactData)) {
                cache.phoneNumOrEmailField.setText(contactData);
            } else {
                cache.phoneNumOrEmailField.setText("");
            }

            // Set on every bind because views are recycled, so a reused view must not keep an old
            // check state.
            cache.checkBox.setChecked(mSelectedSet.contains(contactData));
        }

    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View v = inflater.inflate(mLayout, parent, false);

        ViewHolder cache = new ViewHolder();
        try {
            cache.header = v.findViewById(R.id.section_header);
            cache.headerText = (TextView) v.findViewById(R.id.section_header_text);
            cache.name = (TextView) v.findViewById(R.id.user_name);
            cache.phoneNumOrEmailField = (TextView) v.findViewById(R.id.phone_numbrer_or_email);
            cache.checkBox = (CheckBox) v.findViewById(R.id.checkBox);
            // The checkbox neither takes focus nor clicks, so touches reach the row instead.
            cache.checkBox.setFocusable(false);
            cache.checkBox.setClickable(false);
            v.setTag(cache);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return v;
    }

    @Override
    public View newDropDownView(Context context, Cursor cursor, ViewGroup parent) {
        return newView(context, cursor, parent);
    }

    /**
     * Recomputes flags, column indices and leaders for the given cursor; it does not swap the
     * adapter's cursor itself.
     */
    public synchronized void changeMethod(Cursor c) {
        genList('a');
        mContactIdCol = c.getColumnIndex(Phone.CONTACT_ID);
        mDataCol = c.getColumnIndex(Phone.DATA1);
        mNameCol = c.getColumnIndex(Phone.DISPLAY_NAME);
        mLeaderList = initalHeaderList(mHeaderList, c, mContactIdCol, mNameCol, mDataCol);
    }

    public static Map<Character, String> initalHeaderList(Map<Character, Boolean> list, Cursor cursor, int idCol, int nameCol, int dataCol) {
        long id;
        String name, data, pinyin;
        char c;
        Map<Character, String> map = new HashMap<Character, String>();

        if (cursor != null && !cursor.isClosed()) {
            // An empty cursor yields null rather than an empty map.
            if (cursor.getCount() <= 0) {
                return null;
            } else if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    id = cursor.getLong(idCol);
                    name = cursor.getString(nameCol);
                    data = cursor.getString(dataCol);
                    pinyin = getPinYinString(name);
                    c = pinyin.charAt(0);

                    // The first row with a given character wins, and its flag is cleared so later
                    // rows are skipped; cursor order therefore decides the leaders.
                    if (list.get(c)) {
                        map.put(c, id + data);
                        list.put(c, false);
                    }
                    cursor.moveToNext();
                }
            }
        } else {
            com.elvavo.Log.e("The cursor is null or closed!");
            map = null;
        }

        return map;
    }

    public synchronized void setSelectedAll(boolean isSelect) {

        if (!isSelect) {
            com.elvavo.Log.d("Clear all selected data");
            mSelectedSet.clear();
        } else {

            Cursor cursor = this.getCursor();

            if (cursor != null && !cursor.isClosed()) {
                com.elvavo.Log.d("Select all data");

                // Guards against a -1 or out-of-range column index.
                if (mDataCol >= 0 && mDataCol < cursor.getColumnCount()) {
                    // The position is saved and restored so the scan does not move the cursor
                    // under the caller.
                    int originalPos = cursor.getPosition();
                    if (cursor.moveToFirst()) {
                        do {
                            String data = cursor.getString(mDataCol);
                            mSelectedSet.add(data);
                        } while (cursor.moveToNext());
                    }

                    //Reset the current position of cursor
                    cursor.moveToPosition(originalPos);
                } else {
                    com.elvavo.Log.e("Data col is in correct!!!");
                }

            } else {
                com.elvavo.Log.w("The cursor is released from this adapter");
            }
        }

    }

    /**
     * The first character of the returned key is the header character used by bindView and
     * initalHeaderList.
     */
    private static String getPinYinString(String name) {
        // Every name is passed on as is, so non-Latin names also get a sort key.
        return NativeContactHelper.getSortKey(name);
    }
}
