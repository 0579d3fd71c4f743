package com.elvavo.elvavo.utils.permissions;

import android.Manifest;

public enum PermissionRequestAction {

    WriteExternal(Manifest.permission.WRITE_EXTERNAL_STORAGE),

    UseCamera(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE),

    GetLocation(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION),

    RecordAudio(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE),

    AccessContact(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS),

    UseMicrophone(Manifest.permission.RECORD_AUDIO),

    ReadPhoneState(Manifest.permission.READ_PHONE_STATE),

    AccessAccount(Manifest.permission.GET_ACCOUNTS);

    private final String[] permissions;

    /**
     * getPermissions returns this stored varargs array itself, not a copy, so a caller writing
     * into it changes what every later use of this constant sees.
     */
    PermissionRequestAction(String... permissions) {
        this.permissions = permissions;
    }

    public String[] getPermissions() {
        return permissions;
    }
}
