package com.elvavo.database;

import android.database.Cursor;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.google.common.base.Strings;
import com.elvavo.utils.ElvavoServiceExecutor;
import com.elvavo.utils.ElvavoStringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Builds cursors over the app's tables and views. Every query goes through queryTable, and any
 * selection built here is raw SQL apart from the "?" placeholders.
 */
public class ElvavoCursorFactory extends CursorFactory {
    private static final String[] projection;

    static {
        // One slot larger than columnNames, because index 0 holds the aggregate _id and the
        // table's own columns follow it.
        projection = new String[DBNativeContact.columnNames.length + 1];
        // With the GROUP BY in queryNativeContacts, each group returns one row whose _id is the
        // smallest in that group. The alias keeps the column named _id, which Android cursor
        // adapters require.
        projection[0] = "MIN(_id) AS _id";
        System.arraycopy(DBNativeContact.columnNames, 0, projection, 1, DBNativeContact.columnNames.length);
    }

    public enum SearchNameType {
        elvavoName,
        displayName
    }

    /**
     * Each non-null filter is joined with AND. Null or empty exclusion lists add no clause, and a
     * null nameType or key skips the name match.
     */
    public static Cursor queryElvavoUsers(List<Long> exceptContactIds, List<String> exceptJids,
                                         SearchNameType nameType, String key, String domain,
                                         String orderBy, String limit) {
        StringBuilder selectionBuilder = new StringBuilder();
        String[] selectionArgs = null;

        if (exceptContactIds != null && !exceptContactIds.isEmpty()) {
            for (int i = 0; i < exceptContactIds.size(); i++) {
                // Ids are written as quoted literals, so [3, 7] becomes contactId NOT IN
                // ('3','7').
                if (i == 0) selectionBuilder.append("contactId").append(" NOT IN (");
                else selectionBuilder.append(',');
                selectionBuilder.append("'").append(exceptContactIds.get(i)).append("'");
            }
            selectionBuilder.append(')');
        }
        if (exceptJids != null && !exceptJids.isEmpty()) {
            for (int i = 0; i < exceptJids.size(); i++) {
                if (i == 0) {
                    // AND is added only when an earlier clause exists, so the selection never
                    // starts with AND.
                    if (selectionBuilder.length() > 0)
                        selectionBuilder.append(" AND ");
                    selectionBuilder.append("jid").append(" NOT IN (");
                } else
                    selectionBuilder.append(',');
                // Quotes are doubled so that a jid cannot end the SQL literal
                selectionBuilder.append("'").append(String.valueOf(exceptJids.get(i)).replace("'", "''")).append("'");
            }
            selectionBuilder.append(')');
        }
        if (nameType != null && key != null) {
            if (selectionBuilder.length() > 0)
                selectionBuilder.append(" AND ");
            // The enum constant name is used directly as a column name, so every SearchNameType
            // constant must match a column of ElvavoUserView. The key is bound and wrapped in %, so
            // "an" matches any name containing "an".
            selectionBuilder.append(nameType.name() + " like ?");
            selectionArgs = new String[]{"%" + key + "%"};
        }

        if (domain != null) {
            if (selectionBuilder.length() > 0) selectionBuilder.append(" AND ");
            // Only jids ending in "@" followed by the domain match.
            selectionBuilder.append("jid").append(" like '%@").append(domain.replace("'", "''")).append("'");
        }

        // pinYinName ASC is the default order when the caller gives none.
        if (orderBy == null) orderBy = "pinYinName ASC";

        return queryTable(ElvavoTable.ElvavoUserView, null,
                selectionBuilder.toString(), selectionArgs, null, null, orderBy, limit);
    }

    /**
     * Every chat room, the most recently updated first.
     */
    public static Cursor queryChatRoom() {
        return queryTable(ElvavoTable.ChatRoom, null, null, null, null, null, "lastUpdate DESC", null);
    }

    /**
     * Returns one row per distinct displayName, phoneSetVersion and emailSetVersion. Rows with _id
     * -1 are always excluded, and a caller's selection is ANDed in front of that test.
     */
    public static Cursor queryNativeContacts(String orderBy, String limit, String selection,
                                             String[] selectionArgs) {
        // Order
        if (orderBy == null) orderBy = "pinYinName ASC";
        // Condition
        selection = TextUtils.isEmpty(selection) ?
                "_id!= -1" :
                "(" + selection + ") AND _id!= -1";

        return queryTable(ElvavoTable.NativeContact, projection, selection, selectionArgs,
                "displayName,phoneSetVersion,emailSetVersion",
                null, orderBy, limit);
    }

