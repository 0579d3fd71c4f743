/*
 * Builds survey page URLs from per-type base URLs stored in ElvavoDatabase.Survey, and posts call
 * error reports as JSON. getSurveyUrl picks the base for a type, adds a language suffix for some
 * locales and, for every type except Log, a query string of user and device fields.
 * getCallSurveyUrl builds on that result and appends call details from a CallReport with "&".
 * sendCallErrorLogSync posts a JSON body to the type's URL and blocks until the request ends; the
 * async variant runs it on the IO executor. An empty stored base URL yields an empty result and no
 * post.
 */
package com.elvavo.elvavo.dialog;

import android.os.Build;
import android.text.TextUtils;

import com.elvavo.Log;
import com.elvavo.chat.MessageElementFactory;
import com.elvavo.database.ElvavoDatabase;
import com.elvavo.filetransfer.FileTransferUtil;
import com.elvavo.elvavo.call.CallReport;
import com.elvavo.elvavo.main.ApplicationClass;
import com.elvavo.elvavo.utils.LanguageUtil;
import com.elvavo.utils.ElvavoServiceExecutor;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONObject;

/**
 * Builds survey URLs and posts call error logs to the survey server.
 */
public class ElvavoSurveyUtil {

    /**
     * Each constant selects its own stored base URL in getSurveyUrl. Log is the one type that gets
     * no language suffix and no query string.
     */
    public enum SurveyType {
        CallOnnet,
        CallOffnet,
        IM,
        SMS,
        Log,
        ;
    }

    public static String getSurveyUrl(SurveyType surveyType) {
        StringBuilder url = new StringBuilder();
        switch (surveyType) {
            case IM:
                url.append(ElvavoDatabase.Survey.userSurveyUrlForIM.getStringOrDefault(""));
                break;
            case CallOnnet:
                url.append(ElvavoDatabase.Survey.userSurveyUrlForCallOnnet.getStringOrDefault(""));
                break;
            case CallOffnet:
                url.append(ElvavoDatabase.Survey.userSurveyUrlForCallOffnet.getStringOrDefault(""));
                break;
            case SMS:
                url.append(ElvavoDatabase.Survey.userSurveyUrlForSMS.getStringOrDefault(""));
                break;
            case Log:
                url.append(ElvavoDatabase.Survey.userSurveyUrlForLog.getStringOrDefault(""));
                break;
        }

        String finalUrl;
        // An unset base URL reads as "", which is returned without suffix or parameters. Callers
        // test for emptiness to skip loading or posting.
        if (url.length() == 0) {
            Log.i("Link is not provided for SurveyType : " + surveyType);
            finalUrl = "";
        } else {
            switch (surveyType) {
                case Log:
                    // No additional language for Log.
                    break;
                default:
                    // Adding language suffix for survey.
                    LanguageUtil.AVAILABLE_LOCALE lang = LanguageUtil.getCurrentLocale(ApplicationClass.getInstance(), ApplicationClass.getInstance().getConnection());
                    // Only the listed locales change the URL; every other locale keeps the base
                    // unchanged.
                    switch (lang) {
                        case zh:
                        case zh_cn:
                        case ja:
                        case ar:
                        case th:
                        case es:
                        case fr: {
                            // A single trailing slash is dropped before the suffix. For example,
                            // ".../survey/" with fr becomes ".../survey-" followed by
                            // lang.getServerString().
                            int pos = url.length() - 1;
                            if (pos >= 0) {
                                if (url.charAt(pos) == '/') {
                                    url.deleteCharAt(pos);
                                }
                            }
                            url.append("-");
                            url.append(lang.getServerString());
                            break;
                        }
                        default:
                            break;
                    }
            }

            try {
                if (surveyType != SurveyType.Log) {
                    // This "?" opens the query that getCallSurveyUrl later extends with "&", so
                    // call parameters depend on these fields being present. The base URL is
                    // assumed to carry no query of its own.
                    url.append("?");
                    // Every value except the fixed "Android" is URL-encoded as UTF-8. Java
                    // guarantees UTF-8 support, so the catch below is not expected to run.
                    url.append("elvavo_user_id").append("=").append(URLEncoder.encode(ElvavoDatabase.User.getCurrentUser(), "utf-8"));
                    url.append("&").append("elvavo_app_version").append("=").append(URLEncoder.encode(ApplicationClass.getInstance().getVersionName(), "utf-8"));
                    url.append("&").append("device_brand").append("=").append(URLEncoder.encode(Build.BRAND, "utf-8"));
                    url.append("&").append("device_model").append("=").append(URLEncoder.encode(Build.MODEL, "utf-8"));
                    url.append("&").append("device_os_name").append("=").append("Android");
                    url.append("&").append("device_os_version").append("=").append(URLEncoder.encode(Build.VERSION.RELEASE, "utf-8"));
                }
            } catch (UnsupportedEncodingException e) {
                // If encoding did fail, the partly built URL is still returned.
                Log.wtf("Error on encoding URL!!!", e);
            }

            finalUrl = url.toString();
            Log.d("Survey URL for " + surveyType + " : " + finalUrl);
        }

        return finalUrl;
    }

