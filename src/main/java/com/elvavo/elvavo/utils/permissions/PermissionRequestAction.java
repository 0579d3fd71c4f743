/*
 * Maps each user-facing action to the Android runtime permissions it needs, and gives each
 * permission a numeric code equal to its index in one shared table. Callers get an action's
 * permission names and their matching codes. A code can then be turned into the string resource
 * the system uses to label or describe that permission, with the app's own title string as a
 * fallback.
 */
package com.elvavo.elvavo.utils.permissions;

import android.Manifest;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;

import com.elvavo.elvavo.R;
import com.elvavo.elvavo.main.ApplicationClass;

import java.util.Arrays;

public enum PermissionRequestAction {

    WriteExternal(Manifest.permission.WRITE_EXTERNAL_STORAGE),

    UseCamera(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE),

    GetLocation(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION),

    RecordAudio(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE),

    AccessContact(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS),

    UseMicrophone(Manifest.permission.RECORD_AUDIO),

    ReadPhoneState(Manifest.permission.READ_PHONE_STATE),

    AccessAccount(Manifest.permission.GET_ACCOUNTS),

    ReadExternal(Manifest.permission.READ_EXTERNAL_STORAGE),

    CAMERA_RECORD_AUDIO_REQUEST_CODE(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO),

    STARTUP(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS),

    LAUNCH(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS),

    SIGN_UP_PERMISSIONS(Manifest.permission.READ_PHONE_STATE),

    VERIFICATION(Manifest.permission.READ_PHONE_STATE);

    /**
     * Every permission an action asks for; a permission's code is its index here.
     */
    private static final String[] PERMISSION_CODES = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.WRITE_CONTACTS,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.GET_ACCOUNTS
    };

    /**
     * Returned as-is by getPermissions, with no copy, so a caller that writes into the array
     * changes it for every later caller of that constant.
     */
    private final String[] permissions;

    PermissionRequestAction(String... permissions) {
        this.permissions = permissions;
    }

    public String[] getPermissions() {
        return permissions;
    }

    /**
     * The code of each permission, in the order of getPermissions.
     */
    public int[] getPermissionCodes() {
        int[] codes = new int[permissions.length];
        for (int i = 0; i < permissions.length; i++) {
            // indexOf returns -1 for a name missing from the table, so such a name gives code -1.
            // For example, GetLocation yields {3, 4}, and UseCamera yields {2, 0}.
            codes[i] = Arrays.asList(PERMISSION_CODES).indexOf(permissions[i]);
        }
        return codes;
    }

    /**
     * The system's label of the permission with the code.
     */
    public static int getNameResId(int code) {
        PermissionInfo info = getPermissionInfo(code);
        // Falls back to the app's title string when the lookup failed or the system gives the
        // permission no label resource (labelRes of 0).
        return info != null && info.labelRes != 0 ? info.labelRes : R.string.title_permission;
    }

    /**
     * The system's description of the permission with the code.
     */
    public static int getDetailResId(int code) {
        PermissionInfo info = getPermissionInfo(code);
        return info != null && info.descriptionRes != 0 ? info.descriptionRes : R.string.title_permission;
    }

    private static PermissionInfo getPermissionInfo(int code) {
        // Rejects -1 from getPermissionCodes and any other code outside the table, so both getters
        // fall back instead of indexing out of range.
        if (code < 0 || code >= PERMISSION_CODES.length) {
            return null;
        }
        try {
            // Throws NameNotFoundException when the platform does not define this permission; that
            // case is turned into null so both getters use their fallback.
            return ApplicationClass.getInstance().getPackageManager().getPermissionInfo(PERMISSION_CODES[code], 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
