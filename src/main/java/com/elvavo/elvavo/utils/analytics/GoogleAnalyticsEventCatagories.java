/*
 * Defines the fixed catalogue of analytics events the app can report, grouped into one nested
 * holder class per reporting category. Each holder contains final event subclasses with private
 * constructors, so only code in this top-level class can create instances. Each constant carries a
 * label, and its subclass supplies a fixed category string and a GUI or SDK type. Every holder
 * keeps one private GA_TYPE that its event subclasses normally return, so a category's type is set
 * in one place; VoiceCall departs from that per constant and per subclass. VSF also offers static
 * factories that build events from caller strings at runtime.
 */
package com.elvavo.elvavo.utils.analytics;

/**
 * Has no fields or methods of its own and only namespaces the category holders. Callers therefore
 * reach an event by its full path, for example
 * GoogleAnalyticsEventCatagories.Setting.SingleEvents.FAQ.
 */
public class GoogleAnalyticsEventCatagories {

    /*
     * Application
     */
    public static class Application {
        /**
         * Single events reported under the category "Application", typed through the holder's
         * GA_TYPE. The first three cover launch and moving between foreground and background; the
         * constants after the onboarding note follow the first-run screens.
         */
        public static final class SingleEvents extends GoogleAnalyticsSingleEvent {
            /**
             * Each constant is built once when SingleEvents is initialized and then shared. Report
             * it by reference; the private constructor stops callers from making an equivalent new
             * instance.
             */
            public static final SingleEvents ApplicationLaunched = new SingleEvents("Application launched");
            public static final SingleEvents ApplicationForeground = new SingleEvents("Application foreground");
            public static final SingleEvents ApplicationBackground = new SingleEvents("Application background");
            //onboarding
            public static final SingleEvents RegistrationProcess = new SingleEvents("Registration Process");//Admin Code and Verify Account
            /**
             * Kept apart from ApplicationLaunched, so a first launch can carry its own label.
             * Picking one or the other is left to the caller; nothing in this class chooses
             * between them.
             */
            public static final SingleEvents ApplicationFirstLaunched = new SingleEvents("Application Launched (1st time)");
            public static final SingleEvents ContinueButtonOnMainSplashPage = new SingleEvents("Continue button on Main Splash page");
            public static final SingleEvents ConnectToFacebook = new SingleEvents("Connect to Facebook");
            public static final SingleEvents SkipIllDoThisLater = new SingleEvents("Skip, I'll do this later");

            /**
             * The only per-constant state here. It is set once by the constructor and has no
             * setter in this class, so the label stays fixed for the life of the constant.
             */
            private String mLabel;

            private SingleEvents(String label) {
                mLabel = label;
            }

            @Override
            public String getCategory() {
                return "Application";
            }

            @Override
            public String getLabel() {
                return mLabel;
            }

            @Override
            public String toString() {
                return getCategory() + getAction() + getLabel();
            }

            @Override
            public GoogleAnalyticsType getGoogleAnalyticsType() {
                return GA_TYPE;
            }
        }

        /**
         * Timed Event
         *
         */
        public static final class TimedEvents extends GoogleAnalyticsTimedEvent {
            /**
             * Only a label, a category and a type are defined for these; any timing behaviour
             * comes from the GoogleAnalyticsTimedEvent base class.
             */
            public static final TimedEvents ApplicationActiveTime = new TimedEvents("Application active time");
            public static final TimedEvents SignupProcessTime = new TimedEvents("Signup process time");

            private String mLabel;

            private TimedEvents(String label) {
                mLabel = label;
            }

            @Override
            public String getCategory() {
                return "Application";
            }

            @Override
            public String getLabel() {
                return mLabel;
            }

            @Override
            public String toString() {
                return getCategory() + getAction() + getLabel();
            }

            @Override
            public GoogleAnalyticsType getGoogleAnalyticsType() {
                return GA_TYPE;
            }
        }

        /**
         * Declared after the nested classes yet read by them. Because it is a static of
         * Application, the first read from a nested class initializes Application and sets it to
         * GUI before the value is returned.
         */
        private static final GoogleAnalyticsType GA_TYPE = GoogleAnalyticsType.GUI;
    }

    /*
     * Navigation
     */
    public static class Navigation {
        /**
         * Single events under the category "Navigation", all GUI, grouped by the tab or page where
         * the user acts. BannerUnit sits outside the tab groups and is marked as applying across
         * all tabs.
         */
        public static final class SingleEvents extends GoogleAnalyticsSingleEvent {
            //Calling Tab
            public static final SingleEvents CallHistory = new SingleEvents("Call History");
            public static final SingleEvents Contacts = new SingleEvents("Contacts");//All 4
            public static final SingleEvents ContactsPhoneBook = new SingleEvents("Contacts - Phone Book");//Parent Contacts
            public static final SingleEvents ContactsElvavo = new SingleEvents("Contacts - Elvavo");//Parent Contacts
            public static final SingleEvents ContactsFacebook = new SingleEvents("Contacts - Facebook");//Parent Contacts
            public static final SingleEvents FacebookConnect = new SingleEvents("Facebook connect");//Parent Contacts
            public static final SingleEvents Keypad = new SingleEvents("Keypad");//Calling Tab

            //Chat Tab
            public static final SingleEvents Chats = new SingleEvents("Chats");//Chat Tab
            public static final SingleEvents ChatsEdit = new SingleEvents("Chats - Edit");//Front Chat Page
            public static final SingleEvents ChatsAdd = new SingleEvents("Chats - Add");//Front Chat Page
            public static final SingleEvents ChatsGroupChatSingle = new SingleEvents("Chats - Group Chat (single)");//Front Chat Page
            public static final SingleEvents ChatsGroupChatMulti = new SingleEvents("Chats - Group Chat (multi)");//Front Chat Page