    public static String getCallSurveyUrl(SurveyType surveyType, CallReport callReport) {
        StringBuilder url = new StringBuilder();
        try {
            MessageElementFactory.Network NetWork = MessageElementFactory.Network.createByCurrentNetworkState(ApplicationClass.getInstance());
            final String networkType;
            // Anything other than Wi-Fi, 2G, 3G or 4G is reported as "unknown".
            switch (NetWork.getCategory()) {
                case NetworkWifi:
                    networkType = "wifi";
                    break;
                case Network2G:
                    networkType = "2g";
                    break;
                case Network3G:
                    networkType = "3g";
                    break;
                case Network4G:
                    networkType = "4g";
                    break;
                default:
                    networkType = "unknown";
                    break;
            }

            String baseUrl = ElvavoSurveyUtil.getSurveyUrl(surveyType);
            // An empty base is returned as-is, so no call parameters are appended to an empty
            // string.
            if (TextUtils.isEmpty(baseUrl)) {
                return baseUrl;
            }
            url.append(baseUrl);
            switch (surveyType) {
                case CallOnnet:
                // These cases have no break and fall through to the Log case's break, which means
                // call types never reach the wtf log in the default branch.
                case CallOffnet: {
                    url.append("&").append("calling_user_id").append("=").append(URLEncoder.encode(callReport.getCallingNumberOrJid(), "utf-8"));
                    url.append("&").append("called_user_id").append("=").append(URLEncoder.encode(callReport.getCalledNumberOrJid(), "utf-8"));
                    // The numeric values returned by the CallReport getters are appended
                    // unencoded; the string fields above are URL-encoded.
                    url.append("&").append("call_duration").append("=").append(callReport.getTotalCallTimeInMs());
                    url.append("&").append("call_start_time").append("=").append(callReport.getCallCreateTime());
                    url.append("&").append("call_end_time").append("=").append(callReport.getCallEndTime());
                    url.append("&").append("call_network_type").append("=").append(URLEncoder.encode(networkType, "utf-8"));
                    url.append("&").append("sbc_host").append("=").append(URLEncoder.encode(callReport.getServerAddress(), "utf-8"));
                    // The ringback time is added only for outgoing calls.
                    if (callReport.isOutgoingCall()) {
                        url.append("&").append("call_ringback_time").append("=").append(callReport.getCallUtilRingingDuration());
                    }
                }
                case Log:
                    // no need for additional call parameters.
                    break;
                // IM and SMS end up here; they are logged, and the base URL without call fields is
                // still returned.
                default:
                    Log.wtf("What are you doing? - Sam");
            }
        } catch (UnsupportedEncodingException e) {
            Log.wtf("Error on encoding URL!!!", e);
        }
        String finalUrl = url.toString();
        Log.d("Survey URL for " + surveyType + " : " + finalUrl);
        return finalUrl;
    }

