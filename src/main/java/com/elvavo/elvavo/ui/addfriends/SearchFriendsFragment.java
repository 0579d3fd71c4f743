/*
 * Runs the screen for finding a friend by phone number or PIN, either typed in or read from a
 * scanned QR code, and shows the user's own PIN, which is read from the database on an IO thread.
 * Searches go to a SearchFriendHelper that is created in onAttach and released in onDetach. The
 * helper reports back through the ISearchCallback methods. Except for onSearching, those callbacks
 * post their UI work to the fragment's Handler, re-enable the find button, hide the progress
 * dialog and then show an error dialog or open the found user. The Rx subscription lives from
 * onCreate to onDestroy, while view references are cleared in onDestroyView.
 */
package com.elvavo.elvavo.ui.addfriends;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.elvavo.Log;
import com.elvavo.database.ElvavoDatabase;
import com.elvavo.elvavo.R;
import com.elvavo.elvavo.dialog.ElvavoDialogFactory;
import com.elvavo.elvavo.dialog.ElvavoProgressDialog;
import com.elvavo.elvavo.ui.fragmentbase.ElvavoFragmentBase;
import com.elvavo.elvavo.utils.ConfigUtils;
import com.elvavo.elvavo.utils.NavigationHelper;
import com.elvavo.elvavo.utils.QrCodeUtils;
import com.elvavo.elvavo.utils.SearchFriendHelper;
import com.elvavo.elvavo.utils.ToastUtil;
import com.elvavo.management.messages.dto.UserDetails;