            /**
             * Nine theme constants numbered 0 to 8. Number 0 carries the word "unknown" in its
             * label, while 1 to 8 carry their digit. The class has no lookup from a theme number
             * to its constant, so callers must map numbers themselves.
             */
            public static final SingleEvents SelectGroupChatTheme0 = new SingleEvents("Select group chat theme unknown");//Group Chatroom Page
            public static final SingleEvents SelectGroupChatTheme1 = new SingleEvents("Select group chat theme 1");//Group Chatroom Page
            public static final SingleEvents SelectGroupChatTheme2 = new SingleEvents("Select group chat theme 2");//Group Chatroom Page
            public static final SingleEvents SelectGroupChatTheme3 = new SingleEvents("Select group chat theme 3");//Group Chatroom Page
            public static final SingleEvents SelectGroupChatTheme4 = new SingleEvents("Select group chat theme 4");//Group Chatroom Page
            public static final SingleEvents SelectGroupChatTheme5 = new SingleEvents("Select group chat theme 5");//Group Chatroom Page
            public static final SingleEvents SelectGroupChatTheme6 = new SingleEvents("Select group chat theme 6");//Group Chatroom Page
            public static final SingleEvents SelectGroupChatTheme7 = new SingleEvents("Select group chat theme 7");//Group Chatroom Page
            public static final SingleEvents SelectGroupChatTheme8 = new SingleEvents("Select group chat theme 8");//Group Chatroom Page
            /**
             * The info page and Leave & Delete are grouped with the theme constants under the
             * group chatroom page. They share the Navigation category rather than having a
             * category of their own.
             */
            public static final SingleEvents SelectInfoPageInGroupChatroom = new SingleEvents("Select info page in Group chatroom");//Group Chatroom Page
            public static final SingleEvents LeaveAndDelete = new SingleEvents("Leave & Delete");//Group Chatroom Page

            //Settings Tab
            public static final SingleEvents Account = new SingleEvents("Account");//Settings Tab
            /**
             * "Settings" here is a label under "Navigation". It is a different string from the
             * category "Setting" that the Setting holder reports.
             */
            public static final SingleEvents Settings = new SingleEvents("Settings");//Settings Tab
            public static final SingleEvents Store = new SingleEvents("Store");//Settings Tab
            public static final SingleEvents EarnCredit = new SingleEvents("Earn Credit");//Settings Tab
            public static final SingleEvents AddFriends = new SingleEvents("Add Friends");//Settings Tab

            public static final SingleEvents BannerUnit = new SingleEvents("Banner Unit");//Across all the tab

            /**
             * Holds the label passed to the private constructor; category and type are not stored
             * per constant.
             */
            private String mLabel;

            private SingleEvents(String label) {
                mLabel = label;
            }

            @Override
            public String getCategory() {
                return "Navigation";
            }

            @Override
            public String getLabel() {
                return mLabel;
            }

            @Override
            public String toString() {
                // For the Keypad constant, for example, the result is "Navigation", then the
                // inherited action, then "Keypad", joined with no separator.
                return getCategory() + getAction() + getLabel();
            }

            @Override
            public GoogleAnalyticsType getGoogleAnalyticsType() {
                return GA_TYPE;
            }
        }

        /**
         * Shared default type for this holder. Navigation has only SingleEvents, so this field
         * sets the type of every navigation event.
         */
        private static final GoogleAnalyticsType GA_TYPE = GoogleAnalyticsType.GUI;
    }

    /*
     * Voice Call
     */
    public static class VoiceCall {
        /**
         * Mixes two types in one class. The four calling-count constants pass
         * GoogleAnalyticsType.GUI explicitly. The SBC, answer-failure and call-quality constants
         * use the one-argument constructor and fall back to the holder's SDK type.
         */
        public static final class SingleEvents extends GoogleAnalyticsSingleEvent {
            /**
             * Each calling-count constant names its type, so it stays GUI even though this
             * holder's default is SDK.
             */
            public static final SingleEvents ContactCallingCount = new SingleEvents("Contact calling count", GoogleAnalyticsType.GUI);
            public static final SingleEvents DialCallingCount = new SingleEvents("Dial calling count", GoogleAnalyticsType.GUI);
            public static final SingleEvents RecentCallingCount = new SingleEvents("Recent calling count", GoogleAnalyticsType.GUI);
            public static final SingleEvents ChatToDialCallingCount = new SingleEvents("Chat to Dial calling count", GoogleAnalyticsType.GUI);

            /**
             * No type argument is given here, so mSpecifiedGAType stays null. This constant and
             * the seven below it therefore report the holder default, SDK.
             */
            public static final SingleEvents SBCRegistrationFailure = new SingleEvents("SBC registration failure");//SDK
            public static final SingleEvents SBCCallFailure = new SingleEvents("SBC call failure");//SDK
            public static final SingleEvents SBCRegistrationFailoverAttempt = new SingleEvents("SBC registration failover attempt");//SDK
            public static final SingleEvents SBCRegistrationFailoverSuccess = new SingleEvents("SBC registration failover success");//SDK
            public static final SingleEvents IncomingCallAnswerFailure = new SingleEvents("Incoming call answer failure");//SDK
            /**
             * The three "after a call" constants come after the SBC constants. They share the SDK
             * default and differ only in the measure named by their label.
             */
            public static final SingleEvents HighPacketLossRateAfterACall = new SingleEvents("High packet loss rate (after a call)");//SDK
            public static final SingleEvents HighJitterRateAfterACall = new SingleEvents("High jitter rate (after a call)");//SDK
            public static final SingleEvents HighRoundTripDurationAfterACall = new SingleEvents("High round trip duration (after a call)");//SDK

