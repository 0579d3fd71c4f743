package com.elvavo.elvavo.main;

import android.support.v4.app.Fragment;

import com.elvavo.elvavo.main.MainActivity.ElvavoFragmentHelper;
import com.elvavo.elvavo.main.MainActivity.ElvavoMenuItem;
import com.elvavo.elvavo.social.SocialFragment;
import com.elvavo.elvavo.store.fragment.StoreFragment;
import com.elvavo.elvavo.ui.addfriends.AddFriendsFragment;
import com.elvavo.elvavo.ui.calllog.CallLogFragment;
import com.elvavo.elvavo.ui.chatlist.ChatsListFragment;
import com.elvavo.elvavo.ui.contacts.ContactListFragment;
import com.elvavo.elvavo.ui.customizebrowser.CustomizeBrowserFragment;
import com.elvavo.elvavo.ui.setting.SettingFragment;

/**
 * The fragment of each slide menu section. The keypad has none: it opens its own activity.
 */
public class ElvavoFragmentHelperImp implements ElvavoFragmentHelper {

    @Override
    public ElvavoMenuItem getMenuItemFor(Class<?> fragmentClass) {
        for (ElvavoMenuItem menuItem : ElvavoMenuItem.values()) {
            if (fragmentClass != null && fragmentClass == getFragmentClassFor(menuItem)) {
                return menuItem;
            }
        }
        return null;
    }

    @Override
    public Class<? extends Fragment> getFragmentClassFor(ElvavoMenuItem menuItem) {
        switch (menuItem) {
            case chats:
                return ChatsListFragment.class;
            case calls:
                return CallLogFragment.class;
            case contacts:
                return ContactListFragment.class;
            case find_friends:
                return AddFriendsFragment.class;
            case store:
                return StoreFragment.class;
            case setting:
                return SettingFragment.class;
            case browser:
                return CustomizeBrowserFragment.class;
            case Social:
                return SocialFragment.class;
            default:
                return null;
        }
    }
}
