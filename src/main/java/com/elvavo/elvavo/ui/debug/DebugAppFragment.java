/*
 * Debug dialog of test actions and test-mode switches, wired up only when logging is enabled.
 * onViewCreated attaches click listeners to the action buttons and sets three radio groups from
 * the modes stored in DebugUtils, after which onCheckedChanged writes each new choice back.
 * onClick runs two actions at once through onConfirm and sends the rest through the base class's
 * showConfirmDialog first. onConfirm carries out each action, from clearing caches and a
 * preference to showing the profile picture link and asking the server connection to delete a user
 * video.
 */
package com.elvavo.elvavo.ui.debug;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.elvavo.Log;
import com.elvavo.connect.IElvavoConnect;
import com.elvavo.database.ElvavoDatabase;
import com.elvavo.database.ManagedObjectFactory;
import com.elvavo.filetransfer.ProgressListener;
import com.elvavo.elvavo.R;
import com.elvavo.elvavo.camera.PictureCameraHelper;
import com.elvavo.elvavo.camera.VideoCameraHelper;
import com.elvavo.elvavo.debug.DebugUtils;
import com.elvavo.elvavo.debug.NativeWrapper;
import com.elvavo.elvavo.dialog.ElvavoDialogFactory;
import com.elvavo.elvavo.main.ApplicationClass;
import com.elvavo.elvavo.social.FacebookHelper;
import com.elvavo.elvavo.utils.FileUtil;
import com.elvavo.elvavo.utils.media.MediaUrl;
import com.elvavo.elvavo.utils.media.video.VideoUtil;
import com.elvavo.type.UserProfile;
import com.elvavo.utils.ElvavoNetworkUtil;

import java.io.File;

import rx.subscriptions.CompositeSubscription;

/**
 * The fragment is both the click listener and the checked-change listener for its own views, so
 * each callback dispatches on the view or group id.
 */
public class DebugAppFragment extends ElvavoDebugDialogFragment implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {

    private static final String logTag = "DebugAppFragment";

    /**
     * Holds Rx subscriptions for the fragment's lifetime and is unsubscribed in onDestroy.
     */
    private CompositeSubscription subscriptions;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        Log.debug(logTag, "onCreateView");
        return inflater.inflate(R.layout.debug_app_layout, parent);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Requests a window without a title bar; a window feature must be requested before the
        // dialog's content is set, which is why it is done here right after creation.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.debug(logTag, "onViewCreated");
        super.onViewCreated(view, savedInstanceState);

        // With logging off the layout is still shown, but no button or radio group gets a listener
        // and subscriptions stays null.
        if (!Log.isLogEnabled()) {
            return;
        }

        subscriptions = new CompositeSubscription();

        view.findViewById(R.id.device_info_button).setOnClickListener(this);
        view.findViewById(R.id.deactivate_user_button).setOnClickListener(this);
        view.findViewById(R.id.deactivate_facebook_button).setOnClickListener(this);
        view.findViewById(R.id.delete_themes_button).setOnClickListener(this);
        view.findViewById(R.id.clear_ram_button).setOnClickListener(this);
        view.findViewById(R.id.clear_disk_button).setOnClickListener(this);
        view.findViewById(R.id.clear_ram_disk_button).setOnClickListener(this);
        view.findViewById(R.id.generate_native_crash_button).setOnClickListener(this);
        view.findViewById(R.id.reset_roster_button).setOnClickListener(this);
        view.findViewById(R.id.get_user_profile_pic_link_button).setOnClickListener(this);
        view.findViewById(R.id.generate_survey_log_button).setOnClickListener(this);
        view.findViewById(R.id.delete_user_maaiime_video_button).setOnClickListener(this);

        // The two labels are filled by formatting the app name and the video id name resource
        // strings into their templates.
        ApplicationClass app = ApplicationClass.getInstance();
        ((TextView) view.findViewById(R.id.clear_app_contact_list))
                .setText(app.getString(R.string.clear_app_contact_list, app.getString(R.string.app_name)));

