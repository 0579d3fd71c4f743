/*
 * Abstract WebView that fetches promotional banner HTML on a background thread and shows it
 * inline. initialize configures the view, resets the load flags, bumps a generation counter and
 * calls loadContent, which starts one loader thread. That thread fills language, country and app
 * id into the URL template, downloads the page, and posts message 120 with the HTML or 110 on
 * failure, tagged with the generation so results of a superseded load are dropped. The handler
 * loads the HTML, and a finished page posts 100 to make the view visible. Subclasses supply the
 * WebViewClient and the reaction to missing content.
 */
package com.elvavo.elvavo.store.fragment.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.common.base.Strings;
import com.m800.sdk.M800SDK;
import com.elvavo.Log;
import com.elvavo.connect.impl.ClientPreferences;
import com.elvavo.database.ElvavoDatabase;
import com.elvavo.elvavo.im.json.ElvavoURLSpan;
import com.elvavo.elvavo.main.ApplicationClass;
import com.thefinestartist.finestwebview.FinestWebView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;

@SuppressWarnings("UnusedDeclaration")
public abstract class PromotionView extends WebView {
	private static final String TAG = PromotionView.class.getSimpleName();
	/**
	 * Set when HTML is handed to the WebView and cleared once the page finishes; hide turns
	 * JavaScript off only while it is false.
	 */
	private boolean contentShown = false;
	private boolean contentLoaded = false;
	private String url = null;

	private Thread loaderThread = null;
	/**
	 * Written under the lock and read by the handler; loader messages carry the value current when
	 * they started, in arg1.
	 */
	private volatile int loadGeneration = 0;

	public PromotionView(Context context) {
		super(context);
	}

