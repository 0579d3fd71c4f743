/*
 * Shows the signed-in user's profile and lets the user edit it: name, status, email, birthday,
 * gender, profile photo, cover photo and an optional elvavoMe video. The header carries the images
 * and one list row holds the rest. Each edit goes from a dialog to a change or upload method,
 * which updates the stored UserProfile and sends it through IElvavoConnect. Callbacks then post
 * numbered messages to the main-thread handler, which restores hidden views, dismisses the
 * progress dialog and broadcasts what changed. Photo edits follow a fixed order: options dialog,
 * permission request, permissionReceiver, camera or gallery, onActivityResult, crop, upload.
 * calledForProfile and captureFilePath carry the target and capture file across that round trip.
 */
package com.elvavo.elvavo.ui.profile;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.common.base.Strings;
import com.elvavo.Log;
import com.elvavo.channel.packet.ElvavoIQ;
import com.elvavo.channel.packet.ElvavoPacketError;
import com.elvavo.connect.IElvavoConnect;
import com.elvavo.connect.object.IElvavoPacket;
import com.elvavo.connect.object.IElvavoPacketListener;
import com.elvavo.connect.object.ElvavoIQCallback;
import com.elvavo.database.ElvavoDatabase;
import com.elvavo.filetransfer.ProgressListener;
import com.elvavo.elvavo.R;
import com.elvavo.elvavo.call.helper.CallHelper;
import com.elvavo.elvavo.camera.PictureCameraHelper;
import com.elvavo.elvavo.camera.VideoCameraHelper;
import com.elvavo.elvavo.dialog.ElvavoDatePickerDialog;
import com.elvavo.elvavo.dialog.ElvavoDialogFactory;
import com.elvavo.elvavo.dialog.ElvavoProgressDialog;
import com.elvavo.elvavo.im.activity.ImageAlbumActivity;
import com.elvavo.elvavo.im.emoticon.EmojiImageGetter;
import com.elvavo.elvavo.im.emoticon.EmojiInputFilter;
import com.elvavo.elvavo.im.emoticon.LengthInputFilter;
import com.elvavo.elvavo.im.emoticon.ElvavoEmoticonUtils;
import com.elvavo.elvavo.maaiipath.IElvavoPath;
import com.elvavo.elvavo.main.ApplicationClass;
import com.elvavo.elvavo.main.BaseActivity;
import com.elvavo.elvavo.ui.qrcode.UserQrCodeActivity;
import com.elvavo.elvavo.utils.BalanceUtils;
import com.elvavo.elvavo.utils.ConfigUtils;
import com.elvavo.elvavo.utils.FileUtil;
import com.elvavo.elvavo.utils.PrefStore;
import com.elvavo.elvavo.utils.TempFixUtils;
import com.elvavo.elvavo.utils.ToastUtil;
import com.elvavo.elvavo.utils.call.PhoneUtil;
import com.elvavo.elvavo.utils.media.MediaUrl;
import com.elvavo.elvavo.utils.media.image.ContactThumbnail;
import com.elvavo.elvavo.utils.media.image.Gender;
import com.elvavo.elvavo.utils.media.image.ImageDownloader;
import com.elvavo.elvavo.utils.media.image.ImageHolder;
import com.elvavo.elvavo.utils.media.image.ImageRadius;
import com.elvavo.elvavo.utils.media.image.MemberType;
import com.elvavo.elvavo.utils.permissions.PermissionRequestAction;
import com.elvavo.elvavo.widget.OverScrollListView;
import com.elvavo.notification.ElvavoPushNotificationType;
import com.elvavo.type.ElvavoError;
import com.elvavo.type.UserProfile;
import com.elvavo.utils.ElvavoNetworkUtil;
import com.elvavo.utils.RateTableManager;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

/**
 * One onClick serves every tappable view and matches the tapped view by identity against the
 * fields. The IElvavoPath methods are implemented with empty bodies.
 */
public class AccountActivity extends BaseActivity implements View.OnClickListener, IElvavoPath {
    private static final String TAG = "AccountActivity";
    private EditText statusEditText = null;
    private ImageView creditStatusIcon = null;
    private View headerLayout = null;
    protected View contentView = null;
    private ViewGroup headerView;
    private ViewGroup emailContainer = null;
    private Button maleButton = null;
    private Button femaleButton = null;
    private ViewGroup birthdayContainer = null;
    private ViewGroup statusContainer = null;
    private ViewGroup qrCodeContainer = null;
    private ViewGroup userNameContainer = null;
    private String birthdayValue = null;
    private String companyName = null;
    /**
     * The email dialog and the name/status dialog share this Save button, and each dialog
     * overwrites it when shown. Their text watchers enable or disable whichever button was stored
     * last.
     */
    private Button positiveButton = null;
    private AlertDialog emailDialog = null;
    private AlertDialog statusDialog = null;
    private ElvavoDatePickerDialog birthdayDialog = null;
    private AlertDialog photoDialog = null;
    /**
     * Set by the date listener. The birthday OK handler reads it to decide whether it must push
     * the picker's values through by hand.
     */
    private boolean birthdayPicked = false;
    /**
     * True when the open photo flow targets the profile photo and false for the cover. It picks
     * the crop side (400 or 600) and the upload kind. It is saved under "ACTIVITY_CALLED_FOR" so
     * it survives the activity being recreated while the camera or cropper is open.
     */
    private boolean calledForProfile;

    /**
     * Delay before the birthday is sent when the OK handler had to forward the date manually. With
     * no manual forward the delay is 0.
     */
    private final long delayMillis = 500;
    private EmojiImageGetter emojiGetterLarge;
    private EmojiImageGetter emojiGetterSmall;
    private TextView userNameView;
    private TextView userName2View;
    private TextView statusView;
    private TextView status2View;
    private TextView countLimitView;
    private TextView emailView;
    private TextView balanceView;
    private TextView localCurrencyView;
    private TextView phoneNumberView;
    private ViewGroup additionalPhoneWrapper;
    private View additionalPhoneLine;
    private TextView companyView;
    private TextView birthdayView;
    private ProgressBar imageUploadProgressBar;
    private ImageHolder coverImageHolder;
    private ImageHolder profileImageHolder;

    private ContactThumbnail profileThumbnail;
    private View coverPictureView;
    private ProgressBar coverProgressBar;
    private ImageView coverImageView;
    private View elvavoMeContainer;
    private ImageView elvavoMeImageView;
    private ImageDownloader imageDownloader;

    /**
     * Upload progress per target in the range 0 to 100, or -1 while that target is idle. Listener
     * callbacks write these and the handler reads them, hence volatile. Handler cases 31 and 41
     * and dismissProgressBarIfNecessary count only the slots that are not -1.
     */
    private volatile int coverUploadProgress = -1;
    private volatile int profileUploadProgress = -1;
    private volatile int elvavoMeUploadProgress = -1;
    /**
     * Absolute path of the file the camera was told to write. createCameraImageFile sets it and
     * onActivityResult reads it for request 234. It is saved under "CAPTURE_FILE" because the
     * camera app can outlive this activity instance.
     */
    private String captureFilePath;
    /**
     * onDestroy sets this to null. The handler checks it first, so messages that arrive after
     * destruction are dropped.
     */
    private ElvavoProgressDialog progressDialog = new ElvavoProgressDialog();

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.info(TAG, "onActivityResult");

        IElvavoConnect elvavoConnect = getConnectMassMarket();
        if (elvavoConnect != null) {
            elvavoConnect.setKeepAlive(false);
        }

