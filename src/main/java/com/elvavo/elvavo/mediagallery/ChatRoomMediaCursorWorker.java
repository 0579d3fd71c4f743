/*
 * Loads, off the main thread through CursorLoader, the ChatMessage rows of one chat room whose
 * type is image or video. The query goes through ElvavoCursorFactory with "date" as an argument.
 */
package com.elvavo.elvavo.mediagallery;

import android.app.Activity;
import android.database.Cursor;
import android.support.v4.content.CursorLoader;

import com.m800.sdk.IM800Message;
import com.elvavo.database.ElvavoCursorFactory;
import com.elvavo.database.ElvavoTable;

public class ChatRoomMediaCursorWorker extends CursorLoader {
	
	private final String selection = "roomId=? AND (type=? OR type=? )";

	private final String mChatRoomId;
	
    String[] selectionArgs;
	public ChatRoomMediaCursorWorker(Activity context, String roomId) {
		super(context);
		
		mChatRoomId = roomId ;
		
		// Bound in order to the three placeholders. The type column must store the enum names for
		// rows to match.
		selectionArgs = new String[]{
                mChatRoomId,
                IM800Message.MessageContentType.image.name(),
                IM800Message.MessageContentType.video.name()
        };
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.content.AsyncTaskLoader#loadInBackground()
	 */
	@Override
	public Cursor loadInBackground() {
		return ElvavoCursorFactory.queryTable(ElvavoTable.ChatMessage, null, selection, selectionArgs, null, null, "date", null);
	}

}
