/*
 * Maps short text codes to debug actions and runs the one whose code matches. Each ElvavoTestCode
 * constant pairs a code string with a Runnable. All but the last query one ElvavoTable through
 * ElvavoCursorFactory with null selection arguments, then pass the cursor to
 * DatabaseUtils.dumpCursor, which prints its rows to System.out. The last constant calls
 * TestUtils.ElvavoChatRoomTestUtils.dumpLogs instead. runTestCode is the only entry point: it
 * scans the constants in declaration order, runs the first match on the caller's thread and
 * reports whether any code matched.
 */
package com.elvavo.elvavo.debug;

import android.database.DatabaseUtils;

import com.elvavo.Log;
import com.elvavo.database.ElvavoCursorFactory;
import com.elvavo.database.ElvavoDatabase;
import com.elvavo.database.ElvavoTable;
import com.elvavo.elvavo.utils.TestUtils;

public class ElvavoTestMode {

    /**
     * Codes are matched as exact strings, so their mixed formats matter. The first nine use a plus
     * sign, with "+01" keeping a leading zero and "+2" to "+9" having none. The chat log dump uses
     * "+0", and the rest are three digits from "010" to "027". All codes are distinct, so at most
     * one constant can match. A new constant must not reuse a code, or the earlier one in
     * declaration order wins.
     */
    public enum ElvavoTestCode {
        /**
         * Example: runTestCode("+01") dumps the chat message table, but "+1" matches nothing and
         * returns false.
         */
        PrintTableMessage("+01", new Runnable() {
            @Override
            public void run() {
                DatabaseUtils.dumpCursor(ElvavoCursorFactory.queryWithSelection(ElvavoTable.ChatMessage, null, null));
            }
        }),
        PrintChatRoom("+2", new Runnable() {
            @Override
            public void run() {
                DatabaseUtils.dumpCursor(ElvavoCursorFactory.queryWithSelection(ElvavoTable.ChatRoom, null, null));
            }
        }),
        PrintChatParticipants("+3", new Runnable() {
            @Override
            public void run() {
                DatabaseUtils.dumpCursor(ElvavoCursorFactory.queryWithSelection(ElvavoTable.ChatParticipant, null, null));
            }
        }),
        PrintAllSettings("+4", new Runnable() {
            @Override
            public void run() {
                DatabaseUtils.dumpCursor(ElvavoCursorFactory.queryWithSelection(ElvavoTable.Setting, null, null));
                // The password and device secret are logged only as "***" when set. A null value
                // concatenates as the word "null", so the log shows whether each value is present
                // without showing its content.
                Log.debug("password:" + (ElvavoDatabase.User.getPassword() == null ? null : "***"));
                Log.debug("deviceSecret:" + (ElvavoDatabase.Connection.getDeviceSecret() == null ? null : "***"));
            }
        }),
        /**
         * Like PrintAllSettings and PrintNativeContact, this logs the masked password and device
         * secret after the table dump.
         */
        PrintElvavoUser("+5", new Runnable() {
            @Override
            public void run() {
                DatabaseUtils.dumpCursor(ElvavoCursorFactory.queryWithSelection(ElvavoTable.ElvavoUser, null, null));
                Log.debug("password:" + (ElvavoDatabase.User.getPassword() == null ? null : "***"));
                Log.debug("deviceSecret:" + (ElvavoDatabase.Connection.getDeviceSecret() == null ? null : "***"));
            }
        }),
        PrintNativeContact("+6", new Runnable() {
            @Override
            public void run() {
                DatabaseUtils.dumpCursor(ElvavoCursorFactory.queryWithSelection(ElvavoTable.NativeContact, null, null));
                Log.debug("password:" + (ElvavoDatabase.User.getPassword() == null ? null : "***"));
                Log.debug("deviceSecret:" + (ElvavoDatabase.Connection.getDeviceSecret() == null ? null : "***"));
            }
        }),
        PrintSocialContact("+7", new Runnable() {
            @Override
            public void run() {
                DatabaseUtils.dumpCursor(ElvavoCursorFactory.queryWithSelection(ElvavoTable.SocialContact, null, null));
            }
        }),
        PrintSuggestedProfile("+8", new Runnable() {
            @Override
            public void run() {
                DatabaseUtils.dumpCursor(ElvavoCursorFactory.queryWithSelection(ElvavoTable.SuggestedProfile, null, null));
            }
        }),
        PrintYouKuHistory("+9", new Runnable() {
            @Override
            public void run() {
                DatabaseUtils.dumpCursor(ElvavoCursorFactory.queryWithSelection(ElvavoTable.YouKuHistory, null, null));
            }
        }),
        /**
         * From here on the codes are three-digit strings with a leading zero and no plus sign, so
         * "10" does not match "010".
         */
        PrintYouTubeHistory("010", new Runnable() {
            @Override
            public void run() {
                DatabaseUtils.dumpCursor(ElvavoCursorFactory.queryWithSelection(ElvavoTable.YouTubeHistory, null, null));
            }
        }),
        PrintiTunesHistory("011", new Runnable() {
            @Override
            public void run() {
                DatabaseUtils.dumpCursor(ElvavoCursorFactory.queryWithSelection(ElvavoTable.iTunesHistory, null, null));
            }
        }),
        PrintBlockedUser("012", new Runnable() {
            @Override
            public void run() {
                DatabaseUtils.dumpCursor(ElvavoCursorFactory.queryWithSelection(ElvavoTable.BlockedUser, null, null));
            }
        }),
        PrintUserProfile("013", new Runnable() {
            @Override
            public void run() {
                DatabaseUtils.dumpCursor(ElvavoCursorFactory.queryWithSelection(ElvavoTable.UserProfile, null, null));
            }
        }),
        PrintElvavoUserView("014", new Runnable() {
            @Override
            public void run() {
                DatabaseUtils.dumpCursor(ElvavoCursorFactory.queryWithSelection(ElvavoTable.ElvavoUserView, null, null));
            }
        }),
        PrintSocialContactView("015", new Runnable() {
            @Override
            public void run() {
                DatabaseUtils.dumpCursor(ElvavoCursorFactory.queryWithSelection(ElvavoTable.SocialContactView, null, null));
            }
        }),
        PrintMediaItem("016", new Runnable() {
            @Override
            public void run() {
                DatabaseUtils.dumpCursor(ElvavoCursorFactory.queryWithSelection(ElvavoTable.MediaItem, null, null));
            }
        }),
        PrintAttribute("017", new Runnable() {
            @Override
            public void run() {
                DatabaseUtils.dumpCursor(ElvavoCursorFactory.queryWithSelection(ElvavoTable.Attribute, null, null));
            }
        }),
        PrintStoreItemAsset("018", new Runnable() {
            @Override
            public void run() {
                DatabaseUtils.dumpCursor(ElvavoCursorFactory.queryWithSelection(ElvavoTable.StoreItemAsset, null, null));
            }
        }),
        PrintStoreItemPackage("019", new Runnable() {
            @Override
            public void run() {
                DatabaseUtils.dumpCursor(ElvavoCursorFactory.queryWithSelection(ElvavoTable.StoreItemPackage, null, null));
            }
        }),
        PrintStorePackageAssetRelationship("020", new Runnable() {
            @Override
            public void run() {
                DatabaseUtils.dumpCursor(ElvavoCursorFactory.queryWithSelection(ElvavoTable.StorePackageAssetRelationship, null, null));
            }
        }),
        PrintStorePackageAssetView("021", new Runnable() {
            @Override
            public void run() {
                DatabaseUtils.dumpCursor(ElvavoCursorFactory.queryWithSelection(ElvavoTable.StorePackageAssetView, null, null));
            }
        }),
        PrintStoreTransaction("022", new Runnable() {
            @Override
            public void run() {
                DatabaseUtils.dumpCursor(ElvavoCursorFactory.queryWithSelection(ElvavoTable.StoreTransaction, null, null));
            }
        }),
        PrintStoreTranscationCategory("023", new Runnable() {
            @Override
            public void run() {
                DatabaseUtils.dumpCursor(ElvavoCursorFactory.queryWithSelection(ElvavoTable.StoreTransactionCategory, null, null));
            }
        }),
        PrintStoreTranscationView("024", new Runnable() {
            @Override
            public void run() {
                DatabaseUtils.dumpCursor(ElvavoCursorFactory.queryWithSelection(ElvavoTable.StoreTransactionView, null, null));
            }
        }),
        PrintCountries("025", new Runnable() {
            @Override
            public void run() {
                DatabaseUtils.dumpCursor(ElvavoCursorFactory.queryWithSelection(ElvavoTable.Country, null, null));
            }
        }),
        PrintElvavoRates("026", new Runnable() {
            @Override
            public void run() {
                DatabaseUtils.dumpCursor(ElvavoCursorFactory.queryWithSelection(ElvavoTable.ElvavoRateTable, null, null));
            }
        }),
        PrintAdditionalIdentity("027", new Runnable() {
            @Override
            public void run() {
                DatabaseUtils.dumpCursor(ElvavoCursorFactory.queryWithSelection(ElvavoTable.AdditionalIdentity, null, null));
            }
        }),
        /**
         * Instead of dumping a table, this delegates to the chat room test utilities. Its code
         * "+0" is a different string from "+01".
         */
        PrintMessagingRecord("+0", new Runnable() {
            @Override
            public void run() {
                TestUtils.ElvavoChatRoomTestUtils.dumpLogs();
            }
        })
        ;

        /**
         * Every constant as declared sets this to a non-null string, so runTestCode can call
         * equals on it without a null check.
         */
        String code = null;
        /**
         * Runs synchronously inside runTestCode, so an exception it throws propagates to the
         * caller of runTestCode.
         */
        Runnable task = null;

        ElvavoTestCode(String code, Runnable task) {
            this.code = code;
            this.task = task;
        }
    }

    /**
     * Returns true after running the task of the constant whose code equals the argument exactly,
     * with case and leading zeros included; otherwise returns false. A null or unknown code runs
     * nothing and returns false.
     */
    public static boolean runTestCode(String code) {

        ElvavoTestCode[] codes = ElvavoTestCode.values();
        boolean has = false;
        for (ElvavoTestCode c : codes) {
            // Calling equals on the constant's code rather than on the argument keeps a null
            // argument from throwing.
            if (c.code.equals(code)) {
                c.task.run();
                has = true;
                // Stops at the first match, so later constants are not checked.
                break;
            }
        }
        return has;
    }

}
