package com.elvavo.elvavo.main;

public class MainActivity extends BaseActivity {

    public enum ElvavoMenuItem {
        chats, calls, contacts, find_friends, dial_pad, store, setting, browser, Social
    }

    public enum SwitchContentOptions {
        OPEN_SLIDE_MENU_CHATS,
        OPEN_SLIDE_MENU_CALL_HISTORY,
        OPEN_SLIDE_MENU_ACCOUNT,
        OPEN_SLIDE_MENU_CALL_SCREEN,
        OPEN_SLIDE_MENU_CONFERENCE_CALL_SCREEN,
        OPEN_SLIDE_MENU_CONFERENCE_INCOMING_CALL_SCREEN,
        OPEN_INVITE_MEMBER,
        OPEN_USER_INFO,
        OPEN_UNKNOWN_USER_INFO,
        OPEN_END_CALL_DIALOG,
        OPEN_SURVEY_DIALOG
    }

    public interface ElvavoFragmentHelper {
        ElvavoMenuItem getMenuItemFor(Class<?> fragmentClass);
    }

    public interface IOnBackPressedInterceptor {
        boolean handleBackPress();
    }
}
