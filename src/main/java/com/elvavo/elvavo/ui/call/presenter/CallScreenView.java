package com.elvavo.elvavo.ui.call.presenter;

import android.net.Uri;

import com.elvavo.elvavo.utils.media.image.ImageHolder;

import java.util.List;

public abstract class CallScreenView {

    public void setHoldButtonResId(int resId) {
        // Default empty implementation
    }

    public void setMuteButtonResId(int resId) {
        // Default empty implementation
    }

    public void setSpeakerButtonResId(int resId) {
        // Default empty implementation
    }

    public void setVideoButtonResId(int resId) {
        // Default empty implementation
    }

    public void inflateSfxPanel() {
        // Default empty implementation
    }

    public void setAnswerCallContainerVisibility(int resId) {
        // Default empty implementation
    }

    /**
     * The meaning of the boolean is defined by the overriding view. This base class ignores both
     * arguments.
     */
    public void setStatusResId(int resId, boolean b) {
        // Default empty implementation
    }

    public void setAvatarUri(Uri uri) {
        // Default empty implementation
    }

    /**
     * The local stream's mode comes first and the remote stream's second. Swapping the arguments
     * swaps which video is shown small or full screen.
     */
    public void setVideoDisplayModes(CallScreenPresenter.VideoDisplay localVideoMode, CallScreenPresenter.VideoDisplay remoteVideoMode) {
        // Default empty implementation
    }

    /**
     * Receives a single session's view model. The list variant, showSessionList, takes the full
     * set instead.
     */
    public void addSession(CallSessionViewModel session) {
        // Default empty implementation
    }

    public void showAvatarImage(ImageHolder imageHolder) {
        // Default empty implementation
    }

    public void setCallerName(String callerName) {
        // Default empty implementation
    }

    public void showNameText(String text, boolean b) {
        // Default empty implementation
    }

    /**
     * Receives the view models the screen lists. The same instances may be handed to
     * TerminatedCallSessionAdapter, which keeps the list reference.
     */
    public void showSessionList(List<CallSessionViewModel> sessions) {
        // Default empty implementation
    }

    public void setAudioEffectsButtonEnabled(boolean isOn) {
        // Default empty implementation
    }

    /**
     * Hold and mute are delivered together here.
     */
    public void setHoldAndMute(boolean isHold, boolean isMute) {
        // Default empty implementation
    }

    /**
     * The three flags arrive together so a view can lay out the video controls in one pass.
     */
    public void setVideoControls(boolean isVideoCall, boolean isRemoteVideoAvailable, boolean cameraOn) {
        // Default empty implementation
    }

    public void disableControls() {
        // Default empty implementation
    }

    public void setCallStatusContainerVisibility(int resId) {
        // Default empty implementation
    }

    public void setNumberText(String number) {
        // Default empty implementation
    }

    public void setMuteButtonEnabled(boolean isHold) {
        // Default empty implementation
    }

    /**
     * Speaker and mute arrive together here.
     */
    public void setSpeakerAndMute(boolean isSpeakerOn, boolean isMute) {
        // Default empty implementation
    }

    public void setButtonStates(boolean speakerOn, boolean displayOn, boolean conferenceOn) {
        // Default empty implementation
    }

    public void releaseProximityWakeLock() {
        // Default empty implementation
    }

    public void setNameTextVisibility(int resId) {
        // Default empty implementation
    }

    public void showErrorText(String text) {
        // Default empty implementation
    }

    public void setHoldButtonEnabled(boolean isMuted) {
        // Default empty implementation
    }

    public void setRemoteVideoState(boolean isRemoteHold, boolean isRemoteVideoAvailable) {
        // Default empty implementation
    }

    public void acquireProximityWakeLock() {
        // Default empty implementation
    }

    public void setAudioEffectsButtonVisibility(int level) {
        // Default empty implementation
    }

    public void showStatusText(String text) {
        // Default empty implementation
    }

    public void setAcceptVoiceCallEnabled(boolean isSpeakerOn) {
        // Default empty implementation
    }

    public void setLocalVideoState(boolean isPaused, boolean isCameraOn) {
        // Default empty implementation
    }

    public void stopElvavoMeVideo() {
        // Default empty implementation
    }

    /**
     * The value is in milliseconds, as the parameter name states.
     */
    public void setTimeoutMillis(int millis) {
        // Default empty implementation
    }

    public void setCallStatusText(String text) {
        // Default empty implementation
    }

    public void setSpeakerButtonEnabled(boolean enabled) {
        // Default empty implementation
    }

    public void showControls() {
        // Default empty implementation
    }

    public void setSfxPanelVisibility(int callDuration) {
        // Default empty implementation
    }