            private String mLabel;
            /**
             * Final and possibly null. Null means "use the holder default", so passing null to the
             * two-argument constructor behaves like the one-argument one.
             */
            private final GoogleAnalyticsType mSpecifiedGAType;

            private SingleEvents(String label) {
                // The label is stored exactly as given; no trimming or case change happens
                // anywhere in these classes.
                mLabel = label;
                // Explicit null marks this constant as having no type of its own.
                // getGoogleAnalyticsType then returns GA_TYPE for it.
                mSpecifiedGAType = null;
            }

            private SingleEvents(String label, GoogleAnalyticsType specifiedGAType) {
                // A non-null argument takes precedence over GA_TYPE for this constant only.
                mLabel = label;
                mSpecifiedGAType = specifiedGAType;
            }

            @Override
            public String getCategory() {
                return "VoiceCall";
            }

            @Override
            public String getLabel() {
                return mLabel;
            }

            @Override
            public String toString() {
                return getCategory() + getAction() + getLabel();
            }

            @Override
            public GoogleAnalyticsType getGoogleAnalyticsType() {
                // Traced: DialCallingCount stores GUI and returns GUI. SBCCallFailure stores null,
                // so it returns GA_TYPE, which is SDK.
                return (mSpecifiedGAType == null) ? GA_TYPE : mSpecifiedGAType;
            }
        }

        /**
         * The star ratings the user gives a call, overall and by call type; the value sent is the
         * star count.
         */
        public static final class CountEvents extends GoogleAnalyticsCountEvent {
            /**
             * Three rating constants, overall and by call type. Each has its own label, so the
             * ratings can be reported separately.
             */
            public static final CountEvents UserRating = new CountEvents("User rating");
            public static final CountEvents OnNetRating = new CountEvents("Onnet rating");
            public static final CountEvents OffNetRating = new CountEvents("Offnet rating");

            private String mLabel;

            private CountEvents(String label) {
                mLabel = label;
            }

            @Override
            public String getCategory() {
                return "VoiceCall";
            }

            @Override
            public String getLabel() {
                return mLabel;
            }

            @Override
            public String toString() {
                return getCategory() + getAction() + getLabel();
            }

            @Override
            public GoogleAnalyticsType getGoogleAnalyticsType() {
                // Returns GUI directly instead of the holder's GA_TYPE, which is SDK. Changing
                // GA_TYPE therefore does not change the type of these ratings.
                return GoogleAnalyticsType.GUI;
            }
        }

        /**
         * SDK is the result only for SingleEvents constants built without a type. CountEvents
         * never reads it, and the four calling counts override it.
         */
        private static final GoogleAnalyticsType GA_TYPE = GoogleAnalyticsType.SDK;
    }

    /*
     * Chat
     */
    public static class Chat {
        /**
         * The only timed event under "Chat". It shares the category text and the GUI GA_TYPE with
         * SingleEvents below.
         */
        public static final class TimedEvents extends GoogleAnalyticsTimedEvent {
            public static final TimedEvents ChatDuration = new TimedEvents("Chat\u00A0duration");//non-breakable space

            private String mLabel;

            private TimedEvents(String label) {
                mLabel = label;
            }

            @Override
            public String getCategory() {
                return "Chat";
            }

            @Override
            public String getLabel() {
                return mLabel;
            }

            @Override
            public String toString() {
                return getCategory() + getAction() + getLabel();
            }

            @Override
            public GoogleAnalyticsType getGoogleAnalyticsType() {
                return GA_TYPE;
            }
        }

        /**
         * Single events under the category "Chat", GUI type, covering message sending, the sharing
         * actions under More, emoticon choices and chat starts from a contact.
         */
        public static final class SingleEvents extends GoogleAnalyticsSingleEvent {
            public static final SingleEvents ChatMessagesSent = new SingleEvents("Chat messages sent");

            /**
             * The six sharing labels do not include their parent More. A report of "Location
             * sharing" alone does not name the menu it came from.
             */
            public static final SingleEvents LocationSharing = new SingleEvents("Location sharing");//Parent More
            public static final SingleEvents MultiMediaShare = new SingleEvents("Multi media share");//Parent More
            public static final SingleEvents PhotoShareGallery = new SingleEvents("Photo share (Gallery)");//Parent More
            public static final SingleEvents VideoShareGallery = new SingleEvents("Video share (Gallery)");//Parent More
            public static final SingleEvents PhotoShareCamera = new SingleEvents("Photo share (Camera)");//Parent More
            public static final SingleEvents VideoShareCamera = new SingleEvents("Video share (Camera)");//Parent More

            /**
             * Emoticon and its four set-specific variants are separate labels. These constants do
             * not enforce whether a caller sends the general one, a specific one or both.
             */
            public static final SingleEvents Emoticon = new SingleEvents("Emoticon");
            public static final SingleEvents EmoticonStandard = new SingleEvents("Emoticon - Standard");//Parent Emoticon
            public static final SingleEvents EmoticonJellyfish = new SingleEvents("Emoticon - Jellyfish");//Parent Emoticon
            public static final SingleEvents EmoticonCat = new SingleEvents("Emoticon - Cat");//Parent Emoticon
            public static final SingleEvents EmoticonRabbit = new SingleEvents("Emoticon - Rabbit");//Parent Emoticon

