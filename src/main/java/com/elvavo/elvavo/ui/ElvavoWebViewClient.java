/*
 * Web view client for an in-app page that shows a loading view until the page is done. The loading
 * view is hidden when a page finishes, or by a 30-second timer started in the constructor, whose
 * task posts to hideHandler so the view is changed on the constructing thread's looper;
 * cancelTimer stops that fallback. Web and mailto links open in an outside app through the
 * fragment, and D-pad left and right move back and forward in history.
 */
package com.elvavo.elvavo.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.elvavo.Log;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

public class ElvavoWebViewClient extends WebViewClient
{
	private static final String logTag = ElvavoWebViewClient.class.getSimpleName();

	/**
	 * Must be the same WebView this client is set on; shouldOverrideKeyEvent uses it for history
	 * moves.
	 */
	private WebView webView;
	private View loadingView;
	@SuppressWarnings("unused")
	private boolean pageLoaded;
	/**
	 * Weak so the client does not keep a destroyed fragment alive; getActiveFragment checks it
	 * before use.
	 */
	private WeakReference<Fragment> fragmentRef;

	private Timer timeoutTimer;

	/**
	 * Created with the constructing thread's looper; the timer fires on its own thread, so it
	 * posts here instead of touching the view directly.
	 */
	private Handler hideHandler = new Handler(new Handler.Callback()
	{
		@Override
		public boolean handleMessage(Message msg)
		{
			hideLoadingView();
			return true;
		}
	});

	public ElvavoWebViewClient(WebView webView, View loadingView, Fragment activeFragment)
	{
		this.webView = webView;
		this.loadingView = loadingView;
		this.fragmentRef = new WeakReference<Fragment>(activeFragment);

		TimerTask timerTask = new TimerTask()
		{
			@Override
			public void run()
			{
				Log.d(logTag, "TimerTask start work");
				// Cleared before posting so a later cancelTimer call finds nothing to cancel.
				timeoutTimer = null;
				hideHandler.obtainMessage(1).sendToTarget();
			}
		};

		timeoutTimer = new Timer();
		timeoutTimer.schedule(timerTask, 30000);
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url)
	{
		// Returning false lets the WebView load the URL itself.
		if (url == null)
		{
			return false;
		}
		// Matching URLs open in an outside app; a URL ending in pagenotfound stays in the WebView.
		if ((url.startsWith("https://") || url.startsWith("http://") || url.startsWith("mailto:")) &&
						!url.endsWith("pagenotfound"))
		{
			try
			{
				Fragment fragment = getActiveFragment();
				if (fragment != null)
				{
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					fragment.startActivity(intent);
					// True stops the WebView from loading the URL, since an outside app handles
					// it.
					return true;
				}
			}
			catch (Exception ignored)
			{
				// If starting the activity fails, for example with no app for the intent, the
				// WebView loads the URL instead.
				Log.d(logTag, "", ignored);
				return false;
			}
		}
		return false;

	}

	@Override
	public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event)
	{
		if (webView == null)
		{
			return false;
		}

		int keyCode = event.getKeyCode();
		// Left and right move through history only when there is a page to move to; otherwise the
		// key goes to the page.
		if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT && webView.canGoBack())
		{
			webView.goBack();
			return true;
		}
		else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && webView.canGoForward())
		{
			webView.goForward();
			return true;
		}
		else
		{
			return false;
		}

	}

	@Override
	public void onPageFinished(WebView view, String url)
	{
		super.onPageFinished(view, url);
		pageLoaded = true;
		hideLoadingView();
		Log.d(logTag, "Page loaded");
	}

	@Override
	public void onLoadResource(WebView view, String url)
	{
		super.onLoadResource(view, url);
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon)
	{
		super.onPageStarted(view, url, favicon);
		pageLoaded = false;
		Log.d(logTag, "Page loading");
	}

	private void hideLoadingView()
	{
		// Hide loading view
		if (loadingView != null)
		{
			loadingView.setVisibility(View.GONE);
		}
	}

	/**
	 * Copied to a local first because the timer task may set the field to null from its own thread
	 * meanwhile.
	 */
	public void cancelTimer()
	{
		Log.d(logTag, "terminateTimer");
		Timer timer = timeoutTimer;
		if (timer != null)
		{
			timer.cancel();
			timeoutTimer = null;
		}
	}

	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
	{
		Log.d(logTag, description);
		super.onReceivedError(view, errorCode, description, failingUrl);
	}

	/**
	 * Returns null when the fragment was collected, is not attached to an activity, or its
	 * activity is finishing, so no intent is started from a closing screen.
	 */
	private Fragment getActiveFragment() {
		Fragment fragment = this.fragmentRef.get();
		Activity activity = fragment == null ? null : fragment.getActivity();

		if (activity == null || activity.isFinishing()) {
			return null;
		} else {
			return fragment;
		}
	}

}
