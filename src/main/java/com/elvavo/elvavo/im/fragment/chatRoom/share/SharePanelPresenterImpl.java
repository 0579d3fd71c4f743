/*
 * Turns share panel events into actions on the chat room. Each tab change the view reports is
 * reduced to a tab identifier in selectedTab, so a later store button press can open the
 * storefront on the matching tab. Item clicks are routed by panel type. Emoticon clicks edit the
 * message input through the view. Asset clicks either send an asset message, with the last known
 * location when that option is on, or play the asset when no call is active. All output goes
 * through the View callbacks or the chat room.
 */
package com.elvavo.elvavo.im.fragment.chatRoom.share;

import android.content.Context;
import android.location.Location;
import android.text.TextUtils;

import com.m800.sdk.chat.M800MessageLocation;
import com.elvavo.chat.outgoing.simple.M800AssetContent;
import com.elvavo.chat.room.ElvavoChatRoom;
import com.elvavo.elvavo.call.helper.CallHelper;
import com.elvavo.elvavo.im.ui.sharepanel.IChatRoomSharePanelOnItemClickListener;
import com.elvavo.elvavo.im.ui.sharepanel.SharePanelType;
import com.elvavo.elvavo.store.fragment.StorefrontTabObject;
import com.elvavo.elvavo.store.fragment.StorefrontUtils;
import com.elvavo.elvavo.store.fragment.TabObjectBase;
import com.elvavo.elvavo.utils.LocationUtil;
import com.elvavo.elvavo.utils.asset.AssetUtils;

public class SharePanelPresenterImpl implements SharePanelPresenter {

    private static final String TAG = "SharePanelPresenterImpl";

    private View view;
    private Context context;
    private ElvavoChatRoom chatRoom;
    private LocationUtil locationUtil;

    /**
     * Identifier of the last selected tab, such as "sticker"; null until onTabChanged first sees
     * SharePanelType or String data.
     */
    private String selectedTab;

    public SharePanelPresenterImpl(View view,
                                   Context context,
                                   ElvavoChatRoom chatRoom,
                                   LocationUtil locationUtil) {
        this.view = view;
        this.context = context;
        this.chatRoom = chatRoom;
        this.locationUtil = locationUtil;
    }

    @Override
    public void openStoreTab() {

        StorefrontTabObject.Type tabType;

        // Until a tab change has been reported, the storefront opens on the sticker tab.
        if (selectedTab != null) {
            tabType = StorefrontUtils.fromIdentifier(selectedTab);
        } else {
            tabType = StorefrontTabObject.Type.STICKER;
        }

        view.openStorefront(tabType);
    }

    @Override
    public void onTabChanged(TabObjectBase tab) {

        final Object tabData = tab.getData();

        // Top-level asset tabs carry the enum itself, while the emoticon tab and package sub-tabs
        // carry a "type|rest" string; any other data leaves selectedTab as it was.
        if (tabData instanceof SharePanelType) {
            selectedTab = ((SharePanelType) tabData).name();
        } else if (tabData instanceof String) {
            final String tabDataStr = (String) tabData;
            final int index = tabDataStr.indexOf('|');
            // The part after the bar is dropped only when text follows it: "sticker|pkg1" gives
            // "sticker", while "sticker|" or plain "sticker" are kept whole.
            if (index != -1 && index != tabDataStr.length() - 1) {
                selectedTab = tabDataStr.substring(0, index);
            } else {
                selectedTab = tabDataStr;
            }
        }
    }

    @Override
    public void onItemClick(SharePanelType sharePanelType,
                            final String assetId,
                            final String imageUrl,
                            final int position,
                            final IChatRoomSharePanelOnItemClickListener.ActionType actionType) {

        // Panel types other than these four do nothing.
        switch (sharePanelType) {
            case emoticon:
                // For emoticons the URL argument carries the emoticon text.
                final String emoticon = imageUrl;
                onEmoticonAction(emoticon, actionType);
                break;

            case sticker:
                onAssetAction(AssetUtils.AssetType.Sticker, assetId, imageUrl, actionType);
                break;

            case animation:
                onAssetAction(AssetUtils.AssetType.Animation, assetId, imageUrl, actionType);
                break;

            case voice_sticker:
                onAssetAction(AssetUtils.AssetType.VoiceSticker, assetId, imageUrl, actionType);
                break;

            default:
        }
    }

    private void onEmoticonAction(
            String emoticonName,
            IChatRoomSharePanelOnItemClickListener.ActionType actionType) {

        // A delete action removes input through the view; any other action inserts the emoticon,
        // skipping null or empty text.
        if (actionType == IChatRoomSharePanelOnItemClickListener.ActionType.DeleteAsset) {
            view.resetContent();
        } else {
            if (!TextUtils.isEmpty(emoticonName)) {
                view.showEmoticon(emoticonName);
            }
        }
    }

    private void onAssetAction(
            AssetUtils.AssetType assetType,
            String imageUrl,
            String assetId,
            IChatRoomSharePanelOnItemClickListener.ActionType actionType) {

        // Action types with no case here, such as DeleteAsset, do nothing for assets.
        switch (actionType) {
            case SendMessage: {

                // A location is attached only when the location option is checked and a last fix
                // exists.
                Location lastLocation = null;
                if (locationUtil.isLocationChecked()) {
                    lastLocation = locationUtil.getLastLocation();
                }

                // Asset types map by upper-cased name, e.g. Sticker becomes STICKER; valueOf
                // throws IllegalArgumentException if the message enum has no constant of that
                // name.
                M800AssetContent.Builder builder = new M800AssetContent.Builder()
                        .setAssetType(M800AssetContent.AssetType.valueOf(assetType.toString().toUpperCase()))
                        .setUrl(imageUrl)
                        .setAssetId(assetId);

                if (lastLocation != null) {
                    M800MessageLocation messageLocation = new M800MessageLocation(
                            lastLocation.getLatitude(),
                            lastLocation.getLongitude());

                    chatRoom.sendContent(builder.setLocation(messageLocation).build());
                } else {
                    chatRoom.sendContent(builder.build());
                }

                break;
            }

            // Playback is refused while an in-app call or a phone call is active, and the view
            // shows its restriction dialog instead.
            case PlayAsset:
                if (!CallHelper.isCallInProgress() &&
                        !CallHelper.isPhoneCallActive(context)) {

                    view.showAsset(assetType, assetId);
                } else {

                    view.openSettingsPage();
                }

                break;
        }
    }
}