import java.util.concurrent.Callable;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class SearchFriendsFragment extends ElvavoFragmentBase implements SearchFriendHelper.ISearchCallback {
    private static final String logTag = "SearchFriendsFragment";
    /**
     * One dialog instance is reused for every search. The show and hide helpers check isShowing,
     * so repeated calls neither stack dialogs nor dismiss one that is not shown.
     */
    private ElvavoProgressDialog progressDialog = new ElvavoProgressDialog();

    private View findButton;
    private View scanQrButton;
    private TextView pinText;
    private EditText phoneOrPinInput;
    private InputMethodManager inputMethodManager;
    private SearchFriendHelper searchHelper;
    private CompositeSubscription subscriptions;

    /**
     * A no-argument Handler is bound to the looper of the thread that constructs the fragment. The
     * search callbacks post to it so their view and dialog work runs there.
     */
    protected Handler handler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.debug(logTag, "onCreate");

        // Created here rather than with the view, so a single container outlives view recreation
        // and is cancelled only in onDestroy.
        subscriptions = new CompositeSubscription();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.debug(logTag, "onCreateView");

        View view = inflater.inflate(R.layout.search_friends, container, false);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.debug(logTag, "onViewCreated");

        initViews(view);

        // Load the user's own PIN in the background and show it on the main thread
        Subscription subscription = Observable
            .fromCallable(new Callable<String>() {
                @Override
                public String call() throws Exception {
                    return loadPin();
                }

                public String loadPin() {
                    return ElvavoDatabase.User.getPin();
                }
            })
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new Action1<String>() {
                @Override
                public void call(String s) {
                    applyPin(s);
                }

                public void applyPin(String pin) {
                    // The subscription is not cancelled in onDestroyView, so the PIN can arrive
                    // after pinText has been nulled. An empty PIN leaves the layout's own text in
                    // place.
                    if (!TextUtils.isEmpty(pin) && pinText != null) {
                        pinText.setText(pin);
                    }
                }
            });
        // Adding the subscription lets onDestroy stop PIN delivery once the fragment is gone.
        subscriptions.add(subscription);
    }

    @Override
    public void onDetach() {
        super.onDetach();

        searchHelper.release();
        // Nulling the helper is what the null checks in searchFriend's caller paths and
        // onUserFound rely on when a posted callback runs after detach.
        searchHelper = null;
    }

    @Override
    public void onPause() {
        // Runs before super.onPause so the keyboard is hidden while the input still has its window
        // token.
        hideKeyboard();
        super.onPause();
        Log.debug(logTag, "onPause");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.debug(logTag, "onDestroyView");

        findButton.setOnClickListener(null);
        findButton = null;
        scanQrButton.setOnClickListener(null);
        scanQrButton = null;
        pinText = null;
        inputMethodManager = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.debug(logTag, "onDestroy");

        subscriptions.unsubscribe();

        // Dismisses a dialog left open by a search that never reported back.
        hideProgressDialog();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Releases any helper still held from an earlier attach, so only one helper at a time has
        // this fragment as its callback.
        if (searchHelper != null) {
            searchHelper.release();
            searchHelper = null;
        }
        searchHelper = new SearchFriendHelper(getContext());
        searchHelper.setCallback(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A null result leaves the screen unchanged. A scanned add-friend link becomes a search,
        // and other valid scan URIs are opened instead.
        Uri result = QrCodeUtils.getScanResult(requestCode, resultCode, data);

        if (result != null) {
            if (QrCodeUtils.isAddFriendLink(getContext(), result)) {
                String userId = result.getQueryParameter("link");
                String pin = QrCodeUtils.extractPin(userId);

                if (!TextUtils.isEmpty(pin)) {
                    // The user's own PIN comes first, matching the argument order of a manual
                    // search from the input field.
                    searchHelper.findFriend(pinText.getText().toString(), pin);
                } else {
                    ToastUtil.showToastWithDuration(getContext(), "Invalid pin: " + pin, Toast.LENGTH_SHORT);
                }
            } else if (QrCodeUtils.isValidScanUri(result)) {
                NavigationHelper.openUri(getContext(), result);
            }
        }
    }

    private void showProgressDialog() {
        if (!progressDialog.isShowing()) {
            // The fragment manager is set on every show because the same dialog object is reused
            // across searches.
            progressDialog.setFragmentManager(getFragmentManager());
            progressDialog.setMessageRes(R.string.PLEASE_WAIT);
            progressDialog.showProgress();
        }
    }

    private void hideProgressDialog() {
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    public void initViews(View view) {
        phoneOrPinInput = (EditText) view.findViewById(R.id.phone_or_pin_input);
        phoneOrPinInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the IME "done" action starts a search. Other actions return false so the
                // default editor handling still runs.
                boolean result = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    searchFriend(pinText.getText().toString(), phoneOrPinInput.getText().toString());
                    result = true;
                }
                return result;
            }
        });

        inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Forces the keyboard open as soon as the views are built and gives the input focus.
        inputMethodManager.toggleSoftInputFromWindow(phoneOrPinInput.getWindowToken(),
                InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
        phoneOrPinInput.requestFocusFromTouch();

        phoneOrPinInput.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (inputMethodManager != null)
                        inputMethodManager.toggleSoftInputFromWindow(phoneOrPinInput.getWindowToken(),
                                InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
                    v.requestFocusFromTouch();
                }
                // Returning false lets the EditText still process the touch, for example cursor
                // placement, after the keyboard is toggled.
                return false;
            }
        });

        pinText = (TextView) view.findViewById(R.id.tv_pin);

        findButton = view.findViewById(R.id.btn_find);
        findButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                searchFriend(pinText.getText().toString(), phoneOrPinInput.getText().toString());
            }
        });

        scanQrButton = view.findViewById(R.id.btn_scan_qr_code);
        scanQrButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startQrScan();
            }
        });
        // When profile QR codes are disabled in config, the scan button is hidden, so only typed
        // searches are possible.
        if (!ConfigUtils.isProfileQrCodeEnabled()) {
            scanQrButton.setVisibility(View.GONE);
        }
    }

    protected void setFindButtonEnabled(final boolean enabled) {
        // Callbacks can run after onDestroyView has nulled findButton, so the call becomes a no-op
        // then.
        if (findButton != null) {
            findButton.setEnabled(enabled);
        }
    }

    protected void searchFriend(String myPin, String phoneOrPin) {
        // Blocks searches once the fragment is detached, since searchHelper is null after
        // onDetach.
        if (getActivity() != null && isAdded()) {
            hideKeyboard();
            searchHelper.findFriend(myPin, phoneOrPin);
        } else {
            Log.warn("This fragment has been released.");
        }
    }

    private void startQrScan() {
        QrCodeUtils.startScan(this);
    }

    private void hideKeyboard() {
        // onDestroyView nulls the manager, so it is fetched again from the activity when one is
        // attached.
        if (inputMethodManager == null && getActivity() != null) {
            inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        }

        if (inputMethodManager != null) {
            inputMethodManager.hideSoftInputFromWindow(phoneOrPinInput.getWindowToken(), 0);
        }

        phoneOrPinInput.clearFocus();
    }

    @Override
    public void onStatus(final int status) {
        // Posting moves the UI work onto the handler's thread whatever thread the helper reports
        // from.
        handler.post(new Runnable() {
            @Override
            public void run() {
                setFindButtonEnabled(true);
                hideProgressDialog();
                final FragmentActivity activity = getActivity();
                // Dialogs are shown only while an activity is attached and not finishing, because
                // a dialog cannot be attached to a finishing window.
                if (activity != null && !activity.isFinishing()) {
                    Dialog errorDialog = ElvavoDialogFactory.createErrorDialog(activity, status);
                    if (errorDialog != null) {
                        errorDialog.show();
                    }
                }
            }
        });
    }

    @Override
    public void onError(final int msgCode, final int tittleCode, final int messageCode) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                setFindButtonEnabled(true);
                hideProgressDialog();
                final FragmentActivity activity = getActivity();
                if (activity != null && !activity.isFinishing()) {
                    // Only the title and message codes build this dialog, and it has no extra
                    // listener.
                    Dialog dialog = SearchFriendHelper.createDialog(activity, tittleCode, messageCode, null);
                    if (dialog != null) {
                        dialog.show();
                    }
                }
            }
        });
    }

    @Override
    public void onSearching() {
        setFindButtonEnabled(false);
        showProgressDialog();
    }

    @Override
    public void onUserFound(final UserDetails user) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                setFindButtonEnabled(true);
                hideProgressDialog();
                // The helper may have been released by onDetach before this posted runnable runs.
                if (searchHelper != null) {
                    searchHelper.openFoundUser(user);
                }
            }
        });
    }
}