    /**
     * Send the call cancel/failed survey in synchronous manner. That means the caller will be blocked until the HTTP post has been done.
     *
     * @param surveyType the survey type
     * @param callReport the call report
     */
    public static void sendCallErrorLogSync(SurveyType surveyType, CallReport callReport) {
        // The post goes to the type's survey URL. For every type except Log, that URL already
        // carries the user and device query string.
        String postUrl = getSurveyUrl(surveyType);
        if (TextUtils.isEmpty(postUrl)) {
            Log.e("No survey URL for SurveyType : " + surveyType);
            return;
        }

        HttpParams httpParameters = new BasicHttpParams();
        // Only the connection timeout is set here (30000 ms = 30 s); the wait for the response
        // itself is not limited by these parameters.
        HttpConnectionParams.setConnectionTimeout(httpParameters, 30000);

        HttpClient httpclient = FileTransferUtil.createHttpClient(httpParameters);
        HttpPost httpPost = new HttpPost(postUrl);

        // The top-level fields repeat the query parameters, and the call details go into a nested
        // "payload" object. If building fails partway, the partly filled object is still posted.
        JSONObject postObj = new JSONObject();
        try {
            postObj.put("elvavo_user_id", ElvavoDatabase.User.getCurrentUser());
            postObj.put("elvavo_app_version", ApplicationClass.getInstance().getVersionName());
            postObj.put("device_brand", Build.BRAND);
            postObj.put("device_model", Build.MODEL);
            postObj.put("device_os_name", "Android");
            postObj.put("device_os_version", Build.VERSION.RELEASE);

            JSONObject postPayLoadObj = new JSONObject();
            postPayLoadObj.put("calling_user_id", callReport.getCallingNumberOrJid());
            postPayLoadObj.put("called_user_id", callReport.getCalledNumberOrJid());
            postPayLoadObj.put("call_start_time", callReport.getCallCreateTime());
            postPayLoadObj.put("call_end_time", callReport.getCallEndTime());
            postPayLoadObj.put("call_error_code", callReport.getCallTerminateCode());
            postObj.put("payload", postPayLoadObj);

        } catch (Exception e) {
            Log.e("Error on construct JSON for survey logging");
        }

        try {
            String post = postObj.toString();
            Log.d("Survey for log going to post : " + post);
            StringEntity entity = new StringEntity(post, "UTF8");
            httpPost.setEntity(entity);
            httpPost.setHeader("Content-type", "application/json");
            HttpResponse response = httpclient.execute(httpPost);
            int code = response.getStatusLine().getStatusCode();
            // Only HTTP 200 counts as success; any other status is logged as a warning, and the
            // method returns the same way either way.
            if (HttpStatus.SC_OK == code) {
                Log.d("The survey sent successfully.");
            } else {
                Log.w("The survey sent with HTTP error : " + code);
            }
            // Closing the content stream releases the connection held by the response. Any failure
            // in this block is logged, never thrown.
            response.getEntity().getContent().close();
        } catch (Exception e) {
            Log.e("Error on sending survey Post.", e);
        }
    }

    /**
     * Send the call cancel/failed survey in Asynchronous manner. That means the caller will NOT be blocked.
     *
     * @param surveyType the survey type
     * @param callReport the call report
     */
    public static void sendCallErrorLogAsync(final SurveyType surveyType, final CallReport callReport) {
        // The call report is read on the IO thread after this method returns, so it is used only
        // once that task runs.
        ElvavoServiceExecutor.submitIO(new Runnable() {
            @Override
            public void run() {
                sendCallErrorLogSync(surveyType, callReport);
            }
        });
    }

}
