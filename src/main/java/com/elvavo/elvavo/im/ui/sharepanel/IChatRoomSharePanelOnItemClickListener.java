/*
 * Receives a share-panel tap: panel type, package and asset ids, page index and action.
 */
package com.elvavo.elvavo.im.ui.sharepanel;

public interface IChatRoomSharePanelOnItemClickListener {

	enum ActionType {
		SendMessage,
		PlayAsset,
		DeleteAsset
	}
	
	void onPanelItemClick(SharePanelType tabType,
			String packageId, String assetId, int pageIndex, ActionType actionType);
}