            /**
             * Its label differs from ContactCallingCount in VoiceCall, and it reports under
             * "Chat". Chats and calls started from a contact therefore stay in separate
             * categories.
             */
            public static final SingleEvents ContactChatCount = new SingleEvents("Contact chat count");

            /**
             * Set once per constant and returned unchanged by getLabel.
             */
            private String mLabel;

            private SingleEvents(String label) {
                mLabel = label;
            }

            @Override
            public String getCategory() {
                return "Chat";
            }

            @Override
            public String getLabel() {
                return mLabel;
            }

            @Override
            public String toString() {
                // For ChatMessagesSent the result starts with "Chat" and ends with "Chat messages
                // sent", with the inherited action between them.
                return getCategory() + getAction() + getLabel();
            }

            @Override
            public GoogleAnalyticsType getGoogleAnalyticsType() {
                return GA_TYPE;
            }
        }

        /**
         * GUI default shared by both event kinds of the Chat holder.
         */
        private static final GoogleAnalyticsType GA_TYPE = GoogleAnalyticsType.GUI;
    }

    /*
     * ElvavoMe
     */
    public static class ElvavoMe {
        /**
         * Category "ElvavoMe", GUI type. Cancel is a single constant used under two parents, so its
         * reports carry the same label whichever screen raised it.
         */
        public static final class SingleEvents extends GoogleAnalyticsSingleEvent {
            /**
             * The two screen events come first. The constants after them are actions raised on one
             * or both screens.
             */
            public static final SingleEvents ElvavoMeSelect = new SingleEvents("ElvavoMe Select");
            public static final SingleEvents ElvavoMeView = new SingleEvents("ElvavoMe View");
            /**
             * The labels from Create through Retake do not include the parent screen's name, so a
             * report of "Save" alone does not say where it was raised.
             */
            public static final SingleEvents Create = new SingleEvents("Create");//Parent ElvavoMeView
            public static final SingleEvents Cancel = new SingleEvents("Cancel");//Parent ElvavoMeView, ElvavoMeSelect
            public static final SingleEvents Done = new SingleEvents("Done");//Parent ElvavoMeSelect
            public static final SingleEvents Save = new SingleEvents("Save");//Parent ElvavoMeSelect
            public static final SingleEvents RecordButton = new SingleEvents("Record Button");//Parent ElvavoMeSelect
            public static final SingleEvents Delete = new SingleEvents("Delete");//Parent ElvavoMeSelect
            public static final SingleEvents Retake = new SingleEvents("Retake");//Parent ElvavoMeSelect

            private String mLabel;

            private SingleEvents(String label) {
                mLabel = label;
            }

            @Override
            public String getCategory() {
                // Same category string as TimedEvents below, so ElvavoMe's single and timed events
                // group together.
                return "ElvavoMe";
            }

            @Override
            public String getLabel() {
                return mLabel;
            }

            @Override
            public String toString() {
                return getCategory() + getAction() + getLabel();
            }

            @Override
            public GoogleAnalyticsType getGoogleAnalyticsType() {
                return GA_TYPE;
            }
        }

        /**
         * Timed Event
         *
         */
        public static final class TimedEvents extends GoogleAnalyticsTimedEvent {
            /**
             * Label equals the category name "ElvavoMe", so category and label read the same for
             * this event.
             */
            public static final TimedEvents ElvavoMe_2 = new TimedEvents("ElvavoMe");//Parent "ElvavoMe" - Timed event

            /**
             * Holds the label; for the only constant it is "ElvavoMe".
             */
            private String mLabel;

            private TimedEvents(String label) {
                mLabel = label;
            }

            @Override
            public String getCategory() {
                // With ElvavoMe_2 as the only constant, toString both starts and ends with
                // "ElvavoMe", with the inherited action between.
                return "ElvavoMe";
            }

            @Override
            public String getLabel() {
                return mLabel;
            }

            @Override
            public String toString() {
                return getCategory() + getAction() + getLabel();
            }

            @Override
            public GoogleAnalyticsType getGoogleAnalyticsType() {
                return GA_TYPE;
            }
        }

        /**
         * GUI default read by both SingleEvents and TimedEvents in this holder.
         */
        private static final GoogleAnalyticsType GA_TYPE = GoogleAnalyticsType.GUI;
    }

    /*
     * Account
     */
    public static class Account {
        /**
         * Single events under the category "Account", GUI type. They cover balance, the
         * verification flow and profile fields. Status and Email reuse label text also found in
         * Setting, and only the category tells them apart.
         */
        public static final class SingleEvents extends GoogleAnalyticsSingleEvent {
            public static final SingleEvents BalanceSelection = new SingleEvents("Balance Selection");
            public static final SingleEvents PopupGoNow = new SingleEvents("Popup - Go now");
            public static final SingleEvents VerifyUser = new SingleEvents("Verify User");
            /**
             * Children of VerifyUser. Their labels do not mention it, so the verification flow is
             * identified by the category together with the label.
             */
            public static final SingleEvents ViaTextMessage = new SingleEvents("Via text message");//Parent Verify User
            public static final SingleEvents ViaPhoneCall = new SingleEvents("via phone call");//Parent Verify User
            /**
             * Same label text as ElvavoMe's Cancel and Share's cancel option. Within reports only
             * the category "Account" separates it from them.
             */
            public static final SingleEvents Cancel = new SingleEvents("Cancel");//Parent Verify User
            /**
             * The four profile-field labels are plain words with no prefix, so they rely on the
             * category "Account" for context.
             */
            public static final SingleEvents Name = new SingleEvents("Name");
            public static final SingleEvents Status = new SingleEvents("Status");
            public static final SingleEvents Gender = new SingleEvents("Gender");
            public static final SingleEvents Age = new SingleEvents("Age");

