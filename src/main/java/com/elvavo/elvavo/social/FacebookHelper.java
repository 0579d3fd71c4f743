/*
 * Links a Facebook login to the user's account. login clears any session and starts a
 * read-permission login. The result reaches MyFacebookLoginCallback only when handleActivityResult
 * passes it to the callback manager; the callback then uploads the token. Only the server's
 * success reply stores the token and Facebook id, starts the social roster and runs a full contact
 * sync. Each step is reported by local broadcasts (start, complete, cancel, failure, logout).
 * isFacebookConnected compares the stored token with the SDK's token and, on a match, validates it
 * with a Graph request. A login-recoverable error from that request logs out, clears stored data
 * and deactivates the account on the server.
 */
package com.elvavo.elvavo.social;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.elvavo.Log;
import com.elvavo.channel.packet.ElvavoIQ;
import com.elvavo.connect.ElvavoConnectMassMarket;
import com.elvavo.connect.object.ElvavoIQCallback;
import com.elvavo.database.ElvavoDatabase;
import com.elvavo.elvavo.R;
import com.elvavo.elvavo.main.ApplicationClass;
import com.elvavo.elvavo.service.ContactSyncService;
import com.elvavo.elvavo.utils.ConfigUtils;
import com.elvavo.management.messages.enums.SocialNetworkType;
import com.elvavo.type.ElvavoError;

import java.util.HashSet;
import java.util.Set;

/**
 * Process-wide singleton that links Facebook login to the Elvavo account. The link counts as live
 * only when the token stored in ElvavoDatabase.Social matches the SDK's current token.
 */
public class FacebookHelper {
    /**
     * The package that inviteFriend targets first before falling back to the chooser.
     */
    private static final String FACEBOOK_APP_PACKAGE = "com.facebook.katana";


    /**
     * Created lazily in getInstance under the class lock.
     */
    private static FacebookHelper instance;
    /**
     * Filled once by the static block and used by both login overloads.
     */
    private static final Set<String> permissions = new HashSet<String>();
    static {
        permissions.add("read_custom_friendlists");
        permissions.add("user_friends");
    }

    private CallbackManager callbackManager;