        // Every returning result clears the keep-alive again, whatever the result code. Only
        // openGallery sets it before launching the picker.
        if (resultCode == RESULT_OK) {
            File croppedImage;
            switch (requestCode) {
                case 897:
                    PictureCameraHelper.CameraHelperResult result = PictureCameraHelper.processGalleryResult(this, resultCode, data, null);
                    handleCameraResult(this, elvavoConnect, result);
                    break;
                case 234:
                    // The capture path comes from the field, not from the intent, so it still
                    // works after a restore from saved state.
                    result = PictureCameraHelper.processCameraResult(this, requestCode, resultCode, data, captureFilePath);
                    handleCameraResult(this, elvavoConnect, result);
                    break;
                case 235:
                    // The crop writes to the fixed file name "portrait_crop.jpg" in the profile
                    // image folder. Upload starts only when resolveImagePath returns non-null.
                    croppedImage = FileUtil.getFile(FileUtil.FileType.ProfileImage, "portrait_crop.jpg");
                    if (croppedImage != null) {
                        if (PictureCameraHelper.resolveImagePath(this, data, croppedImage.getPath()) != null) {
                            // calledForProfile decides whether the cropped file becomes the
                            // profile photo or the cover.
                            uploadUserPhoto(croppedImage.getAbsolutePath(), calledForProfile);
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Copies the picked or captured image into a temp file and starts a square crop into
     * "portrait_crop.jpg". For the profile (calledForProfile true) the side is 400, giving 400 x
     * 400. For the cover it is 600 x 600. A null result, an empty path, or a file that cannot be
     * obtained ends the flow with nothing shown to the user.
     */
    private void handleCameraResult(Activity activity, IElvavoConnect elvavoConnect, PictureCameraHelper.CameraHelperResult result) {
        if (result == null) {
            return;
        }
        String mediaPath = result.getPath();
        if (!TextUtils.isEmpty(mediaPath)) {
            File image = new File(mediaPath);
            File tempFile = PictureCameraHelper.createTempFile(FileUtil.FileType.ProfileImage, mediaPath);
            File croppedImage = FileUtil.getFile(FileUtil.FileType.ProfileImage, "portrait_crop.jpg");
            if (croppedImage != null && tempFile != null) {
                int side = calledForProfile ? 400 : 600;
                PictureCameraHelper.launchCrop(activity, null, image, tempFile, croppedImage, side, side, elvavoConnect);
            }
        }
    }

    @Override
    @SuppressLint("InflateParams")
    public void onCreate(Bundle savedInstanceState) {
        Log.info(TAG, "OnCreate");
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.bar_icon_back);
            actionBar.setTitle(R.string.Account);
        }

        if (savedInstanceState != null) {
            calledForProfile = savedInstanceState.getBoolean("ACTIVITY_CALLED_FOR");
            captureFilePath = savedInstanceState.getString("CAPTURE_FILE");
        }
        imageDownloader = ImageDownloader.getInstance();
        LayoutInflater inflater = LayoutInflater.from(this);
        setContentView(R.layout.enhached_profile);
        OverScrollListView lv = (OverScrollListView) findViewById(R.id.overScrollListView1);

        headerLayout = inflater.inflate(R.layout.enhanced_profile_listview_header, null);
        contentView = inflater.inflate(R.layout.profile_content, null);
        lv.setHeaderForeground(headerLayout);

        ProfileAdapter adapter = new ProfileAdapter();
        lv.setAdapter(adapter);

        lv.setVerticalScrollBarEnabled(false);
        // headerView is read back from the list after the foreground is set. Cover, elvavoMe and
        // header-section lookups go through it, while the name, status and thumbnail views are
        // looked up on headerLayout.
        headerView = lv.getHeaderView();
        userNameView = (TextView) headerLayout.findViewById(R.id.userName);
        statusView = (TextView) headerLayout.findViewById(R.id.status);
        profileThumbnail = (ContactThumbnail) headerLayout.findViewById(R.id.contact_thumbnail_layout);
        profileThumbnail.setBlockedIcon(false);
        profileThumbnail.setSocialIcon(MemberType.NULL);
        coverPictureView = headerView.findViewById(R.id.header_cover_picture);

        // With elvavoMe disabled, elvavoMeContainer stays null, and the null checks in onCreate and
        // onClick rely on that.
        if (ConfigUtils.isMaaiimeEnabled()) {
            elvavoMeContainer = headerView.findViewById(R.id.maaiime_container);
            elvavoMeImageView = (ImageView) headerLayout.findViewById(R.id.elvavo_me_imageview);
        } else {
            // With elvavoMe disabled, elvavoMeImageView also stays null. refreshProfileImages only
            // binds it when the same flag is on.
            headerView.findViewById(R.id.maaiime_container).setVisibility(View.GONE);
        }

        final View headerSection = headerView.findViewById(R.id.header_section);
        if (headerSection != null) {
            // Consume all touches on the header section.
            headerSection.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    return true;
                }
            });
        }
        creditStatusIcon = (ImageView) contentView.findViewById(R.id.iv_credit_status);
        balanceView = (TextView) contentView.findViewById(R.id.tv_balance);
        localCurrencyView = (TextView) contentView.findViewById(R.id.tv_balance_local_currency);
        emailView = (TextView) contentView.findViewById(R.id.email_tv);
        birthdayView = (TextView) contentView.findViewById(R.id.tv_birthday);
        phoneNumberView = (TextView) contentView.findViewById(R.id.tv_myNumber);
        additionalPhoneWrapper = (ViewGroup) contentView.findViewById(R.id.additional_phone_number_wrapper);
        additionalPhoneLine = contentView.findViewById(R.id.additional_phone_number_line);
        creditStatusIcon = (ImageView) contentView.findViewById(R.id.iv_credit_status);
        status2View = (TextView) contentView.findViewById(R.id.status2);
        userName2View = (TextView) contentView.findViewById(R.id.userName2);
        companyView = (TextView) contentView.findViewById(R.id.company2);
        maleButton = (Button) contentView.findViewById(R.id.maleButton);
        femaleButton = (Button) contentView.findViewById(R.id.femaleButton);
        userNameContainer = (ViewGroup) contentView.findViewById(R.id.user_name_container);
        qrCodeContainer = (ViewGroup) contentView.findViewById(R.id.my_qr_code_container);
        ViewGroup companyContainer = (ViewGroup) contentView.findViewById(R.id.company_container);
        birthdayContainer = (ViewGroup) contentView.findViewById(R.id.birthday_container);
        statusContainer = (ViewGroup) contentView.findViewById(R.id.status_container);
        emailContainer = (ViewGroup) contentView.findViewById(R.id.email_container);
        ViewGroup genderContainer = (ViewGroup) contentView.findViewById(R.id.gender_container);
        ViewGroup balanceItem = (ViewGroup) contentView.findViewById(R.id.balance_item);

        if (!ConfigUtils.isProfileQrCodeEnabled()) {
            qrCodeContainer.setVisibility(View.GONE);
        }

        if (!ConfigUtils.isProfileEmailEnabled()) {
            emailContainer.setVisibility(View.GONE);
        }

        // Read once here. refreshUserInfo later uses this cached value and never reloads it.
        companyName = ElvavoDatabase.System.companyName.getString();
        if (TextUtils.isEmpty(companyName)) {
            companyContainer.setVisibility(View.GONE);
        }

        if (!ConfigUtils.isProfileBirthdayEnabled()) {
            birthdayContainer.setVisibility(View.GONE);
        }

        if (!ConfigUtils.isProfileGenderEnabled()) {
            genderContainer.setVisibility(View.GONE);
        }

        if (!ConfigUtils.isBalanceShown()) {
            balanceItem.setVisibility(View.GONE);
        }

        imageUploadProgressBar = (ProgressBar) contentView.findViewById(R.id.image_upload_progressBar);

        View balanceAreaLayout = contentView.findViewById(R.id.balance_area_layout);
        if (ConfigUtils.isBalanceShown()) {
            balanceAreaLayout.setVisibility(View.VISIBLE);
        } else {
            balanceAreaLayout.setVisibility(View.GONE);
        }

        // The larger emoji size goes with the header name. The smaller size serves the list row
        // texts and the input filter in the edit dialog.
        emojiGetterLarge = new EmojiImageGetter(20, ApplicationClass.getInstance());
        emojiGetterSmall = new EmojiImageGetter(13, ApplicationClass.getInstance());

        userNameContainer.setOnClickListener(this);
        qrCodeContainer.setOnClickListener(this);
        birthdayContainer.setOnClickListener(this);
        statusContainer.setOnClickListener(this);
        emailContainer.setOnClickListener(this);
        femaleButton.setOnClickListener(this);
        maleButton.setOnClickListener(this);
        if (elvavoMeContainer != null) {
            elvavoMeContainer.setOnClickListener(this);
        }
        coverPictureView.setOnClickListener(this);
        headerView.setOnClickListener(this);
        coverImageView = (ImageView) headerView.findViewById(R.id.overScrollListView_background);
        coverProgressBar = (ProgressBar) headerView.findViewById(R.id.cover_progress_bar);