            public static final SingleEvents Email = new SingleEvents("Email");//GUI
            public static final SingleEvents RedeemVoucher = new SingleEvents("Redeem Voucher");

            public static final SingleEvents Contact = new SingleEvents("Contact");

            /**
             * The label for each constant; it is not final but is only written by the constructor.
             */
            private String mLabel;

            private SingleEvents(String label) {
                mLabel = label;
            }

            @Override
            public String getCategory() {
                // Fixed for every constant here; it is the part of a report that separates this
                // Status from Setting.Status.
                return "Account";
            }

            @Override
            public String getLabel() {
                return mLabel;
            }

            @Override
            public String toString() {
                return getCategory() + getAction() + getLabel();
            }

            @Override
            public GoogleAnalyticsType getGoogleAnalyticsType() {
                return GA_TYPE;
            }
        }

        /**
         * GUI default for every Account event.
         */
        private static final GoogleAnalyticsType GA_TYPE = GoogleAnalyticsType.GUI;
    }

    /*
     * Setting
     */
    public static class Setting {
        /**
         * Single events under the category "Setting", GUI type. ConnectToFacebook repeats
         * Application's label text and Email repeats Account's, so the category keeps them apart.
         */
        public static final class SingleEvents extends GoogleAnalyticsSingleEvent {
            public static final SingleEvents Status = new SingleEvents("Status");
            public static final SingleEvents ConnectToFacebook = new SingleEvents("Connect to Facebook");
            public static final SingleEvents InviteFriends = new SingleEvents("Invite Friends");

            /**
             * Five sharing channels under Invite Friends. Their labels are just the channel names,
             * unlike EarnCredit's "invite by ..." labels for similar channels.
             */
            public static final SingleEvents Facebook = new SingleEvents("Facebook");//Parent Invite Friends
            public static final SingleEvents Twitter = new SingleEvents("Twitter");//Parent Invite Friends
            public static final SingleEvents Weibo = new SingleEvents("Weibo");//Parent Invite Friends
            public static final SingleEvents SMS = new SingleEvents("SMS");//Parent Invite Friends
            public static final SingleEvents Email = new SingleEvents("Email");//Parent Invite Friends

            public static final SingleEvents FAQ = new SingleEvents("FAQ");
            public static final SingleEvents Language = new SingleEvents("Language");

            /**
             * Stores the label given at construction.
             */
            private String mLabel;

            private SingleEvents(String label) {
                mLabel = label;
            }

            @Override
            public String getCategory() {
                // Singular "Setting", which differs from the "Settings" label used under
                // Navigation.
                return "Setting";
            }

            @Override
            public String getLabel() {
                return mLabel;
            }

            @Override
            public String toString() {
                return getCategory() + getAction() + getLabel();
            }

            @Override
            public GoogleAnalyticsType getGoogleAnalyticsType() {
                return GA_TYPE;
            }
        }

        /**
         * GUI default for the Setting holder.
         */
        private static final GoogleAnalyticsType GA_TYPE = GoogleAnalyticsType.GUI;
    }

    /*
     * Earn Credit
     */
    public static class EarnCredit {
        /**
         * Single events under the category "Earn Credit", GUI type. Labels are lower-case "invite
         * by ..." strings, except for the channel names SMS and Email, which keep their capitals.
         */
        public static final class SingleEvents extends GoogleAnalyticsSingleEvent {
            public static final SingleEvents InviteByFacebook = new SingleEvents("invite by facebook");
            public static final SingleEvents InviteByTwitter = new SingleEvents("invite by twitter");
            public static final SingleEvents InviteByWeibo = new SingleEvents("invite by weibo");
            public static final SingleEvents InviteBySMS = new SingleEvents("invite by SMS");
            public static final SingleEvents InviteByEmail = new SingleEvents("invite by Email");
            /**
             * Also under "Earn Credit", though its marked parent path goes through Setting. The
             * category comes from this class, not from the parent.
             */
            public static final SingleEvents RateElvavo = new SingleEvents("rate Elvavo");//Parent Setting -> EarnCredit

            private String mLabel;

            private SingleEvents(String label) {
                mLabel = label;
            }

            @Override
            public String getCategory() {
                // Contains a space, while the holder name does not. It is also the same text as
                // Navigation's EarnCredit label; the two differ in role, one being a category and
                // the other a label.
                return "Earn Credit";
            }

            @Override
            public String getLabel() {
                return mLabel;
            }

            @Override
            public String toString() {
                return getCategory() + getAction() + getLabel();
            }

            @Override
            public GoogleAnalyticsType getGoogleAnalyticsType() {
                return GA_TYPE;
            }
        }

        /**
         * GUI default for every Earn Credit event.
         */
        private static final GoogleAnalyticsType GA_TYPE = GoogleAnalyticsType.GUI;
    }


    /*
     * Social operation
     */
    public static class SocialOperation {
        /**
         * Failure events for social operations, typed SDK through the holder default rather than
         * GUI.
         */
        public static final class SingleEvents extends GoogleAnalyticsSingleEvent {
            public static final SingleEvents PostOperationFailure = new SingleEvents("Post operation failure");
            public static final SingleEvents ConnectOperationFailure = new SingleEvents("Connect operation failure");

            private String mLabel;

            private SingleEvents(String label) {
                mLabel = label;
            }

            @Override
            public String getCategory() {
                // Lower-case "operation", spelled exactly as reports will carry it.
                return "Social operation";
            }

