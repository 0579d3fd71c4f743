/*
 * Shows a survey web page in a non-cancelable dialog. Each instance registers a weak reference in
 * a static list and builds its views in init. onStart stretches the window and checks whether
 * surveys are enabled. If they are, it loads a plain or a call survey URL, depending on whether a
 * CallReport was given; otherwise it dismisses. The dismiss listener unregisters the reference and
 * nulls the view fields, so WebView and button callbacks that arrive later find nulls and do
 * nothing. dismissAllDialog walks the static list to close every instance that is still reachable.
 */
package com.elvavo.elvavo.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elvavo.Log;
import com.elvavo.database.ElvavoDatabase;
import com.elvavo.elvavo.R;
import com.elvavo.elvavo.call.CallReport;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Full-screen dialog that shows a survey page in a WebView.
 */
public class ElvavoSurveyDialog extends Dialog {

    /**
     * Weak references keep this list from holding dialogs alive. Entries leave through the dismiss
     * listener or, once cleared by the collector, through dismissAllDialog.
     */
    private final static List<WeakReference<ElvavoSurveyDialog>> INSTANCE_LIST = new ArrayList<WeakReference<ElvavoSurveyDialog>>();

    private final ElvavoSurveyUtil.SurveyType mSurveyType;
    private final CallReport mCallReport;
    /**
     * This one reference object is both added and later removed. WeakReference compares by
     * identity, so removal only works with this exact object.
     */
    private final WeakReference<ElvavoSurveyDialog> mThisDialogRef;

    private WebView mWebView;
    private ProgressBar mWebViewProgressBar;
    private ImageButton mWebViewRefreshBtn;
    private ImageButton mCloseBtn;
    private TextView mTitle;

    public ElvavoSurveyDialog(Context context, ElvavoSurveyUtil.SurveyType surveyType) {
        super(context, R.style.Theme_CustomDialog);

        // The call and Log types are meant to come with a CallReport. Here they only trigger a wtf
        // log, and construction goes on with mCallReport null, so loadSurvey falls back to
        // getSurveyUrl.
        switch (surveyType) {
            case CallOffnet:
            case CallOnnet:
            case Log:
                Log.wtf("Call ElvavoSurveyDialog with CallReport instead! - Sam");
                break;
            default:
                break;
        }

        mSurveyType = surveyType;
        mCallReport = null;
        mThisDialogRef = new WeakReference<>(this);
        INSTANCE_LIST.add(mThisDialogRef);
        init();
    }

    public ElvavoSurveyDialog(Context context, ElvavoSurveyUtil.SurveyType surveyType, CallReport callReport) {
        super(context, R.style.Theme_CustomDialog);
        mSurveyType = surveyType;
        mCallReport = callReport;
        mThisDialogRef = new WeakReference<>(this);
        INSTANCE_LIST.add(mThisDialogRef);
        init();
    }

    @SuppressLint("SetJavaScriptEnabled")
    public final void init() {
        // The no-title feature has to be requested before setContentView, as Android requires
        // window features to be set before content is added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Back presses and outside touches do not close the dialog; only the close button or an
        // explicit dismiss does.
        this.setCancelable(false);

        super.setContentView(R.layout.survey_dialog);

        mTitle = (TextView) this.findViewById(R.id.survey_title);

        mWebViewProgressBar = (ProgressBar) this.findViewById(R.id.survey_webview_progress);
        mWebView = (WebView) this.findViewById(R.id.survey_webview);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int newProgress) {
                // The null check is needed because the dismiss listener clears this field while
                // page loads may still report progress. At 100 the bar is hidden; any lower value
                // shows it at that progress.
                if (mWebViewProgressBar != null) {
                    if (newProgress == 100) {
                        mWebViewProgressBar.setVisibility(View.GONE);
                    } else {
                        mWebViewProgressBar.setVisibility(View.VISIBLE);
                        mWebViewProgressBar.setProgress(newProgress);
                    }
                }
            }
        });
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // The page's own title replaces the header text once each load finishes.
                if (mTitle != null) {
                    mTitle.setText(view.getTitle());
                }
            }
        });

        mWebViewRefreshBtn = (ImageButton) this.findViewById(R.id.survey_refresh_btn);
        mWebViewRefreshBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (mWebView != null) {
                    mWebView.reload();
                }
            }
        });

        mCloseBtn = (ImageButton) this.findViewById(R.id.survey_close_btn);
        mCloseBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ElvavoSurveyDialog.this.dismiss();
            }
        });

        this.setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Dropping the entry here keeps dismissAllDialog from touching dialogs that are
                // already closed.
                INSTANCE_LIST.remove(mThisDialogRef);
                if (mWebView != null) {
                    // Stops any load still running before the reference is dropped, so no further
                    // page callbacks are driven by this dialog.
                    mWebView.stopLoading();
                    mWebView = null;
                }
                if (mWebViewProgressBar != null) {
                    mWebViewProgressBar = null;
                }
                if (mWebViewRefreshBtn != null) {
                    mWebViewRefreshBtn.setOnClickListener(null);
                    mWebViewRefreshBtn = null;
                }
                if (mCloseBtn != null) {
                    mCloseBtn.setOnClickListener(null);
                    mCloseBtn = null;
                }
                if (mTitle != null) {
                    mTitle = null;
                }

                // The listener removes itself, which drops the dialog's last link to this
                // anonymous object.
                ElvavoSurveyDialog.this.setOnDismissListener(null);
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();

        // Copies the current window attributes so that only width and height change. This is done
        // in onStart, after the window exists, to make the dialog fill the screen.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(lp);

        // Checked on each start, so a dialog created while surveys were enabled still closes
        // itself if they are disabled later.
        if (ElvavoDatabase.Survey.isEnabled()) {
            loadSurvey();
        } else {
            Log.w("Survey is not enabled. Why showing this?");
            dismiss();
        }
    }

    private void loadSurvey() {
        String url;
        // The constructor used decides which URL builder runs: without a CallReport only the base
        // survey URL with user and device fields is loaded.
        if (mCallReport == null) {
            url = ElvavoSurveyUtil.getSurveyUrl(mSurveyType);
        } else {
            url = ElvavoSurveyUtil.getCallSurveyUrl(mSurveyType, mCallReport);
        }

        mWebView.loadUrl(url);
    }

    @Override
    public void onBackPressed() {
        if (mWebView != null) {
            // Back steps through the WebView history. On the first page it does nothing, and the
            // dialog stays open.
            if (mWebView.canGoBack()) {
                mWebView.goBack();
            } else {
                Log.d("This is the last page.");
            }
        }
    }

    /**
     * Dismiss all dialog instance currently active.
     */
    public static void dismissAllDialog() {
        // An explicit iterator lets references that have already been cleared be removed during
        // the loop. Live entries are left for each dialog's dismiss listener to remove.
        for (Iterator<WeakReference<ElvavoSurveyDialog>> itr = INSTANCE_LIST.iterator(); itr.hasNext(); ) {
            WeakReference<ElvavoSurveyDialog> ref = itr.next();
            ElvavoSurveyDialog d = ref.get();
            if (d == null) {
                itr.remove();
            } else {
                d.dismiss();
            }
        }
    }

}
