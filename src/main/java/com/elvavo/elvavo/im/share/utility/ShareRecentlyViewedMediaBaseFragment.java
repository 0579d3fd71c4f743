/*
 * Base list fragment that inflates the shared media list layout and hands its spinner and
 * empty-result label to subclasses, which load and show the list themselves. It adds no scrolling,
 * paging or query handling. Beyond inflation, its only behaviour is hiding the soft keyboard each
 * time the fragment resumes, when some view in the activity holds focus.
 */
package com.elvavo.elvavo.im.share.utility;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elvavo.Log;
import com.elvavo.elvavo.R;

abstract public class ShareRecentlyViewedMediaBaseFragment extends ListFragment {

    protected ProgressBar progressBar;
    protected TextView noResultView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.debug("ShareRecentlyViewedMediaBaseFragment", "onCreateView");

        View rootView = inflater.inflate(R.layout.youtube_mostviewed, container, false);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressbar);
        noResultView = (TextView) rootView.findViewById(R.id.tv_no_result);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        hideKeyboard();
    }

    private void hideKeyboard() {
        // Needs an attached activity; HIDE_NOT_ALWAYS leaves a keyboard that was shown forcibly.
        if (getActivity().getCurrentFocus() != null) {
            InputMethodManager inputMethodManager = (InputMethodManager)
                    getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(getActivity().getCurrentFocus()
                    .getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }
}