            @Override
            public String getLabel() {
                return mLabel;
            }

            @Override
            public String toString() {
                return getCategory() + getAction() + getLabel();
            }

            @Override
            public GoogleAnalyticsType getGoogleAnalyticsType() {
                return GA_TYPE;
            }
        }

        /**
         * SDK default; both constants of this holder use it.
         */
        private static final GoogleAnalyticsType GA_TYPE = GoogleAnalyticsType.SDK;
    }


    /*
     * VSF
     */
    public static class VSF {
        /**
         * Single events under the category "Virtual Store", GUI type. They cover store entry,
         * content-type icons, page views and navigation buttons.
         */
        public static final class SingleEvents extends GoogleAnalyticsSingleEvent {
            public static final SingleEvents ElvavoStore = new SingleEvents("Elvavo Store");
            public static final SingleEvents StickersIconSelected = new SingleEvents("Stickers Icon Selected");
            public static final SingleEvents AnimationsIconSelected = new SingleEvents("Animations Icon Selected");
            public static final SingleEvents VoiceEffectsIconSelected = new SingleEvents("VoiceEffects Icon Selected");
            public static final SingleEvents ElvavoCreditsIconSelected = new SingleEvents("Elvavo Credits Icon Selected");
            public static final SingleEvents BannerSelected = new SingleEvents("Banner Selected");
            public static final SingleEvents MyCollectionSelected = new SingleEvents("My Collection Selected");
            public static final SingleEvents DownloadAll = new SingleEvents("Download All");
            /**
             * Same label text as the per-category Back factory's third argument. This constant,
             * however, has no "- Single Events" part, so the two reports differ.
             */
            public static final SingleEvents Back = new SingleEvents("Back");
            /**
             * Four page-view labels, one per store page, each prefixed "Page View - ".
             */
            public static final SingleEvents PageViewFeatures = new SingleEvents("Page View - Features");
            public static final SingleEvents PageViewStickers = new SingleEvents("Page View - Stickers");
            public static final SingleEvents PageViewAnimations = new SingleEvents("Page View - Animations");
            public static final SingleEvents PageViewVoiceEffects = new SingleEvents("Page View - VoiceEffects");
            public static final SingleEvents SlidermenuButton = new SingleEvents("Slidermenu Button"); // In elvavo store, user can press this button to open slider menu.

            private String mLabel;

            private SingleEvents(String label) {
                mLabel = label;
            }

            @Override
            public String getCategory() {
                // The same "Virtual Store" text that the factory methods below pass as their first
                // argument.
                return "Virtual Store";
            }

            @Override
            public String getLabel() {
                return mLabel;
            }

            @Override
            public String toString() {
                return getCategory() + getAction() + getLabel();
            }

            @Override
            public GoogleAnalyticsType getGoogleAnalyticsType() {
                return GA_TYPE;
            }
        }

        /**
         * The five Credit* methods only forward the product name to CreditSingleEventFactory and
         * return what it builds. Their strings and type are set there, not by this holder's
         * GA_TYPE.
         */
        public static GoogleAnalyticsEvent CreditSelect(String productName) {
            return CreditSingleEventFactory.Select(productName);
        }

        public static GoogleAnalyticsEvent CreditBuy(String productName) {
            return CreditSingleEventFactory.Buy(productName);
        }

        public static GoogleAnalyticsEvent CreditBack(String productName) {
            return CreditSingleEventFactory.Back(productName);
        }

        public static GoogleAnalyticsEvent CreditConfirmed(String productName) {
            return CreditSingleEventFactory.Confirmed(productName);
        }

        public static GoogleAnalyticsEvent CreditCancel(String productName) {
            return CreditSingleEventFactory.Cancel(productName);
        }

        /**
         * Builds a new event on each call. The second argument joins the caller's category with "
         * - Single Events", so Buy("Stickers") gives "Stickers - Single Events" with "Buy" third.
         * A null category becomes "null - Single Events" through string concatenation.
         */
        public static GoogleAnalyticsEvent Buy(final String category) {
            return new GoogleAnalyticsEventImpl("Virtual Store", category + " - Single Events", "Buy");
        }

        /**
         * Differs from SingleEvents.Back, which carries a plain "Back" label with no per-category
         * part. This method varies its second argument with the caller's category.
         */
        public static GoogleAnalyticsEvent Back(final String category) {
            return new GoogleAnalyticsEventImpl("Virtual Store", category + " - Single Events", "Back");
        }

        /**
         * Together with CancelPurchase below, records both outcomes of a purchase prompt. Each
         * outcome gets its own fixed third string.
         */
        public static GoogleAnalyticsEvent ConfirmPurchase(final String category) {
            return new GoogleAnalyticsEventImpl("Virtual Store", category + " - Single Events", "Confirm Purchase");
        }

        public static GoogleAnalyticsEvent CancelPurchase(final String category) {
            return new GoogleAnalyticsEventImpl("Virtual Store", category + " - Single Events", "Cancel Purchase");
        }

        /**
         * DownloadFree and DownloadCost share the prefix "Download - " in their third argument, so
         * free and paid downloads can be grouped or split by that text.
         */
        public static GoogleAnalyticsEvent DownloadFree(final String category) {
            return new GoogleAnalyticsEventImpl("Virtual Store", category + " - Single Events", "Download - Free");
        }

        public static GoogleAnalyticsEvent DownloadCost(final String category) {
            return new GoogleAnalyticsEventImpl("Virtual Store", category + " - Single Events", "Download - Cost");
        }