	public PromotionView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PromotionView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@SuppressLint({ "SetJavaScriptEnabled", "InlinedApi" })
	public void initialize(String url) {
		// Move events are consumed so the banner cannot be scrolled; taps and other events still
		// reach the WebView.
		this.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return (event.getAction() == MotionEvent.ACTION_MOVE);
			}
		});

		getSettings().setJavaScriptEnabled(true);
		setBackgroundColor(0x00000000);

		this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

		getSettings().setSupportZoom(false);
		getSettings().setBuiltInZoomControls(false);
		getSettings().setUseWideViewPort(false);
		getSettings().setLoadWithOverviewMode(true);
		setInitialScale(1);
		setPadding(0, 0, 0, 0);
		this.setVerticalScrollBarEnabled(false);
		this.setHorizontalScrollBarEnabled(false);

		this.clearHistory();

		// Clear any timers left running by earlier page scripts
		this.loadUrl("javascript:"
				+ "id = setTimeout(swapImage, 5000); "
				+ "while (id--) { clearTimeout(id); }");

		this.invalidate();

		setWebViewClient(getElvavoWebViewClient());

		this.url = url;

		contentShown = false;
		contentLoaded = false;

		// A loader still running for an earlier URL is superseded; its results are ignored.
		synchronized (this) {
			// Bumping the generation and dropping the thread reference lets loadContent start a
			// new loader at once. The old thread's messages carry the old generation and are
			// ignored, and its cleanup leaves the new reference alone.
			loadGeneration++;
			loaderThread = null;
		}

		loadContent();
	}

	/**
	 * Returns without starting a thread when content is already loaded, a loader is still alive,
	 * or no URL is set.
	 */
	private synchronized void loadContent() {
		if (contentLoaded) {
			Log.debug(TAG, "PromotionView has loaded content already.");
			return;
		}

		if (loaderThread != null && loaderThread.isAlive()) {
			Log.debug(TAG, "PromotionView is loading content already.");
			return;
		}

		final String url = this.url;
		if (url == null) {
			Log.wtf(TAG, "PromotionView not yet set any URL to load");
			return;
		}

		Log.debug(TAG, "PromotionView start loading content.");

		final int generation = loadGeneration;

		loaderThread = new Thread() {
			@Override
			public void run() {
				super.run();

				String bannerUrl = buildUrl(url);
				Log.debug(TAG, "url: " + bannerUrl);
				String html = downloadBannerData(bannerUrl);

				if (Strings.isNullOrEmpty(html)) {
					handler.sendMessage(handler.obtainMessage(110, generation, 0));
				} else {
					Log.verbose(PromotionView.class.getCanonicalName(), html);
					final Message msg = handler.obtainMessage(120, generation, 0, html);

					handler.sendMessage(msg);
				}

				// Clears the reference only if it still points to this thread; a newer loader may
				// have replaced it.
				synchronized (PromotionView.this) {
					if (loaderThread == this)
						loaderThread = null;
				}
			}
		};

		loaderThread.start();
	}

	/**
	 * Returns the page only when it is non-empty and contains a fixed marker string; any failure,
	 * including the memory pre-check's OutOfMemoryError caught as a Throwable, gives null.
	 */
	private String downloadBannerData(String url) {
		InputStream in = null;
		String resString = null;

		try {
			URL downloadUrl = new URL(url);
			in = downloadUrl.openStream();
			// Each character is budgeted as 4 bytes, so 10,000 bytes reported available require
			// 40,000 bytes free; the check is repeated on the growing text after each chunk.
			checkMemory(in.available() * 4);

			BufferedReader rd = new BufferedReader(
					new InputStreamReader(in, "UTF-8"), 8);
			StringBuilder sb = new StringBuilder();
			final int BUFFER_SIZE = 4096;
			char[] buffer = new char[BUFFER_SIZE];
			int size;
			while (-1 != (size = rd.read(buffer))) {
				sb.append(buffer, 0, size);
				checkMemory(sb.length() * 4);
			}
			resString = sb.toString();

		} catch (Throwable th) {
			Log.warn(TAG, "An exception occur in loadBannerData.", th);
		} finally {
			try {
				if (in != null)
					in.close();
			} catch (IOException e) {
				Log.warn(TAG, "An exception occur in close InputStream.", e);
			}
		}

		if (Strings.isNullOrEmpty(resString)) {
			Log.debug(TAG,
					"loadBannerData result :false banner is missing");
			return null;
		} else if (resString.contains("maaiigjifgi8fjg348nr3gr0ijr3ri0eifdsf03fedjfdjf")) {
			Log.debug(TAG,
					"loadBannerData result :true" + "resString:" + resString);
			return resString;
		} else {
			Log.debug(TAG,
					"loadBannerData result :false");
			return null;
		}
	}

	private static void checkMemory(int need) throws OutOfMemoryError {
		Runtime rt = Runtime.getRuntime();
		// Free means the maximum heap minus the heap in use. With 64 MiB maximum and 60 MiB used,
		// free is 4,194,304 minus 1,024, which is 4,193,280, so a need of 4,193,280 or more
		// throws.
		long free = rt.maxMemory() - (rt.totalMemory() - rt.freeMemory());
		// extra 1K for other operation to maintain
		free -= 1024;
		if (need >= free) {
			throw new OutOfMemoryError(
					"Pre-check that memory is not enough to show the content! "
							+ need + " >=" + free);
		}
	}

	static String buildUrl(String url) {
		String urlBody = buildBannerUrl(url);
		return urlBody;
	}

	/**
	 * The template receives three positional arguments in this order: language, ISO country code
	 * and app id. A missing language becomes "en", "zh_cn" becomes "zh-Hans" and "zh" becomes
	 * "zh-Hant"; other values pass unchanged.
	 */
	private static String buildBannerUrl(String strUrl) {
		String isoCountryCode = ElvavoDatabase.User.getIsoCountryCode();
		String lang = ClientPreferences.languagePreference.getValue();
		if (lang == null) {
			lang = "en";
		} else {
			if (lang.equals("zh_cn"))
				lang = "zh-Hans";
			else if (lang.equals("zh"))
				lang = "zh-Hant";
		}

		String appId = null;

		// The SDK's identifier is preferred when the SDK is initialized and returns one; otherwise
		// the application's own identifier is used.
		if (M800SDK.isInitialized()) {
			appId = M800SDK.getInstance().getApplicationIdentifier();
			if (appId == null) {
				appId = ApplicationClass.getAppIdentifier();
			}
		} else {
			appId = ApplicationClass.getAppIdentifier();
		}

		strUrl = String.format(strUrl, lang, isoCountryCode, appId);
		Log.debug("banner URL : " + strUrl);
		return strUrl;
	}

	@SuppressLint("SetJavaScriptEnabled")
	public void show() {
		getSettings().setJavaScriptEnabled(true);
		this.loadUrl("javascript:"
				+ "id = setTimeout(swapImage, 5000); "
				+ "while (id--) { clearTimeout(id); }");

		this.invalidate();

		if (contentLoaded) {
			setVisibility(View.VISIBLE);
		} else {
			setVisibility(View.INVISIBLE);
			loadContent();
		}
	}

	public void hide() {
		if (!contentShown)
			getSettings().setJavaScriptEnabled(false);

		setVisibility(View.INVISIBLE);
	}

	public class ElvavoWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, final String url) {
            if (TextUtils.isEmpty(url)) {
                return super.shouldOverrideUrlLoading(view, url);
            } else {
                if (!ElvavoURLSpan.handleInAppUrl(url)) {
                    new FinestWebView.Builder(getContext()).show(url);
                }

                return true;
            }
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// Visibility is changed through the handler rather than directly inside the callback.
			handler.sendEmptyMessage(100);
			super.onPageFinished(view, url);
		}
	}

	/**
	 * Message 100 shows the view. Messages 110 and 120 are dropped when arg1 is not the current
	 * generation. Otherwise 120 marks the content loaded and shown and loads its HTML, and 110
	 * notifies the subclass.
	 */
	protected Handler handler = new Handler() {
		@SuppressLint("SetJavaScriptEnabled")
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 100:
				contentShown = false;
				setVisibility(View.VISIBLE);
				break;

			case 120:
				if (msg.arg1 != loadGeneration)
					break;
				contentLoaded = true;
				contentShown = true;
				String html = (String) msg.obj;

				getSettings().setJavaScriptEnabled(true);
				loadData(html, "text/html", "utf-8");
				break;

			case 110:
				if (msg.arg1 != loadGeneration)
					break;
				onContentUnavailable();
				break;

			}
		}

	};

	protected abstract void onContentUnavailable();

	/**
	 * Called once from initialize to install the client that handles link clicks and page
	 * completion.
	 */
	protected abstract <T extends ElvavoWebViewClient> T getElvavoWebViewClient();
}