    public void setCallDurationText(String text) {
        // Default empty implementation
    }

    public void setVideoToggleButtonEnabled(boolean visible) {
        // Default empty implementation
    }

    public void showCallScreen() {
        // Default empty implementation
    }

    public void setCallCount(int allCalls) {
        // Default empty implementation
    }

    public void setTitleText(String text) {
        // Default empty implementation
    }

    public void setAddCallEnabled(boolean enabled) {
        // Default empty implementation
    }

    public void hideCallScreen() {
        // Default empty implementation
    }

    public void setMissedCount(int missedCalls) {
        // Default empty implementation
    }

    public void updateSession(String text) {
        // Default empty implementation
    }

    public void setSwapEnabled(boolean enabled) {
        // Default empty implementation
    }

    public void showKeypad() {
        // Default empty implementation
    }

    public void setIncomingCount(int incomingCalls) {
        // Default empty implementation
    }

    public void setHintText(String text) {
        // Default empty implementation
    }

    public void setMergeEnabled(boolean enabled) {
        // Default empty implementation
    }

    public void hideKeypad() {
        // Default empty implementation
    }

    public void setOutgoingCount(int outgoingCalls) {
        // Default empty implementation
    }

    public void setNetworkQualityText(String text) {
        // Default empty implementation
    }

    public void setTransferEnabled(boolean enabled) {
        // Default empty implementation
    }

    public void showVideoPreview() {
        // Default empty implementation
    }

    public void setNetworkQuality(int quality) {
        // Default empty implementation
    }

    public void setCallStateText(String text) {
        // Default empty implementation
    }

    public void setRecordEnabled(boolean enabled) {
        // Default empty implementation
    }

    public void hideVideoPreview() {
        // Default empty implementation
    }

    public void setVideoIncomingContainerVisibility(int level) {
        // Default empty implementation
    }

    public void setCarrierText(String text) {
        // Default empty implementation
    }

    public void setBluetoothEnabled(boolean enabled) {
        // Default empty implementation
    }

    public void refreshLayout() {
        // Default empty implementation
    }

    public void setMuteButtonVisibility(int level) {
        // Default empty implementation
    }

    public void setLocationText(String text) {
        // Default empty implementation
    }

    public void setHeadsetConnected(boolean connected) {
        // Default empty implementation
    }

    public void setAudioRoute(int route) {
        // Default empty implementation
    }

    public void showToastText(String text) {
        // Default empty implementation
    }

    public void setFrontCamera(boolean front) {
        // Default empty implementation
    }

    public void setCallState(int state) {
        // Default empty implementation
    }

    public void setLocalVideoVisible(boolean visible) {
        // Default empty implementation
    }

    public void setVideoState(int state) {
        // Default empty implementation
    }

    public void setRemoteVideoVisible(boolean visible) {
        // Default empty implementation
    }

    public void setOrientation(int orientation) {
        // Default empty implementation
    }

    public void setControlsVisible(boolean visible) {
        // Default empty implementation
    }

    public void setRotation(int rotation) {
        // Default empty implementation
    }

    public void setAnswerButtonVisible(boolean visible) {
        // Default empty implementation
    }

    public void setLocalVideoRotation(int rotation) {
        // Default empty implementation
    }

    public void setDeclineButtonVisible(boolean visible) {
        // Default empty implementation
    }

    public void setRemoteVideoRotation(int rotation) {
        // Default empty implementation
    }

    public void setEndButtonVisible(boolean visible) {
        // Default empty implementation
    }

    public void setBackgroundColor(int color) {
        // Default empty implementation
    }

    public void setProximitySensorEnabled(boolean enabled) {
        // Default empty implementation
    }

    public void setTitleResId(int resId) {
        // Default empty implementation
    }

    public void setScreenOn(boolean on) {
        // Default empty implementation
    }

    public void setSubtitleResId(int resId) {
        // Default empty implementation
    }

    public void setRingingState(boolean ringing) {
        // Default empty implementation
    }

    public void setHintResId(int resId) {
        // Default empty implementation
    }

    public void setConnectingState(boolean connecting) {
        // Default empty implementation
    }

    public void setSwitchToSmsButtonVisibility(int count) {
        // Default empty implementation
    }

    public void setSessionCount(int count) {
        // Default empty implementation
    }

    public void inflateKeypadPanel() {
        // Default empty implementation
    }

    public void showDialing() {
        // Default empty implementation
    }

    public void startElvavoMeVideo(Uri videoUri) {
        // Default empty implementation
    }

    public void setMuteButtonActivated(boolean activated) {
        // Default empty implementation
    }

    public void setSpeakerButtonActivated(boolean activated) {
        // Default empty implementation
    }