        /**
         * Three Gift variants follow the same pattern. Only the third string changes between the
         * first gift step, choosing Elvavo friends and a friend being selected.
         */
        public static GoogleAnalyticsEvent Gift(final String category) {
            return new GoogleAnalyticsEventImpl("Virtual Store", category + " - Single Events", "Gift");
        }

        public static GoogleAnalyticsEvent GiftElvavoFriends(final String category) {
            return new GoogleAnalyticsEventImpl("Virtual Store", category + " - Single Events", "Gift - Elvavo Friends");
        }

        public static GoogleAnalyticsEvent GiftElvavoFriendSelected(final String category) {
            return new GoogleAnalyticsEventImpl("Virtual Store", category + " - Single Events", "Gift - Elvavo Friends Selected");
        }

        /**
         * The Facebook counterpart of GiftElvavoFriendSelected. It shares the same second argument
         * for a given category.
         */
        public static GoogleAnalyticsEvent GiftFacebookFriendSelected(final String category) {
            return new GoogleAnalyticsEventImpl("Virtual Store", category + " - Single Events", "Gift - Facebook Friends Selected");
        }

        /**
         * Appends the item to the third argument, so Selection("Stickers", "Cat") gives "Stickers
         * - Single Events" and "Item selected - Cat". Each distinct item string therefore yields a
         * distinct value.
         */
        public static GoogleAnalyticsEvent Selection(final String category, final String item) {
            return new GoogleAnalyticsEventImpl("Virtual Store", category + " - Single Events", "Item selected - " + item);
        }

        /**
         * Same shape as Selection but with the prefix "Preview Click - "; a null item becomes
         * "Preview Click - null".
         */
        public static GoogleAnalyticsEvent PreviewClick(final String category, final String item) {
            return new GoogleAnalyticsEventImpl("Virtual Store", category + " - Single Events", "Preview Click - " + item);
        }

        /**
         * Unlike the category-based factories, the second argument is the fixed "Single Events"
         * with no prefix, and the pack name goes into the third.
         */
        public static GoogleAnalyticsEvent StickerPack(final String pack) {
            return new GoogleAnalyticsEventImpl("Virtual Store", "Single Events", "Sticker Pack - " + pack);
        }

        public static GoogleAnalyticsEvent AnimationPack(final String pack) {
            return new GoogleAnalyticsEventImpl("Virtual Store", "Single Events", "Animation Pack - " + pack);
        }

        /**
         * The prefix is "Voice Pack - ", while the store page label above uses "VoiceEffects".
         */
        public static GoogleAnalyticsEvent VoicePack(final String pack) {
            return new GoogleAnalyticsEventImpl("Virtual Store", "Single Events", "Voice Pack - " + pack);
        }

        public static GoogleAnalyticsEvent CreditPack(final String pack) {
            // The label prefix is "Elvavo Credit Pack - ", e.g. CreditPack("100") gives "Elvavo
            // Credit Pack - 100".
            return new GoogleAnalyticsEventImpl("Virtual Store", "Single Events", "Elvavo Credit Pack - " + pack);
        }

        /**
         * Read only by SingleEvents. The factory methods build GoogleAnalyticsEventImpl from three
         * strings and never pass this type.
         */
        private static final GoogleAnalyticsType GA_TYPE = GoogleAnalyticsType.GUI;
    }

    /*
     * Elvavo Store GUI Features Edit Mode
     */
    public static class EditMode {
        /**
         * Single events under the category "Edit Mode", GUI type. FeaturesAll is followed by an
         * edit-button and features-button pair for each of stickers, animations and voice effects.
         */
        public static final class SingleEvents extends GoogleAnalyticsSingleEvent {
            public static final SingleEvents FeaturesAll = new SingleEvents("Features - All");
            public static final SingleEvents EditButtonStickers = new SingleEvents("Edit Button - Stickers");
            /**
             * The features-button labels use "button- " with no space before the hyphen, while the
             * edit-button labels use " - ". Matching must use the exact text.
             */
            public static final SingleEvents FeaturesButtonStickers = new SingleEvents("Features button- Stickers");
            public static final SingleEvents EditButtonAnimations = new SingleEvents("Edit Button - Animations");
            public static final SingleEvents FeaturesButtonAnimations = new SingleEvents("Features button- Animations");
            public static final SingleEvents EditButtonVoiceEffects = new SingleEvents("Edit Button - VoiceEffects");
            public static final SingleEvents FeaturesButtonVoiceEffects = new SingleEvents("Features button- VoiceEffects");

            private String mLabel;

            private SingleEvents(String label) {
                mLabel = label;
            }

            @Override
            public String getCategory() {
                // Has a space, although the holder is named EditMode.
                return "Edit Mode";
            }

            @Override
            public String getLabel() {
                return mLabel;
            }

            @Override
            public String toString() {
                return getCategory() + getAction() + getLabel();
            }

            @Override
            public GoogleAnalyticsType getGoogleAnalyticsType() {
                return GA_TYPE;
            }
        }

        /**
         * GUI default for the Edit Mode holder.
         */
        private static final GoogleAnalyticsType GA_TYPE = GoogleAnalyticsType.GUI;
    }