        LocalBroadcastManager.getInstance(this).registerReceiver(permissionReceiver, new IntentFilter("com.elvavo.elvavo.broadcast.permission_result"));
    }

    @Override
    public void onResume() {
        Log.info(TAG, "onResume");
        super.onResume();

        registerBalanceReceiver();
        additionalPhoneWrapper.setVisibility(View.GONE);
        additionalPhoneLine.setVisibility(View.GONE);
        refreshUserInfo();
        refreshProfileImages();
        progressDialog.setFragmentManager(getSupportFragmentManager());
        progressDialog.setMessageRes(R.string.PLEASE_WAIT);
    }

    @Override
    public void onPause() {
        Log.info(TAG, "onPause");
        super.onPause();

        unregisterBalanceReceiver();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Log.info(TAG, "onSaveInstanceState");
        outState.putBoolean("ACTIVITY_CALLED_FOR", calledForProfile);
        outState.putString("CAPTURE_FILE", captureFilePath);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy() {
        Log.info(TAG, "onDestroy");
        LocalBroadcastManager.getInstance(this).unregisterReceiver(permissionReceiver);
        if (emailDialog != null) {
            emailDialog.dismiss();
        }

        if (statusDialog != null) {
            statusDialog.dismiss();
        }

        if (birthdayDialog != null) {
            birthdayDialog.dismiss();
        }

        if (photoDialog != null) {
            photoDialog.dismiss();
        }

        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        if (userNameContainer != null) {
            userNameContainer.setOnClickListener(null);
            userNameContainer = null;
        }

        if (birthdayContainer != null) {
            birthdayContainer.setOnClickListener(null);
            birthdayContainer = null;
        }

        if (statusContainer != null) {
            statusContainer.setOnClickListener(null);
            statusContainer = null;
        }

        if (emailContainer != null) {
            emailContainer.setOnClickListener(null);
            emailContainer = null;
        }

        if (femaleButton != null) {
            femaleButton.setOnClickListener(null);
            femaleButton = null;
        }

        if (maleButton != null) {
            maleButton.setOnClickListener(null);
            maleButton = null;
        }

        // Clears the photo bitmap and then the reference. bindProfileThumbnail and the handler
        // check photoView for null before using it.
        if (profileThumbnail != null && profileThumbnail.photoView != null) {
            profileThumbnail.photoView.setImageResource(0);
            profileThumbnail.photoView.setOnClickListener(null);
            profileThumbnail.photoView = null;
        }

        if (headerLayout != null) {
            headerLayout.setOnClickListener(null);
            headerLayout = null;
        }

        if (headerView != null) {
            headerView.setOnClickListener(null);
            headerView = null;
        }

        contentView = null;
        imageUploadProgressBar = null;
        progressDialog = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Always reports one row and returns contentView, ignoring convertView. The whole editable
     * content therefore scrolls as one list item under the over-scroll header.
     */
    private class ProfileAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return 1;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return contentView;
        }

        @Override
        public int getViewTypeCount() {
            // Two view types are declared, but every position reports type 0.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            return 0;
        }
    }

    @Override
    public void onClick(View v) {
        if (v == userNameContainer) {
            showNameDialog();
        } else if (v == qrCodeContainer) {
            Intent intent = new Intent(this, UserQrCodeActivity.class);
            startActivity(intent);
        } else if (v == statusContainer) {
            showStatusDialog();
        } else if (v == birthdayContainer) {
            showBirthdayDialog();
        } else if (v == coverPictureView) {
            // Despite its name, header_cover_picture opens the profile-photo menu (isProfile
            // true). View and Delete appear only when a profile thumbnail URL exists. options and
            // selects are parallel arrays that the listener indexes by position. With no URL, item
            // 1 is the camera. With a URL, item 2 is View and item 3 is Delete.
            CharSequence[] options;
            DialogSelect[] selects;
            MediaUrl mediaUrl = new MediaUrl(ElvavoDatabase.User.getCurrentUser());
            String profileImageUrl = mediaUrl.getImageUrl(UserProfile.ProfileImageType.profile_thumbnail);

            if (Strings.isNullOrEmpty(profileImageUrl)) {
                options = new CharSequence[]{
                        getString(R.string.ss_photo_library),
                        getString(R.string.ss_camera),
                        getString(R.string.CANCEL)
                };

                selects = new DialogSelect[]{
                        DialogSelect.SELECT_FROM_GALLERY,
                        DialogSelect.SELECT_FROM_CAMERA,
                        DialogSelect.SELECT_CANCEL
                };
            } else {
                options = new CharSequence[]{
                        getString(R.string.ss_photo_library),
                        getString(R.string.ss_camera),
                        getString(R.string.Launch),
                        getString(R.string.ss_delete_photo),
                        getString(R.string.CANCEL)
                };

                selects = new DialogSelect[]{
                        DialogSelect.SELECT_FROM_GALLERY,
                        DialogSelect.SELECT_FROM_CAMERA,
                        DialogSelect.SELECT_VIEW,
                        DialogSelect.SELECT_DELETE,
                        DialogSelect.SELECT_CANCEL
                };
            }

            showPhotoOptionsDialog(options, true, selects);
        } else if (v == emailContainer) {
            showEmailDialog();
        } else if (v == maleButton || v == femaleButton) {
            // Acts as a toggle. Tapping the gender already stored clears it, and tapping the other
            // one or choosing from an empty value sets it. For example, a stored "male" plus a tap
            // on the male button matches case-insensitively and calls changeGender(null).
            String sex = ElvavoDatabase.UserProfile.getProfile().getSex();
            if (TextUtils.isEmpty(sex)) {
                if (v == maleButton) {
                    changeGender("Male");
                } else if (v == femaleButton) {
                    changeGender("Female");
                }
            } else if ((v == maleButton && sex.equalsIgnoreCase("Male")) ||
                       (v == femaleButton && sex.equalsIgnoreCase("Female"))) {
                changeGender(null);
            } else if (v == maleButton) {
                changeGender("Male");
            } else if (v == femaleButton) {
                changeGender("Female");
            }
        } else if (v == headerView) {
            // A visible cover spinner means a cover upload or delete is running, so the cover menu
            // is not offered until it finishes.
            if (coverProgressBar.getVisibility() == View.VISIBLE) {
                return;
            }
            CharSequence[] options;
            DialogSelect[] selects;
            MediaUrl mediaUrl = new MediaUrl(ElvavoDatabase.User.getCurrentUser());
            // The header itself opens the cover menu (isProfile false). Its View/Delete entries
            // depend on the cover URL instead of the thumbnail URL.
            String coverImageUrl = mediaUrl.getImageUrl(UserProfile.ProfileImageType.profile_cover);

            if (Strings.isNullOrEmpty(coverImageUrl)) {
                options = new CharSequence[]{
                        getString(R.string.ss_photo_library),
                        getString(R.string.ss_camera),
                        getString(R.string.CANCEL)
                };

                selects = new DialogSelect[]{
                        DialogSelect.SELECT_FROM_GALLERY,
                        DialogSelect.SELECT_FROM_CAMERA,
                        DialogSelect.SELECT_CANCEL
                };
            } else {
                options = new CharSequence[]{
                        getString(R.string.ss_photo_library),
                        getString(R.string.ss_camera),
                        getString(R.string.Launch),
                        getString(R.string.ss_delete_photo),
                        getString(R.string.CANCEL)
                };

                selects = new DialogSelect[]{
                        DialogSelect.SELECT_FROM_GALLERY,
                        DialogSelect.SELECT_FROM_CAMERA,
                        DialogSelect.SELECT_VIEW,
                        DialogSelect.SELECT_DELETE,
                        DialogSelect.SELECT_CANCEL
                };
            }

            showPhotoOptionsDialog(options, false, selects);
        } else if (v == elvavoMeContainer) {
            // Recording is refused during an app call or a phone call. Otherwise camera permission
            // is requested with code 104, which permissionReceiver maps to openVideoCamera.
            if (isInCallRestricted()) {
                AlertDialog.Builder builder = ElvavoDialogFactory.createTextDialogBuilder(this,
                        "",
                        getString(R.string.CALL_ACTIVE_RESTRICTION));

                if (builder != null) {
                    builder.show();
                } else {
                    Log.error(TAG, "Cannot initial a dialog!");
                }
                return;
            }

            requestAppPermissions(PermissionRequestAction.UseCamera, 104);
        }
    }

    /**
     * True if either the app's own call or a phone call is in progress.
     */
    private boolean isInCallRestricted() {
        boolean isRestricted = false;
        if (CallHelper.isCallInProgress() || CallHelper.isPhoneCallActive(this)) {
            isRestricted = true;
        }

        Log.info(TAG, "isInCallRestricted = " + isRestricted);
        return isRestricted;
    }

    /**
     * Builds fresh holders from the current user's media URLs on every call. The profile
     * placeholder follows the stored gender, which is why the gender success case calls this
     * again. The elvavoMe image is only bound when the feature is enabled, because its view is
     * only looked up in that case.
     */
    private void refreshProfileImages() {
        Gender gender = Gender.fromName(ElvavoDatabase.UserProfile.getProfile().getSex());
        MediaUrl mediaUrl = new MediaUrl(ElvavoDatabase.User.getCurrentUser());
        String profileImageUrl = mediaUrl.getImageUrl(UserProfile.ProfileImageType.profile_thumbnail);
        profileImageHolder = new ImageHolder(profileImageUrl, null, true, null, gender.getIcon());
        bindProfileThumbnail();

        String coverImageUrl = mediaUrl.getImageUrl(UserProfile.ProfileImageType.profile_cover);
        coverImageHolder = new ImageHolder(coverImageUrl, null, false, null, R.drawable.cover_elvavo);
        bindCoverImage();

        if(ConfigUtils.isMaaiimeEnabled()) {
            String elvavoMeUrl = mediaUrl.getImageUrl(UserProfile.ProfileImageType.maaiime_thumbnail);
            ImageHolder elvavoMeHolder = new ImageHolder(elvavoMeUrl, null, true, null, R.drawable.maaiime_default);
            bindElvavoMeImage(elvavoMeHolder);
        }
    }

    /**
     * Guards against nulls because onDestroy clears photoView. The TAG_IMAGE_HOLDER tag is what
     * handler cases 20 and 2340 check before rebinding. With no URI the thumbnail is cleared
     * first, and then the holder is shown with the placeholder and rounded corners.
     */
    private void bindProfileThumbnail() {
        if (profileThumbnail != null && profileThumbnail.photoView != null && profileImageHolder != null) {
            profileImageHolder.setImageView(profileThumbnail.photoView);
            profileThumbnail.photoView.setTag(R.id.TAG_IMAGE_HOLDER, profileImageHolder);

            if (profileImageHolder.getUri() == null) {
                profileThumbnail.clearImages();
            }

            RoundedBitmapDisplayer displayer = new RoundedBitmapDisplayer(ImageRadius.ProfileIcon.getRadius(this));
            profileImageHolder.setBitmapDisplayer(displayer);
            profileThumbnail.setProfileImage(profileImageHolder);
            profileThumbnail.setSocialIcon(MemberType.NULL);
            profileThumbnail.setBlockedIcon(false);
        }
    }

    /**
     * Has no null checks. coverImageHolder must already exist, which refreshProfileImages in
     * onResume guarantees before any cover path can run.
     */
    private void bindCoverImage() {
        coverImageHolder.setImageView(coverImageView);
        coverImageView.setTag(R.id.TAG_IMAGE_HOLDER, coverImageHolder);
        imageDownloader.display(coverImageHolder);
    }

    private void bindElvavoMeImage(ImageHolder holder) {
        RoundedBitmapDisplayer displayer = new RoundedBitmapDisplayer(ImageRadius.ProfileIcon.getRadius(this));
        holder.setBitmapDisplayer(displayer);
        holder.setImageView(elvavoMeImageView);
        elvavoMeImageView.setTag(R.id.TAG_IMAGE_HOLDER, holder);
        imageDownloader.display(holder);
    }

    @SuppressLint("InflateParams")
    private void showEmailDialog() {

        LayoutInflater inflater = LayoutInflater.from(this);
        final AlertDialog.Builder emailBuilder = ElvavoDialogFactory.createIconTextDialogBuilder(this,
                getString(R.string.EMAIL), null, 0);
        final View textFieldView = inflater.inflate(R.layout.email_input_dialog, null);
        emailBuilder.setView(textFieldView);
        final EditText emailInput = (EditText) textFieldView.findViewById(R.id.email_input_field);
        emailInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Empty text skips the check here. afterTextChanged is the step that disables Save
                // for the empty case.
                if (TextUtils.isEmpty(s)) {
                    return;
                }

                if (positiveButton != null) {
                    positiveButton.setEnabled(isValidEmail(s));
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (TextUtils.isEmpty(s) && positiveButton != null) {
                    positiveButton.setEnabled(false);
                }
            }
        });

        emailBuilder.setPositiveButton(R.string.SAVE, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                String emailAddress = emailInput.getText().toString().trim();
                // Input that trims to nothing sends no request.
                if (Strings.isNullOrEmpty(emailAddress)) {
                    return;
                }
                dialog.dismiss();
                Log.info(TAG, "Save emailAddress:" + emailAddress);
                changeEmail(emailAddress);
            }
        });

        emailBuilder.setNeutralButton(R.string.CANCEL, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                // Cancel drops both references, so the watcher no longer enables a button from a
                // closed dialog.
                emailDialog = null;
                positiveButton = null;
            }
        });

        String emailAddress = ElvavoDatabase.UserProfile.getProfile().getEmail();
        if (!Strings.isNullOrEmpty(emailAddress)) {
            emailInput.setText(emailAddress);
            emailInput.setSelection(emailAddress.length());

            emailBuilder.setNegativeButton(R.string.DELETE, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Log.info(TAG, "Remove emailAddress");
                    changeEmail("");
                }
            });
        }

        emailBuilder.setCancelable(true);
        emailDialog = emailBuilder.show();
        positiveButton = emailDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        positiveButton.setEnabled(false);
    }

    /**
     * The stored birthday is "year-month-day" with a 1-based month, while the picker uses 0-based
     * months. With nothing stored, birthdayValue is preset to the same day 13 years ago, but the
     * picker opens at the current year. A stored value must have at least three dash-separated
     * integers, or parseInt throws. A stored month outside 1 to 12 opens at index 0. The allowed
     * range runs from day 1 of the opening month, 100 years back, up to yesterday.
     */
    private void showBirthdayDialog() {
        Calendar today = Calendar.getInstance();

        int day, month, year;
        int currentYear = today.get(Calendar.YEAR);

        birthdayValue = ElvavoDatabase.UserProfile.profileBirthday.getString();

        if (TextUtils.isEmpty(birthdayValue)) {
            month = today.get(Calendar.MONTH);
            day = today.get(Calendar.DAY_OF_MONTH);

            int defaultYear = currentYear - 13;
            // The stored form is 1-based, so picker index 0 is written as month 1.
            int defaultMonth = month + 1;

            birthdayValue = defaultYear + "-" + defaultMonth + "-" + day;
            year = currentYear;
        } else {
            String[] birthday = birthdayValue.split("-");
            year = Integer.parseInt(birthday[0]);
            month = Integer.parseInt(birthday[1]);
            day = Integer.parseInt(birthday[2]);

            if (1 <= month && month <= 12) {
                // For example, a stored month 12 opens the picker at index 11.
                month--;
            } else {
                month = 0;
            }

        }

        DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int year, int month, int day) {
                // Converts back to the 1-based stored form, so picker index 1 is written as "-2-".
                birthdayValue = year + "-" + (month + 1) + "-" + day;
                birthdayPicked = true;
            }

        };
        // birthdayPicked is reset for every new dialog so a pick from an earlier dialog cannot
        // skip the manual forwardDateChanged on OK.
        birthdayPicked = false;
        int minYear = currentYear - 100;
        birthdayDialog = new ElvavoDatePickerDialog(this, listener, year, month, day, minYear, currentYear - 13);
        birthdayDialog.setTitle(R.string.PROFILE_DATE_OF_BIRTH);

        Calendar minDate = Calendar.getInstance();
        // The minimum uses the opening month. If the dialog opens at index 5, the earliest
        // selectable date is day 1 of that month, currentYear - 100.
        minDate.set(minYear, month, 1, 0, 0, 0);
        birthdayDialog.getDatePicker().setMinDate(minDate.getTimeInMillis());

        birthdayDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString( R.string.CANCEL), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        birthdayDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString( R.string.ALERT_POPUP_OK), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                long delay = 0;
                // birthdayPicked is still false when the user pressed OK without the date listener
                // having fired for this dialog. Pushing the picker's current values through
                // forwardDateChanged makes birthdayValue hold what is on screen before changeBirthday
                // reads it.
                if (!birthdayPicked) {
                    DatePicker datePicker = birthdayDialog.getDatePicker();
                    birthdayDialog.forwardDateChanged(datePicker,
                                                 datePicker.getYear(),
                                                 datePicker.getMonth(),
                                                 datePicker.getDayOfMonth());
                    delay = delayMillis;
                }
                // The birthday is not sent here. The handler later calls changeBirthday with
                // whatever birthdayValue holds once the message runs.
                handler.sendEmptyMessageDelayed(MSG_BIRTHDAY_UPDATE_CONFIRMED, delay);
            }
        });
        Calendar maxDate = Calendar.getInstance();
        maxDate.add(Calendar.DAY_OF_MONTH, -1);
        // The latest selectable date is yesterday relative to the current time.
        birthdayDialog.getDatePicker().setMaxDate(maxDate.getTimeInMillis());
        birthdayDialog.show();
    }

    /**
     * Must stay distinct from every numeric code the handler switches on.
     */
    private static final int MSG_BIRTHDAY_UPDATE_CONFIRMED = 70;
    /**
     * Built as a field without an explicit Looper, so it runs on the thread that creates the
     * activity, normally the main thread. That is where every network and upload callback's view
     * work happens. Success codes (3 name, 4 status, 10 email, 60 birthday, 2340 gender) restore
     * the view hidden while saving, show the stored value and dismiss the progress dialog. Other
     * codes report upload progress, finished or deleted images, and errors.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            AccountActivity activity = AccountActivity.this;
            if (progressDialog == null) {
                return true;
            }
            switch (msg.what) {
                // changeUserName posts 3 on both success and error, so the second name view always
                // comes back. It shows whatever name the stored profile now holds.
                case 3:
                    Log.info(TAG, "update UserName success");
                    Intent intent = new Intent("com.elvavo.elvavo.event.user_profile_updated");
                    intent.putExtra("updated_item", ProfileItem.Name);
                    LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);

                    if (progressDialog.isShowing()) {
                        Log.info(TAG, "changeUserName dismiss mElvavoProgressDialog");
                        progressDialog.dismiss();
                    }
                    userName2View.setVisibility(View.VISIBLE);
                    String name = ElvavoDatabase.UserProfile.getProfile().getName();
                    userNameView.setText(ElvavoEmoticonUtils.toSpannable(name, emojiGetterLarge));
                    userName2View.setText(ElvavoEmoticonUtils.toSpannable(name, emojiGetterSmall));
                    break;
                case 4:
                    Log.info(TAG, "update Status success");
                    intent = new Intent("com.elvavo.elvavo.event.user_profile_updated");
                    intent.putExtra("updated_item", ProfileItem.Status);
                    LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);

                    if (progressDialog.isShowing()) {
                        Log.info(TAG, "changeUserStatus dismiss mElvavoProgressDialog");
                        progressDialog.dismiss();
                    }
                    // Brings back the view that changeUserStatus hid while the status was being
                    // sent.
                    status2View.setVisibility(View.VISIBLE);
                    if (statusView != null) {
                        String value = ElvavoDatabase.UserProfile.userStatus.getString();
                        Spannable daSpannable = ElvavoEmoticonUtils.toSpannable(value, emojiGetterSmall);
                        statusView.setText(daSpannable);
                        status2View.setText(daSpannable);
                    }
                    break;
                case 10:
                    Log.info(TAG, "Update Email success");
                    if (progressDialog.isShowing()) {
                        Log.info(TAG, "changeEmail dismiss mElvavoProgressDialog");
                        progressDialog.dismiss();
                    }
                    // Shows the stored email, which is "" after a removal.
                    String emailValue = ElvavoDatabase.UserProfile.getProfile().getEmail();
                    Log.info(TAG, "email:" + emailValue);
                    emailView.setText(emailValue);
                    emailView.setVisibility(View.VISIBLE);
                    break;
                case 2340:
                    Log.info(TAG, "update Sex success");
                    if (progressDialog.isShowing()) {
                        Log.info(TAG, "changeGender dismiss mElvavoProgressDialog");
                        progressDialog.dismiss();
                    }
                    // Restores the buttons that changeGender made invisible and rebinds the
                    // thumbnail, since its placeholder depends on gender. The gender buttons are
                    // only redrawn when photoView still exists.
                    femaleButton.setVisibility(View.VISIBLE);
                    maleButton.setVisibility(View.VISIBLE);
                    if (profileThumbnail.photoView != null) {
                        if (profileThumbnail.photoView.getTag(R.id.TAG_IMAGE_HOLDER) instanceof ImageHolder) {
                            bindProfileThumbnail();
                        }
                        String sex = ElvavoDatabase.UserProfile.getProfile().getSex();
                        if ("Female".equalsIgnoreCase(sex)) {
                            updateGenderButtons("Female");
                        } else if ("Male".equalsIgnoreCase(sex)) {
                            updateGenderButtons("Male");
                        } else {
                            updateGenderButtons(null);
                        }
                    }
                    refreshProfileImages();
                    intent = new Intent("com.elvavo.elvavo.event.user_profile_updated");
                    intent.putExtra("updated_item", ProfileItem.ProfileImage);
                    LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);

                    break;
                case 42:
                    Log.info(TAG, "Update Failure");
                    // Carries a text message under the "errorCode" key, posted by
                    // MElvavoPacketListener.
                    ToastUtil.showToast(activity, msg.getData().getString("errorCode"));
                    break;
                // Posted by MediaUploadProgressListener.onFailed for profile requests, with the
                // uploaded file path as obj. The memory cache is cleared so the new photo loads
                // again. The local file is deleted, and the media scanner is told so the gallery
                // drops it.
                case 21:

                    Log.info(TAG, "upload profile finished");
                    ImageDownloader.getInstance().clearMemoryCache();
                    profileThumbnail.hideProgress();
                    refreshProfileImages();
                    dismissProgressBarIfNecessary();
                    if (msg.obj instanceof String) {
                        String mediaPath = (String) msg.obj;
                        File image = new File(mediaPath);
                        FileUtil.deleteFile(image);
                        MediaScannerConnection.scanFile(activity, new String[]{mediaPath}, null, null);
                    }

                    intent = new Intent("com.elvavo.elvavo.event.user_profile_updated");
                    intent.putExtra("updated_item", ProfileItem.ProfileImage);
                    LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);

                    break;
                case 11:
                    Log.info(TAG, "upload cover finished");
                    // Drop cached bitmaps so the new cover is loaded again.
                    ImageDownloader.getInstance().clearMemoryCache();
                    // Only the cover holder's URI is updated and rebound. A full
                    // refreshProfileImages is not needed for the cover.
                    coverProgressBar.setVisibility(View.GONE);
                    MediaUrl mediaUrl = new MediaUrl(ElvavoDatabase.User.getCurrentUser());
                    coverImageHolder.setUri(mediaUrl.getImageUrl(UserProfile.ProfileImageType.profile_cover));
                    bindCoverImage();
                    dismissProgressBarIfNecessary();
                    if (msg.obj instanceof String) {
                        String mediaPath = (String) msg.obj;
                        File image = new File(mediaPath);
                        FileUtil.deleteFile(image);
                        MediaScannerConnection.scanFile(activity, new String[]{mediaPath}, null, null);
                    }
                    break;
                // Profile photo deleted. deleteUserImage already cleared the holder's URI, so
                // rebinding shows the placeholder.
                case 20:
                    ImageDownloader.getInstance().clearMemoryCache();
                    profileThumbnail.hideProgress();
                    // Rebind the profile holder if one is attached to the photo view.
                    if (profileThumbnail.photoView.getTag(R.id.TAG_IMAGE_HOLDER) instanceof ImageHolder) {
                        bindProfileThumbnail();
                    }
                    intent = new Intent("com.elvavo.elvavo.event.user_profile_updated");
                    intent.putExtra("updated_item", ProfileItem.ProfileImage);
                    LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);

                    break;
                case 222:
                    ImageDownloader.getInstance().clearMemoryCache();
                    coverProgressBar.setVisibility(View.GONE);
                    // Rebind the cover holder if one is attached to the cover view.
                    if (coverImageView.getTag(R.id.TAG_IMAGE_HOLDER) instanceof ImageHolder) {
                        // Clearing the URI makes the cover fall back to its default drawable.
                        coverImageHolder.setUri(null);
                        bindCoverImage();
                    }
                    break;

                case 31:
                    Log.info(TAG, "handler upload progress");

                    imageUploadProgressBar.setVisibility(View.VISIBLE);

                    int progress;

                    // Each slot holds -1 while idle, so only active uploads enter the average.
                    // With profile 55, cover 10 and elvavoMe idle: count is 2 and (55 + 10) / 2 =
                    // 32 by integer division.
                    int count = 0;
                    if (profileUploadProgress != -1) {
                        count++;
                    }
                    if (coverUploadProgress != -1) {
                        count++;
                    }
                    if (elvavoMeUploadProgress != -1) {
                        count++;
                    }

                    if (count != 0) {
                        int temp = (profileUploadProgress != -1 ? profileUploadProgress : 0) +
                                   (coverUploadProgress != -1 ? coverUploadProgress : 0);
                        temp = temp + (elvavoMeUploadProgress != -1 ? elvavoMeUploadProgress : 0);
                        progress = temp / count;
                    } else {
                        progress = 0;
                    }

                    Log.info(TAG, "setting progress " + progress);
                    imageUploadProgressBar.setProgress(progress);

                    break;
                // The shared bar is hidden only when profile and cover are both idle. A running
                // elvavoMe upload does not keep it visible here. obj names the failed request so
                // the matching spinner can be removed.
                case 41:
                    Log.info(TAG, "Upload Failure");

                    if (profileUploadProgress == -1 &&
                        coverUploadProgress == -1) {
                        imageUploadProgressBar.setVisibility(View.GONE);
                    }
                    imageUploadProgressBar.setProgress(0);

                    ElvavoDialogFactory.createErrorDialog(activity, msg.getData().getInt("errorCode")).show();

                    if (msg.obj instanceof RequestType) {
                        RequestType requestType = (RequestType) msg.obj;
                        switch (requestType) {
                            case ProfileFull:
                            case ProfileThumbnail: {
                                profileThumbnail.hideProgress();
                                break;
                            }
                            case CoverPhoto: {
                                coverProgressBar.setVisibility(View.GONE);
                                break;
                            }
                            default:
                                break;
                        }
                    }

                    break;
                // 30 comes from profile-update errors and carries arg1 0, so only the dialog
                // shows. 50 comes from DeleteImageProgressListener.onError, with arg1 43 for the
                // profile spinner and 44 for the cover spinner.
                case 30:
                case 50:
                    ElvavoDialogFactory.createErrorDialog(activity, msg.getData().getInt("errorCode")).show();

                    if (msg.arg1 == 43) {
                        profileThumbnail.hideProgress();
                    } else if (msg.arg1 == 44) {
                        coverProgressBar.setVisibility(View.GONE);
                    }

                    break;
                case MSG_BIRTHDAY_UPDATE_CONFIRMED:
                    changeBirthday(birthdayValue);
                    break;
                // Posted for both success and error of the birthday update. It writes the value
                // this screen holds, not a re-read from the database.
                case 60:
                    if (!Strings.isNullOrEmpty(birthdayValue)) {
                        birthdayView.setText(birthdayValue);
                    }
                    if (progressDialog.isShowing()) {
                        Log.info(TAG, "changeBirthday dismiss mElvavoProgressDialog");
                        progressDialog.dismiss();
                    }
                    birthdayView.setVisibility(View.VISIBLE);
                    break;
                // Codes with no case, such as 22 posted for elvavoMe completions or 0 from an
                // unmatched request type, do nothing.
                default:
                    break;
            }
            Log.info(TAG, "mHandler handle message done");
            return true;
        }
    });

    private void showNameDialog() {
        // Type 2 selects the name variant of the shared dialog. Any other value gives the status
        // variant.
        createDialog(2);
    }

    private void showStatusDialog() {
        createDialog(1);
    }

    @SuppressLint("InflateParams")
    private void createDialog(final int dialogType) {
        LayoutInflater factory = LayoutInflater.from(this);
        final View textEntryView = factory.inflate(R.layout.account_user_status, null);

        statusEditText = (EditText) textEntryView.findViewById(R.id.et_userStatus);
        countLimitView = (TextView) textEntryView.findViewById(R.id.tv_countLimit);
        TextView contentTipTV = (TextView) textEntryView.findViewById(R.id.tv_content_tip);
        final AlertDialog.Builder emailBuilder = ElvavoDialogFactory.createAlertDialogBuilder(this);
        if(emailBuilder == null) {return;}
        String title = getString(R.string.ss_status);
        String subTitle = getString(R.string.SETTING_ADD_STATUS_MESSAGE);
        if (dialogType == 2) {
            title = getString(R.string.PROFILE_NAME);
            subTitle = getString(R.string.PROFILE_NAME);
        }

        UserProfile profile = ElvavoDatabase.UserProfile.getProfile();
        String currentContent;
        int maxLimitLen;
        if (dialogType == 2) {
            currentContent = profile.getName();
            maxLimitLen = 25;
            contentTipTV.setVisibility(View.GONE);
        } else {
            currentContent = profile.getStatus();
            maxLimitLen = 20;
            contentTipTV.setText(subTitle);
        }

        emailBuilder.setTitle(title);
        emailBuilder.setView(textEntryView);

        emailBuilder.setPositiveButton(getString(R.string.SAVE), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                String emoticonSpannable = ElvavoEmoticonUtils.replaceSpansWithText(new SpannableStringBuilder(statusEditText.getText().toString().trim()));
                if (dialogType == 2) {
                    changeUserName(emoticonSpannable);
                } else {
                    changeUserStatus(emoticonSpannable, true);
                }
                dialog.dismiss();
            }
        });

        emailBuilder.setNegativeButton(getString(R.string.CANCEL), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Remove the poppup window

                dialog.dismiss();
            }
        });

        emailBuilder.setCancelable(true);
        statusDialog = emailBuilder.show();

        positiveButton = statusDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        positiveButton.setEnabled(false);

        // The length filter caps input at the type's limit, and the emoji filter renders emoticons
        // with the small getter as they are typed.
        statusEditText.setFilters(new InputFilter[]{new LengthInputFilter(maxLimitLen), new EmojiInputFilter(emojiGetterSmall)});

        statusEditText.addTextChangedListener(new ElvavoEmoticonUtils.TextHandler(statusEditText, maxLimitLen, new ElvavoEmoticonUtils.TextHandlerCallback() {

            @Override
            public void onTextChecked(Editable editable, int textCount, int maxCount) {
                countLimitView.setText(getString(R.string.char_counter, textCount, maxCount));
                if (!TextUtils.isEmpty(editable.toString().trim())) {
                    positiveButton.setEnabled(true);
                } else {
                    positiveButton.setEnabled(false);
                }
            }
        }));

        statusEditText.setText(currentContent);
        statusEditText.setSelection(statusEditText.getText().length());
        // Counts the prefilled text with countEmoticons, the counting used for this counter.
        countLimitView.setText(getString(R.string.char_counter,
                ElvavoEmoticonUtils.countEmoticons(statusEditText.getText().toString()),
                maxLimitLen));
    }

    /**
     * One value per menu entry. The arrays built in onClick list these in the same order as their
     * labels.
     */
    private enum DialogSelect {
        SELECT_FROM_GALLERY,
        SELECT_FROM_CAMERA,
        SELECT_CANCEL,
        SELECT_VIEW,
        SELECT_DELETE
    }

    /**
     * Sets calledForProfile before anything else, so the later crop and upload target the chosen
     * image. Permission request codes encode target and source: 100/102 gallery and 101/103
     * camera, for profile/cover. The permission result comes back through permissionReceiver, not
     * through this listener.
     */
    private void showPhotoOptionsDialog(final CharSequence[] options, final boolean isProfile, final DialogSelect[] selects) {
        calledForProfile = isProfile;
        final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                switch (selects[which]) {
                    case SELECT_FROM_GALLERY:
                        requestAppPermissions(PermissionRequestAction.WriteExternal, isProfile ? 100 : 102);
                        break;
                    case SELECT_FROM_CAMERA:
                        requestAppPermissions(PermissionRequestAction.UseCamera, isProfile ? 101 : 103);
                        break;
                    case SELECT_VIEW:
                        openAlbum(isProfile);
                        break;
                    case SELECT_DELETE:
                        showRemovePhotoDialog(isProfile);
                        break;
                    case SELECT_CANCEL:
                    default:
                        break;
                }
            }
        };

        AlertDialog.Builder builder = ElvavoDialogFactory.createAlertDialogBuilder(this);
        if(builder != null) {
            photoDialog = builder
                    .setTitle(isProfile ? getResources().getString(R.string.profile_photo) : getResources().getString(R.string.cover_photo))
                    .setItems(options, listener)
                    .create();
            photoDialog.show();
        }
    }

    /**
     * Only the confirm button starts the delete. Cancel and back do nothing.
     */
    private void showRemovePhotoDialog(final boolean isProfile) {
        final AlertDialog.Builder builder = ElvavoDialogFactory.createAlertDialogBuilder(this);
        if(builder != null) {
            builder.setTitle(R.string.app_name);
            builder.setMessage(isProfile ? R.string.PROFILE_REMOVE_IMAGE_MSG : R.string.PROFILE_REMOVE_COVER_MSG);
            builder.setPositiveButton(R.string.confirm_dialog_string, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    deleteUserImage(isProfile);
                }
            });

            builder.setNeutralButton(R.string.CANCEL, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            builder.setCancelable(true);
            builder.show();
        }
    }

    private void openGallery() {
        // The connection is kept alive while the picker is open: onActivityResult clears the
        // keep-alive again when the picker returns.
        IElvavoConnect elvavoConnect = getConnectMassMarket();
        if (elvavoConnect != null) {
            elvavoConnect.setKeepAlive(true);
        }
        openImagePicker();
    }

    /**
     * Uses request code 234, which onActivityResult handles as a camera result. If no capture file
     * can be created, the camera is not launched.
     */
    private void openCamera(boolean isProfile) {
        File captureFile = createCameraImageFile(isProfile);
        if (captureFile != null) {
            PictureCameraHelper.launchCamera(this, null, captureFile, 234, getConnectMassMarket());
        }
    }

    private void openVideoCamera() {
        VideoCameraHelper.launchElvavoMeCamera(this);
    }

    /**
     * Names the file "profile" or "cover" followed by a yyyyMMdd_HHmmss stamp and ".jpg".
     * Locale.US keeps the stamp in ASCII digits. It also stores the path in captureFilePath, which
     * onActivityResult needs later.
     */
    private File createCameraImageFile(boolean isProfile) {
        SimpleDateFormat timeStampFormatter = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);
        String fileName = (isProfile ? "profile" : "cover") + timeStampFormatter.format(new Date()) + ".jpg";
        File destinationFile = FileUtil.getFile(FileUtil.FileType.ProfileImage, fileName);
        if (destinationFile != null) {
            captureFilePath = destinationFile.getAbsolutePath();
            return destinationFile;
        } else {
            Log.error(TAG, "Cannot create a file for camera to take picture!");
            return null;
        }
    }

    /**
     * Checks the connection first, then the network. Email, birthday and gender check in the
     * reverse order. The stored profile object is changed before sending. A non-zero code from
     * updateUserProfile means nothing was sent, so an error dialog shows and the name view stays.
     * Otherwise the second name view hides until handler case 3.
     */
    private void changeUserName(String name) {
        IElvavoConnect elvavoConnect = getConnectMassMarket();
        if (elvavoConnect == null) {
            Log.error(TAG, "ElvavoConnect is null!");
            showBuyCreditDialog(this);
            return;
        }

        if (!ElvavoNetworkUtil.isNetworkConnected(this)) {
            ElvavoDialogFactory.createNoNetworkDialog(this).show();
            return;
        }

        UserProfile profile = ElvavoDatabase.UserProfile.getProfile();
        profile.setName(name);

        int code = elvavoConnect.updateUserProfile(profile,
                new ElvavoIQCallback() {

                    @Override
                    public void onIQError(ElvavoIQ aIQ) {
                        // Posting 3 first restores the UI. The following 30 then shows the
                        // server's error code in a dialog.
                        handler.sendEmptyMessage(3);

                        ElvavoPacketError error = aIQ.getPacketError();
                        Message msg = handler.obtainMessage(30);
                        Bundle bundle = new Bundle();
                        bundle.putInt("errorCode", error.getErrorCode());
                        msg.setData(bundle);
                        handler.sendMessage(msg);
                    }

                    @Override
                    public void onIQResultForId(String id, ElvavoIQ aIQ) {
                        Log.debug(TAG, "set profile successfully.....");
                        handler.sendEmptyMessage(3);
                    }
                });

        if (ElvavoError.NO_ERROR.getCode() != code) {
            AlertDialog.Builder alertBuilder = ElvavoDialogFactory.createOkDialogBuilder(
                    AccountActivity.this,
                    R.string.ERROR,
                    R.string.CONNECTION_REQUIRED_MESSAGE);

            if (alertBuilder != null) {
                alertBuilder.create().show();
            }
        } else {
            if (!progressDialog.isShowing()) {
                Log.info(TAG, "changeUserName show mElvavoProgressDialog");
                progressDialog.showProgress();
            } else {
                Log.info(TAG, "changeUserName no need to show mElvavoProgressDialog");
            }
            userName2View.setVisibility(View.GONE);
        }

    }

    /**
     * With notifyOnError false, as refreshUserInfo uses it, connection and network failures return
     * without dialogs. Packet errors are then not toasted either. The progress dialog still shows
     * whenever the send starts. The listener holds the activity weakly, so a late reply after
     * destruction is dropped.
     */
    private void changeUserStatus(final String status, final boolean notifyOnError) {
        IElvavoConnect elvavoConnect = getConnectMassMarket();
        if (elvavoConnect == null) {
            Log.error(TAG, "ElvavoConnect is null!");
            if (notifyOnError) {
                showBuyCreditDialog(this);
            }
            return;
        }

        if (!ElvavoNetworkUtil.isNetworkConnected(this)) {
            if (notifyOnError) {
                ElvavoDialogFactory.createNoNetworkDialog(this).show();
            }
            return;
        }

        int code = elvavoConnect.sendStatusPresence(status, new MElvavoPacketListener(this, notifyOnError));

        if (ElvavoError.NO_ERROR.getCode() != code) {
            positiveButton = null;
            if (notifyOnError) {
                AlertDialog.Builder builder = ElvavoDialogFactory.createOkDialogBuilder(AccountActivity.this,
                        R.string.ERROR,
                        R.string.CONNECTION_REQUIRED_MESSAGE);

                if (builder != null) {
                    builder.create().show();
                }
            }
        } else {
            if (!progressDialog.isShowing()) {
                Log.info(TAG, "changeUserStatus show mElvavoProgressDialog");
                progressDialog.showProgress();
            } else {
                Log.info(TAG, "changeUserStatus no need to show mElvavoProgressDialog");
            }
            status2View.setVisibility(View.GONE);
        }
    }

    /**
     * An empty value removes the email. The view hides while sending, and handler case 10 shows it
     * again for both reply kinds.
     */
    private void changeEmail(String emailValue) {
        Log.info(TAG, "user emailAddress = " + emailValue);
        if (!ElvavoNetworkUtil.isNetworkConnected(this)) {
            ElvavoDialogFactory.createNoNetworkDialog(this).show();
            return;
        }

        IElvavoConnect elvavoConnect = getConnectMassMarket();
        if (elvavoConnect == null) {
            Log.error(TAG, "ElvavoConnect is null!");
            showBuyCreditDialog(this);
            return;
        }
        UserProfile profile = ElvavoDatabase.UserProfile.getProfile();
        profile.setEmail(emailValue);

        int code = elvavoConnect.updateUserProfile(profile,
                new ElvavoIQCallback() {

                    @Override
                    public void onIQError(final ElvavoIQ aIq) {
                        Log.debug(TAG, "error....");
                        handler.sendEmptyMessage(10);
                        ElvavoPacketError error = aIq.getPacketError();
                        Message msg = handler.obtainMessage(30);
                        Bundle bundle = new Bundle();
                        bundle.putInt("errorCode", error.getErrorCode());
                        msg.setData(bundle);
                        handler.sendMessage(msg);
                    }

                    @Override
                    public void onIQResultForId(String id, ElvavoIQ aIq) {
                        Log.debug(TAG, "complete....");
                        handler.sendEmptyMessage(10);
                    }
                });

        if (ElvavoError.NO_ERROR.getCode() != code) {
            Dialog dialog = ElvavoDialogFactory.createNoNetworkDialog(this);
            if (dialog != null) {
                dialog.show();
            }
        } else {
            if (!progressDialog.isShowing()) {
                Log.info(TAG, "changeEmail show mElvavoProgressDialog");
                progressDialog.showProgress();
            } else {
                Log.info(TAG, "changeEmail no need to show mElvavoProgressDialog");
            }
            if (emailView != null) {
                emailView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The parameter shadows the field of the same name. This method sends the argument, while
     * handler case 60 later displays the field.
     */
    private void changeBirthday(String birthdayValue) {
        Log.info(TAG, "user birthday = " + birthdayValue);
        if (!ElvavoNetworkUtil.isNetworkConnected(this)) {
            ElvavoDialogFactory.createNoNetworkDialog(this).show();
            return;
        }

        IElvavoConnect elvavoConnect = getConnectMassMarket();
        if (elvavoConnect == null) {
            Log.error(TAG, "ElvavoConnect is null!");
            showBuyCreditDialog(this);
            return;
        }
        UserProfile profile = ElvavoDatabase.UserProfile.getProfile();
        profile.setBirthday(birthdayValue);

        int code = elvavoConnect.updateUserProfile(profile,
                new ElvavoIQCallback() {
                    @Override
                    public void onIQError(ElvavoIQ aIQ) {
                        Log.debug(TAG, "error....");
                        handler.sendEmptyMessage(60);
                        ElvavoPacketError error = aIQ.getPacketError();
                        Message msg = handler.obtainMessage(30);
                        Bundle bundle = new Bundle();
                        bundle.putInt("errorCode", error.getErrorCode());
                        msg.setData(bundle);
                        handler.sendMessage(msg);
                    }

                    @Override
                    public void onIQResultForId(String id, ElvavoIQ aIQ) {
                        Log.debug(TAG, "complete....");
                        handler.sendEmptyMessage(60);
                    }
                });

        if (ElvavoError.NO_ERROR.getCode() != code) {
            Dialog dialog = ElvavoDialogFactory.createNoNetworkDialog(this);
            if (dialog != null) {
                dialog.show();
            }
        } else {
            if (!progressDialog.isShowing()) {
                Log.info(TAG, "changeBirthday show mElvavoProgressDialog");
                progressDialog.showProgress();
            } else {
                Log.info(TAG, "changeBirthday no need to show mElvavoProgressDialog");
            }
            if (birthdayView != null) {
                birthdayView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A null or empty argument stores "". Any other value stores "Male" if it equals male ignoring
     * case, and "Female" for every other string. For example, "MALE" stores "Male" and "other"
     * stores "Female". Both buttons are made invisible while the request runs.
     */
    private void changeGender(String gender) {
        if (!ElvavoNetworkUtil.isNetworkConnected(this)) {
            ElvavoDialogFactory.createNoNetworkDialog(this).show();
            return;
        }
        IElvavoConnect elvavoConnect = getConnectMassMarket();
        if (elvavoConnect == null) {
            Log.error(TAG, "ElvavoConnect is null!");
            showBuyCreditDialog(this);
            return;
        }

        boolean isMale = "Male".equalsIgnoreCase(gender);
        UserProfile profile = ElvavoDatabase.UserProfile.getProfile();
        if (TextUtils.isEmpty(gender)) {
            Log.info(TAG, "Reset gender.");
            profile.setSex("");
        } else {
            Log.info(TAG, "Set gender as " + gender);
            profile.setSex(isMale ? "Male" : "Female");
        }

        int code = elvavoConnect.updateUserProfile(profile,
                new ElvavoIQCallback() {

                    @Override
                    public void onIQError(ElvavoIQ aIq) {
                        handler.sendEmptyMessage(2340);
                        ElvavoPacketError error = aIq.getPacketError();
                        Message msg = handler.obtainMessage();
                        msg.what = 30;
                        Bundle bundle = new Bundle();
                        bundle.putInt("errorCode", error.getErrorCode());
                        msg.setData(bundle);
                        handler.sendMessage(msg);
                    }

                    @Override
                    public void onIQResultForId(String id, ElvavoIQ aIq) {
                        handler.sendEmptyMessage(2340);
                        Log.debug(TAG, "complete....");
                    }
                });

        if (ElvavoError.NO_ERROR.getCode() != code) {
            Dialog dialog = ElvavoDialogFactory.createNoNetworkDialog(this);
            dialog.show();
        } else {
            if (!progressDialog.isShowing()) {
                Log.info(TAG, "changeGender show mElvavoProgressDialog");
                progressDialog.showProgress();
            } else {
                Log.info(TAG, "changeGender no need to show mElvavoProgressDialog");
            }
            femaleButton.setVisibility(View.INVISIBLE);
            maleButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Reports upload progress and completion for one upload. It holds the activity weakly, so a
     * running upload does not keep a destroyed screen alive. Progress maps bytes into 10 to 100.
     * For example, 512 of 1024 bytes gives 90 * 512 / 1024 + 10 = 55. ProfileThumbnail requests
     * update no progress slot.
     */
    static protected class MediaUploadProgressListener implements ProgressListener {
        private WeakReference<AccountActivity> activityRef;
        private RequestType requestType;
        /**
         * Set by onStarted. Until a positive size arrives, onProgress reports nothing.
         */
        private long fileSize;

        MediaUploadProgressListener(AccountActivity AccountActivity, RequestType type) {
            activityRef = new WeakReference<>(AccountActivity);
            this.requestType = type;
        }

        @Override
        public void onProgress(long transferredBytes) {
            Log.debug(TAG, "transferred..... " + transferredBytes);

            final AccountActivity activity = activityRef.get();
            if (activity == null) return;

            if (fileSize > 0) {
                switch (requestType) {
                    case ProfileFull:
                        // The arithmetic stays in long until the cast, so 90 * transferredBytes
                        // does not overflow int for large files.
                        activity.profileUploadProgress = (int) (90 * transferredBytes / fileSize + 10);
                        break;
                    case CoverPhoto:
                        activity.coverUploadProgress = (int) (90 * transferredBytes / fileSize + 10);
                        break;
                    case ElvavoMeThumbnail:
                        activity.elvavoMeUploadProgress = (int) (90 * transferredBytes / fileSize + 10);
                        break;
                    default:
                        break;
                }
                activity.handler.sendEmptyMessage(31);
            }
        }

        @Override
        public void onStarted(String path, long fileSize) {
            Log.debug(TAG, "transferStarted....." + path + " FileSize = " + fileSize);

            this.fileSize = fileSize;
            final AccountActivity activity = activityRef.get();
            if (activity == null) return;

            if (fileSize > 0) {
                switch (requestType) {
                    case ProfileFull:
                        activity.profileUploadProgress = 0;
                        break;
                    case CoverPhoto:
                        activity.coverUploadProgress = 0;
                        break;
                    case ElvavoMeThumbnail:
                        activity.elvavoMeUploadProgress = 0;
                        break;
                    default:
                        break;
                }
                activity.handler.sendEmptyMessage(31);
            }
        }

        @Override
        public void onFailed(int code, String path, String filepath) {
            Log.debug(TAG, "transfer of " + filepath + " finished");

            final AccountActivity activity = activityRef.get();
            if (activity == null) return;

            int msgId = 0;
            switch (requestType) {
                case ProfileFull:
                case ProfileThumbnail:
                    msgId = 21;
                    activity.profileUploadProgress = -1;
                    break;
                case CoverPhoto:
                    msgId = 11;
                    activity.coverUploadProgress = -1;
                    break;
                case ElvavoMeThumbnail:
                    msgId = 22;
                    activity.elvavoMeUploadProgress = -1;
                    break;
                default:
                    break;
            }

            Message message = activity.handler.obtainMessage(msgId);
            message.obj = filepath;
            activity.handler.sendMessage(message);
        }

        @Override
        public void onError(int errorCode, String path) {
            Log.debug(TAG, "transferFailed.....");

            final AccountActivity activity = activityRef.get();
            if (activity == null) return;

            Message msg = activity.handler.obtainMessage(41);
            Bundle bundle = new Bundle();
            bundle.putInt("errorCode", errorCode);
            switch (requestType) {
                case ProfileFull:
                case ProfileThumbnail:
                    activity.profileUploadProgress = -1;
                    break;
                case CoverPhoto:
                    activity.coverUploadProgress = -1;
                    break;
                case ElvavoMeThumbnail:
                    activity.elvavoMeUploadProgress = -1;
                    break;
                default:
                    break;
            }

            msg.obj = requestType;
            msg.setData(bundle);
            activity.handler.sendMessage(msg);
        }
    }

    /**
     * Reports the result of a profile or cover delete through the handler. The memory cache is
     * cleared in onFailed even when the activity is already gone.
     */
    static private class DeleteImageProgressListener implements ProgressListener {
        private WeakReference<AccountActivity> activityRef;
        private boolean isProfileImage;

        DeleteImageProgressListener(AccountActivity AccountActivity, boolean isProfileImage) {
            activityRef = new WeakReference<>(AccountActivity);
            this.isProfileImage = isProfileImage;
        }

        @Override
        public void onProgress(long transferredBytes) {

        }

        @Override
        public void onStarted(String path, long fileSize) {
            Log.debug(TAG, "transferStarted");
        }

        @Override
        public void onFailed(int code, String path, String filepath) {
            Log.info(TAG, "deleteUserImage Operation Success " + path);
            ImageDownloader.getInstance().clearMemoryCache();

            final AccountActivity activity = activityRef.get();
            if (activity == null) return;

            Message message = new Message();
            if (isProfileImage) {
                message.what = 20;
            } else {
                message.what = 222;
            }
            message.setData(new Bundle());
            activity.handler.sendMessage(message);
        }

        @Override
        public void onError(int errorCode, String path) {
            Log.info(TAG, "deleteUserImage Operation Failed");
            final AccountActivity activity = activityRef.get();
            if (activity == null) return;

            Message message = Message.obtain();
            message.what = 50;
            Bundle bundle = new Bundle();
            bundle.putInt("errorCode", errorCode);
            message.setData(bundle);
            // 43 and 44 tell handler case 50 which spinner to hide.
            message.arg1 = isProfileImage ? 43 : 44;
            activity.handler.sendMessage(message);
        }
    }

    private void uploadUserPhoto(String filePath, boolean isProfileImage) {
        Log.info(TAG, "uploadUserPhoto");
        if (!ElvavoNetworkUtil.isNetworkConnected(this)) {
            ElvavoDialogFactory.createNoNetworkDialog(this).show();
            return;
        }
        IElvavoConnect mElvavoConnect = getConnectMassMarket();
        if (mElvavoConnect == null) {
            ElvavoDialogFactory.createServiceUnavailableDialog(this).show();
            return;
        }

        if (!Strings.isNullOrEmpty(filePath)) {
            File file = new File(filePath);
            if (file.exists()) {
                RequestType requestType;
                if (isProfileImage) {
                    requestType = RequestType.ProfileFull;
                } else {
                    requestType = RequestType.CoverPhoto;
                }

                RoundedBitmapDisplayer displayer = new RoundedBitmapDisplayer(ImageRadius.ProfileIcon.getRadius(ApplicationClass.getInstance()));

                if (isProfileImage) {
                    ImageDownloader.getInstance().display("file://" + filePath, profileThumbnail.photoView, true, displayer, -1, -1.0);
                    profileThumbnail.showProgress();
                    mElvavoConnect.uploadProfileImage(file, new MediaUploadProgressListener(this, requestType));
                } else {
                    ImageDownloader.getInstance().display("file://" + filePath, coverImageView, false, null, -1, -1.0);
                    coverProgressBar.setVisibility(View.VISIBLE);
                    mElvavoConnect.uploadCoverImage(file, new MediaUploadProgressListener(this, requestType));
                }
            }
        }
    }

    /**
     * Updates the screen before the server answers: the URI is cleared and the placeholder shown
     * with a spinner, then the delete is sent. The listener's handler messages later stop the
     * spinner. With no connection, nothing happens and no dialog shows.
     */
    private void deleteUserImage(boolean isProfileImage) {
        Log.debug(TAG, "deleteUserImage.....start...");

        if (!ElvavoNetworkUtil.isNetworkConnected(this)) {
            ElvavoDialogFactory.createNoNetworkDialog(this).show();
            return;
        }

        IElvavoConnect mElvavoConnect = getConnectMassMarket();
        if (mElvavoConnect != null) {
            DeleteImageProgressListener listener = new DeleteImageProgressListener(this, isProfileImage);

            if (isProfileImage) {
                profileImageHolder.setUri(null);
                profileThumbnail.showProgress();
                bindProfileThumbnail();

                mElvavoConnect.deleteProfileImage(listener);
            } else {
                coverImageHolder.setUri(null);
                coverProgressBar.setVisibility(View.VISIBLE);
                bindCoverImage();

                mElvavoConnect.deleteCoverImage(listener);
            }
        }
    }

    /**
     * Fills every profile field from the database. An empty status is replaced by the localized
     * default, which is shown and also sent silently through changeUserStatus(…, false).
     * formatCreditAmounts returns the credit text first and, when it has a second entry, a
     * local-currency amount. Otherwise the local line is cleared. The email view is only updated
     * when an email is stored.
     */
    private void refreshUserInfo() {
        String status = ElvavoDatabase.UserProfile.userStatus.getString();
        if (Strings.isNullOrEmpty(status)) {
            status = getString( R.string.ss_status_state);
            changeUserStatus(status, false);
        }

        Spannable userStatus = ElvavoEmoticonUtils.toSpannable(status, emojiGetterSmall);

        statusView.setText(userStatus);
        status2View.setText(userStatus);


        String[] balanceCurrency = RateTableManager.formatCreditAmounts(this, (float) BalanceUtils.getBalance());
        balanceView.setText(balanceCurrency[0]);
        if(balanceCurrency.length >= 2) {
            localCurrencyView.setText(RateTableManager.formatApproximate(balanceCurrency[1]));
        } else {
            localCurrencyView.setText("");
        }

        String number = ElvavoDatabase.User.getPhoneNumber();
        if (number != null) {
            phoneNumberView.setText(PhoneUtil.formatPhoneNumber(number, true));
        }

        if (TempFixUtils.isUserCreditAvailable()) {
            creditStatusIcon.setImageResource(R.drawable.icon_credit_activated);
        } else {
            creditStatusIcon.setImageResource(R.drawable.icon_credit_expired);
        }

        UserProfile profile = ElvavoDatabase.UserProfile.getProfile();
        String sex = profile.getSex();

        userNameView.setText(ElvavoEmoticonUtils.toSpannable(profile.getName(), emojiGetterLarge));
        userName2View.setText(ElvavoEmoticonUtils.toSpannable(profile.getName(), emojiGetterSmall));
        if (!TextUtils.isEmpty(companyName)) {
            companyView.setText(ElvavoEmoticonUtils.toSpannable(companyName, emojiGetterSmall));
        }

        if ("Female".equalsIgnoreCase(sex)) {
            updateGenderButtons("Female");
        } else if ("Male".equalsIgnoreCase(sex)) {
            updateGenderButtons("Male");
        } else {
            updateGenderButtons(null);
        }

        birthdayView.setText(profile.getBirthday());

        String email = profile.getEmail();
        if (!Strings.isNullOrEmpty(email)) {
            emailView.setText(email);
        }

    }

    /**
     * Replaces every literal "[lang]" in the configured URL with the stored language preference.
     * The regex escapes the brackets so they match literally. It falls back to the default
     * locale's name, or "" when the stored value is null. For example, a template ending
     * "lang=[lang]" with preference "en" ends "lang=en".
     */
    public static String getBuyCreditUrl() {
        String url =
                ApplicationClass.getInstance().getApplicationContext().getString(R.string.conf_buy_credit_url);
        String currLang = PrefStore.getString("com.elvavo.application.language.string", ConfigUtils.getDefaultLocale().name());
        return url.replaceAll("\\[lang\\]", currLang == null ? "" : currLang);
    }

    /**
     * Shown when no connection object exists. "Go now" opens the buy-credit page in a browser, and
     * both buttons close the dialog.
     */
    private static void showBuyCreditDialog(final Activity activity) {

        if (activity == null) {
            Log.info(TAG, "Provided activity is null!");
            return;
        }

        String yesBtnString = activity.getString(R.string.ACCOUNT_GONOW);
        String desc = activity.getString(R.string.ACCOUNT_FAILURE, activity
                .getString(R.string.offnet_name));
        String cancel = activity.getString(R.string.CANCEL);

        AlertDialog.Builder builder = ElvavoDialogFactory.createIconTextDialogBuilder(activity,
                activity.getString(R.string.reminder), desc, 0);
        builder.setPositiveButton(yesBtnString, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                openBrowser(getBuyCreditUrl(), activity);
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Any exception from parsing or starting the view intent, such as no app able to open it, is
     * logged instead of thrown.
     */
    private static void openBrowser(String url, Activity activity) {
        try {
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            if (activity != null) {
                activity.startActivity(intent);
            }
        } catch (Exception ex) {
            Log.warn(TAG, "Fail to openBrowser()", ex);
        }
    }

    /**
     * Request code 897 is the one onActivityResult handles as a gallery result.
     */
    private void openImagePicker() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        startActivityForResult(intent, 897);
    }

    /**
     * Called from the balance broadcast. It uses BalanceUtils.formatBalance and updates only the
     * main balance text and credit icon. The local-currency line keeps what refreshUserInfo set.
     */
    protected void refreshBalance() {
        balanceView.setText(BalanceUtils.formatBalance(ApplicationClass.getInstance()));
        Log.info(TAG, "Balance update to =" + balanceView.getText());

        if (TempFixUtils.isUserCreditAvailable()) {
            creditStatusIcon.setImageResource(R.drawable.icon_credit_activated);
        } else {
            creditStatusIcon.setImageResource(R.drawable.icon_credit_expired);
        }
    }

    private BroadcastReceiver balanceReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            refreshBalance();
        }
    };

    private void registerBalanceReceiver() {
        // Listens for the balance-info push alias between onResume and onPause.
        LocalBroadcastManager.getInstance(this).registerReceiver(balanceReceiver, new IntentFilter(ElvavoPushNotificationType.BalanceInfo.getAlias()));
    }

    private void unregisterBalanceReceiver() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(balanceReceiver);
    }

    private boolean isValidEmail(CharSequence target) {
        // Null is rejected before the pattern runs.
        return target != null && Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    /**
     * Null or empty turns both off. "Male" in any case lights male. Any other non-empty value
     * lights female.
     */
    private void updateGenderButtons(String sex) {
        if (Strings.isNullOrEmpty(sex)) {
            femaleButton.setBackgroundResource(R.drawable.btn_gender_female_off);
            maleButton.setBackgroundResource(R.drawable.btn_gender_male_off);
        } else if (sex.equalsIgnoreCase("Male")) {
            femaleButton.setBackgroundResource(R.drawable.btn_gender_female_off);
            maleButton.setBackgroundResource(R.drawable.btn_gender_male_on);
        } else {
            femaleButton.setBackgroundResource(R.drawable.btn_gender_female_on);
            maleButton.setBackgroundResource(R.drawable.btn_gender_male_off);
        }
    }

    /**
     * Recounts the active slots after one upload finishes. If none remain, the shared bar hides.
     * Otherwise code 31 is posted so the average is recomputed without the finished slot.
     */
    private void dismissProgressBarIfNecessary() {
        Log.info(TAG, "dismissProgressBarIfNecessary");
        if (imageUploadProgressBar != null) {
            int count = 0;

            if (profileUploadProgress != -1) {
                count++;
            }
            if (coverUploadProgress != -1) {
                count++;
            }
            if (elvavoMeUploadProgress != -1) {
                count++;
            }

            if (count == 0) {
                imageUploadProgressBar.setVisibility(View.GONE);
            } else {
                Log.info(TAG, "progressBar still in use. Count " + count);
                handler.sendEmptyMessage(31);
            }
        }
    }

    @Override
    public void handlePath(String path) {

    }

    @Override
    public void handleParams(Map<String, String> params) {

    }

    @Override
    public void navigate() {

    }

    /**
     * Sent as "updated_item" in the user_profile_updated broadcast to say which part of the
     * profile changed.
     */
    public enum ProfileItem {
        ProfileImage,
        Name,
        Status
    }

    /**
     * Needs the holders built by refreshProfileImages. It passes the current URI and the
     * placeholder drawable, so the album can show the default when there is no URI.
     */
    protected void openAlbum(boolean forProfile) {
        ImageHolder holder = forProfile ? profileImageHolder : coverImageHolder;
        String title = forProfile ? getString(R.string.profile_photo) : getString(R.string.cover_photo);

        Intent intent = new Intent();
        intent.setClass(this, ImageAlbumActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        Bundle imageBundle = new Bundle();
        imageBundle.putString("extra_title", title);
        imageBundle.putString("extra_uri", holder.getUri());
        imageBundle.putInt("extra_default_image", holder.getDefaultImage());
        intent.putExtra("extra_bundle", imageBundle);

        startActivity(intent);
    }

    /**
     * Names the upload or delete target. Progress listeners use it to pick the progress slot, and
     * handler case 41 uses it to pick the spinner.
     */
    public enum RequestType {
        ProfileThumbnail,
        ProfileFull,
        CoverPhoto,
        ElvavoMeThumbnail;
    }

    private BroadcastReceiver permissionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing code reads as -1 and a missing result as false. Both lead to no action,
            // and so does a denied permission.
            int requestCode = intent.getIntExtra("com.elvavo.elvavo.broadcast.extra.request_code", -1);
            final boolean result = intent.getBooleanExtra("com.elvavo.elvavo.broadcast.extra.permissions_result", false);

            if (result) {
                switch (requestCode) {
                    // 101 and 103 open the camera for the profile and cover, 104 opens the elvavoMe
                    // video camera, and 100 and 102 open the gallery.
                    case 101: {
                        openCamera(true);
                        break;
                    }
                    case 103: {
                        openCamera(false);
                        break;
                    }
                    case 100:
                    case 102: {
                        openGallery();
                        break;
                    }
                    case 104: {
                        openVideoCamera();
                        break;
                    }
                }
            }
        }
    };

    /**
     * Receives the status send result and holds the activity weakly. Success posts 4. A packet
     * error posts 42 with the error message only when notifyOnError is set. Replies arriving after
     * the activity is gone or finishing are ignored.
     */
    static private class MElvavoPacketListener implements IElvavoPacketListener {
        private WeakReference<AccountActivity> activityRef;
        private final boolean notifyOnError;

        MElvavoPacketListener(AccountActivity AccountActivity, boolean notifyOnError) {
            activityRef = new WeakReference<>(AccountActivity);
            this.notifyOnError = notifyOnError;
        }

        @Override
        public void onPacketReceived(String packetPushId, IElvavoPacket elvavoPacket) {
            final AccountActivity activity = activityRef.get();
            if (activity == null || activity.isFinishing()) {
                Log.verbose(TAG, "AccountActivity has been released.");
                return;
            }

            if (elvavoPacket.getPacketError() != null) {
                Log.debug(TAG, "set status fail.....");
                if (notifyOnError) {
                    Message message = activity.handler.obtainMessage(42);
                    Bundle bundle = new Bundle();
                    bundle.putString("errorCode", elvavoPacket.getPacketError().getMessage());
                    message.setData(bundle);
                    activity.handler.sendMessage(message);
                }
            } else {
                Log.debug(TAG, "set status successfully.....");
                activity.handler.sendEmptyMessage(4);
            }
        }
    }
}
