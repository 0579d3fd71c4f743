/*
 * Declares the contract between a chat-room media panel and its presenter. The outer methods carry
 * lifecycle, permission, intent and selection events into the presenter, and the nested View
 * interface lists the calls the presenter makes back to show pickers, progress, errors, media
 * lists and results.
 */
package com.elvavo.elvavo.im.fragment.chatRoom.media;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;

import com.elvavo.elvavo.multiplemediaselect.multimediafolder.MediaObject;

import java.io.File;
import java.util.ArrayList;

public interface MediaPanelPresenter {

    void handleIntent(Intent intent);

    void saveState(Bundle outState);

    void onCameraSelected();

    void detach();

    void onLinkSelected(String link);

    void onDestroy();

    void onItemSelected(int position);

    void onVideoCameraPermissionGranted();

    void onCameraPermissionGranted();

    void onNewIntent(Intent intent);

    /**
     * Takes a request code and the result data, but no result code.
     */
    void onActivityResult(int requestCode, Intent data);

    /**
     * Callbacks driven by the presenter; showGallery, showCamera, showContacts, showFileBrowser,
     * showAudio, showYoutube and showItunes match the ATTACHMENT constants one to one.
     */
    interface View {

        void showEmpty();

        void hideEmpty();

        void showProgress();

        void hideProgress();

        void showOptions(String[] options);

        void showFileBrowser();

        void showGallery();

        void showAudio();

        void showCamera();

        void showContacts();

        void showItunes();

        void showYoutube();

        void showError(int message);

        void showMediaList(ArrayList<MediaObject> mediaList);

        void setMediaPanelVisible(boolean visible);

        void showFile(File file);

        void showLocation(AttachmentAdapter.ATTACHMENT attachment, Location lastLocation);

        void updateAttachments();

        void startActivity(Intent intent);

        void finishSelection();

        void clearSelection();
    }

    void restoreState(Bundle savedInstanceState);

    /**
     * Receives the enum constant of the clicked cell, not its grid position.
     */
    void onAttachmentClicked(AttachmentAdapter.ATTACHMENT item);

    void onFileIntent(Intent data);

    void onCameraIntent(Intent intent);

    void onGalleryIntent(Intent data);

    void onMediaSelected(int selectedMediaType, MediaObject mediaObject);

    void sendMedia(String textChat, ArrayList<MediaObject> mediaList);
}
