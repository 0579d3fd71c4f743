/*
 * Builds the address of the social web page and can preload it into a WebView. getUrl uses a URL
 * stored in preferences only when the "do not override" flag is set and that URL is non-empty.
 * Otherwise getSocialUrl composes the address from the stored external page URL, the application
 * identifier, the device identifier, the SSO token and the encoded name/value rows of the social
 * alert table. preLoadSocialPage loads getUrl's result, but only when the Social menu item is
 * available.
 */
package com.elvavo.elvavo.social;

import android.annotation.SuppressLint;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.elvavo.Log;
import com.elvavo.connect.impl.ElvavoConnectImpl;
import com.elvavo.database.DBSocialAlert;
import com.elvavo.database.ElvavoDB;
import com.elvavo.database.ElvavoDatabase;
import com.elvavo.database.ManagedObjectFactory;
import com.elvavo.elvavo.main.MainActivity;
import com.elvavo.elvavo.utils.ConfigUtils;
import com.elvavo.elvavo.utils.PrefStore;

import java.util.List;

public class SocialAlertManager {
    static final String DEBUG_TAG = SocialAlertManager.class.getSimpleName();

    /**
     * Never instantiated; every member is static.
     */
    private SocialAlertManager() {
    }

    public static String getUrl() {
        String url;
        boolean isHardCodeUrl = PrefStore.getBoolean("com.elvavo.setting.social.donot.override", false);
        String hardCodeUrl = PrefStore.getString("com.elvavo.setting.social.url", "");
        // Both conditions are needed: a set flag with an empty stored URL still falls through to
        // the composed address.
        if (isHardCodeUrl && !TextUtils.isEmpty(hardCodeUrl)) {
            Log.d(DEBUG_TAG, "Case 1. Social url : " + hardCodeUrl);
            url = hardCodeUrl;
        } else {
            Log.d(DEBUG_TAG, "Case 2. Social url");
            url = getSocialUrl();
        }
        return url;
    }

    @SuppressLint("SetJavaScriptEnabled")
    public static void preLoadSocialPage(final WebView webView) {
        if (ConfigUtils.isMenuItemAvailable(MainActivity.ElvavoMenuItem.Social)) {
            // The client is installed before loadUrl, so the finish callback covers this very
            // load.
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    webView.stopLoading();
                }
            });
            webView.getSettings().setJavaScriptEnabled(true);
            webView.loadUrl(getUrl());
        }
    }

    /**
     * When the external page URL is empty, that empty value is returned unchanged and no
     * parameters are added. Example: base "B", application id "A", device id "D", token "T" and
     * one row ("k", "a b") give "B?ai=A&di=D&t=Tk=a%20b" with the row prefixed by "&", that is
     * "B?ai=A&di=D&t=T&k=a%20b".
     */
    private static String getSocialUrl() {
        String valueStr = ElvavoDatabase.System.externalPageUrl.getString();

        if (TextUtils.isEmpty(valueStr)) {
            Log.d(DEBUG_TAG, "valueStr is null");
        } else {

            String aid = ElvavoDatabase.System.applicationIdentifier.getString();
            valueStr += "?ai=" + aid;

            // If the device identifier cannot be read, the whole "&di=" pair is left out and the
            // address goes straight on to "&t=".
            try {
                String did = ElvavoConnectImpl.getInstance().getConfiguration().getUniqueIdentifier();
                valueStr += "&di=" + did;
            } catch (Exception e) {
                Log.e(DEBUG_TAG, e.toString());
            }

            // "&t=" is always appended; a missing token leaves it with an empty value.
            valueStr += "&t=";
            String ssoToken = ElvavoDatabase.User.getToken();
            if (TextUtils.isEmpty(ssoToken)) {
                Log.d(DEBUG_TAG, "ssoToken is null");
                ssoToken = "";
            }

            StringBuilder params = new StringBuilder();
            // The alert parameters are read straight from the SocialAlert table.
            Cursor cursor = null;
            try {
                // Rows are ordered by _id, so the parameters appear in the URL in row-id order.
                cursor = ElvavoDB.getDatabase().query(DBSocialAlert.tableName,
                        new String[] {"paramName", "paramValue"}, null, null, null, null, "_id");
                Log.d(DEBUG_TAG, "socialAlerts size: " + cursor.getCount());
                while (cursor.moveToNext()) {
                    String parameterName = cursor.getString(0);
                    String parameterValue = cursor.getString(1);
                    // A row with an empty name or value is dropped. Kept names and values are
                    // percent-encoded, so spaces, '&' and '=' inside them cannot break the query
                    // string.
                    if (!TextUtils.isEmpty(parameterName) && !TextUtils.isEmpty(parameterValue)) {
                        params.append("&").append(Uri.encode(parameterName)).append("=").append(Uri.encode(parameterValue));
                    }
                }
            } catch (Exception e) {
                Log.e(DEBUG_TAG, "Cannot read social alerts: " + e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            if (TextUtils.isEmpty(params)) {
                Log.d(DEBUG_TAG, "socialUrl is null");
                params.append("");
            }

            String socialUrl = valueStr + ssoToken + params.toString();

            if (TextUtils.isEmpty(socialUrl)) {
                Log.d(DEBUG_TAG, "socialUrl is null");
                socialUrl = "";
            }
            // The token is masked so it never reaches the log
            Log.d(DEBUG_TAG, "socialUrl: " + valueStr + "***" + params.toString());
            valueStr = socialUrl;
        }
        return valueStr;
    }
}
