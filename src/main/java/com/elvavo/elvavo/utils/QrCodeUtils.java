/*
 * Starts a ZXing QR scan from an activity or a support fragment and interprets the text it
 * returns. Both startScan overloads build an IntentIntegrator bound to their host and share one
 * configuration step; the host then passes its onActivityResult arguments to getScanResult. The
 * resulting Uri can be checked with isValidScanUri and isAddFriendLink, and extractPin reads the
 * pin parameter from a link string.
 */
package com.elvavo.elvavo.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.elvavo.Log;
import com.elvavo.elvavo.R;
import com.elvavo.elvavo.ui.qrcode.QrCodeReaderActivity;

public class QrCodeUtils {

    private static final String logTag = QrCodeUtils.class.getSimpleName();

    public static void startScan(AppCompatActivity activity) {
        IntentIntegrator integrator = new IntentIntegrator(activity);
        configureAndStart(integrator);
    }

    public static void startScan(Fragment fragment) {
        IntentIntegrator integrator = IntentIntegrator.forSupportFragment(fragment);
        configureAndStart(integrator);
    }

    /**
     * Only QR codes are decoded, rotation is allowed, QrCodeReaderActivity provides the camera
     * screen, and no barcode image is attached to the result.
     */
    private static void configureAndStart(IntentIntegrator integrator) {
        integrator.setOrientationLocked(false);
        integrator.setDesiredBarcodeFormats(new String[]{"QR_CODE"}); // Accepted code formats
        integrator.setCaptureActivity(QrCodeReaderActivity.class); // Use customized QR scanner UI
        integrator.setBeepEnabled(true);
        integrator.setBarcodeImageEnabled(false);
        integrator.initiateScan();
    }

    public static Uri getScanResult(int requestCode, int resultCode, Intent intent) {
        // parseActivityResult returns null for request codes that are not the integrator's; both
        // that case and a cancelled scan (null contents) reach the final log and return null.
        IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);

        if (scanResult != null) {
            // handle scan result
            String url = scanResult.getContents();

            // if user cancels
            if (url != null) {
                return Uri.parse(url);
            }
            else {
                Log.i(logTag, "[QR Code] Scan canceled");
            }
        }

        Log.e(logTag, "[QR Code] No scan result returned!");
        return null;
    }

    public static boolean isValidScanUri(Uri scannedUri) {
        String scheme = scannedUri.getScheme();

        // Any scheme starting with "http" passes, so both http and https; scannedUri itself must
        // not be null.
        if (!TextUtils.isEmpty(scheme) && scheme.startsWith("http")) {
            return true;
        }
        else {
            Log.i(logTag, "[QR Code] Invalid scan result: " + scannedUri.toString());
            return false;
        }
    }

    public static boolean isAddFriendLink(Context context, Uri scannedUri) {
        if (scannedUri != null && !TextUtils.isEmpty(scannedUri.getHost())) {
            // The add-friend target is carried inside the link query parameter and is matched by
            // substring, e.g. a link value containing the deep_link_host string followed by
            // /addfriend.
            final String deepLink = scannedUri.getQueryParameter("link");
            final String baseUri = context.getString(R.string.deep_link_host) + "/addfriend";
            return deepLink != null && deepLink.contains(baseUri);
        }
        else {
            return false;
        }
    }

    public static String extractPin(String link) {
        if (!TextUtils.isEmpty(link)) {
            final Uri uri = Uri.parse(link);
            if (uri != null) {
                return uri.getQueryParameter("pin");
            }
        }

        return null;
    }
}
