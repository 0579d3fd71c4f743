/*
 * Defines how the chat room's share panel widget and its logic talk to each other: the presenter
 * receives tab changes, store button presses and item clicks, and answers through the View
 * callbacks, which open the storefront or a restriction dialog, play an asset, or edit the message
 * input.
 */
package com.elvavo.elvavo.im.fragment.chatRoom.share;

import com.elvavo.elvavo.im.ui.sharepanel.IChatRoomSharePanelOnItemClickListener;
import com.elvavo.elvavo.im.ui.sharepanel.SharePanelType;
import com.elvavo.elvavo.store.fragment.StorefrontTabObject;
import com.elvavo.elvavo.store.fragment.TabObjectBase;
import com.elvavo.elvavo.utils.asset.AssetUtils;

public interface SharePanelPresenter {

    interface View {

        void openStorefront(StorefrontTabObject.Type tabType);

        void openSettingsPage();

        void showAsset(AssetUtils.AssetType assetType, String assetId);

        void resetContent();

        void showEmoticon(String emoticon);

    }

    void openStoreTab();

    void onTabChanged(TabObjectBase tabObject);

    /**
     * How the two string arguments are read depends on the panel type; for emoticons the URL
     * argument carries the emoticon text itself.
     */
    void onItemClick(SharePanelType sharePanelType,
                            final String itemName,
                            final String itemUrl,
                            final int position,
                            final IChatRoomSharePanelOnItemClickListener.ActionType actionType);
}