    public void setHoldButtonActivated(boolean activated) {
        // Default empty implementation
    }

    public void setEndCallButtonVisibility(int visibility) {
        // Default empty implementation
    }

    public void setEndCallLabelVisibility(int visibility) {
        // Default empty implementation
    }

    public void setSwitchToChatButtonVisibility(int visibility) {
        // Default empty implementation
    }

    public void setHoldButtonVisibility(int visibility) {
        // Default empty implementation
    }

    public void setSpeakerButtonVisibility(int visibility) {
        // Default empty implementation
    }

    public void setCallTypeIconVisibility(int visibility) {
        // Default empty implementation
    }

    public void setCallDirectionIconVisibility(int visibility) {
        // Default empty implementation
    }

    public void setCallStatusTextVisibility(int visibility) {
        // Default empty implementation
    }

    public void setKeypadPanelVisibility(int visibility) {
        // Default empty implementation
    }

    public void removeSession(String name) {
        // Default empty implementation
    }

    public void refreshSessions() {
        // Default empty implementation
    }

    public void showConnected() {
        // Default empty implementation
    }

    public void setDurationVisibility(int visibility) {
        // Default empty implementation
    }

    public void setToggleCameraButtonActivated(boolean activated) {
        // Default empty implementation
    }

    public void setSwitchCameraButtonActivated(boolean activated) {
        // Default empty implementation
    }

    public void setVideoToggleButtonActivated(boolean activated) {
        // Default empty implementation
    }

    public void setAddCallButtonVisibility(int visibility) {
        // Default empty implementation
    }

    public void setCallSessionListVisibility(int visibility) {
        // Default empty implementation
    }

    public void setProfileVisibility(int visibility) {
        // Default empty implementation
    }

    public void setAnswerEnabled(boolean flag) {
        // Default empty implementation
    }

    public void setVideoToggleButtonVisibility(int visibility) {
        // Default empty implementation
    }

    public void setToggleCameraButtonVisibility(int visibility) {
        // Default empty implementation
    }

    public void setSwitchCameraButtonVisibility(int visibility) {
        // Default empty implementation
    }

    public void showEnded() {
        // Default empty implementation
    }

    public void showBusy() {
        // Default empty implementation
    }

    public void showMissed() {
        // Default empty implementation
    }

    public void setStatusLabel(String name) {
        // Default empty implementation
    }

    public void setConferenceState(boolean incoming) {
        // Default empty implementation
    }

    public void setAlertVisible(boolean isVideo) {
        // Default empty implementation
    }

    public void setProximityState(boolean mute) {
        // Default empty implementation
    }

    public void setElvavoMeVideoVisibility(int visibility) {
        // Default empty implementation
    }

    public void setCoverImageVisibility(int visibility) {
        // Default empty implementation
    }

    public void setKeypadButtonVisibility(int visibility) {
        // Default empty implementation
    }

    public void setKeypadButtonEnabled(boolean flag) {
        // Default empty implementation
    }

    public void setSwitchToChatEnabled(boolean flag) {
        // Default empty implementation
    }

    public void setSwitchToSmsEnabled(boolean flag) {
        // Default empty implementation
    }

    public void onControlsToggled(boolean flag) {
        // Default empty implementation
    }

    public void setProgressVisible(boolean visible) {
        // Default empty implementation
    }

    public void setWarningText(String text) {
        // Default empty implementation
    }

    public void setWarningTextVisibility(int visibility) {
        // Default empty implementation
    }

    public void setCloseTextVisibility(int visibility) {
        // Default empty implementation
    }

    public void setExtendedState(int visibility) {
        // Default empty implementation
    }

    public void setAddressText(String text) {
        // Default empty implementation
    }

    public void setCreditUsedText(String text) {
        // Default empty implementation
    }

    public void setDeviceName(String deviceName) {
        // Default empty implementation
    }

    public void hideAvatars() {
        // Default empty implementation
    }

    public void setDisplayName(String name) {
        showStatusText(name);
    }

    public void setQueuedState(boolean activated) {
        // Default empty implementation
    }

    public void setRetryCount(int visibility) {
        // Default empty implementation
    }

    public void setTransferState(boolean activated) {
        // Default empty implementation
    }

    public void setUpgradeState(boolean activated) {
        // Default empty implementation
    }

    public void setVibrateState(boolean activated) {
        // Default empty implementation
    }

    public void setVideoAvatarVisibility(int visibility) {
        // Default empty implementation
    }

    public void setZOrder(int visibility) {
        // Default empty implementation
    }

    public void showChatRoom(String roomId) {
        setCallerName(roomId);
    }

    public void showCoverImage(ImageHolder holder) {
        showAvatarImage(holder);
    }
}
