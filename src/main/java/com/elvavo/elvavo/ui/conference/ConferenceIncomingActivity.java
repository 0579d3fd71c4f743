/*
 * Shows a full-screen incoming conference call over the lock screen and hands the answer and
 * hang-up choices to a conference presenter. onCreate reads the room id, binds the widgets, then
 * builds the presenter around an inner view object and fetches the conference session from it;
 * with no session the screen closes. Button clicks go to the presenter, and the presenter reports
 * back through the inner view. Those callbacks set the title and caller image, open the
 * ongoing-call screen on answer, or broadcast an end-call event and close the screen on error.
 */
package com.elvavo.elvavo.ui.conference;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.m800.sdk.conference.IM800ConferenceSession;
import com.m800.sdk.conference.M800ConferenceError;
import com.elvavo.elvavo.R;
import com.elvavo.elvavo.call.helper.CallHelper;
import com.elvavo.elvavo.main.BaseActivity;
import com.elvavo.elvavo.ui.conference.presenter.ConferenceCallPresenterImpl;
import com.elvavo.elvavo.ui.conference.view.ConferenceIncomingView;
import com.elvavo.elvavo.utils.media.image.ImageDownloader;
import com.elvavo.elvavo.utils.media.image.ImageRadius;
import com.elvavo.elvavo.utils.media.image.ElvavoRoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.BitmapDisplayer;

public class ConferenceIncomingActivity extends BaseActivity implements View.OnClickListener {
    private static final String logTag = "ConferenceIncomingActivity";

    private ConferenceCallPresenterImpl presenter;
    private ConferenceCallIncomingView incomingView;

    private String roomId;

    private IM800ConferenceSession session;

    private ViewGroup endCallButton;
    private ViewGroup answerCallButton;
    private ViewGroup callingControl;
    private ViewGroup answeringControl;
    private ImageView directionIcon;
    private ImageView groupCallIcon;
    private ImageView addIcon;
    private ImageView editIcon;
    private ImageView groupImage;
    private TextView nameText;
    private TextView statusText;
    private TextView groupCountText;
    private ImageDownloader imageDownloader;
    private BitmapDisplayer iconDisplayer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // These flags let the call screen appear over the keyguard, wake the display and keep it
        // on, so an incoming call is visible on a locked device.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.conference_call_incoming);
        // The same extra key is used when launching the ongoing screen in openOngoingActivity, so
        // both screens address the same room.
        roomId = getIntent().getStringExtra("IM800ChatRoom.RoomId");
        // Rounded displayer sized for the incoming conference icon; showCaller uses it when it
        // downloads the caller image.
        iconDisplayer = new ElvavoRoundedBitmapDisplayer(ImageRadius.InComingConfIcon.getRadius(this));

        imageDownloader = ImageDownloader.getInstance();
        // Widgets are bound before the presenter is attached, so the inner view's callbacks, which
        // write to these widgets, find them assigned.
        initViews();
        initPresenter();

