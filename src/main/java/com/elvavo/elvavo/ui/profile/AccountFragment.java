/*
 * Runs the account screen, where the user sees and edits a name, status, email, birthday, gender,
 * balance, phone numbers and a profile photo, a cover photo and an ElvavoMe thumbnail. Each edit
 * goes through a dialog to an update call on the connection, and that call's callback posts an
 * integer message to mHandler, which refreshes the rows on the main looper. Photo changes run in a
 * chain: select dialog, permission request through MainActivity, local permission broadcast,
 * gallery or camera, crop, editor, and finally upload with a progress listener. Image loading
 * waits until both the service has initialized and the drawer is idle.
 */
package com.elvavo.elvavo.ui.profile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.aviary.android.feather.sdk.internal.filters.ToolLoaderFactory;
import com.aviary.android.feather.sdk.internal.headless.utils.MegaPixels;
import com.google.common.base.Strings;
import com.elvavo.Log;
import com.elvavo.channel.packet.ElvavoIQ;
import com.elvavo.channel.packet.ElvavoPacketError;
import com.elvavo.connect.IElvavoConnect;
import com.elvavo.connect.impl.ElvavoConnectImpl;
import com.elvavo.connect.object.IElvavoPacket;
import com.elvavo.connect.object.IElvavoPacketListener;
import com.elvavo.connect.object.ElvavoIQCallback;
import com.elvavo.database.DBAdditionalIdentity;
import com.elvavo.database.ElvavoDatabase;
import com.elvavo.database.ManagedObjectFactory;
import com.elvavo.filetransfer.ProgressListener;
import com.elvavo.json.ElvavoURLSpan;
import com.elvavo.elvavo.R;
import com.elvavo.elvavo.call.helper.CallHelper;
import com.elvavo.elvavo.camera.AviaryIntent;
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
import com.elvavo.elvavo.main.MainActivity;
import com.elvavo.elvavo.ui.fragmentbase.IDrawerAnimationCallbacks;
import com.elvavo.elvavo.ui.fragmentbase.ElvavoFragmentBase;
import com.elvavo.elvavo.utils.BalanceUtils;
import com.elvavo.elvavo.utils.ConfigUtils;
import com.elvavo.elvavo.utils.FileUtil;
import com.elvavo.elvavo.utils.PrefStore;
import com.elvavo.elvavo.utils.ToastUtil;
import com.elvavo.elvavo.utils.analytics.GoogleAnalyticsEventCatagories;
import com.elvavo.elvavo.utils.analytics.GoogleAnalyticsManager;
import com.elvavo.elvavo.utils.call.PhoneUtil;
import com.elvavo.elvavo.utils.image.ContactThumbnail;
import com.elvavo.elvavo.utils.image.Gender;
import com.elvavo.elvavo.utils.image.ImageDownloader;
import com.elvavo.elvavo.utils.image.ImageHolder;
import com.elvavo.elvavo.utils.image.ImageRadius;
import com.elvavo.elvavo.utils.image.MemberType;
import com.elvavo.elvavo.utils.permissions.PermissionRequestAction;
import com.elvavo.elvavo.widget.OverScrollListView;
import com.elvavo.notification.ElvavoPushNotificationType;
import com.elvavo.type.ElvavoError;
import com.elvavo.type.UserProfile;
import com.elvavo.utils.ElvavoNetworkUtil;
import com.elvavo.utils.RateTableManager;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Stack;

/**
 * One instance is the click listener for every editable row and header view, and onClick tells
 * them apart by comparing view identity. The path and drawer-dragging callbacks are empty.
 * setRetainInstance keeps the same instance, with its fields, across activity recreation.
 */
public class AccountFragment extends ElvavoFragmentBase implements View.OnClickListener, IElvavoPath, IDrawerAnimationCallbacks {

    private final static String TAG = AccountFragment.class.getSimpleName();

    /**
     * The balance notice is re-sent as a local broadcast under its alias.
     */
    private static final String[] ACTION_ELVAVO_BALANCES_UPDATE = {ElvavoPushNotificationType.BalanceInfo.getAlias()};

    /**
     * Rebuilt by every showEditTextDialog call. The SAVE handler reads it for both the status and
     * the name variant.
     */
    private EditText mEtUserStatus = null;
    private View mBtnVerifyAccount = null;
    private View mBtnRedeemVoucher = null;
    private TextView mContentStatus;
    private ContactThumbnail mContactThumbnailLayout;
    /**
     * Fields of the single content row, inflated in onCreateView and filled by populateFields and
     * the mHandler cases.
     */
    private TextView mTvBalance, mTvBalanceLocal, mTvMyNumber, mTvMyEmail , mTvAdditionalNumber;
    private ViewGroup mAdditionalPhoneNumberWrapper;
    private TextView mTvBirthday;
    /**
     * Character counter inside the status or name dialog. It is replaced each time the dialog is
     * built.
     */
    private TextView mTvCountLimit;
    private ImageView mIvCreditActive = null;
    private ImageView mIvAccountActive = null;
    private TextView mHeaderUserName;
    private TextView mHeaderStatus;
    private TextView mContentUserName;
    private ImageView mElvavoMeThumbnail;

    private View mHeaderCoverPicture;
    private ImageView mHeaderViewCoverPicture;
    private ProgressBar mHeaderViewProgressBar;

    private View mAdditionalPhoneNumberLine;

    private View mHeaderViewForeground = null;
    protected View mListViewContent = null;

    private RelativeLayout mEmailContainer = null;
    private View mBuyCreditButton = null;
    private Button mMaleToggleButton = null;
    private Button mFemaleToggleButton = null;
    private ViewGroup mBirthdayContainer = null;
    private ViewGroup mStatusContainer = null;
    private ViewGroup mUserNameContainer = null;

    /**
     * Birthday as year-month-day with no zero padding and a one-based month, for example year
     * 1990, month 3, day 7 gives "1990-3-7". Written by showBirthdayDialog and its date listener,
     * and read by mHandler cases 70 and 60.
     */
    private String mBirthday = null;
    private Button mBtnVerifyNow = null;
    /**
     * Positive button of whichever input dialog was opened last. showEmailInputDialog and
     * showEditTextDialog both assign it, so text watchers enable the button of the most recent
     * dialog.
     */
    private Button mEmailDialogOkButton = null;
    /**
     * Kept so onDestroyView and the content-switch receiver can dismiss an open dialog, and so a
     * failed email update can close it.
     */
    private AlertDialog mEmailInputDialog = null;
    private AlertDialog statusOrNameInputDialog = null;
    /**
     * Read again inside its own OK handler to reach the DatePicker when the date listener never
     * fired.
     */
    private ElvavoDatePickerDialog datePickerDialog = null;
    private AlertDialog mImageSelectDialog = null;

    //For retain the status of ImageSelect flow,

    private boolean mForProfile;
    /**
     * Absolute path the camera writes to, set by createNewImageUri. It is saved under
     * "CAPTURE_FILE" because the activity can be rebuilt while the camera app runs, and
     * onActivityResult case 234 passes it to processCameraResult.
     */
    private String mCameraCaptureFile;
    /**
     * Set before the ElvavoMe capture; onResume refreshes the thumbnail once and clears it.
     */
    boolean mIsUpdatingElvavoMe;

    /**
     * Created lazily in onResume and kept until onDestroy. Most callers check for null before
     * showing it, and the success cases of mHandler dismiss it.
     */
    private ElvavoProgressDialog elvavoProgressDialog;

    //handle the first time when user switch to this tab
    private boolean mNewlyCreated = true;
    /**
     * Set by the date listener. When it is still false as OK is pressed, the OK handler forwards
     * the picker's current date itself before posting message 70.
     */
    private boolean isDateChanged = false;
    /**
     * Milliseconds that message 70 is delayed, but only when the OK handler had to forward the
     * picker date by hand. Otherwise the delay is 0.
     */
    private final long DELAY_FOR_DATE_CHANGED = 500;

    private View mHeaderSectionLayout;
    private ViewGroup mHeaderView;
    /**
     * Shared bar inside the content row that shows the averaged upload progress computed in
     * mHandler case 31.
     */
    private ProgressBar mUploadProgressBar;

    //Support custom emojis in Status/Name

    private EmojiImageGetter mImagerGetter20sp;
    /**
     * Emoji getters for 13sp text (content rows and the edit dialog filter). The 20sp one above
     * serves the header name. Both are created in onViewCreated, before onResume calls
     * populateFields, which uses them.
     */
    private EmojiImageGetter mImagerGetter13sp;
    private ImageDownloader imageDownloader;

    /**
     * Upload progress per target: -1 means idle, and 0 to 100 means in flight. volatile makes
     * writes from the upload listener visible to whichever thread runs mHandler, which averages
     * them.
     */
    private volatile int mUploadCoverProgress = -1;
    private volatile int mUploadProfileProgress = -1;
    private volatile int mUploadElvavoMeProgress = -1;

    /**
     * Image descriptors built by updateProfileImages. They stay null until the drawer is idle and
     * the service has initialized. Delete and upload paths change their jid to force a reload.
     */
    private ImageHolder mProfileHolder;
    private ImageHolder mCoverHolder;
    private ImageHolder mElvavoMeHolder;

    private View mElvavoMeContainer;