    /**
     * The SDK must be initialised before the callback manager is created. Because the class is a
     * singleton, the login callback is registered only once per process.
     */
    private FacebookHelper() {
        initSdk();
        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager, new MyFacebookLoginCallback());
    }

    public static synchronized FacebookHelper getInstance() {
        if (instance == null) {
            instance = new FacebookHelper();
        }
        return instance;
    }

    /**
     * Static and guarded by isInitialized, so repeated calls do nothing. It uses the application
     * context.
     */
    public static synchronized void initSdk() {
        if (!FacebookSdk.isInitialized()) {
            FacebookSdk.sdkInitialize(ApplicationClass.getInstance());
            AppEventsLogger.activateApp(ApplicationClass.getInstance());

            Log.info("FacebookHelper", "FacebookSdk isInitialized:" + FacebookSdk.isInitialized());
        }
    }

    /**
     * Must be called from the hosting activity or fragment's onActivityResult. Without it,
     * MyFacebookLoginCallback never fires.
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        Log.debug("FacebookHelper", "onActivityResult " +
                " requestCode=" + requestCode +
                " resultCode=" + resultCode +
                " hasData=" + (data != null));

        //This is important to set login result, otherwise login to Facebook will not complete
        callbackManager.onActivityResult(requestCode, resultCode, data);

        // Facebook has a token, but it is not stored in DB: upload it again
        if (resultCode == 64206 && AccessToken.getCurrentAccessToken() != null && getStoredFacebookToken() == null) {
            Log.error("FacebookHelper", "Facebook already logged in, but DB and server don't have token!");
            Log.debug("FacebookHelper", "Upload token again!");
            // Covers the case where the SDK holds a token but the database has none: the token is
            // stored only after the server accepts it, so it is uploaded again.
            syncSocialToken(AccessToken.getCurrentAccessToken());
        }
    }

    /**
     * When the feature is disabled, it returns false without reading any token.
     */
    public synchronized boolean isFacebookConnected() {
        if (!ConfigUtils.isFacebookEnabled()) {
            // Feature not enabled => Not connected.
            return false;
        }

        final AccessToken facebookToken = AccessToken.getCurrentAccessToken();
        final String fbTokenString = facebookToken == null ? null : facebookToken.getToken();
        // The link is live only when a stored token exists and equals the SDK's token. Stored "A"
        // with SDK "A" gives true; stored "A" with no SDK token gives false; no stored token gives
        // false even if the SDK holds one.
        final boolean isConnected = getStoredFacebookToken() != null && getStoredFacebookToken().equals(fbTokenString);

        Log.debug("FacebookHelper", "Facebook Connected? " + isConnected);

        if (isConnected) {
            // Connected, validate the token
            validateToken();
        } else {
            final ElvavoConnectMassMarket connect = getElvavoConnect();
            if (connect != null) {
                // The roster has no switch of its own: ElvavoRoster.isSocialRosterEnabled follows
                // the stored Facebook id, so nothing is turned off here.
                Log.debug("FacebookHelper", "Facebook not connected, social roster enabled: "
                        + connect.getRoster().isSocialRosterEnabled());
            }
        }

        return isConnected;
    }

    public synchronized void login(Fragment fragment) {
        Log.debug("FacebookHelper", "Facebook Login");

        // Log out first to start a fresh login
        LoginManager loginManager = LoginManager.getInstance();
        loginManager.logOut();

        // The outcome arrives through handleActivityResult and the registered callback, not as a
        // return value.
        loginManager.logInWithReadPermissions(fragment, permissions);
    }

    public synchronized void login(Activity activity) {
        Log.debug("FacebookHelper", "Facebook Login");

        // Log out first to start a fresh login
        LoginManager loginManager = LoginManager.getInstance();
        loginManager.logOut();

        loginManager.logInWithReadPermissions(activity, permissions);
    }

    /**
     * Invites friends through Facebook: the invite text and download link are shared to the
     * Facebook app when it is installed, otherwise through the system chooser. The share SDK is not
     * part of the build, so the app's share screen does the posting.
     */
    public void inviteFriend(Fragment fragment) {
        Context context = fragment.getActivity();
        // getActivity returns null when the fragment is detached, so nothing is shared.
        if (context == null) {
            Log.warn("FacebookHelper", "inviteFriend: fragment is not attached");
            return;
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.elvavo_right_now));
        intent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.ss_hi_i_am2) + " "
                + context.getString(R.string.conf_company_mobile_url));

        // A copy of the same share intent restricted to the Facebook package. resolveActivity
        // returns null when no activity in that package can take it, and the chooser is used
        // instead.
        Intent facebookIntent = new Intent(intent).setPackage(FACEBOOK_APP_PACKAGE);
        try {
            if (facebookIntent.resolveActivity(context.getPackageManager()) != null) {
                fragment.startActivity(facebookIntent);
            } else {
                fragment.startActivity(Intent.createChooser(intent, context.getString(R.string.ss_invite_via)));
            }
        } catch (ActivityNotFoundException e) {
            Log.error("FacebookHelper", "No app can share the invite", e);
        }
    }

    /**
     * Ends the SDK session, then clears the stored link and deactivates it on the server, then
     * broadcasts the logout.
     */
    public synchronized void logout() {
        LoginManager.getInstance().logOut();

        invalidateLogin();

        Intent intent = new Intent("com.elvavo.elvavo.social.facebook_out.action");
        LocalBroadcastManager.getInstance(ApplicationClass.getInstance()).sendBroadcast(intent);
    }

    public synchronized void validateToken() {
        Log.info("FacebookHelper", "Trying to validate Facebook token...");

        // A GET on "/me/family" with the current token serves only as a probe; the response body
        // is not read.
        GraphRequest req = new GraphRequest(
                AccessToken.getCurrentAccessToken(),
                "/me/family",
                null,
                HttpMethod.GET,
                new GraphRequest.Callback() {
                    @Override
                    public void onCompleted(GraphResponse response) {
                        FacebookRequestError error = response.getError();
                        if (error != null) {
                            Log.error("FacebookHelper", "ValidateFacebookLogin: Receive FacebookRequestError !!! Category=" + error.getCategory().name());
                            // Only LOGIN_RECOVERABLE errors log out. Any other error category is
                            // logged and the link stays in place.
                            if (error.getCategory() == FacebookRequestError.Category.LOGIN_RECOVERABLE) {
                                // Token is invalid, log out
                                logout();
                            }
                        } else {
                            Log.debug("FacebookHelper", "Facebook Token is valid!");
                        }
                    }
                });

        req.executeAsync();
    }

    private void invalidateLogin() {
        Log.debug("FacebookHelper", "Invalidate facebook login !!!");

        // The id is read before clearFacebookData so that the deactivation request can still name
        // the Facebook account.
        final String storedFacebookId = getStoredFacebookId();
        ElvavoDatabase.Social.clearFacebookData();

        final ElvavoConnectMassMarket elvavoConnect = getElvavoConnect();
        // With no connection, the local data has already been cleared but the server is not told.
        if (elvavoConnect == null) {
            Log.debug("FacebookHelper", "elvavoConnect is null. Cancel operation");
            return;
        }

        // The social roster turns off with the Facebook id cleared above
        // (ElvavoRoster.isSocialRosterEnabled reads the stored id).

        String formattedUser = ElvavoDatabase.User.getFormattedUser();
        elvavoConnect.deactivateSocialAccount(formattedUser, SocialNetworkType.FACEBOOK, storedFacebookId, null);

        storeFacebookToken(null);
        storeFacebookId(null);
    }

    /**
     * Registered once in the constructor. It turns login outcomes into local broadcasts and a
     * token upload.
     */
    private class MyFacebookLoginCallback implements FacebookCallback<LoginResult> {

        @Override
        public void onSuccess(LoginResult loginResult) {
            Log.debug("FacebookHelper", "MyFacebookLoginCallback onSuccess");

            AccessToken token = loginResult.getAccessToken();
            if (token == null) {
                // A success with no token is treated as an error, so listeners get the failure
                // broadcast.
                onError(new FacebookException("FacebookHelper", "No FB AccessToken!"));
            } else {
                // The start broadcast goes out before the upload begins. Completion or failure
                // comes later from syncSocialToken or its callback.
                final Intent intent = new Intent("com.elvavo.elvavo.social.start_upload_facebook_token.action");
                LocalBroadcastManager.getInstance(ApplicationClass.getInstance()).sendBroadcast(intent);
                syncSocialToken(token);
            }
        }

        @Override
        public void onCancel() {
            Log.debug("FacebookHelper", "Facebook login canceled.");
            Intent intent = new Intent("com.elvavo.elvavo.social.facebook_login_cancel.action");
            LocalBroadcastManager.getInstance(ApplicationClass.getInstance()).sendBroadcast(intent);
        }

        @Override
        public void onError(FacebookException error) {
            Log.error("FacebookHelper", "Error on login to Facebook.", error);
            Intent intent = new Intent("com.elvavo.elvavo.social.facebook_login_failure.action");
            LocalBroadcastManager.getInstance(ApplicationClass.getInstance()).sendBroadcast(intent);
        }
    }

    /**
     * errorCode starts as NOT_CONNECTED_SERVER, so a missing user id or connection is reported as
     * failure. Otherwise it holds the request's immediate return code. Only non-NO_ERROR codes
     * broadcast failure here; the server's later reply arrives in
     * UpdateSocialAuthorizationCallback. The expiry is sent as epoch milliseconds from getTime.
     */
    private void syncSocialToken(AccessToken token) {
        int errorCode = ElvavoError.NOT_CONNECTED_SERVER.getCode();
        String elvavoUserId = ElvavoDatabase.User.getFormattedUser();

        ElvavoConnectMassMarket elvavoConnectMassMarket = getElvavoConnect();

        Log.debug("FacebookHelper", "sendSocialToken mElvavoConnect = " + elvavoConnectMassMarket);

        if (elvavoUserId != null && elvavoConnectMassMarket != null) {

            errorCode = elvavoConnectMassMarket.updateSocialAuthorizationToken(
                    elvavoUserId,
                    SocialNetworkType.FACEBOOK,
                    token.getUserId(),
                    token.getExpires().getTime(),
                    token.getToken(),
                    new UpdateSocialAuthorizationCallback(token));
        }

        if (errorCode != ElvavoError.NO_ERROR.getCode()) {
            Log.error("FacebookHelper", "Error synchronizing facebook token to server");
            Intent intent = new Intent("com.elvavo.elvavo.social.facebook_login_failure.action");
            LocalBroadcastManager.getInstance(ApplicationClass.getInstance()).sendBroadcast(intent);
        }
    }

    /**
     * The token string and user id are copied when it is built, so the values stored on success
     * are the ones that were sent.
     */
    private class UpdateSocialAuthorizationCallback implements ElvavoIQCallback {

        private final String token;
        private final String userId;

        public UpdateSocialAuthorizationCallback(AccessToken token) {
            this.token = token.getToken();
            this.userId = token.getUserId();
        }

        @Override
        public void onIQResultForId(String iqId, ElvavoIQ iq) {
            Log.debug("FacebookHelper", "UpdateSocialAuthorizationCallback: onComplete");

            final ElvavoConnectMassMarket elvavoConnect = getElvavoConnect();

            // Stored before the connection check, so with no connection the link still counts as
            // live locally but no roster starts and no sync runs.
            storeFacebookToken(token);
            storeFacebookId(userId);

            if (elvavoConnect == null) {
                Log.error("FacebookHelper", "UpdateSocialAuthorizationCallback: ElvavoConnect is null!");
                return;
            }

            Log.debug("FacebookHelper", "UpdateSocialAuthorizationCallback: Start social roster");

            // Storing the Facebook id above turns the social roster on.
            elvavoConnect.getRoster().startSocialRoster("facebook");

            ContactSyncService.startFullSync(ApplicationClass.getInstance(), elvavoConnect, false);

            Intent intent = new Intent("com.elvavo.elvavo.social.facebook_login_complete.action");
            LocalBroadcastManager.getInstance(ApplicationClass.getInstance()).sendBroadcast(intent);
        }

        @Override
        public void onIQError(ElvavoIQ iq) {
            // Nothing is stored on error, so isFacebookConnected keeps returning false.
            Log.error("FacebookHelper", "UpdateSocialAuthorization onError!\nError updating stored server token " + iq);

            Intent intent = new Intent("com.elvavo.elvavo.social.facebook_login_failure.action");
            LocalBroadcastManager.getInstance(ApplicationClass.getInstance()).sendBroadcast(intent);
        }
    }

    private String getStoredFacebookId() {
        return ElvavoDatabase.Social.facebookId.getString();
    }

    private String getStoredFacebookToken() {
        return ElvavoDatabase.Social.facebookToken.getString();
    }

    private void storeFacebookId(String appId) {
        ElvavoDatabase.Social.facebookId.setString(appId);
    }

    private void storeFacebookToken(String token) {
        ElvavoDatabase.Social.facebookToken.setString(token);
    }

    /**
     * Can be null; every caller here checks for that before use.
     */
    private ElvavoConnectMassMarket getElvavoConnect() {
        return ApplicationClass.getInstance().getConnection();
    }

}