    /**
     * Address book data rows (contact id, display name, data1) of the given mime types, leaving
     * out the contacts in exceptContactIds.
     */
    public static Cursor queryNativeContactInfo(String[] mimeTypes, String sortOrder, Set<Long> exceptContactIds) {
        StringBuilder selection = new StringBuilder();
        List<String> selectionArgs = new ArrayList<>();

        selection.append(ContactsContract.Data.MIMETYPE).append(" IN (");
        for (int i = 0; i < mimeTypes.length; i++) {
            selection.append(i == 0 ? "?" : ",?");
            selectionArgs.add(mimeTypes[i]);
        }
        selection.append(')');

        if (exceptContactIds != null && !exceptContactIds.isEmpty()) {
            selection.append(" AND ").append(ContactsContract.Data.CONTACT_ID).append(" NOT IN (");
            boolean first = true;
            for (Long contactId : exceptContactIds) {
                selection.append(first ? "?" : ",?");
                selectionArgs.add(String.valueOf(contactId));
                first = false;
            }
            selection.append(')');
        }

        String[] projection = new String[]{ContactsContract.Data._ID, ContactsContract.Data.CONTACT_ID,
                ContactsContract.Data.DISPLAY_NAME, ContactsContract.Data.DATA1};
        return ElvavoServiceExecutor.getContext().getContentResolver().query(ContactsContract.Data.CONTENT_URI, projection,
                selection.toString(), selectionArgs.toArray(new String[selectionArgs.size()]), sortOrder);
    }

    /**
     * filterType is a raw SQL fragment whose placeholders are bound from args. Profiles whose jid
     * also appears in the ElvavoUser table are always excluded.
     */
    public static Cursor querySuggestedProfiles(String filterType, String[] args,
                                                String sortOrder, String limit) {
        StringBuilder where = new StringBuilder();

        if (!Strings.isNullOrEmpty(filterType)) {
            where.append("(").append(filterType).append(") AND ");
        }

        // Exclude elvavo users
        where.append(ElvavoTable.SuggestedProfile.getTableName()).append(".")
                .append("jid")
                .append(" NOT IN ( SELECT ").append("jid")
                .append(" FROM ").append(ElvavoTable.ElvavoUser.getTableName())
                .append(" )");

        return queryTable(ElvavoTable.SuggestedProfile, null,
                where.toString(),
                args, null, null, sortOrder, limit);
    }

    /**
     * The jid is normalized before matching. The cursor is returned already moved to its first
     * row, which has the lowest contactId; the caller must close it and check the row count before
     * reading.
     */
    static Cursor findUserByJid(String jid) {
        final String[] selectionArgs = new String[] {ElvavoStringUtils.normalizeJid(jid)};
        Cursor c = queryTable(ElvavoTable.ElvavoUser, null, "jid=?", selectionArgs, null, null, "contactId ASC", null);
        if (c != null && !c.isClosed()) {
            c.moveToFirst();
        }
        return c;
    }

    /**
     * Returns the users of one contact, ordered by jid, with the cursor on the first row. A
     * non-null forJid matches that jid alone, and exceptJid is then ignored.
     */
    static Cursor queryUserByContact(final long contactId, List<String> exceptJid, String forJid) {
        StringBuilder selectionBuilder = new StringBuilder();
        String[] selectionArgs = null;

        selectionBuilder.append("contactId = ").append(contactId);

        //If forJid is set, find those user with the same forJid and ignore the exceptJid
        //if forJid is not set, those user with different jid other than the exceptJid's will return
        selectionBuilder.append(" AND ").append("jid");

        if (forJid != null) {
            selectionBuilder.append("=?");
            selectionArgs = new String[] {forJid};
        } else {

            if (exceptJid != null && exceptJid.size() != 0) {
                selectionBuilder.append(" NOT IN (");
                StringBuilder jidInString = new StringBuilder();

                for (String jid : exceptJid) {
                    // Every quoted entry adds at least two characters, so the comma lands before
                    // every entry except the first.
                    if (jidInString.length() > 1) jidInString.append(',');
                    // Quotes are doubled so that a jid cannot end the SQL literal
                    jidInString.append("'").append(String.valueOf(jid).replace("'", "''")).append("'");
                }

                selectionBuilder.append(jidInString);
                selectionBuilder.append(")");
            } else {
                //With no jid to exclude, every user of the contact matches.
                selectionBuilder.append(" NOT IN ()");
            }

        }

        Cursor c = queryTable(ElvavoTable.ElvavoUser, null, selectionBuilder.toString(), selectionArgs, null, null, "jid ASC", null);
        if (c != null && !c.isClosed()) {
            c.moveToFirst();
        }
        return c;
    }

}