    /**
     * One of the two conditions for onDrawerIdle. It is set by onElvavoServiceInitializeUI and
     * cleared in onDestroyView.
     */
    private boolean mElvavoServiceInitialized;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "OnCreate");
        // Retaining the instance keeps mForProfile, the holders and the dialogs' owners across
        // rotation. Saved state covers process recreation.
        setRetainInstance(true);
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // Points the static weak reference of MediaUploadProgressListener at this instance. A
        // newer fragment replaces it, so upload callbacks always reach the latest one.
        MediaUploadProgressListener.registerUploadProgressListener(this);

        // Keys match onSaveInstanceState. Without them, a result from the camera after recreation
        // would use the wrong crop size or lose the capture path.
        if(savedInstanceState!=null){
            mForProfile=savedInstanceState.getBoolean("ACTIVITY_CALLED_FOR");
            mCameraCaptureFile=savedInstanceState.getString("CAPTURE_FILE");
        }

        imageDownloader = ImageDownloader.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "OnCreateView");
        View view = inflater.inflate(R.layout.enhached_profile, container, false);
        OverScrollListView overScrollListView = (OverScrollListView)view.findViewById(R.id.overScrollListView1);
        // Inflated with the root view as parent only for layout parameters. Attaching is left to
        // the list, which takes the view as its header foreground.
        mHeaderViewForeground = inflater.inflate(R.layout.enhanced_profile_listview_header, (ViewGroup)view, false);
        mListViewContent = inflater.inflate(R.layout.profile_content, (ViewGroup)view, false);
        overScrollListView.setHeaderForeground(mHeaderViewForeground);
        overScrollListView.setAdapter(new ProfileAdapter());
        overScrollListView.setVerticalScrollBarEnabled(false);
        // The header container comes from the list, so cover views and the ElvavoMe container are
        // looked up there rather than in the foreground layout.
        mHeaderView = overScrollListView.getHeaderView();
        mHeaderUserName = (TextView) mHeaderViewForeground.findViewById(R.id.userName);
        mHeaderStatus = (TextView) mHeaderViewForeground.findViewById(R.id.status);
        mContactThumbnailLayout = (ContactThumbnail) mHeaderViewForeground.findViewById(R.id.contact_thumbnail_layout);
        mContactThumbnailLayout.setBlockedIcon(false);
        mContactThumbnailLayout.setSocialIcon(MemberType.NULL);
        mElvavoMeThumbnail = (ImageView) mHeaderViewForeground.findViewById(R.id.elvavo_me_imageview);
        mElvavoMeContainer = mHeaderView.findViewById(R.id.maaiime_container);
        mHeaderCoverPicture = mHeaderView.findViewById(R.id.header_cover_picture);

        // The container is hidden when the feature is off. onViewCreated attaches the click
        // listener only under the same check.
        if (!ConfigUtils.isMaaiimeEnabled()) {
            mElvavoMeContainer.setVisibility(View.GONE);
        }

        mHeaderSectionLayout = (View) mHeaderView.findViewById(R.id.header_section);
        // Consuming every touch keeps taps on the header section from reaching the views behind
        // it.
        if (mHeaderSectionLayout != null){
            mHeaderSectionLayout.setOnTouchListener(new View.OnTouchListener(){

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true; //Prevent touch events passing to fragment
                }

            });
        }

        mIvCreditActive = (ImageView) mListViewContent.findViewById(R.id.iv_creditActive);
        mIvAccountActive = (ImageView) mListViewContent.findViewById(R.id.iv_accountActive);

        mTvBalance = (TextView) mListViewContent.findViewById(R.id.tv_balance);
        mTvBalanceLocal = (TextView) mListViewContent.findViewById(R.id.tv_balance_local_currency);
        mTvMyEmail = (TextView) mListViewContent.findViewById(R.id.email_tv);
        mTvBirthday = (TextView) mListViewContent.findViewById(R.id.tv_birthday);
        mTvMyNumber = (TextView) mListViewContent.findViewById(R.id.tv_myNumber);
        mTvAdditionalNumber = (TextView) mListViewContent.findViewById(R.id.tv_additional_number);
        mAdditionalPhoneNumberWrapper = (ViewGroup) mListViewContent.findViewById(R.id.additional_phone_number_wrapper);
        mAdditionalPhoneNumberLine = (View) mListViewContent.findViewById(R.id.additional_phone_number_line);
        mIvCreditActive = (ImageView) mListViewContent.findViewById(R.id.iv_creditActive);

        mContentStatus = (TextView) mListViewContent.findViewById(R.id.status2);
        mContentUserName = (TextView) mListViewContent.findViewById(R.id.userName2);

        mEmailContainer = (RelativeLayout) mListViewContent.findViewById(R.id.email_container);
        mMaleToggleButton = (Button) mListViewContent.findViewById(R.id.maleButton);
        mFemaleToggleButton =(Button) mListViewContent.findViewById(R.id.femaleButton);
        mUserNameContainer = (ViewGroup) mListViewContent.findViewById(R.id.user_name_container);
        mBirthdayContainer = (ViewGroup) mListViewContent.findViewById(R.id.birthday_container);
        mStatusContainer = (ViewGroup) mListViewContent.findViewById(R.id.status_container);

        mEmailContainer = (RelativeLayout) mListViewContent.findViewById(R.id.email_container);
        mBtnVerifyAccount = mListViewContent.findViewById(R.id.btn_verify_account);
        mBtnRedeemVoucher = mListViewContent.findViewById(R.id.btn_redeem_voucher);
        // These visibilities are a first pass from configuration. populateFields sets them again
        // on every resume, depending on whether the account is verified.
        if (!ConfigUtils.isRedeemVoucherEnabled()) {
            mBtnRedeemVoucher.setVisibility(View.GONE);
        }
        mBuyCreditButton = mListViewContent.findViewById(R.id.btn_buy_credit);
        // Buy credit needs both the store menu and buy-credit flags. If either is off, the button
        // stays hidden here, and populateFields applies the same rule.
        if (!ConfigUtils.isStoreMenuItemEnabled() || !ConfigUtils.isBuyCreditEnabled()) {
            mBuyCreditButton.setVisibility(View.GONE);
        }
        mUploadProgressBar = (ProgressBar) mListViewContent.findViewById(R.id.image_upload_progressBar);

        // The balance block only appears when off-net audio calls are enabled.
        View balanceArea = mListViewContent.findViewById(R.id.balance_area_layout);
        if (ConfigUtils.isOffnetAudioCallEnabled()) {
            balanceArea.setVisibility(View.VISIBLE);
        } else {
            balanceArea.setVisibility(View.GONE);
        }
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.d(TAG, "OnViewCreated");
        mImagerGetter20sp = new EmojiImageGetter(20, ApplicationClass.getInstance());
        mImagerGetter13sp = new EmojiImageGetter(13, ApplicationClass.getInstance());

        mBuyCreditButton.setOnClickListener(this);
        mBtnRedeemVoucher.setOnClickListener(this);

        mUserNameContainer.setOnClickListener(this);
        mBirthdayContainer.setOnClickListener(this);
        mStatusContainer.setOnClickListener(this);

        mEmailContainer.setOnClickListener(this);

        mFemaleToggleButton.setOnClickListener(this);
        mMaleToggleButton.setOnClickListener(this);

        mBtnVerifyAccount.setOnClickListener(this);
        if (ConfigUtils.isMaaiimeEnabled()) {
            mElvavoMeContainer.setOnClickListener(this);
        }

        // The cover picture and the whole header both get the click. onClick sends a header click
        // to the cover dialog and a click on mHeaderCoverPicture to the profile-photo dialog.
        mHeaderCoverPicture.setOnClickListener(this);
        mHeaderView.setOnClickListener(this);

        mHeaderViewCoverPicture = (ImageView) mHeaderView.findViewById(R.id.overScrollListView_background);
        mHeaderViewProgressBar = (ProgressBar) mHeaderView.findViewById(R.id.cover_progress_bar);
        super.onViewCreated(view, savedInstanceState);

        if (getActivity() != null) {
            // The permission result arrives as a local broadcast from the activity. The receiver
            // maps request codes 401 to 405 to the gallery, camera or ElvavoMe launchers.
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mPermissionResultReceiver,
                    new IntentFilter("com.elvavo.elvavo.broadcast.permission_result"));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Log.d(TAG, "onActivityResult");
        // Turns off the keep-alive that startGalleryActivity and startCameraActivity set before
        // leaving the app.
        IElvavoConnect elvavoConnect = ApplicationClass.getInstance().getConnection();
        if (elvavoConnect != null) {
            elvavoConnect.setKeepAlive(false);
        }

        // Any result that is not OK, including a cancel, ends the chain without a message to the
        // user.
        if (resultCode != Activity.RESULT_OK) {
            Log.e(TAG, "result code != Activity.RESULT_OK");

        } else {
            // The crop output always goes to the same fixed file, so each crop overwrites the
            // previous one. Case 235 reads the result back from savedUri.
            File cropFile = FileUtil.getFile(FileUtil.FileType.ProfileImage, "portrait_crop.jpg");
            Uri savedUri = Uri.fromFile(cropFile);
            // Square crop edge: 400 for the profile photo and 600 for the cover. For example, a
            // profile selection launches launchCrop with 400 by 400.
            int crop = 600;
            if (mForProfile)
                crop = 400;

            switch (requestCode) {
                // Camera result. 234 is the code that startCameraActivity passes to launchCamera,
                // and the picture is at mCameraCaptureFile.
                case 234:
                    Log.d(TAG, "PictureCameraHelper.START_CAMERA_ACTIVITY");

                    if (getActivity() == null)
                        break;

                    PictureCameraHelper.CameraHelperResult result = PictureCameraHelper.processCameraResult(getActivity(),
                            requestCode, resultCode, data, mCameraCaptureFile);

                    String rawFilePath = result == null ? null : result.getPath();

                    // createTempFile may be called with a null path. The null path is rejected
                    // only inside the branch, after logging it.
                    File croppedFile = PictureCameraHelper.createTempFile(FileUtil.FileType.ProfileImage, rawFilePath);
                    if (croppedFile != null && cropFile != null) {

                        Log.d(TAG, "Camera Image => " + rawFilePath);
                        if (rawFilePath == null) {
                            Log.e("Camera took a null photo!!!");
                            break;
                        }

                        Log.d(TAG, "Crop at " + crop);

                        // Crops the raw capture into croppedFile, with the final output at
                        // savedUri, which is the path case 235 resolves.
                        PictureCameraHelper.launchCrop(getActivity(), this,
                                new File(rawFilePath), croppedFile, new File(savedUri.getPath()), crop, crop, elvavoConnect);
                    } else {
                        Log.e(TAG, "ERROR!");
                    }

                    break;
                // Resolves the crop output at savedUri and hands it to the editor. A null
                // resolution stops the chain.
                case 235: {
                    Log.d(TAG, "PictureCameraHelper.START_CROP_ACTIVITY");
                    PictureCameraHelper.CameraHelperResult cameraResult
                            = PictureCameraHelper.resolveImagePath(ApplicationClass.getInstance(), data, savedUri.getPath());
                    if (cameraResult == null) {
                        Log.e(TAG, "No processed result from crop Activity");
                        break;
                    }

                    startEditImageActivity(savedUri, getActivity());
                    break;
                }

                // Gallery result, the code passed by startGalleryActivity to
                // launchImagePickerIntent. Both the profile and cover gallery requests land here.
                case 897:
                    Log.d(TAG, "GALLERY_CODE");

                    if (getActivity() == null)
                        break;

                    PictureCameraHelper.CameraHelperResult pictureResult
                            = PictureCameraHelper.processGalleryResult(ApplicationClass.getInstance(), resultCode, data, null);
                    if (pictureResult == null) {
                        Log.e(TAG, "failed to return gallery result");
                        break;
                    }

                    String gallaryFilePath = pictureResult.getPath();
                    String filePath = gallaryFilePath;

                    croppedFile = PictureCameraHelper.createTempFile(FileUtil.FileType.ProfileImage, gallaryFilePath);
                    if (croppedFile != null && cropFile != null) {
                        // Same crop step as the camera branch, fed from the chosen gallery file
                        // instead.
                        PictureCameraHelper.launchCrop(getActivity(), this, new File(filePath), croppedFile, new File(savedUri.getPath()), crop, crop, elvavoConnect);
                    } else {
                        Log.e(TAG, "ERROR!");
                    }

                    break;
                // Editor result, the code used in startEditImageActivity. Its data URI is the
                // edited JPEG, which is uploaded as the profile photo or the cover according to
                // mForProfile.
                case 898 : {
                    Log.d(TAG,"REQUEST_EDIT_IMAGE");
                    Uri uri = data.getData();
                    if(uri != null) {
                        File file = new File(uri.getPath());
                        final String path = file.getAbsolutePath();
                        Log.d(TAG, "Edited Image => " + path);

                        // The upload is deferred through runWhenReady, and mForProfile is read
                        // when the Runnable runs, not when it is posted.
                        runWhenReady(new Runnable() {
                            @Override
                            public void run() {
                                uploadUserPhoto(path, mForProfile);
                            }
                        });
                    }
                    else {
                        Log.e(TAG, "No processed result from Adobe sdk");
                    }
                    break;
                }
            }

        }
    }

    /**
     * Opens the image editor on the cropped file. The output goes to a new file named
     * "portrait_edit_" plus the current milliseconds plus ".jpg", so edits never overwrite each
     * other. The result returns as 898.
     */
    private void startEditImageActivity(Uri uri, Context context) {
        if(context == null) {
            Log.e(DEBUG_TAG,"startEditImageActivity: MainActivity is null!");
        }
        else {
            File profileImagePath = FileUtil.getFile(FileUtil.FileType.ProfileImage,
                    "portrait_edit_" + System.currentTimeMillis() + ".jpg");
            if (profileImagePath != null) {
                // All editor tools except CROP are offered, because cropping already happened in
                // the earlier step.
                ToolLoaderFactory.Tools[] allTools =  ToolLoaderFactory.Tools.values();
                List<ToolLoaderFactory.Tools> toolList = new ArrayList<ToolLoaderFactory.Tools>();
                toolList.addAll(Arrays.asList(allTools));
                toolList.remove(ToolLoaderFactory.Tools.CROP);

                // Any failure while building or starting the intent is only logged, which silently
                // ends the photo chain.
                try {
                    Intent imageEditorIntent = new AviaryIntent.Builder(context)
                    .setData(uri)
                    .withOutput(Uri.parse("file://" + profileImagePath.getAbsolutePath()))
                    .withToolList(toolList.toArray(new ToolLoaderFactory.Tools[toolList.size()]))
                    .withOutputFormat(Bitmap.CompressFormat.JPEG)
                    .withOutputSize(MegaPixels.Mp5)
                    .withNoExitConfirmation(true)
                    .saveWithNoChanges(true)
                    .withPreviewSize(1024)
                    .build();
    
                    startActivityForResult(imageEditorIntent, 898);
                }
                catch (Exception e){
                    Log.w(DEBUG_TAG, e.toString());
                }

            }
            else {
                Log.e(DEBUG_TAG, "startEditImageActivity: Cannot get new file!");
            }
        }
    }

    @Override
    public void onElvavoServiceInitializeUI(IElvavoConnect elvavoConnect) {
        Log.d(TAG, "onElvavoServiceInitializeUI");
        // The service callback and the drawer animation can finish in either order.
        // isDrawerAnimationComplete covers the case where the animation came first, and
        // onDrawerIdle requires both.
        mElvavoServiceInitialized = true;
        // When the drawer settled first, its idle callback already returned without loading, so it
        // is called again here now that both conditions hold.
        if (isDrawerAnimationComplete()) {
            Log.d(TAG, "drawerAnimation finished before onElvavoServiceInitializeUI");
            onDrawerIdle();
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        Log.d(TAG, "onPrepareOptionsMenu");
        // Replaces the menu and sets the Account title; the host must be an AppCompatActivity.
        if (shouldDisplayOptionsMenu()) {
            //remove all options menu
            menu.clear();
            // The cast assumes an AppCompatActivity host. The support action bar supplies the menu
            // icon and title.
            AppCompatActivity mainActivity = (AppCompatActivity) getActivity();
            ActionBar actionBar = mainActivity.getSupportActionBar();
            actionBar.setDisplayShowCustomEnabled(false);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.bar_icon_menu);
            actionBar.setTitle(R.string.Account);
        }
    }

    @Override
    public void onResume() {
        Log.d(TAG, "onResume");
        super.onResume();
        registerMyBroadcastReceiver();
        // Refreshes the thumbnail after returning from the ElvavoMe capture.
        if (mIsUpdatingElvavoMe) {
            mIsUpdatingElvavoMe = false;
            setElvavoMeThumbnail();
        }

        // Only the first additional identity is shown. With none, the wrapper and its divider are
        // both hidden.
        if (mTvAdditionalNumber != null) {
            List<DBAdditionalIdentity> additionalIdentities = ElvavoDatabase.User.getAdditionalIdentities();
            if (additionalIdentities.size() > 0) {
                mAdditionalPhoneNumberWrapper.setVisibility(View.VISIBLE);
                mAdditionalPhoneNumberLine.setVisibility(View.VISIBLE);
                mTvAdditionalNumber.setText(additionalIdentities.get(0).getAdditionalId());
            } else {
                mAdditionalPhoneNumberWrapper.setVisibility(View.GONE);
                mAdditionalPhoneNumberLine.setVisibility(View.GONE);
            }
        }

        // It may send a default status to the server when none is stored.
        populateFields();

        // The progress dialog is built once and reused. Update methods show it and mHandler
        // dismisses it.
        if (elvavoProgressDialog == null) {
            elvavoProgressDialog = ElvavoDialogFactory.createElvavoProgressDialog(getActivity());
            elvavoProgressDialog.setMessage(getActivity().getString(R.string.PLEASE_WAIT));
            elvavoProgressDialog.setCancelable(true);
        }
    }

    @Override
    public void onElvavoServiceResume(IElvavoConnect elvavoConnect) {
        Log.d(TAG, "onElvavoServiceResume");
    }

    @Override
    public void onPause() {
        Log.d(TAG, "onPause");
        super.onPause();
        unRegisterMyBroadcastReceiver();
        // Setting this flag makes the next drawer idle reload all images, for example after
        // returning from the camera or editor.
        mNewlyCreated = true;
    }

    @Override
    public void onDrawerDragging() {
    }

    @Override
    public void onDrawerIdle() {
        Log.d(TAG, "onDrawerIdle");
        if (mElvavoServiceInitialized && mNewlyCreated) {
            Log.d(TAG, "animation complete. Performing intense operations");
            mNewlyCreated = false;
            updateProfileImages();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle bundle){
        Log.d(TAG, "onSaveInstanceState");
        bundle.putBoolean("ACTIVITY_CALLED_FOR", mForProfile);
        bundle.putString("CAPTURE_FILE", mCameraCaptureFile);
    }

    @Override
    public void onDestroyView() {
        Log.d(TAG, "onDestroyView");
        // The receiver and every dialog tied to the old view's window are removed here. Dialogs
        // left showing would outlive their activity window.
        super.onDestroyView();
        // Cleared so a new view waits for onElvavoServiceInitializeUI again before loading images.
        mElvavoServiceInitialized = false;

        if (getActivity() != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mPermissionResultReceiver);
        }

        if (mEmailInputDialog != null) {
            mEmailInputDialog.dismiss();
        }

        if (statusOrNameInputDialog != null) {
            statusOrNameInputDialog.dismiss();
        }

        if (datePickerDialog != null) {
            datePickerDialog.dismiss();
        }

        if (mImageSelectDialog != null) {
            mImageSelectDialog.dismiss();
        }

        if (elvavoProgressDialog != null && elvavoProgressDialog.isShowing()) {
            elvavoProgressDialog.dismiss();
        }
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        if (mBuyCreditButton != null) {
            mBuyCreditButton.setOnClickListener(null);
            mBuyCreditButton = null;
        }
        if (mBtnRedeemVoucher != null) {
            mBtnRedeemVoucher.setOnClickListener(null);
            mBtnRedeemVoucher = null;
        }
        if (mUserNameContainer != null) {
            mUserNameContainer.setOnClickListener(null);
            mUserNameContainer = null;
        }
        if (mBirthdayContainer != null) {
            mBirthdayContainer.setOnClickListener(null);
            mBirthdayContainer = null;
        }
        if (mStatusContainer != null) {
            mStatusContainer.setOnClickListener(null);
            mStatusContainer = null;
        }
        if (mEmailContainer != null) {
            mEmailContainer.setOnClickListener(null);
            mEmailContainer = null;
        }
        if (mFemaleToggleButton != null) {
            mFemaleToggleButton.setOnClickListener(null);
            mFemaleToggleButton = null;
        }
        if (mMaleToggleButton != null) {
            mMaleToggleButton.setOnClickListener(null);
            mMaleToggleButton = null;
        }
        // Clearing the image resource releases the drawable before the thumbnail reference is
        // dropped.
        if (mContactThumbnailLayout != null && mContactThumbnailLayout.mThumbnail != null) {
            mContactThumbnailLayout.mThumbnail.setImageResource(0);
            mContactThumbnailLayout.mThumbnail.setOnClickListener(null);
            mContactThumbnailLayout.mThumbnail = null;
        }

        if (mHeaderViewForeground != null) {
            mHeaderViewForeground.setOnClickListener(null);
            mHeaderViewForeground = null;
        }
        if (mHeaderView != null) {
            mHeaderView.setOnClickListener(null);
            mHeaderView = null;
        }

        mListViewContent = null;

        mUploadProgressBar = null;
        elvavoProgressDialog = null;

        super.onDestroy();
    }

    @Override
    public void handleParams(Map<String, String> targetQuery) {
    }

    @Override
    public void onClick(View v) {
        Activity activity = getActivity();
        // Clicks arriving after the fragment left MainActivity are ignored, because every branch
        // needs MainActivity for navigation or permissions.
        if (!(activity instanceof MainActivity)) {
            Log.e("AccountFragment has been released from MainActivity.");
            return;
        }
        MainActivity mainActivity = (MainActivity) activity;
        int id = v.getId();

        if (v == mBuyCreditButton) {
            GoogleAnalyticsManager.getGoogleAnalyticsManager(activity).sendEvent(GoogleAnalyticsEventCatagories.Account.SingleEvents.BalanceSelection, 1);
            // Verified users either go to the in-app store credit page, when the account state is
            // non-zero and the store is enabled, or see the credit info dialog. Unverified users
            // are sent to verification.
            if (ElvavoDatabase.User.isVerifiedAccount()) {
                if (ElvavoDatabase.UserCredit.accountState.getInt() != 0 && ConfigUtils.isStoreMenuItemEnabled()) {
                    viewVSFCredit("inapp://store#credit");
                } else {
                    viewCreditInfo();
                }
            } else {
                GoogleAnalyticsManager.getGoogleAnalyticsManager(activity).sendEvent(GoogleAnalyticsEventCatagories.Account.SingleEvents.VerifyUser, 1);
                mainActivity.switchContent(new AccountVerificationFragment(), true);
            }
        } else if (v == mUserNameContainer) {
            GoogleAnalyticsManager.getGoogleAnalyticsManager(activity).sendEvent(GoogleAnalyticsEventCatagories.Account.SingleEvents.Name, 1);
            showSelectNameDialog();
        } else if (v == mBtnRedeemVoucher) {
            GoogleAnalyticsManager.getGoogleAnalyticsManager(activity).sendEvent(GoogleAnalyticsEventCatagories.Account.SingleEvents.RedeemVoucher, 1);
            mainActivity.switchContent(new RedeemVoucherFragment(), true);
        } else if (v == mStatusContainer) {
            GoogleAnalyticsManager.getGoogleAnalyticsManager(activity).sendEvent(GoogleAnalyticsEventCatagories.Account.SingleEvents.Status, 1);
            showSelectStatusDialog();
        } else if (v == mBirthdayContainer) {
            GoogleAnalyticsManager.getGoogleAnalyticsManager(activity).sendEvent(GoogleAnalyticsEventCatagories.Account.SingleEvents.Age, 1);
            showBirthdayDialog();
        } else if (id == R.id.btn_verify_account) {
            GoogleAnalyticsManager.getGoogleAnalyticsManager(activity).sendEvent(GoogleAnalyticsEventCatagories.Account.SingleEvents.VerifyUser, 1);
            mainActivity.switchContent(new AccountVerificationFragment(), true, true, true);
        } else if (v == mHeaderCoverPicture) {
            // The labels and commands arrays are parallel, since the dialog passes a position that
            // indexes commands. Without a profile image there are 3 entries (library, camera,
            // cancel); with one there are 5, adding view and delete.
            boolean profileImageExists = !Strings.isNullOrEmpty(ManagedObjectFactory.UserProfile.getProfileImageUrl(ElvavoDatabase.User.getCurrentUser(), UserProfile.ProfileImageType.profile_thumbnail));
            String[] items;
            DialogSelect[] commands;
            if ( !profileImageExists) {
                items = new String[]{getString(R.string.ss_photo_library), getString(R.string.ss_camera), getString(R.string.CANCEL)};
                commands = new DialogSelect[]{DialogSelect.SELECT_FROM_GALLERY, DialogSelect.SELECT_FROM_CAMERA, DialogSelect.SELECT_CANCEL};
            } else {
                items = new String[]{getString(R.string.ss_photo_library), getString(R.string.ss_camera), getString(R.string.Launch), getString(R.string.ss_delete_photo), getString(R.string.CANCEL)};
                commands = new DialogSelect[]{DialogSelect.SELECT_FROM_GALLERY, DialogSelect.SELECT_FROM_CAMERA, DialogSelect.SELECT_VIEW, DialogSelect.SELECT_DELETE, DialogSelect.SELECT_CANCEL};
            }
            showImageSelectDialog(items, true, commands);
        } else if (v == mBtnVerifyNow) {
            GoogleAnalyticsManager.getGoogleAnalyticsManager(activity).sendEvent(GoogleAnalyticsEventCatagories.Account.SingleEvents.VerifyUser, 1);
            mainActivity.switchContent(new AccountVerificationFragment(), true);
        } else if (v == mEmailContainer) {
            GoogleAnalyticsManager.getGoogleAnalyticsManager(activity).sendEvent(GoogleAnalyticsEventCatagories.Account.SingleEvents.Email, 1);
            showEmailInputDialog();
        } else if (v == mMaleToggleButton) {
            GoogleAnalyticsManager.getGoogleAnalyticsManager(activity).sendEvent(GoogleAnalyticsEventCatagories.Account.SingleEvents.Gender, 1);
            changeGender("male");
        } else if (v == mFemaleToggleButton) {
            GoogleAnalyticsManager.getGoogleAnalyticsManager(activity).sendEvent(GoogleAnalyticsEventCatagories.Account.SingleEvents.Gender, 1);
            changeGender("female");
        } else if (v == mHeaderView) {
            // While the cover spinner shows, an upload or delete is running, so header clicks are
            // ignored.
            if (mHeaderViewProgressBar.getVisibility() != View.VISIBLE) {
                boolean coverImageExists = !Strings.isNullOrEmpty(ManagedObjectFactory.UserProfile.getProfileImageUrl(ElvavoDatabase.User.getCurrentUser(), UserProfile.ProfileImageType.profile_cover));
                String[] items;
                DialogSelect[] commands;
                if ( !coverImageExists) {
                    items = new String[]{getString(R.string.ss_photo_library), getString(R.string.ss_camera), getString(R.string.CANCEL)};
                    commands = new DialogSelect[]{DialogSelect.SELECT_FROM_GALLERY, DialogSelect.SELECT_FROM_CAMERA, DialogSelect.SELECT_CANCEL};
                } else {
                    items = new String[]{getString(R.string.ss_photo_library), getString(R.string.ss_camera), getString(R.string.Launch), getString(R.string.ss_delete_photo), getString(R.string.CANCEL)};
                    commands = new DialogSelect[]{DialogSelect.SELECT_FROM_GALLERY, DialogSelect.SELECT_FROM_CAMERA, DialogSelect.SELECT_VIEW, DialogSelect.SELECT_DELETE, DialogSelect.SELECT_CANCEL};
                }

                showImageSelectDialog(items, false, commands);
            }
        } else if (v == mElvavoMeContainer) {
            // The ElvavoMe camera is blocked during any active call. isInCallRestricted(true) also
            // shows the explaining dialog.
            if (!isInCallRestricted(true)) {
                GoogleAnalyticsManager.getGoogleAnalyticsManager(activity).sendEvent(GoogleAnalyticsEventCatagories.ElvavoMe.SingleEvents.ElvavoMeSelect, 1);
                // The permission result comes back as request code 405 in
                // mPermissionResultReceiver, which starts the ElvavoMe capture.
                mainActivity.requestAppPermissions(PermissionRequestAction.UseCamera, 405);
            }
        }

    }

    /**
     * Returns true while an in-app call or a phone call is active. With toastMessage set and an
     * attached activity, it also shows a text dialog; a null builder is only logged.
     */
    private boolean isInCallRestricted(boolean toastMessage) {
        if (CallHelper.isCallInProgress() || CallHelper.isPhoneCallActive(ApplicationClass.getInstance())) {
            Log.d(DEBUG_TAG, "isInCallRestricted = true");
            if (toastMessage && getActivity() != null) {
                AlertDialog.Builder dialog = ElvavoDialogFactory.createTextDialogBuilder(getActivity(), "", getActivity().getString(R.string.CALL_ACTIVE_RESTRICTION));
                if (dialog == null) {
                    Log.e("Cannot initial a dialog!");
                } else {
                    dialog.show();
                }
            }
            return true;
        } else {
            Log.d(DEBUG_TAG, "isInCallRestricted = false");
            return false;
        }
    }

    /**
     * Builds the three holders for the current user. Cover and ElvavoMe are cloned from the profile
     * holder, each with its own display type and default image. The ElvavoMe holder is assigned
     * before setElvavoMeThumbnail, which reads it.
     */
    private void updateProfileImages() {
        Gender gender = Gender.getGenderByName(ElvavoDatabase.UserProfile.getProfile().getSex());
        // The stack holds one user type. It is shared through the clones below.
        Stack<ImageDownloader.UserType> userTypeStack = new Stack<ImageDownloader.UserType>();
        userTypeStack.add(ImageDownloader.UserType.ELVAVO);

        mProfileHolder = new ImageHolder();
        mProfileHolder.userTypeStack = userTypeStack;
        mProfileHolder.jid = ElvavoDatabase.User.getCurrentUser();
        mProfileHolder.gender = gender;

        mCoverHolder = mProfileHolder.clone();
        mCoverHolder.displayType = ImageDownloader.DisplayType.COVER_PHOTO;
        mCoverHolder.defaultImage = R.drawable.cover_elvavo;

        setProfileImage();
        setCoverPhoto();

        mElvavoMeHolder = mProfileHolder.clone();
        mElvavoMeHolder.displayType = ImageDownloader.DisplayType.MAAIIME_THUMBNAIL;
        mElvavoMeHolder.defaultImage = R.drawable.maaiime_default;
        // The ElvavoMe holder gets no imageTag, while setProfileImage sets the profile holder's
        // tag to the stored image URL.
        mElvavoMeHolder.imageTag = null;

        setElvavoMeThumbnail();
    }

    /**
     * Needs the thumbnail view, an attached activity and mProfileHolder. Any missing piece makes
     * it do nothing.
     */
    private void setProfileImage() {
        final FragmentActivity activity = getActivity();
        if (mContactThumbnailLayout != null && mContactThumbnailLayout.mThumbnail != null && activity != null) {
            final ImageHolder im = mProfileHolder;

            if (im != null) {
                // Gender and its default icon are re-read on every call, so after a gender change
                // (mHandler case 2340) the placeholder follows the new value.
                im.gender = Gender.getGenderByName(ElvavoDatabase.UserProfile.getProfile().getSex());
                im.defaultImage = im.gender.getIcon();
                im.imageTag = ElvavoDatabase.UserProfile.getProfile().getImageUrl();
                mContactThumbnailLayout.mThumbnail.setTag(R.id.TAG_IMAGE_HOLDER, im);

                // An empty jid is set by deleteUserPhoto. It resets the layout so the deleted
                // picture is not kept on screen.
                if (mProfileHolder.jid.equals("")) {
                    mContactThumbnailLayout.reset();
                }

                RoundedBitmapDisplayer bitmapDisplayer = new RoundedBitmapDisplayer(ImageRadius.ProfileIcon.getRadius(activity));
                mContactThumbnailLayout.setProfileImage(im, bitmapDisplayer, false);

                mContactThumbnailLayout.setSocialIcon(MemberType.NULL);
                mContactThumbnailLayout.setBlockedIcon(false);
            }
        }
    }

    /**
     * Expects mCoverHolder and mHeaderViewCoverPicture to exist, that is, updateProfileImages and
     * onViewCreated have run.
     */
    private void setCoverPhoto() {
        mHeaderViewCoverPicture.setTag(R.id.TAG_IMAGE_HOLDER, mCoverHolder);
        // The current drawable becomes the placeholder, so the old picture stays visible while the
        // new one loads. R.drawable.cover_elvavo is used only when loadPicture declines.
        mCoverHolder.defaultImageDrawable = mHeaderViewCoverPicture.getDrawable();
        if (!imageDownloader.loadPicture(mHeaderViewCoverPicture, mCoverHolder)) {
            mHeaderViewCoverPicture.setImageResource(mCoverHolder.defaultImage);
        }
    }

    /**
     * Expects mElvavoMeHolder to be built by updateProfileImages. The current drawable becomes the
     * placeholder, and the default resource is used only when loadPicture declines.
     */
    private void setElvavoMeThumbnail() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            Log.w("AccountFragment has been released.");
            return;
        }

        mElvavoMeHolder.defaultImageDrawable = mElvavoMeThumbnail.getDrawable();
        mElvavoMeThumbnail.setTag(R.id.TAG_IMAGE_HOLDER, mElvavoMeHolder);

        RoundedBitmapDisplayer bitmapDisplayer = new RoundedBitmapDisplayer(ImageRadius.ProfileIcon.getRadius(activity));
        if (!imageDownloader.loadPicture(mElvavoMeThumbnail, mElvavoMeHolder, bitmapDisplayer)) {
            mElvavoMeThumbnail.setImageResource(mElvavoMeHolder.defaultImage);
        }
    }

    /**
     * Builds the email dialog. SAVE stays disabled until the text matches the email pattern, and
     * DELETE appears only when an address is already stored.
     */
    private void showEmailInputDialog() {
        if (getActivity() == null) {
            return;
        }

        final LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        AlertDialog.Builder builder = ElvavoDialogFactory.createIconTextDialogBuilder(getActivity(), getString(R.string.EMAIL), null, 0);
        View view = inflater.inflate(R.layout.email_input_dialog, null);
        final EditText emailEditText = (EditText) view.findViewById(R.id.email_input_field);
        builder.setView(view);
        emailEditText.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Re-checks on each non-empty change. For example, typing "abc" leaves SAVE
                // disabled.
                if (s.length() > 0 && mEmailDialogOkButton != null) {
                    mEmailDialogOkButton.setEnabled(isValidEmail(s));
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void afterTextChanged(Editable s) {
                // Clearing the field disables SAVE here, because onTextChanged skips empty text.
                if (s.length() == 0 && mEmailDialogOkButton != null) {
                    mEmailDialogOkButton.setEnabled(false);
                }
            }
        });
        builder.setPositiveButton(R.string.SAVE, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // The address is trimmed. An empty result leaves changeEmail uncalled.
                String emailAddress = emailEditText.getText().toString().trim();
                if (!Strings.isNullOrEmpty(emailAddress)) {
                    dialog.dismiss();

                    Log.d(TAG, "Save emailAddress:" + emailAddress);
                    changeEmail(emailAddress);
                }
            }
        });
        // Cancel clears both references so later watchers no longer act on this dialog's button.
        builder.setNeutralButton(R.string.CANCEL, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                mEmailInputDialog = null;
                mEmailDialogOkButton = null;
            }
        });

        String userOldMailAddress = ElvavoDatabase.UserProfile.getProfile().getEmail();
        if (!Strings.isNullOrEmpty(userOldMailAddress)) {
            emailEditText.setText(userOldMailAddress);
            emailEditText.setSelection(userOldMailAddress.length());
            // DELETE sends an empty string. It passes the null check in UpdateProfileFieldTask, so
            // the server receives an empty email.
            builder.setNegativeButton(R.string.DELETE, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    Log.d(TAG, "Remove emailAddress");
                    changeEmail("");
                }
            });
        }
        builder.setCancelable(true);

        // getButton is only valid once the dialog is shown. SAVE starts disabled even when an
        // existing address is prefilled, until the text is edited.
        mEmailInputDialog = builder.show();
        mEmailDialogOkButton = mEmailInputDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        mEmailDialogOkButton.setEnabled(false);
    }

    /**
     * Opens a date picker limited to years from 100 to 13 years back, and no later than yesterday.
     * OK posts message 70, whose handler calls changeBirthday with mBirthday.
     */
    private void showBirthdayDialog() {
        Calendar calendar = Calendar.getInstance();
        int currentYear = calendar.get(Calendar.YEAR);

        int year;
        int month;
        int date;

        mBirthday = ElvavoDatabase.UserProfile.profileBirthday.getString();
        // With no stored birthday, the picker starts on today, but mBirthday defaults to the same
        // day 13 years earlier. For current year Y, month M and day D, that gives (Y-13)-M-D.
        if (TextUtils.isEmpty(mBirthday)) {
            year = currentYear;
            month = calendar.get(Calendar.MONTH);
            date = calendar.get(Calendar.DATE);
            mBirthday = (year - 13) + "-" + (month + 1) + "-" + (date);
        } else {
            // The stored value is split on "-" into year, month and day. A month from 1 to 12
            // becomes zero-based for the picker (3 becomes 2), and anything else falls back to
            // January.
            String[] splitDate = mBirthday.split("-");
            year = Integer.parseInt(splitDate[0]);
            month = Integer.parseInt(splitDate[1]);
            date = Integer.parseInt(splitDate[2]);

            if (1 <= month && month <= 12) {
                month--;
            } else {
                month = 0;
            }
        }
        DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // Stores the picked date with a one-based month and no padding, and marks that the
                // listener fired.
                mBirthday = year + "-" + (monthOfYear + 1) + "-" + dayOfMonth;
                isDateChanged = true;
            }
        };
        if (getActivity() != null) {
            // Reset for each new dialog, so a date picked in an earlier dialog does not skip the
            // forwarding step.
            isDateChanged = false;

            // The last two arguments bound the selectable years to the range from 100 to 13 years
            // ago.
            datePickerDialog = new ElvavoDatePickerDialog(getActivity(), listener, year, month, date, currentYear - 100, currentYear - 13);
            datePickerDialog.setTitle(R.string.PROFILE_DATE_OF_BIRTH);
            // Cancel does nothing, so no message 70 is posted and no update is sent.
            datePickerDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.CANCEL), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            datePickerDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ALERT_POPUP_OK),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
    
                            // If the listener never fired, the picker's current values are
                            // forwarded through forwardDateChanged and message 70 waits
                            // DELAY_FOR_DATE_CHANGED. Otherwise it is posted with no delay.
                            long messageDelay = 0;
                            if (!isDateChanged) {
                                DatePicker datePicker = datePickerDialog.getDatePicker();
                                if (datePicker != null) {
                                    datePickerDialog.forwardDateChanged(datePicker, datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
                                    messageDelay = DELAY_FOR_DATE_CHANGED;
                                }
                            }
                            //Invoke changeBirthday() through the handler after the dialog is closed.
                            mHandler.sendEmptyMessageDelayed(70, messageDelay);
                        }
                    }
            );

            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.DATE, -1); // Not allow user to pick today.
            datePickerDialog.getDatePicker().setMaxDate(cal.getTimeInMillis());
            datePickerDialog.show();
        }
    }

    private void showSelectStatusDialog() {
        showEditTextDialog(1);
    }

    private void showSelectNameDialog() {
        showEditTextDialog(2);
    }

    /**
     * Shared editor for status (type 1) and name (type 2). Type picks the title, the prefilled
     * text, the tip and the length limit: 20 for status, 25 for name.
     */
    private void showEditTextDialog(final int type) {
        final FragmentActivity activity = getActivity();
        // isAdded is checked along with the activity, because getString below needs an attached
        // fragment.
        if (activity == null || !isAdded()) {
            Log.d("This fragment has been released.");
            return;
        }

        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.account_user_status, null);
        mEtUserStatus = (EditText) view.findViewById(R.id.et_userStatus);
        mTvCountLimit = (TextView) view.findViewById(R.id.tv_countLimit);
        TextView tvContentTip = (TextView) view.findViewById(R.id.tv_content_tip);

        AlertDialog.Builder builder = ElvavoDialogFactory.createAlertDialogBuilder(activity);
        if (builder == null) {
            return;
        }

        String title = getString(R.string.ss_status);
        String contentTip = getString(R.string.SETTING_ADD_STATUS_MESSAGE);
        // For the name variant the tip string is set, but the tip view is hidden further down.
        if (type == 2) {
            title = getString(R.string.PROFILE_NAME);
            contentTip = getString(R.string.PROFILE_NAME);
        }
        final UserProfile profile = ElvavoDatabase.UserProfile.getProfile();

        String fieldContent;
        int mEtMaxLength;
        if (type == 2) {
            fieldContent = profile.getName();
            mEtMaxLength = 25;
            tvContentTip.setVisibility(View.GONE);
        } else {
            fieldContent = ElvavoDatabase.UserProfile.userStatus.getString();
            mEtMaxLength = 20;
            tvContentTip.setText(contentTip);
        }

        builder.setTitle(title);
        builder.setView(view);
        builder.setPositiveButton(getString(R.string.SAVE), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // The input is trimmed, and emoji spans are turned back into their text form
                // before sending, so the server receives plain text.
                Editable status_editable = new SpannableStringBuilder(mEtUserStatus.getText().toString().trim());
                String fillStatus = ElvavoEmoticonUtils.replaceSpansWithText(status_editable);
                if (type == 2) {
                    changeUserName(fillStatus);
                } else {
                    changeUserStatus(fillStatus, true);
                }
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(getString(R.string.CANCEL), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setCancelable(true);

        statusOrNameInputDialog = builder.show();

        // The shared positive button starts disabled. The text handler below enables it once the
        // text is non-blank.
        mEmailDialogOkButton = statusOrNameInputDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        mEmailDialogOkButton.setEnabled(false);

        // Filters are installed after show, so the prefilled text set below is also held to the
        // length limit and emoji rules.
        mEtUserStatus.setFilters(new InputFilter[] {
            new LengthInputFilter(mEtMaxLength),
            new EmojiInputFilter(mImagerGetter13sp)
        });

        // On each checked change, the callback updates the counter and enables SAVE only for text
        // that is non-empty after trimming. It does nothing once the fragment is detached.
        mEtUserStatus.addTextChangedListener(new ElvavoEmoticonUtils.TextHandler(mEtUserStatus, mEtMaxLength, new ElvavoEmoticonUtils.TextHandlerCallback() {
            @Override
            public void onTextChecked(Editable s, int characterCount, int lengthLimit) {
                if (isAdded()) {
                    mTvCountLimit.setText(getString(R.string.char_counter, characterCount, lengthLimit));
                    if (s.length() > 0 && !TextUtils.isEmpty(s.toString().trim())) {
                        mEmailDialogOkButton.setEnabled(true);
                    } else {
                        mEmailDialogOkButton.setEnabled(false);
                    }
                }
            }
        }));

        // The text is set after the handler is attached, so the prefilled value passes through it.
        // The cursor is then moved to the end.
        mEtUserStatus.setText(fieldContent);
        mEtUserStatus.setSelection(mEtUserStatus.getText().length());

        // The initial counter uses countEmoticons on the prefilled text with the variant's limit.
        mTvCountLimit.setText(getString(R.string.char_counter, ElvavoEmoticonUtils.countEmoticons(mEtUserStatus.getText().toString()), mEtMaxLength));
    }

    /**
     * Records the target in mForProfile, which later picks the crop size and upload target, then
     * shows the option list. Gallery and camera go through permission requests, not straight to
     * the intents.
     */
    private void showImageSelectDialog(CharSequence[] items, final boolean isProfileImage, final DialogSelect[] commands) {
        Activity activity = getActivity();
        if (activity == null || !isAdded()) {
            Log.d("This fragment has been released.");
            return;
        }

        mForProfile=isProfileImage;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                switch (commands[item]) {
                    case SELECT_FROM_GALLERY:
                        // Permission codes: 401 profile gallery, 403 cover gallery, 402 profile
                        // camera, 404 cover camera. mPermissionResultReceiver maps each back to
                        // its launcher.
                        if (getActivity() != null) {
                            ((MainActivity) getActivity()).requestAppPermissions(PermissionRequestAction.WriteExternal, isProfileImage ? 401 : 403);
                        }
                        break;
                    case SELECT_FROM_CAMERA:
                        if (getActivity() != null) {
                            ((MainActivity) getActivity()).requestAppPermissions(PermissionRequestAction.UseCamera, isProfileImage ? 402 : 404);
                        }
                        break;
                    // Opens the full-size viewer with the matching holder. SELECT_CANCEL has no
                    // case and just closes the dialog.
                    case SELECT_VIEW:
                        if (isProfileImage) {
                            showUserImage(mProfileHolder);
                        } else {
                            showUserImage(mCoverHolder);
                        }
                        break;

                    case SELECT_DELETE:
                        deleteUserPhoto(isProfileImage);
                        break;
                }
            }

        };
        AlertDialog.Builder builder = ElvavoDialogFactory.createAlertDialogBuilder(activity);
        if (builder == null) {
            return;
        }
        mImageSelectDialog = builder.setTitle(isProfileImage ? getResources().getString(R.string.profile_photo) : getResources().getString(R.string.cover_photo)).
                setItems(items, listener).
                create();
        mImageSelectDialog.show();
    }

    /**
     * Keep-alive is turned on before leaving the app and turned off in onActivityResult. Both
     * gallery permission codes end here, and mForProfile decides the target.
     */
    private void startGalleryActivity() {
        IElvavoConnect elvavoConnect = ApplicationClass.getInstance().getConnection();
        if (elvavoConnect != null) {
            elvavoConnect.setKeepAlive(true);
        }
        launchImagePickerIntent(897);
    }

    /**
     * Creates the output file first, which also records mCameraCaptureFile, then launches the
     * camera with request code 234. No file means no camera.
     */
    private void startCameraActivity(boolean startCameraForProfile) {
        final Activity activity = getActivity();
        if(activity!=null){
            IElvavoConnect elvavoConnect = ApplicationClass.getInstance().getConnection();
            if (elvavoConnect != null) {
                elvavoConnect.setKeepAlive(true);
            }
            Uri imageUri = createNewImageUri(startCameraForProfile);
            if (imageUri != null) {
                PictureCameraHelper.launchCamera(activity, this, new File(imageUri.getPath()), 234, null);
            }
        }
    }

    /**
     * Does nothing when the activity is gone or finishing. Otherwise it flags the thumbnail
     * refresh and starts the ElvavoMe camera.
     */
    private void startElvavoMeActivity() {
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        // Makes onResume refresh the ElvavoMe thumbnail once after the capture returns.
        mIsUpdatingElvavoMe = true;
        VideoCameraHelper.launchElvavoMeCamera(getActivity());
    }

    /**
     * Builds a file named "profile" or "cover" plus a yyyyMMdd_HHmmss timestamp plus ".jpg".
     * Locale.US keeps the digits ASCII on any device. As a side effect it sets mCameraCaptureFile,
     * and it returns null when no file can be made.
     */
    private Uri createNewImageUri(final boolean startCameraForProfile) {
        Uri result;
        String orig;
        File origFile;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);
        orig = (startCameraForProfile ? "profile" : "cover") + sdf.format(new Date()) + ".jpg";
        origFile = FileUtil.getFile(FileUtil.FileType.ProfileImage, orig);
        if(origFile==null){
            Log.e("Cannot create a file for camera to take picture!");
            return null;
        }
        mCameraCaptureFile = origFile.getAbsolutePath();
        result = Uri.fromFile(origFile);
        return result;
    }

    /**
     * Checks the activity, then the connection, then the network. It mutates the stored profile's
     * name and sends it. Both callbacks post message 3, and an error also posts 30 with the
     * server's code.
     */
    private void changeUserName(String name) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            Log.w("This fragment has been released");
            return;
        }

        IElvavoConnect connect = ApplicationClass.getInstance().getConnection();
        if (connect == null) {
            Log.e("ElvavoConnect is null!");
            viewSomeProblemDialog(activity);
            return;
        }

        if (!ElvavoNetworkUtil.isNetworkConnected(ApplicationClass.getInstance())) {
            ElvavoDialogFactory.createNoNetworkDialog(activity).show();
        } else {
            UserProfile profile = ElvavoDatabase.UserProfile.getProfile();
            profile.setName(name);

            int result = connect.updateUserProfile(profile, new ElvavoIQCallback() {
                @Override
                public void onIQError(ElvavoIQ response) {

                    // Only a timeout triggers reconnectToBackup. Other errors go straight to the
                    // messages below.
                    if (response.getPacketError() != null
                            && response.getPacketError().getElvavoError() == ElvavoError.SDK_TIMEOUT) {
                        // Reconnect to the backup environment when the request times out.
                        reconnectToBackup(response);
                    }

                    mHandler.sendEmptyMessage(3);
                    ElvavoPacketError error = response.getPacketError();
                    Message msg = mHandler.obtainMessage(30);
                    Bundle bd = new Bundle();
                    bd.putInt("errorCode", error.getErrorCode());
                    msg.setData(bd);
                    mHandler.sendMessage(msg);
                }

                @Override
                public void onIQResultForId(String packetId, ElvavoIQ response) {
                    Log.i(TAG, "set profile successfully.....");
                    mHandler.sendEmptyMessage(3);
                }
            });

            // A non-zero send result means nothing was queued, so only the connection dialog
            // appears. On success the name row hides until message 3 shows it again with the
            // stored name.
            if (ElvavoError.NO_ERROR.getCode() != result) {
                AlertDialog.Builder builder1 = ElvavoDialogFactory.createOkDialogBuilder(activity, R.string.ERROR, R.string.CONNECTION_REQUIRED_MESSAGE);
                if (builder1 != null) {
                    builder1.create().show();
                }
            } else {
                if (!elvavoProgressDialog.isShowing()) {
                    Log.d(DEBUG_TAG, "changeUserName show elvavoProgressDialog");
                    elvavoProgressDialog.showProgress();
                } else {
                    Log.d(DEBUG_TAG, "changeUserName no need to show elvavoProgressDialog");
                }
                mContentUserName.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Sends the status as presence. showErrorPopup is false when populateFields sends the default
     * status, which keeps every dialog and toast quiet for that call.
     */
    private void changeUserStatus(String status, final boolean showErrorPopup) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            Log.w("This fragment has been released");
            return;
        }

        IElvavoConnect connect = ApplicationClass.getInstance().getConnection();
        if (connect == null) {
            Log.e("ElvavoConnect is null!");
            if (showErrorPopup) {
                viewSomeProblemDialog(activity);
            }
            return;
        }

        if (!ElvavoNetworkUtil.isNetworkConnected(ApplicationClass.getInstance())) {
            if (showErrorPopup) {
                ElvavoDialogFactory.createNoNetworkDialog(activity).show();
            }
        } else {
            // The listener holds the fragment weakly, so a pending presence reply does not keep a
            // destroyed fragment alive.
            int result = connect.sendStatusPresence(status, new MElvavoPacketListener(this, showErrorPopup));

            if (ElvavoError.NO_ERROR.getCode() != result) {
                // When sending fails immediately, the shared dialog button reference is dropped.
                mEmailDialogOkButton = null;
                if (showErrorPopup) {
                    AlertDialog.Builder builder = ElvavoDialogFactory.createOkDialogBuilder(activity, R.string.ERROR, R.string.CONNECTION_REQUIRED_MESSAGE);
                    if (builder != null) {
                        builder.create().show();
                    }
                }
            } else {
                if (elvavoProgressDialog != null && !elvavoProgressDialog.isShowing()) {
                    Log.d(DEBUG_TAG, "changeUserStatus show elvavoProgressDialog");
                    elvavoProgressDialog.showProgress();
                } else {
                    Log.d(DEBUG_TAG, "changeUserStatus no need to show elvavoProgressDialog");
                }
                // The status row stays hidden until message 4 refreshes the header and content
                // status.
                mContentStatus.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Presence reply handler. It acts only while the fragment still exists and is attached.
     * Success posts 4, and an error posts 42 with the error message when popups are allowed.
     */
    private static class MElvavoPacketListener implements IElvavoPacketListener {
        private WeakReference<AccountFragment> fragmentRef;
        private final boolean mShowErrorPopup;
        public MElvavoPacketListener(AccountFragment fragment, final boolean showErrorPopup) {
            fragmentRef = new WeakReference<AccountFragment>(fragment);
            mShowErrorPopup = showErrorPopup;
        }
        @Override
        public void onPacketReceived(String id, IElvavoPacket packet) {
            AccountFragment fragment = fragmentRef.get();
            if(fragment!=null&&fragment.isAdded()){
                // reconnectToBackup is called for any error here, since it checks for the timeout
                // itself. The error message travels under the "errorCode" key as a String, and
                // case 42 shows it as a toast.
                if (packet.getPacketError() != null) {
                    Log.i(TAG, "set status fail.....");

                    // Reconnect to the backup environment when the request times out.
                    reconnectToBackup(packet);

                    if (mShowErrorPopup) {
                        Message msg = fragment.mHandler.obtainMessage(42);
                        Bundle data = new Bundle();
                        String message = packet.getPacketError().getMessage();
                        data.putString("errorCode", message);
                        msg.setData(data);
                        fragment.mHandler.sendMessage(msg);
                    }
                }else{
                    Log.i(TAG, "set status successfully.....");
                    fragment.mHandler.sendEmptyMessage(4);
                }
            }else{
                Log.v("AccountFragment has been released.");
            }
        }
    }

    /**
     * The email is written through UpdateProfileFieldTask, which updates the stored value
     * optimistically and restores it on failure.
     */
    private void changeEmail(String emailAddress) {
        updateProfileField("com.elvavo.user.profile.email", emailAddress);
    }

    /**
     * Runs from mHandler case 70. Checks the activity, then the network, then the connection, and
     * sends the profile with the new birthday. Both callbacks post 60, and an error also posts 30.
     */
    private void changeBirthday(final String birthday) {
        Log.d(TAG, "user birthday = " + birthday);

        FragmentActivity activity = getActivity();
        if (activity == null) {
            Log.e("This fragment has been released!");
            return;
        }

        if (!ElvavoNetworkUtil.isNetworkConnected(ApplicationClass.getInstance())) {
            ElvavoDialogFactory.createNoNetworkDialog(activity).show();
            return;
        }

        IElvavoConnect imConnect = ApplicationClass.getInstance().getConnection();
        if (imConnect == null) {
            Log.e("ElvavoConnect is null!");
            viewSomeProblemDialog(activity);
            return;
        }

        UserProfile profile = ElvavoDatabase.UserProfile.getProfile();
        profile.setBirthday(birthday);

        int result = imConnect.updateUserProfile(profile, new ElvavoIQCallback() {
            @Override
            public void onIQError(ElvavoIQ responsePacket) {
                Log.i(TAG, "error....");

                if (responsePacket.getPacketError() != null
                        && responsePacket.getPacketError().getElvavoError() == ElvavoError.SDK_TIMEOUT) {
                    // Reconnect to the backup environment when the request times out.
                    reconnectToBackup(responsePacket);
                }

                mHandler.sendEmptyMessage(60);
                ElvavoPacketError error = responsePacket.getPacketError();
                Message msg = mHandler.obtainMessage(30);
                Bundle bd = new Bundle();
                bd.putInt("errorCode", error.getErrorCode());
                msg.setData(bd);
                mHandler.sendMessage(msg);
            }

            @Override
            public void onIQResultForId(String packetId, ElvavoIQ responsePacket) {
                Log.i(TAG, "complete....");
                mHandler.sendEmptyMessage(60);

            }
        });

        // A send failure shows the no-network dialog here. On success the birthday text hides
        // until case 60 sets it back with mBirthday.
        if (ElvavoError.NO_ERROR.getCode() != result) {
            Dialog dialog = ElvavoDialogFactory.createNoNetworkDialog(activity);
            if (dialog != null) {
                dialog.show();
            }
        } else {
            if (elvavoProgressDialog != null && !elvavoProgressDialog.isShowing()) {
                Log.d(DEBUG_TAG, "changeBirthday show elvavoProgressDialog");
                elvavoProgressDialog.showProgress();
            } else {
                Log.d(DEBUG_TAG, "changeBirthday no need to show elvavoProgressDialog");
            }
            if (mTvBirthday != null) {
                mTvBirthday.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Tapping the current gender clears it. For example, with "Male" stored, tapping male sets
     * null, while tapping female sets "Female". Both toggles hide until message 2340.
     */
    private void changeGender(final String gender) {
        final FragmentActivity activity = getActivity();
        if (activity == null || !isAdded()) {
            Log.w("This fragment has been released.");
            return;
        }

        if (!ElvavoNetworkUtil.isNetworkConnected(ApplicationClass.getInstance())) {
            ElvavoDialogFactory.createNoNetworkDialog(activity).show();
            return;
        }

        IElvavoConnect connect = ApplicationClass.getInstance().getConnection();
        if (connect == null) {
            Log.e("ElvavoConnect is null!");
            viewSomeProblemDialog(activity);
            return;
        }
        final boolean setAsMale = "male".equalsIgnoreCase(gender);

        //if the same option is selected again, the option will be set to null
        final UserProfile profile = ElvavoDatabase.UserProfile.getProfile();
        // Matching is case-insensitive, and && binds tighter than ||, so each side pairs one
        // button with its own stored value.
        if (setAsMale && "Male".equalsIgnoreCase(profile.getSex()) || !setAsMale && "Female".equalsIgnoreCase(profile.getSex())) {
            Log.d("Reset gender.");
            profile.setSex((String)null);
        } else {
            Log.d("Set gender as " + gender);
            profile.setSex(setAsMale ? "Male" : "Female");
        }

        int result = connect.updateUserProfile(profile, new ElvavoIQCallback() {

            @Override
            public void onIQError(ElvavoIQ responsePacket) {

                if (responsePacket.getPacketError() != null
                        && responsePacket.getPacketError().getElvavoError() == ElvavoError.SDK_TIMEOUT) {
                    // Reconnect to the backup environment when the request times out.
                    reconnectToBackup(responsePacket);
                }

                // Errors also post 2340, so the toggles reappear and show whatever the local
                // profile now holds.
                mHandler.sendEmptyMessage(2340);
                ElvavoPacketError error = responsePacket.getPacketError();
                Message msg = mHandler.obtainMessage();
                msg.what = 30;
                Bundle bd = new Bundle();
                bd.putInt("errorCode", error.getErrorCode());
                msg.setData(bd);
                mHandler.sendMessage(msg);

            }

            @Override
            public void onIQResultForId(String packetId, ElvavoIQ responsePacket) {
                mHandler.sendEmptyMessage(2340);
                Log.i(TAG, "complete....");
            }

        });
        if (ElvavoError.NO_ERROR.getCode() != result) {

            ElvavoDialogFactory.createNoNetworkDialog(activity).show();

        } else {
            if (elvavoProgressDialog != null && !elvavoProgressDialog.isShowing()) {
                Log.d(DEBUG_TAG, "changeGender show elvavoProgressDialog");
                elvavoProgressDialog.showProgress();
            } else {
                Log.d(DEBUG_TAG, "changeGender no need to show elvavoProgressDialog");
            }
            mFemaleToggleButton.setVisibility(View.INVISIBLE);
            mMaleToggleButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Null is rejected. Otherwise the platform email pattern must match the whole text.
     */
    private boolean isValidEmail(CharSequence target) {
        return target != null && (Patterns.EMAIL_ADDRESS.matcher(target).matches());
    }

    /**
     * One instance per upload holds its type and size. All instances share one static weak
     * reference to the current fragment, set in onCreate, and they write the matching progress
     * field and ask mHandler to redraw.
     */
    protected static class MediaUploadProgressListener implements ProgressListener {
        private static WeakReference<AccountFragment> sFragmentRef = null;
        private long mFileSize;
        private RequestType mRequestType;

        public static void registerUploadProgressListener(AccountFragment accountFragment) {
            sFragmentRef = new WeakReference<AccountFragment>(accountFragment);
        }

        /**
         * Constructor
         * @param requestType RequestType
         */
        public MediaUploadProgressListener(RequestType requestType) {
            mRequestType = requestType;
        }

        public void onProgress(long num) {
            Log.i(TAG, "transferred..... " + num);
            AccountFragment accountFragment = sFragmentRef.get();
            if(accountFragment != null) {
                // Progress is dropped until onStarted has set a positive size, which also avoids
                // dividing by zero. The value maps to 10 to 100: with size 2000 and 1000 sent, 10
                // + 90000 / 2000 gives 55.
                if (mFileSize > 0) {
                    if (mRequestType == RequestType.ProfileFull) {
                        //update progress set profileProgress
                        accountFragment.mUploadProfileProgress = (int) (10 + 90 * num / mFileSize);
                    }
                    else if (mRequestType == RequestType.CoverPhoto) {
                        accountFragment.mUploadCoverProgress = (int) (10 + 90 * num / mFileSize);
                    }
                    else if (mRequestType == RequestType.ElvavoMeThumbnail) {
                        accountFragment.mUploadElvavoMeProgress = (int) (10 + 90 * num / mFileSize);
                    }
                    accountFragment.mHandler.sendEmptyMessage(31);
                }
            }
        }

        /**
         * The size is recorded for onProgress. With a positive size the target field starts at 0
         * and the bar is redrawn.
         */
        public void onStarted(String filePath, long fileSize) {
            Log.i(TAG, "transferStarted....." + filePath + " FileSize = " + fileSize);
            mFileSize = fileSize;
            AccountFragment accountFragment = sFragmentRef.get();
            if(accountFragment != null) {
                if (fileSize > 0) {
                    if (mRequestType == RequestType.ProfileFull) {
                        accountFragment.mUploadProfileProgress = 0;
                    }
                    else if (mRequestType == RequestType.CoverPhoto){
                        accountFragment.mUploadCoverProgress = 0;
                    }
                    else if (mRequestType == RequestType.ElvavoMeThumbnail){
                        accountFragment.mUploadElvavoMeProgress = 0;
                    }
                    accountFragment.mHandler.sendEmptyMessage(31);
                }
            }
        }

        /**
         * Completion path: resets the target's progress to -1 and posts 21 for the profile or 11
         * for the cover, with the local path so mHandler deletes that file and rescans it.
         */
        public void onFailed(int code, String url, String localPath) {
            Log.i(TAG, "transfer of " + localPath + " finished");

            int what = 0;
            AccountFragment accountFragment = sFragmentRef.get();
            if(accountFragment != null) {
                switch (mRequestType) {
                    case ProfileFull:
                    case ProfileThumbnail: {
                        what = 21;
                        accountFragment.mUploadProfileProgress = -1;
                        break;
                    }
                    case CoverPhoto: {
                        what = 11;
                        accountFragment.mUploadCoverProgress = -1;
                        break;
                    }
                    // The what value 0 matches no mHandler case, so a finished ElvavoMe upload only
                    // resets mUploadElvavoMeProgress.
                    case ElvavoMeThumbnail: {
                        what = 0;
                        accountFragment.mUploadElvavoMeProgress = -1;
                        break;
                    }
                }
                Message msg = accountFragment.mHandler.obtainMessage(what);
                msg.obj = localPath;
                accountFragment.mHandler.sendMessage(msg);
            }
        }

        /**
         * Runs only while the fragment is attached. Resets the target's progress and posts 41 with
         * the error code and the RequestType, which picks the spinner to hide.
         */
        public void onError(int code, String localPath) {
            Log.i(TAG, "transferFailed.....");
            AccountFragment accountFragment = sFragmentRef.get();
            if(accountFragment != null && accountFragment.isAdded()) {
                Message msg = accountFragment.mHandler.obtainMessage(41);
                Bundle data = new Bundle();
                data.putInt("errorCode", code);
                if (mRequestType == RequestType.ProfileFull || mRequestType == RequestType.ProfileThumbnail) {
                    accountFragment.mUploadProfileProgress = -1;
                } else if (mRequestType == RequestType.CoverPhoto) {
                    accountFragment.mUploadCoverProgress = -1;
                } else if (mRequestType == RequestType.ElvavoMeThumbnail) {
                    accountFragment.mUploadElvavoMeProgress = -1;
                }
                msg.obj = mRequestType;
                msg.setData(data);
                accountFragment.mHandler.sendMessage(msg);
            }
        }
    }

    /**
     * Called by the balance broadcast. It refreshes the balance text through
     * BalanceUtils.formatBalance and the active or expired credit icon.
     */
    protected void updateBalanceMsg() {
        mTvBalance.setText(BalanceUtils.formatBalance(ApplicationClass.getInstance()));
        Log.d(TAG,"Balance update to ="+ mTvBalance.getText());
        if (ElvavoDatabase.UserCredit.isAccountActive()) {
            mIvCreditActive.setImageResource(R.drawable.icon_credit_activated);
        } else {
            mIvCreditActive.setImageResource(R.drawable.icon_credit_expired);
        }
    }

    /**
     * Registered on every resume and removed in onPause, so balance and content-switch events are
     * only handled while the screen is in front.
     */
    private void registerMyBroadcastReceiver() {
        if (getActivity() != null) {
            IntentFilter filter = new IntentFilter();
            for (String action : ACTION_ELVAVO_BALANCES_UPDATE){
                filter.addAction(action);
            }
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mBroadcastReceiver, filter);

            IntentFilter filter1 = new IntentFilter();
            filter1.addAction("com.elvavo.elvavo.event.center_content_switched");

            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mLocalBroadcastReceiver, filter1);
        }
    }

    /**
     * Each unregister is wrapped separately, so a failure on the first still lets the second run,
     * and any exception is ignored.
     */
    private void unRegisterMyBroadcastReceiver() {
        try {
            if (getActivity() != null) {
                LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mBroadcastReceiver);
            }
        } catch (Exception ex) {
            // no action required
        }
        try {
            if (getActivity() != null) {
                LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mLocalBroadcastReceiver);
            }
        } catch (Exception ex) {
            // no action required
        }
    }

    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter only admits this array's actions, so a match returns index 0 and the
            // balance refreshes.
            if (Arrays.binarySearch(ACTION_ELVAVO_BALANCES_UPDATE, intent.getAction()) != -1) {
                updateBalanceMsg();
            }
        }
    };

    private BroadcastReceiver mLocalBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Switching the center content closes any open input, date or image dialog, so none
            // stays over another screen.
            if ("com.elvavo.elvavo.event.center_content_switched".equals(action)) {
                if (mEmailInputDialog != null) {
                    mEmailInputDialog.dismiss();
                }
                if (statusOrNameInputDialog != null) {
                    statusOrNameInputDialog.dismiss();
                }
                if (datePickerDialog != null) {
                    datePickerDialog.dismiss();
                }
                if (mImageSelectDialog != null) {
                    mImageSelectDialog.dismiss();
                }
            }
        }
    };

    /**
     * Null or empty turns both off, "male" in any case lights male, and any other value lights
     * female. Callers map the stored value to lowercase first.
     */
    private void updateGenderButton(String gender) {
        if (Strings.isNullOrEmpty(gender)) {
            mFemaleToggleButton.setBackgroundResource(R.drawable.btn_gender_female_off);
            mMaleToggleButton.setBackgroundResource(R.drawable.btn_gender_male_off);
        } else if (gender.equalsIgnoreCase("male")) {
            mFemaleToggleButton.setBackgroundResource(R.drawable.btn_gender_female_off);
            mMaleToggleButton.setBackgroundResource(R.drawable.btn_gender_male_on);
        } else {
            mFemaleToggleButton.setBackgroundResource(R.drawable.btn_gender_female_on);
            mMaleToggleButton.setBackgroundResource(R.drawable.btn_gender_male_off);
        }

    }

    /**
     * Runs every callback result on the looper of the thread that built the fragment. It always
     * returns true.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            Activity currentActivity = getActivity();
            if (!(currentActivity instanceof MainActivity)) {
                Log.e("AccountFragment is not held by MainActivity!!!");
                return true;
            }

            MainActivity mainActivity = (MainActivity) currentActivity;
            // UI changes need a live view and an activity whose state is not yet saved.
            // Broadcasts, file deletion and cache clearing run even when this is false.
            boolean canDoUIWork = getView() != null && !mainActivity.hasSavedInstanceStateCalled();
            Log.d(TAG, "mHandler receive callback, canDoUIWork:" + canDoUIWork);

            switch (msg.what) {
            // Sent by the presence listener on success. It broadcasts the Status update, then
            // refreshes both status texts from the stored value.
            case 4:{
                Log.d(TAG, "update Status success");
                final Intent intent = new Intent("com.elvavo.elvavo.event.user_profile_updated");
                intent.putExtra("updated_item", ProfileItem.Status);
                mainActivity.sendBroadcast(intent);
                if (canDoUIWork) {
                    if (elvavoProgressDialog != null && elvavoProgressDialog.isShowing()) {
                        Log.d(DEBUG_TAG, "changeUserStatus dismiss elvavoProgressDialog");
                        elvavoProgressDialog.dismiss();
                    }
                    mContentStatus.setVisibility(View.VISIBLE);
                    if (mHeaderStatus != null) {
                        String status1 = ElvavoDatabase.UserProfile.userStatus.getString();
                        Spanned status_spanned = ElvavoEmoticonUtils.toSpannable(status1, mImagerGetter13sp);
                        mHeaderStatus.setText(status_spanned);
                        mContentStatus.setText(status_spanned);
                    }
                }
                break;
            }
            // Sent by both name callbacks. It broadcasts the Name update and redraws both name
            // texts from the stored profile, which changeUserName already changed.
            case 3:{
                Log.d(TAG, "update UserName success");
                final Intent intent = new Intent("com.elvavo.elvavo.event.user_profile_updated");
                intent.putExtra("updated_item", ProfileItem.Name);
                mainActivity.sendBroadcast(intent);
                if (canDoUIWork) {
                    if (elvavoProgressDialog != null && elvavoProgressDialog.isShowing()) {
                        Log.d(DEBUG_TAG, "changeUserName dismiss elvavoProgressDialog");
                        elvavoProgressDialog.dismiss();
                    }
                    mContentUserName.setVisibility(View.VISIBLE);
                    String name = ElvavoDatabase.UserProfile.getProfile().getName();
                    mHeaderUserName.setText(ElvavoEmoticonUtils.toSpannable(name, mImagerGetter20sp));
                    mContentUserName.setText(ElvavoEmoticonUtils.toSpannable(name, mImagerGetter13sp));
                }

                break;
            }

            // Sent by both gender callbacks. It restores the toggles, reloads the profile image
            // for the new default icon, and lights the button for the stored value.
            case 2340:
                Log.d(TAG, "update Sex success");
                if (canDoUIWork) {
                    if (elvavoProgressDialog != null && elvavoProgressDialog.isShowing()) {
                        Log.d(DEBUG_TAG, "changeGender dismiss elvavoProgressDialog");
                        elvavoProgressDialog.dismiss();
                    }
                    mFemaleToggleButton.setVisibility(View.VISIBLE);
                    mMaleToggleButton.setVisibility(View.VISIBLE);
                    if (mContactThumbnailLayout.mThumbnail!=null) {
                        Object holder = mContactThumbnailLayout.mThumbnail.getTag(R.id.TAG_IMAGE_HOLDER);
                        if (holder != null && holder instanceof ImageHolder) {
                            setProfileImage();
                        }

                        String gender = ElvavoDatabase.UserProfile.getProfile().getSex();
                        if ("Female".equalsIgnoreCase(gender)) {
                            updateGenderButton("female");
                        } else if ("Male".equalsIgnoreCase(gender)) {
                            updateGenderButton("male");
                        } else {
                            updateGenderButton(null);
                        }
                    }
                }
                break;
            // Posted by the birthday OK button, possibly delayed. It sends mBirthday as it stands
            // at that moment.
            case 70:
                changeBirthday(mBirthday);
                break;
            // Sent by both birthday callbacks. It shows mBirthday when set and dismisses the
            // progress dialog.
            case 60:
                if (canDoUIWork) {
                    if (!Strings.isNullOrEmpty(mBirthday)) {
                        mTvBirthday.setText(mBirthday);
                    }
                    if (elvavoProgressDialog != null && elvavoProgressDialog.isShowing()) {
                        Log.d(DEBUG_TAG, "changeBirthday dismiss elvavoProgressDialog");
                        elvavoProgressDialog.dismiss();
                    }
                    mTvBirthday.setVisibility(View.VISIBLE);
                }
                break;

            case 42: {
                Log.d(TAG, "Update Failure");
                String errorCode = msg.getData().getString("errorCode");
                ToastUtil.showToast(mainActivity, errorCode);
                break;
            }
            // 30 comes from profile update errors with arg1 0, and 50 from delete errors with arg1
            // 43 for the profile or 44 for the cover, which picks the spinner to hide.
            case 30:
            case 50: {
                if (canDoUIWork) {
                    ElvavoDialogFactory.createErrorDialog(mainActivity, msg.getData().getInt("errorCode")).show();
                }
                if (msg.arg1 == 43) {
                    mContactThumbnailLayout.hideProgressBar();
                }
                else if (msg.arg1 == 44) {
                    mHeaderViewProgressBar.setVisibility(View.GONE);
                }

                break;
            }
            // Posted after both success and failure of the email update, so the row shows the
            // stored address, either the new one or the restored one.
            case 10: {
                Log.d(TAG, "Update Email success");
                if (canDoUIWork) {
                    if (elvavoProgressDialog != null && elvavoProgressDialog.isShowing()) {
                        Log.d(DEBUG_TAG, "changeEmail dismiss elvavoProgressDialog");
                        elvavoProgressDialog.dismiss();
                    }

                    String profileEmail = ElvavoDatabase.UserProfile.getProfile().getEmail();
                    Log.d(TAG, "email:" + profileEmail);
                    mTvMyEmail.setText(profileEmail);
                }
                break;
            }
            case 41: {
                Log.d(TAG, "Upload Failure");
                if (canDoUIWork) {
                    // The shared bar is hidden only when neither a profile nor a cover upload
                    // remains; a ElvavoMe upload is not counted here.
                    if (mUploadProfileProgress == -1 && mUploadCoverProgress == -1) {
                        mUploadProgressBar.setVisibility(View.GONE);
                    }
                    // The bar is reset to 0 whether or not it stays visible.
                    mUploadProgressBar.setProgress(0);

                    if (getActivity() != null) {
                        ElvavoDialogFactory.createErrorDialog(mainActivity, msg.getData().getInt("errorCode")).show();
                    }
                }

                if (msg.obj instanceof RequestType) {
                    switch ((RequestType) msg.obj) {
                        case ProfileFull:
                        case ProfileThumbnail:
                            mContactThumbnailLayout.hideProgressBar();
                            break;
                        case CoverPhoto:
                            mHeaderViewProgressBar.setVisibility(View.GONE);
                            break;
                    }
                }

                break;
            }
            // Profile upload done. It clears the image cache, reloads all holders and then removes
            // the uploaded local file, asking the media scanner to forget it.
            case 21: {
                Log.d(TAG, "upload profile finished");
                ImageDownloader.getInstance().clearCache();
                if (canDoUIWork) {
                    mContactThumbnailLayout.hideProgressBar();
                    updateProfileImages();
                    dismissProgressBarIfNecessary();
                }

                Object obj = msg.obj;
                if (obj instanceof String) {
                    String filePath = (String) obj;
                    FileUtil.deleteFile(new File(filePath));
                    MediaScannerConnection.scanFile(getActivity(), new String[]{filePath}, null, null);
                }

                final Intent intent = new Intent("com.elvavo.elvavo.event.user_profile_updated");
                intent.putExtra("updated_item", ProfileItem.ProfileImage);
                mainActivity.sendBroadcast(intent);
                break;
            }
            // Profile delete done, posted by DeleteImageProgressListener. It clears the cache and
            // reloads the profile image if the thumbnail already carries a holder.
            case 20: {
                ImageDownloader.getInstance().clearCache();
                if (canDoUIWork) {
                    mContactThumbnailLayout.hideProgressBar();

                    Object holder = mContactThumbnailLayout.mThumbnail.getTag(R.id.TAG_IMAGE_HOLDER);
                    if (holder != null && holder instanceof ImageHolder) {
                        setProfileImage();
                    }
                }

                final Intent intent = new Intent("com.elvavo.elvavo.event.user_profile_updated");
                intent.putExtra("updated_item", ProfileItem.ProfileImage);
                mainActivity.sendBroadcast(intent);
                break;
            }
            // Cover upload done. The cache is cleared before setCoverPhoto, so the new cover is
            // fetched rather than served stale.
            case 11: {
                Log.d(TAG, "upload cover finished");
                ImageDownloader.getInstance().clearCache();
                if (canDoUIWork) {
                    mHeaderViewProgressBar.setVisibility(View.GONE);

                    //Force update cover and clear cache to show latest image; otherwise, holder will not be updated and do nothing if jid not changed.
                    getCoverHolder().jid = ElvavoDatabase.User.getCurrentUser();
                    setCoverPhoto();
                    dismissProgressBarIfNecessary();
                }
                Object obj = msg.obj;
                if (obj instanceof String) {
                    String filePath = (String) obj;
                    FileUtil.deleteFile(new File(filePath));
                    MediaScannerConnection.scanFile(getActivity(), new String[] { filePath }, null, null);
                }
                break;
            }
            // Cover delete done. The empty jid makes the next load show the default cover.
            case 222: {
                ImageDownloader.getInstance().clearCache();
                if (canDoUIWork) {
                    mHeaderViewProgressBar.setVisibility(View.GONE);

                    Object obj = mHeaderViewCoverPicture.getTag(R.id.TAG_IMAGE_HOLDER);
                    if (obj != null && obj instanceof ImageHolder) {
                        getCoverHolder().jid = "";// Force update cover and clear cache to show latest image; otherwise, holder will not be updated and do empty if jid not changed.
                        setCoverPhoto();
                    }
                }
                break;
            }
            // Redraws the shared bar as the average over uploads in flight. When none is in flight
            // the count is 0 and the bar shows 0.
            case 31: {
                Log.d(TAG, "handler upload progress");

                if (canDoUIWork) {
                    mUploadProgressBar.setVisibility(View.VISIBLE);
                    int count = 0;
                    if (mUploadProfileProgress != -1) {
                        count++;
                    }
                    if (mUploadCoverProgress != -1) {
                        count++;
                    }
                    if (mUploadElvavoMeProgress != -1) {
                        count++;
                    }

                    int progress = 0;
                    if (count != 0) {
                        int profileProg = mUploadProfileProgress != -1 ? mUploadProfileProgress : 0;
                        int coverProg = mUploadCoverProgress != -1 ? mUploadCoverProgress : 0;
                        int maaiimeProg = mUploadElvavoMeProgress != -1 ? mUploadElvavoMeProgress : 0;
                        // Average over the uploads in flight only, since -1 means idle. For
                        // example, profile 55, cover 100 and ElvavoMe -1 give count 2 and (55 + 100
                        // + 0) / 2 = 77, with the integer division truncating.
                        progress = (profileProg + coverProg + maaiimeProg) / count;
                    }

                    Log.d(TAG, "setting progress " + progress);
                    mUploadProgressBar.setProgress(progress);
                }
                break;
            }
            }
            return true;
        }
    }
    );


    /**
     * Hides the shared bar once no upload is in flight. Otherwise it reposts 31 so the average is
     * recomputed without the finished one.
     */
    private void dismissProgressBarIfNecessary() {
        Log.d(TAG, "dismissProgressBarIfNecessary");
        if (mUploadProgressBar != null) {
            int count = 0;
            if (mUploadProfileProgress != -1) {
                count++;
            }
            if (mUploadCoverProgress != -1) {
                count++;
            }
            if (mUploadElvavoMeProgress != -1) {
                count++;
            }

            if (count == 0) {
                mUploadProgressBar.setVisibility(View.GONE);
            } else {
                Log.d(TAG, "progressBar still in use. Count " + count);
                mHandler.sendEmptyMessage(31);
            }
        }
    }

    /**
     * Opens the image viewer for a holder that has a user type and a display type. PROFILE is
     * switched to PROFILE_FULL in place, so the holder keeps that type afterwards.
     */
    protected void showUserImage(ImageHolder holder) {
        if (holder == null || holder.userTypeStack == null || holder.userTypeStack.isEmpty() || holder.displayType == null){
            Log.e(TAG,"imageHolder is not complete!");
            return;
        }

        if(holder.displayType == ImageDownloader.DisplayType.PROFILE){
            holder.displayType = ImageDownloader.DisplayType.PROFILE_FULL;
        }

        final FragmentActivity activity = getActivity();

        if (activity != null) {
            Intent intent = new Intent();
            intent.setClass(activity, ImageAlbumActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // The holder travels under the key "009", which ImageAlbumActivity must read with the
            // same key.
            intent.putExtra("009", holder);
            startActivity(intent);
        }
    }

    /**
     * Commands matched by position to the labels in showImageSelectDialog.
     */
    private enum DialogSelect{
        SELECT_FROM_GALLERY, SELECT_FROM_CAMERA, SELECT_CANCEL, SELECT_VIEW, SELECT_DELETE
    }

    /**
     * Fills the configured credit URL. Every "[lang]" token is replaced by the stored language, or
     * by the default locale's name when none is stored. A null value becomes "", which simply
     * removes the token.
     */
    public static String getViewCrediturl () {
        String url = ApplicationClass.getInstance().getApplicationContext().getString(R.string.conf_buy_credit_url);
        String locale = PrefStore.getString("com.elvavo.application.language.string", ConfigUtils.getDefaultLocale().name());
        if (locale == null) {
            locale = "";
        }
        url = url.replaceAll("\\[lang\\]", locale);
        return url;
    }

    /**
     * Shows a reminder whose go-now button logs an analytics event and opens the credit URL in a
     * browser.
     */
    private void viewCreditInfo() {
        final FragmentActivity activity = getActivity();
        if (activity == null || !isAdded()) {
            Log.d("This fragment has been released.");
            return;
        }

        String goNowTitle = getString(R.string.ACCOUNT_GONOW);
        String content = getString(R.string.ACCOUNT_OK);
        String cancelStr = getString(R.string.CANCEL);

        AlertDialog.Builder builder = ElvavoDialogFactory.createIconTextDialogBuilder(activity, getString(R.string.reminder), content, 0);
        builder.setPositiveButton(goNowTitle, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                GoogleAnalyticsManager.getGoogleAnalyticsManager(activity).sendEvent(GoogleAnalyticsEventCatagories.Account.SingleEvents.PopupGoNow, 1);
                openBrowser(getViewCrediturl(), activity);
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(cancelStr, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    private void viewVSFCredit(String actionUrl) {
        // In-app URLs are handled by doInApp and stop here. Other URLs get the language
        // substitution and go to an ACTION_VIEW intent.
        if (ElvavoURLSpan.doInApp(actionUrl)) return;

        String locale = PrefStore.getString("com.elvavo.application.language.string", ConfigUtils.getDefaultLocale().name());
        if (locale == null)
            locale = "";

        actionUrl = actionUrl.replaceAll("\\[lang\\]", locale);
        Uri uri = Uri.parse(actionUrl);
        Intent creditIntent = new Intent(Intent.ACTION_VIEW, uri);

        // The intent starts only while the fragment is attached. A missing handler app is only
        // logged.
        if (isAdded()) {
            try {
                startActivity(creditIntent);
            } catch (ActivityNotFoundException ex) {
                Log.e(ex.toString());
            }
        }
    }

    /**
     * Static, so it can be called with just an activity. It is shown when the connection is null,
     * and its go-now button opens the credit URL.
     */
    private static void viewSomeProblemDialog(final Activity activity) {
        if (activity == null) {
            Log.d("Provided activity is null!");
            return;
        }

        String goNowTitle = activity.getString(R.string.ACCOUNT_GONOW);
        String content = activity.getString(R.string.ACCOUNT_FAILURE);
        String cancelStr = activity.getString(R.string.CANCEL);

        AlertDialog.Builder builder = ElvavoDialogFactory.createIconTextDialogBuilder(activity, activity.getString(R.string.reminder), content, 0);
        builder.setPositiveButton(goNowTitle, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                openBrowser(getViewCrediturl(), activity);
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(cancelStr, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Returns true once the intent is built without throwing, even when the activity is null and
     * nothing starts. It returns false only when parsing or starting throws.
     */
    public static boolean openBrowser(String url, Activity activity) {
        boolean returnValue = false;
        try {
            Uri uri = Uri.parse(url);
            Intent it = new Intent(Intent.ACTION_VIEW, uri);
            if (activity != null) {
                activity.startActivity(it);
            }
            returnValue = true;
        } catch (Exception ex) {
            Log.e(TAG, ex);
        }
        return returnValue;
    }

    /**
     * Picks an image from external storage. The result comes back to onActivityResult under the
     * given code, and nothing starts while the fragment is detached.
     */
    private void launchImagePickerIntent(int id){
        Intent album = new Intent(Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        album.setType("image/*");
        if (isAdded()) {
            startActivityForResult(album, id);
        }
    }

    @Override
    public void navigate() {
    }

    @Override
    public void handlePath(String actionStr) {
    }

    /**
     * Delete callbacks hold the fragment weakly. Completion posts 20 for the profile or 222 for
     * the cover, and errors post 50 with arg1 43 or 44 to hide the matching spinner.
     */
    private static class DeleteImageProgressListener implements ProgressListener {
        private boolean mIsProfileImage;
        private WeakReference<AccountFragment> mFragmentRef;

        public DeleteImageProgressListener(AccountFragment fragment, boolean isProfileImage) {
            mFragmentRef = new WeakReference<AccountFragment>(fragment);
            mIsProfileImage = isProfileImage;
        }

        @Override
        public void onProgress(long num) {
        }

        @Override
        public void onStarted(String filePath, long num) {
            Log.i(TAG, "transferStarted");
        }

        /**
         * This callback is the completion path for deletes. The image cache is cleared before the
         * reload messages are posted.
         */
        @Override
        public void onFailed(int code, String url, String localPath) {
            Log.d(TAG, "deleteUserImage Operation Success " + url);
            ImageDownloader.getInstance().clearCache();
            AccountFragment fragment = mFragmentRef.get();
            if (fragment != null) {
                final Message msg = new Message();
                if (mIsProfileImage) {
                    msg.what = 20;
                } else {
                    msg.what = 222;
                }
                final Bundle data = new Bundle();
                msg.setData(data);
                fragment.mHandler.sendMessage(msg);
            }
        }

        @Override
        public void onError(int code, String localPath) {
            Log.d(TAG, "deleteUserImage Operation Failed");
            AccountFragment fragment = mFragmentRef.get();
            if (fragment != null) {
                final Message msg = Message.obtain();
                msg.what = 50;
                final Bundle data = new Bundle();
                data.putInt("errorCode", code);
                msg.setData(data);
                msg.arg1 = mIsProfileImage ? 43 : 44;
                fragment.mHandler.sendMessage(msg);
            }
        }
    }

    /**
     * Checks the network, then requires an existing file. It shows the local file in the target
     * view with a spinner right away, then uploads it with a progress listener whose type matches.
     */
    private void uploadUserPhoto(String photoPath, boolean isProfileImage) {
        Log.d(TAG, "uploadUserPhoto");

        if (!ElvavoNetworkUtil.isNetworkConnected(ApplicationClass.getInstance())) {
            FragmentActivity activity = getActivity();
            if (activity == null) {
                Log.d("This fragment has been released from activity.");
                return;
            }

            ElvavoDialogFactory.createNoNetworkDialog(activity).show();
            return;
        }

        // A missing or empty path ends the upload with no message, for example when the editor
        // output was never written.
        if (Strings.isNullOrEmpty(photoPath) || !new File(photoPath).exists()) {
            return;
        }

        Log.i(TAG, "uploadUserPhoto");
        IElvavoConnect elvavoConnect = getElvavoServiceBinder();
        RequestType uploadType = isProfileImage ? RequestType.ProfileFull : RequestType.CoverPhoto;

        RoundedBitmapDisplayer bitmapDisplayer = new RoundedBitmapDisplayer(ImageRadius.ProfileIcon.getRadius(ApplicationClass.getInstance()));
        if (isProfileImage) {
            ImageDownloader.getInstance().displayImageFile(ImageDownloader.DisplayType.PROFILE, photoPath,
                    new ImageViewAware(mContactThumbnailLayout.mThumbnail), bitmapDisplayer);
            mContactThumbnailLayout.showProgressBar();

            elvavoConnect.uploadProfileImage(new File(photoPath), new MediaUploadProgressListener(uploadType));
        } else {
            ImageDownloader.getInstance().displayImageFile(ImageDownloader.DisplayType.COVER_PHOTO, photoPath,
                    new ImageViewAware(mHeaderViewCoverPicture), null);
            mHeaderViewProgressBar.setVisibility(View.VISIBLE);

            elvavoConnect.uploadCoverImage(new File(photoPath), new MediaUploadProgressListener(uploadType));
        }
    }

    /**
     * With network and a connection, it empties the target holder's jid to force the default
     * image, shows a spinner and requests the deletion. Completion arrives through
     * DeleteImageProgressListener.
     */
    private void deleteUserPhoto(final boolean isProfileImage) {
        Log.i(TAG, "deleteUserImage.....start...");

        if (!ElvavoNetworkUtil.isNetworkConnected(ApplicationClass.getInstance())) {
            FragmentActivity activity = getActivity();
            if (activity == null) {
                Log.d("This fragment has been released from activity.");
                return;
            }

            ElvavoDialogFactory.createNoNetworkDialog(activity).show();
            return;
        }

        IElvavoConnect elvavoConnect = ApplicationClass.getInstance().getConnection();
        if (elvavoConnect != null) {
            ProgressListener deleteListener = new DeleteImageProgressListener(this, isProfileImage);
            if (isProfileImage) {
                mProfileHolder.jid = "";// Force update and clear cache: profile thumbnail
                mContactThumbnailLayout.showProgressBar();
                setProfileImage();

                elvavoConnect.deleteProfileImage(deleteListener);
            } else {
                mCoverHolder.jid = "";// Force update and clear cache: cover image
                mHeaderViewProgressBar.setVisibility(View.VISIBLE);
                setCoverPhoto();

                elvavoConnect.deleteCoverImage(deleteListener);
            }
        }
    }

    /**
     * Re-reads every field from the database on each resume. If no status is stored, the default
     * status is shown and sent to the server quietly.
     */
    private void populateFields() {
        String status = ElvavoDatabase.UserProfile.userStatus.getString();
        if (Strings.isNullOrEmpty(status)) {
            status = getString(R.string.ss_status_state);
            changeUserStatus(status, false);
        }

        Spanned status_spanned = ElvavoEmoticonUtils.toSpannable(status, mImagerGetter13sp);
        mHeaderStatus.setText(status_spanned);
        mContentStatus.setText(status_spanned);

        // The first string is the main balance. A second one, when present, is shown as the
        // approximate local-currency amount; otherwise that text is cleared.
        String[] userBalance = RateTableManager.formatCreditAmounts(ApplicationClass.getInstance(), (float) BalanceUtils.getBalance());
        mTvBalance.setText(userBalance[0]);
        if (userBalance.length >= 2) {
            mTvBalanceLocal.setText(RateTableManager.formatApproximate(userBalance[1]));
        } else {
            mTvBalanceLocal.setText("");
        }

        String phoneNumber = ElvavoDatabase.User.getPhoneNumber();
        if (phoneNumber != null)
            mTvMyNumber.setText(PhoneUtil.formatPhoneNumber(phoneNumber,true));

        if (ElvavoDatabase.UserCredit.isAccountActive()) {
            mIvCreditActive.setImageResource(R.drawable.icon_credit_activated);
        } else {
            mIvCreditActive.setImageResource(R.drawable.icon_credit_expired);
        }

        // Verified accounts show the verified icon and, depending on configuration, the buy and
        // redeem buttons. Unverified accounts show the verify button, and the buy and redeem
        // buttons keep their earlier visibility.
        if (ElvavoDatabase.User.isVerifiedAccount()) {
            mIvAccountActive.setImageResource(R.drawable.icon_verified);
            mIvAccountActive.setVisibility(View.VISIBLE);
            mBtnVerifyAccount.setVisibility(View.GONE);

            if (ConfigUtils.isStoreMenuItemEnabled() && ConfigUtils.isBuyCreditEnabled()) {
                mBuyCreditButton.setVisibility(View.VISIBLE);
            } else {
                mBuyCreditButton.setVisibility(View.GONE);
            }

            if (ConfigUtils.isRedeemVoucherEnabled()) {
                mBtnRedeemVoucher.setVisibility(View.VISIBLE);
            }
            else {
                mBtnRedeemVoucher.setVisibility(View.GONE);
            }
        } else {
            mIvAccountActive.setVisibility(View.GONE);
            mBtnVerifyAccount.setVisibility(View.VISIBLE);
        }

        UserProfile profile = ElvavoDatabase.UserProfile.getProfile();
        String gender = profile.getSex();
        mHeaderUserName.setText(ElvavoEmoticonUtils.toSpannable(profile.getName(), mImagerGetter20sp));
        mContentUserName.setText(ElvavoEmoticonUtils.toSpannable(profile.getName(), mImagerGetter13sp));
        if ("Female".equalsIgnoreCase(gender)) {
            updateGenderButton("female");
        } else if ("Male".equalsIgnoreCase(gender)) {
            updateGenderButton("male");
        } else {
            updateGenderButton(null);
        }

        mTvBirthday.setText(profile.getBirthday());

        String email = profile.getEmail();
        // An empty email leaves the previous text unchanged. After a deletion, case 10 writes the
        // stored value instead.
        if (!Strings.isNullOrEmpty(email)) {
            mTvMyEmail.setText(email);
        }
    }

    /**
     * Each call uses a new task, so the original value it restores belongs to that request only.
     */
    private void updateProfileField(String key, String value) {
        UpdateProfileFieldTask updateProfileFieldTask = new UpdateProfileFieldTask();
        updateProfileFieldTask.setProfileField(key, value);
        updateProfileFieldTask.executeUpdate();
    }

    /**
     * Picks which progress field a listener writes. ProfileThumbnail appears only in the reset
     * branches, not in onStarted or onProgress.
     */
    public static enum RequestType {
        ProfileThumbnail,

        ProfileFull,

        CoverPhoto,

        ElvavoMeThumbnail
    }

    /**
     * Sent as the "updated_item" extra of the profile-updated broadcast to say which part changed.
     */
    public enum ProfileItem {
        ProfileImage,
        Name,
        Status
    }

    private ImageHolder getCoverHolder() {
        return mCoverHolder;
    }

    /**
     * Acts only on a timeout and marks the shared connection as disconnected. The packet error
     * must be non-null, which every caller checks or can rely on.
     */
    private static void reconnectToBackup(IElvavoPacket responsePacket) {
        if (responsePacket.getPacketError().getElvavoError() == ElvavoError.SDK_TIMEOUT) {
            ElvavoConnectImpl elvavoConnect = (ElvavoConnectImpl) ElvavoConnectImpl.getInstance();
            elvavoConnect.setConnected(false);
        }
    }

    /**
     * The list shows exactly one row, always the prebuilt mListViewContent, and the recycled view
     * argument is ignored.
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
        public View getView(int position, View arg1, ViewGroup arg2) {
            return mListViewContent;
        }

        @Override
        public int getItemViewType(int position) {
            return 0;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }
    }

    /**
     * Updates one profile field by key: it writes the new value locally first, sends the profile,
     * and restores the old value when sending fails at once or the server reports an error. Only
     * the email key changes anything; other keys send the profile unchanged.
     */
    private class UpdateProfileFieldTask implements ElvavoIQCallback {
        private String mKey = null;
        private String mUpdatedValue = null;
        private String mOriginalValue = null;

        public void setProfileField(String key, String value) {
            mKey = key;
            mUpdatedValue = value;
        }

        /**
         * Stops on a detached fragment, an empty key, a null value or no network. A null
         * connection counts as a send failure with the not-connected code.
         */
        public void executeUpdate() {
            Log.d(TAG, "UpdateProfileFieldTask executeUpdate");
            Log.d(TAG, "mKey:" + mKey);
            Log.d(TAG, "mUpdatedValue:" + mUpdatedValue);

            FragmentActivity activity = getActivity();
            if (activity == null || !isAdded()) {
                Log.d(TAG, "This fragment has been released.");
                return;
            }

            if (TextUtils.isEmpty(mKey)) {
                Log.d(TAG, "mKey is empty");
                return;
            }

            if (mUpdatedValue == null) {
                Log.d(TAG, "mUpdatedValue is null");
                return;
            }

            if (!ElvavoNetworkUtil.isNetworkConnected(ApplicationClass.getInstance())) {
                Log.d(TAG, "Network Not Available");
                ElvavoDialogFactory.createNoNetworkDialog(activity).show();
                return;
            }

            UserProfile updatedProfile = prepareUpdatedProfile();
            IElvavoConnect connect = ApplicationClass.getInstance().getConnection();
            int result;
            if (connect == null) {
                result = ElvavoError.NOT_CONNECTED_SERVER.getCode();
            } else {
                result = connect.updateUserProfile(updatedProfile, this);
            }

            // An immediate failure restores the old value, closes the email dialog and shows the
            // connection dialog. Success only shows the progress dialog until the callback
            // arrives.
            if (ElvavoError.NO_ERROR.getCode() != result) {
                recoverOriginalValue();
                onSendRequestFailure();
                AlertDialog.Builder builder = ElvavoDialogFactory.createOkDialogBuilder(activity, R.string.ERROR, R.string.CONNECTION_REQUIRED_MESSAGE);
                if (builder != null) {
                    builder.create().show();
                }
            } else {
                onSendRequestSuccess();
            }
        }

        @Override
        public void onIQResultForId(String packetId, ElvavoIQ response) {
            Log.d(TAG, "UpdateProfileFieldTask executeUpdate complete");
            Log.d(TAG, "mKey:" + mKey);
            Log.d(TAG, "mUpdatedValue:" + mUpdatedValue);
            // For email, message 10 redraws the row from the stored value and dismisses the
            // progress dialog.
            if (mKey.equals("com.elvavo.user.profile.email")) {
                mHandler.sendEmptyMessage(10);
            }
        }

        @Override
        public void onIQError(ElvavoIQ response) {
            Log.d(TAG, "UpdateProfileFieldTask executeUpdate error");
            Log.d(TAG, "mKey:" + mKey);
            Log.d(TAG, "mUpdatedValue:" + mUpdatedValue);
            // The old value is restored before message 10, so the row shows the restored address.
            // A non-null response also posts 30 with the server's error code.
            recoverOriginalValue();
            if (mKey.equals("com.elvavo.user.profile.email")) {
                mHandler.sendEmptyMessage(10);
            }

            if (response != null) {
                if (response.getPacketError() != null
                        && response.getPacketError().getElvavoError() == ElvavoError.SDK_TIMEOUT) {
                    // Reconnect to the backup environment when the request times out.
                    reconnectToBackup(response);
                }
                if (response.getError() != null) {
                    Log.e("error", response.getError().toString());
                }
                ElvavoPacketError error = response.getPacketError();
                Message msg = new Message();
                msg.what = 30;
                Bundle bd = new Bundle();
                bd.putInt("errorCode", error.getErrorCode());
                msg.setData(bd);
                mHandler.sendMessage(msg);
            }
        }

        /**
         * Remembers the stored email, writes the new one into both the profile object and the
         * stored preference, and returns the profile to send.
         */
        private UserProfile prepareUpdatedProfile() {
            Log.d(TAG, "UpdateProfileFieldTask prepareUpdatedProfile");
            UserProfile updatedProfile = ElvavoDatabase.UserProfile.getProfile();
            if (mKey.equals("com.elvavo.user.profile.email")) {
                Log.d(TAG, mKey + ", Update from " + mOriginalValue + " to " + mUpdatedValue);
                mOriginalValue = updatedProfile.getEmail();
                updatedProfile.setEmail(mUpdatedValue);
                ElvavoDatabase.UserProfile.profileEmail.setString(mUpdatedValue);
            }
            return updatedProfile;
        }

        /**
         * Puts back the email saved by prepareUpdatedProfile. It is a no-op for other keys.
         */
        private void recoverOriginalValue() {
            if (mKey.equals("com.elvavo.user.profile.email")) {
                ElvavoDatabase.UserProfile.profileEmail.setString(mOriginalValue);
            }
        }

        private void onSendRequestSuccess() {
            if (elvavoProgressDialog != null && !elvavoProgressDialog.isShowing()) {
                elvavoProgressDialog.showProgress();
            }
        }

        /**
         * For email, closes and forgets the dialog and its button, so later watchers do not act on
         * them.
         */
        private void onSendRequestFailure() {
            if (mKey.equals("com.elvavo.user.profile.email")) {
                if (mEmailInputDialog != null) {
                    mEmailInputDialog.dismiss();
                    mEmailInputDialog = null;
                }
                mEmailDialogOkButton = null;
            }
        }
    }

    /**
     * Receives the permission result broadcast. A missing code reads as -1 and a missing grant
     * flag as false, so either case starts nothing. Granted codes 401 to 405 start the matching
     * gallery, camera or ElvavoMe flow.
     */
    private BroadcastReceiver mPermissionResultReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            int requestCode = intent.getIntExtra("com.elvavo.elvavo.broadcast.extra.request_code", -1);
            boolean permissionsGranted = intent.getBooleanExtra("com.elvavo.elvavo.broadcast.extra.permissions_result", false);
            if(permissionsGranted){
                switch(requestCode){
                    // Both gallery codes go to the same launcher, because mForProfile, set when
                    // the dialog opened, already records the target.
                    case 401:
                    case 403:
                        startGalleryActivity();
                        break;
                    case 402:
                        startCameraActivity(true);
                        break;
                    case 404:
                        startCameraActivity(false);
                        break;
                    case 405:
                        startElvavoMeActivity();
                        break;

                }
            }
        }
    };

}