        ((TextView) view.findViewById(R.id.delete_user_elvavo_me_video_text_view))
                .setText(app.getString(R.string.delete_user_elvavo_me_video, app.getString(R.string.video_id_name)));

        // Stored modes 0, 1 and 2 select the three integration buttons; any other value leaves
        // none of them checked.
        int chatMode = DebugUtils.getChatRoomTestMode();
        RadioGroup radioGroup = (RadioGroup) view.findViewById(R.id.video_integration_radiogroup);
        switch (chatMode) {
            case 0:
                ((RadioButton)radioGroup.findViewById(R.id.youtube_video_integration_radioButton)).setChecked(true);
                break;
            case 1:
                ((RadioButton)radioGroup.findViewById(R.id.youkou_video_integration_radioButton)).setChecked(true);
                break;
            case 2:
                ((RadioButton)radioGroup.findViewById(R.id.normal_video_integration_radioButton)).setChecked(true);
                break;
        }

        // The listener is attached only after the initial setChecked, so restoring the stored mode
        // does not fire onCheckedChanged and write the same value back.
        radioGroup.setOnCheckedChangeListener(this);

        // The video and image capture groups follow the same pattern: read the stored enum, check
        // its button, then attach the listener.
        VideoCameraHelper.VideoMode videoMode = DebugUtils.getVideoMode();
        radioGroup = (RadioGroup)view.findViewById(R.id.video_capture_radiogroup);
        switch (videoMode) {
            case MODE_DEFAULT:
                ((RadioButton)radioGroup.findViewById(R.id.normal_video_capture_radioButton)).setChecked(true);
                break;
            case MODE_FORCE_ELVAVO:
                ((RadioButton)radioGroup.findViewById(R.id.elvavo_video_capture_radioButton)).setChecked(true);
                break;
            case MODE_FORCE_NATIVE:
                ((RadioButton)radioGroup.findViewById(R.id.native_video_capture_radioButton)).setChecked(true);
                break;
        }

        radioGroup.setOnCheckedChangeListener(this);

        PictureCameraHelper.ImageMode imageMode = DebugUtils.getImageMode();
        radioGroup = (RadioGroup)view.findViewById(R.id.image_capture_radiogroup);
        switch (imageMode) {
            case MODE_DEFAULT:
                ((RadioButton) radioGroup.findViewById(R.id.normal_image_capture_radioButton)).setChecked(true);
                break;
            case MODE_FORCE_ELVAVO:
                ((RadioButton) radioGroup.findViewById(R.id.elvavo_image_capture_radioButton)).setChecked(true);
                break;
            case MODE_FORCE_NATIVE:
                ((RadioButton) radioGroup.findViewById(R.id.native_image_capture_radioButton)).setChecked(true);
                break;
        }

