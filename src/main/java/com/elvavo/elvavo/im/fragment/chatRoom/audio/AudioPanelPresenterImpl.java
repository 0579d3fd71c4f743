/*
 * Sends a finished audio recording to the chat room as a file message, adding the device's last
 * known position when location sharing is on. The caller supplies the chat room and the location
 * helper, and the presenter keeps them for its lifetime.
 */
package com.elvavo.elvavo.im.fragment.chatRoom.audio;

import android.content.Context;
import android.location.Location;

import com.m800.sdk.chat.M800MessageLocation;
import com.elvavo.Log;
import com.elvavo.chat.outgoing.file.M800FileContent;
import com.elvavo.chat.outgoing.file.M800FileSource;
import com.elvavo.chat.room.ElvavoChatRoom;
import com.elvavo.elvavo.utils.LocationUtil;

import java.io.File;

public class AudioPanelPresenterImpl implements AudioPanelPresenter {
    private static final String logTag = AudioPanelPresenterImpl.class.getSimpleName();
    private Context context;
    private ElvavoChatRoom chatRoom;
    private LocationUtil locationUtil;

    public AudioPanelPresenterImpl(Context context, ElvavoChatRoom chatRoom, LocationUtil locationUtil) {
        this.context = context;
        this.chatRoom = chatRoom;
        this.locationUtil = locationUtil;
    }

    @Override
    public void sendAudioFile(File file) {
        // The file must be non-null, because its name is read for the log before anything is sent.
        Log.info(logTag, "Send audio file " + file.getName());

        Location location = null;
        // The location is only looked up when the location setting is checked; otherwise the
        // message is sent without coordinates.
        if (locationUtil.isLocationChecked()) {
            location = locationUtil.getLastLocation();
        }

        M800FileContent.Builder builder = new M800FileContent.Builder()
                .setSource(new M800FileSource(file))
                .setMimeType("audio/mp4a-latm");
        // Only latitude and longitude are copied. If there is no last location, the plain message
        // is sent.
        if (location != null) {
            M800MessageLocation messageLocation = new M800MessageLocation(location.getLatitude(), location.getLongitude());
            chatRoom.sendContent(builder.setLocation(messageLocation).build());
        } else {
            chatRoom.sendContent(builder.build());
        }
    }
}