    /*
     * Share
     */
    public static class Share {
        /**
         * Category "Share", GUI type. Field names differ from the labels they carry, e.g.
         * ShareOptionPressed reports "Share" and ElvavoForwardToContact reports "OK - Elvavo
         * Friends". When tracing a report, search by the label text.
         */
        public static final class SingleEvents extends GoogleAnalyticsSingleEvent {
            public static final SingleEvents ShareOptionPressed = new SingleEvents("Share");
            public static final SingleEvents ForwardOptionPressed = new SingleEvents("Forward");
            public static final SingleEvents ExternalAppsOptionPressed = new SingleEvents("External Apps");
            /**
             * Its label "Cancel" also exists in ElvavoMe and Account, so only the category "Share"
             * separates it from them.
             */
            public static final SingleEvents CancelOptionPressed = new SingleEvents("Cancel");
            /**
             * The Elvavo friends flow runs tab, contact selected, then OK or cancel. The four
             * Facebook constants below mirror it with their own labels.
             */
            public static final SingleEvents ElvavoFriendsTabSelected = new SingleEvents("Elvavo Friends Tab");
            public static final SingleEvents ElvavoContactSelected = new SingleEvents("Elvavo Contact Selected");
            public static final SingleEvents ElvavoForwardToContact = new SingleEvents("OK - Elvavo Friends");
            public static final SingleEvents ElvavoCancelForward = new SingleEvents("Cancel - Elvavo Friends");
            /**
             * Labels are spelled as written here, so reports carry this exact text.
             */
            public static final SingleEvents FacebookFriendsTabSelected = new SingleEvents("Facebok Friends Tab");
            public static final SingleEvents FacebookContactSelected = new SingleEvents("Facebok Contact Selected");
            public static final SingleEvents FacebookForwardToContact = new SingleEvents("OK - Facebook Friends");
            public static final SingleEvents FacebookCancelForward = new SingleEvents("Cancel - Facebook Friends");

            /**
             * Holds each constant's label; the field names above do not always match it.
             */
            private String mLabel;

            private SingleEvents(String label) {
                mLabel = label;
            }

            @Override
            public String getCategory() {
                return "Share";
            }

            @Override
            public String getLabel() {
                return mLabel;
            }

            @Override
            public String toString() {
                return getCategory() + getAction() + getLabel();
            }

            @Override
            public GoogleAnalyticsType getGoogleAnalyticsType() {
                return GA_TYPE;
            }
        }

        /**
         * Timed events for forwarding an ElvavoMe item. They report under "Share", not "ElvavoMe",
         * because the category comes from this class.
         */
        public static final class TimedEvents extends GoogleAnalyticsTimedEvent {
            public static final TimedEvents ElvavoMeForwardSuccess = new TimedEvents("ElvavoMe Forward Success");
            /**
             * Success and failure are separate constants, so the outcome is carried by the label
             * rather than by a value.
             */
            public static final TimedEvents ElvavoMeForwardFailed = new TimedEvents("ElvavoMe Forward Failed");

            private String mLabel;

            private TimedEvents(String label) {
                mLabel = label;
            }

            @Override
            public String getCategory() {
                // Same category text as SingleEvents above.
                return "Share";
            }

            @Override
            public String getLabel() {
                return mLabel;
            }

            @Override
            public String toString() {
                return getCategory() + getAction() + getLabel();
            }

            @Override
            public GoogleAnalyticsType getGoogleAnalyticsType() {
                return GA_TYPE;
            }
        }

        /**
         * GUI default for both event kinds in the Share holder.
         */
        private static final GoogleAnalyticsType GA_TYPE = GoogleAnalyticsType.GUI;
    }

    /*
     * IM category which records the SDK behaviors related to IM.
     */
    public static class IM {
        /**
         * Three IM failure and reconnection events, SDK type through the holder default.
         */
        public static final class SingleEvents extends GoogleAnalyticsSingleEvent {
            public static final SingleEvents IMConnectionFailover = new SingleEvents("IM connection failover");
            public static final SingleEvents IMReconnection = new SingleEvents("IM reconnection");
            public static final SingleEvents IMMessageSendingFailure = new SingleEvents("IM message sending failure");

            private String mLabel;

            private SingleEvents(String label) {
                mLabel = label;
            }

            @Override
            public String getCategory() {
                // A short category "IM", shared by all three constants.
                return "IM";
            }

            @Override
            public String getLabel() {
                return mLabel;
            }

            @Override
            public String toString() {
                return getCategory() + getAction() + getLabel();
            }

            @Override
            public GoogleAnalyticsType getGoogleAnalyticsType() {
                return GA_TYPE;
            }
        }

        /**
         * SDK default for every IM event.
         */
        private static final GoogleAnalyticsType GA_TYPE = GoogleAnalyticsType.SDK;
    }

    /*
     * File sharing category which records the SDK behaviors related to file sharing mechanism.
     */
    public static class FileSharing {
        /**
         * Three file-transfer failure events, SDK type through the holder default.
         */
        public static final class SingleEvents extends GoogleAnalyticsSingleEvent {
            public static final SingleEvents FileUploadFailure = new SingleEvents("File upload failure");
            public static final SingleEvents FileDownloadFailure = new SingleEvents("File download failure");
            /**
             * The label "Allocation failure" names no file operation and relies on the category
             * "File sharing" for context.
             */
            public static final SingleEvents AllocationFailure = new SingleEvents("Allocation failure");

            private String mLabel;

            private SingleEvents(String label) {
                mLabel = label;
            }

            @Override
            public String getCategory() {
                // Contains a space, although the holder is named FileSharing.
                return "File sharing";
            }

            @Override
            public String getLabel() {
                return mLabel;
            }

            @Override
            public String toString() {
                return getCategory() + getAction() + getLabel();
            }

            @Override
            public GoogleAnalyticsType getGoogleAnalyticsType() {
                return GA_TYPE;
            }
        }

        /**
         * SDK default; all three file-sharing events report it.
         */
        private static final GoogleAnalyticsType GA_TYPE = GoogleAnalyticsType.SDK;
    }
}