        radioGroup.setOnCheckedChangeListener(this);
    }

    @Override
    public void onDestroy() {
        // only created when logging is enabled
        if (subscriptions != null) {
            subscriptions.unsubscribe();
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        Log.debug(logTag, "onClick");

        // Device info and the profile link run immediately, and every other handled button goes
        // through the base class's showConfirmDialog with the same id. Ids not listed are ignored.
        switch (v.getId()) {
            case R.id.device_info_button:
            case R.id.get_user_profile_pic_link_button:
                onConfirm(v.getId());
                break;

            case R.id.deactivate_user_button:
            case R.id.deactivate_facebook_button:
            case R.id.delete_themes_button:
            case R.id.clear_ram_button:
            case R.id.clear_disk_button:
            case R.id.clear_ram_disk_button:
            case R.id.generate_native_crash_button:
            case R.id.reset_roster_button:
            case R.id.generate_survey_log_button:
            case R.id.delete_user_maaiime_video_button:
                showConfirmDialog(v.getId());
                break;
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Each group maps the checked button back to the value that onViewCreated reads, so the
        // dialog reopens with the same selection.
        switch (group.getId()) {
            case R.id.video_integration_radiogroup:
                switch (checkedId) {
                    case R.id.youtube_video_integration_radioButton:
                        DebugUtils.setChatRoomTestMode(0);
                        break;
                    case R.id.youkou_video_integration_radioButton:
                        DebugUtils.setChatRoomTestMode(1);
                        break;
                    case R.id.normal_video_integration_radioButton:
                        DebugUtils.setChatRoomTestMode(2);
                        break;
                }
                break;
            case R.id.video_capture_radiogroup:
                // Starts at MODE_DEFAULT, so an unrecognized checked id, including -1 from a
                // cleared group, stores the default mode.
                VideoCameraHelper.VideoMode videoMode = VideoCameraHelper.VideoMode.MODE_DEFAULT;
                switch (checkedId) {
                    case R.id.elvavo_video_capture_radioButton:
                        videoMode = VideoCameraHelper.VideoMode.MODE_FORCE_ELVAVO;
                        break;
                    case R.id.native_video_capture_radioButton:
                        videoMode = VideoCameraHelper.VideoMode.MODE_FORCE_NATIVE;
                        break;
                    case R.id.normal_video_capture_radioButton:
                        videoMode = VideoCameraHelper.VideoMode.MODE_DEFAULT;
                        break;
                }
                DebugUtils.setVideoMode(videoMode);
                break;
            case R.id.image_capture_radiogroup:
                // Same default as the video group: any checked id not matched below saves
                // MODE_DEFAULT.
                PictureCameraHelper.ImageMode imageMode = PictureCameraHelper.ImageMode.MODE_DEFAULT;
                switch (checkedId) {
                    case R.id.native_image_capture_radioButton:
                        imageMode = PictureCameraHelper.ImageMode.MODE_FORCE_NATIVE;
                        break;
                    case R.id.elvavo_image_capture_radioButton:
                        imageMode = PictureCameraHelper.ImageMode.MODE_FORCE_ELVAVO;
                        break;
                    case R.id.normal_image_capture_radioButton:
                        imageMode = PictureCameraHelper.ImageMode.MODE_DEFAULT;
                        break;
                }
                DebugUtils.setImageMode(imageMode);
                break;
        }
    }

    @Override
    protected void onConfirm(final int id) {
        switch (id) {
            case R.id.device_info_button:
                // Keeps the returned dialog in the inherited dialog field.
                dialog = DebugUtils.showDeviceInfo(getActivity());
                break;

            case R.id.deactivate_user_button:
                DebugUtils.deactivateUser(getActivity());
                break;

            case R.id.deactivate_facebook_button:
                // Logs out only when attached to an activity and Facebook reports a connected
                // session; otherwise the confirmed click does nothing.
                if (getActivity() != null && FacebookHelper.getInstance().isFacebookConnected()) {
                    FacebookHelper.getInstance().logout();
                }
                break;

            case R.id.delete_themes_button:
                DebugUtils.showThemePicker(getActivity());
                // The toast is shown as soon as the call returns, whatever showThemePicker did.
                Toast.makeText(getActivity(), "Complete", Toast.LENGTH_SHORT).show();
                break;

            case R.id.clear_ram_button:
                // Each cache button passes its own argument to clearMediaCache and then shows the
                // same Complete toast.
                DebugUtils.clearMediaCache(1);
                Toast.makeText(getActivity(), "Complete", Toast.LENGTH_SHORT).show();
                break;
            case R.id.clear_disk_button:
                DebugUtils.clearMediaCache(2);
                Toast.makeText(getActivity(), "Complete", Toast.LENGTH_SHORT).show();
                break;
            case R.id.clear_ram_disk_button:
                DebugUtils.clearMediaCache(0);
                Toast.makeText(getActivity(), "Complete", Toast.LENGTH_SHORT).show();
                break;
            case R.id.generate_native_crash_button:
                NativeWrapper.generateNativeCrash();
                break;
            case R.id.reset_roster_button:
                // Calls countElvavoUsers and then removes the stored contact-synced flag; apply
                // writes the removal asynchronously, so the call returns before it is on disk.
                ManagedObjectFactory.ElvavoUser.countElvavoUsers();
                PreferenceManager.getDefaultSharedPreferences(ApplicationClass.getInstance())
                        .edit()
                        .remove("Version_2.1.5_contact_synced")
                        .apply();
                break;
            case R.id.get_user_profile_pic_link_button:
                // Builds the source profile image URL for the current user and shows it in an
                // alert with a single OK button.
                MediaUrl mediaUrl = new MediaUrl(ElvavoDatabase.User.getCurrentUser());
                final FragmentActivity context = getActivity();
                AlertDialog.Builder builder = ElvavoDialogFactory.createAlertDialogBuilder(context);
                builder.setTitle("Link");

                TextView tv = new TextView(context);
                String text = mediaUrl.getImageUrl(UserProfile.ProfileImageType.source);
                // A missing URL is shown as the literal text null, so the alert is never blank.
                if (text == null) {
                    text = "null";
                }

                SpannableString s = new SpannableString(text);
                // Linkify marks web URLs inside the span, and LinkMovementMethod is what makes
                // taps on those spans open them.
                Linkify.addLinks(s, Linkify.WEB_URLS);
                tv.setMovementMethod(LinkMovementMethod.getInstance());
                tv.setText(s);

                builder.setView(tv);
                builder.setPositiveButton(
                        "OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Cancel only closes the alert; no other action follows.
                                dialog.cancel();
                            }
                        });

                builder.show();
                break;

            case R.id.delete_user_maaiime_video_button: {
                IElvavoConnect connection = getConnection();
                // Stops without doing anything when there is no connection, the connection is
                // down, or the device has no network.
                if (connection == null
                        || !connection.isConnected()
                        || !ElvavoNetworkUtil.isNetworkConnected(getActivity())) {
                    return;
                }

                // Needs a cache directory with an ElvavoMeTemp folder inside it; if the cache
                // directory is missing or the folder cannot be created, the action stops before
                // any request is sent.
                File cacheDir = FileUtil.getDirectory(FileUtil.FileType.Cache);
                if (cacheDir == null) {
                    return;
                }

                File tempFile = new File(cacheDir, "ElvavoMeTemp");
                if (!tempFile.exists() && !tempFile.mkdirs()) {
                    return;
                }

                // Delete all previous resources
                deleteRecursively(tempFile);
                // The request result is acted on only in onFailed; the start, progress and error
                // callbacks are empty.
                connection.deleteElvavoMeVideo(new ProgressListener() {
                    @Override
                    public void onStarted(String packetId, long maxValue) {

                    }

                    @Override
                    public void onProgress(long progress) {

                    }

                    @Override
                    public void onError(int errorCode, String s) {

                    }

                    @Override
                    public void onFailed(int errorCode, String packetId, String uploadUrl) {
                        // On failure, if the current user still has a URL of the maaiime_video
                        // type, cacheUserElvavoMeVideo is called with two nulls.
                        MediaUrl mediaUrl = new MediaUrl(ElvavoDatabase.User.getCurrentUser());
                        if (mediaUrl.getImageUrl(UserProfile.ProfileImageType.maaiime_video) != null) {
                            VideoUtil.getInstance().cacheUserElvavoMeVideo(null, null);
                        }
                    }
                });

                break;
            }
            default:
                break;
        }
    }

    /**
     * Walks the tree depth first and deletes each regular file it finds, logging every path. A
     * path that does not exist is ignored.
     */
    private void deleteRecursively(File file) {
        if (!file.exists()) {
            return;
        }

        if (file.isFile()) {
            Log.debug(logTag, "Deleting -> " + file.getAbsolutePath());
            file.delete();
            return;
        }

        if (file.isDirectory()) {
            File[] files = file.listFiles();
            for (File f : files) {
                deleteRecursively(f);
            }
        }
    }
}