        // session is only set by initPresenter; without one there is nothing to answer, so the
        // activity finishes at once.
        if (session == null) {
            finish();
            return;
        }
    }

    private void initViews() {
        endCallButton = (ViewGroup) findViewById(R.id.rl_btn_end_call);
        answerCallButton = (ViewGroup) findViewById(R.id.rl_btn_answercall);
        nameText = (TextView) findViewById(R.id.tv_name);
        directionIcon = (ImageView) findViewById(R.id.iv_call_direction);
        statusText = (TextView) findViewById(R.id.tv_status_text);
        groupCallIcon = (ImageView) findViewById(R.id.iv_group_call_icon);
        groupCountText = (TextView) findViewById(R.id.tv_group_count);
        addIcon = (ImageView) findViewById(R.id.iv_add);
        editIcon = (ImageView) findViewById(R.id.iv_edit);
        callingControl = (ViewGroup) findViewById(R.id.ll_calling_control);
        answeringControl = (ViewGroup) findViewById(R.id.ll_answering_control);
        addIcon = (ImageView) findViewById(R.id.iv_add);
        groupImage = (ImageView) findViewById(R.id.iv_group_image);

        // Starting state: group details are hidden, the calling controls are shown and the add and
        // edit icons are dimmed to half opacity.
        groupCallIcon.setVisibility(View.GONE);
        groupCountText.setVisibility(View.GONE);
        callingControl.setVisibility(View.VISIBLE);
        answeringControl.setVisibility(View.GONE);
        addIcon.setAlpha(0.5f);
        addIcon.setVisibility(View.VISIBLE);
        editIcon.setAlpha(0.5f);
        editIcon.setVisibility(View.VISIBLE);

        endCallButton.setOnClickListener(this);
        answerCallButton.setOnClickListener(this);
        directionIcon.setImageResource(R.drawable.icon_calling_big_white_in);
        statusText.setText(R.string.conf_status_calling);

    }

    private void initPresenter() {
        // Destroys any earlier presenter before a new one replaces it; on the first call presenter
        // is still null and nothing happens.
        releasePresenter();
        incomingView = new ConferenceCallIncomingView();
        // The presenter gets the room id, the inner view that receives its callbacks, and the
        // connection object from BaseActivity.
        presenter = new ConferenceCallPresenterImpl(this, roomId, incomingView, getConnectMassMarket());
        presenter.attach();
        session = presenter.fetchConferenceSession();
    }

    private void releasePresenter() {
        if (presenter != null) {
            presenter.destroy();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        presenter.destroy();
    }

    //Implementation of View.OnClickListener interface
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_btn_end_call:
                presenter.hangUp();
                break;

            case R.id.rl_btn_answercall:
                // The presenter is destroyed right after accepting; the ongoing screen is opened
                // from onAnswer in the inner view, not here.
                presenter.acceptCall();
                presenter.destroy();
                break;
        }
    }

    private void openOngoingActivity() {
        // Without a connection only a toast is shown and no ongoing screen starts; the caller in
        // onAnswer still finishes this activity.
        if (!getConnectMassMarket().isConnected()) {
            showConnectionRequired();
            return;
        }

        Intent intent = new Intent();
        intent.setClass(this, ConferenceOngoingActivity.class);
        Bundle extras = new Bundle();
        extras.putString("IM800ChatRoom.RoomId", roomId);
        intent.putExtras(extras);
        // Started for a result with request code 1009, carrying the room id in the extras bundle.
        startActivityForResult(intent, 1009);
    }

    private void showConnectionRequired() {
        Toast.makeText(this, getString(R.string.CONNECTION_REQUIRED_MESSAGE), Toast.LENGTH_LONG).show();
    }

    /**
     * Receives presenter callbacks and applies them to this activity's widgets and lifecycle,
     * through the enclosing activity's fields and methods.
     */
    private class ConferenceCallIncomingView extends ConferenceIncomingView {

        @Override
        public void onConferenceError(int callType, M800ConferenceError error) {
            // Logs the call result and destroys the presenter. It then sends a local broadcast
            // carrying the end-call state so local listeners for this action learn the call ended,
            // and finishes with RESULT_CANCELED.
            presenter.logCallResult(getConnectMassMarket());
            presenter.destroy();
            Intent localIntent = new Intent("action_conference_call_event");
            localIntent.putExtra("action_back_to_conference", CallHelper.CONFERENCE_STATE.Conference_End_Call.toString());
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(localIntent);

            Intent intent = new Intent();
            setResult(RESULT_CANCELED, intent);
            finish();
        }

        @Override
        public void showTitle(String title) {
            nameText.setText(title);
        }

        @Override
        public void onAnswer() {
            openOngoingActivity();
            finish();
        }
        @Override
        public void showCaller(String imageUri, int defaultId) {
            // A null URI falls back to the default resource directly; otherwise the downloader
            // shows the image with the rounded displayer and is also given defaultId.
            if(imageUri != null){
                imageDownloader.display(imageUri, groupImage, true, iconDisplayer, defaultId, -1.0);
            }else{
                groupImage.setImageResource(defaultId);
            }
        }


    }
}
