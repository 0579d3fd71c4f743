/*
 * Resolves emoji image names to sized Drawables for Html text, using a cache shared across the
 * whole process. getDrawable builds a key from the target size, or from the screen density string
 * when the size is 0. It returns the cached drawable while its weak reference still holds one.
 * Otherwise it loads the image from the preinstalled emoticon package, then the hidden package,
 * then the app's drawables by name. Bounds are set before caching, so callers with the same key
 * share one instance.
 */
package com.elvavo.elvavo.im.emoticon;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.util.TypedValue;

import com.google.common.collect.Maps;
import com.elvavo.elvavo.R;

import java.lang.ref.WeakReference;
import java.util.Map;

public class EmojiImagerGetter implements Html.ImageGetter {
	private Context mContext;
	/**
	 * Static, so every getter shares it; weak values let drawables nobody uses be garbage
	 * collected rather than kept alive by the cache.
	 */
	private static final Map<String , WeakReference<Drawable>> EMOJI_IMAGE_MAP = Maps.newConcurrentMap();
	private int mSize;
	
	/**
	 * Constructor
	 * 
	 * @param size
	 *            Text size in sp. If the resulting size is 0, the bounds are chosen by screen density.
	 */
	public EmojiImagerGetter(int size, Context context) {
		mContext = context;
		float emojiTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size,
				context.getResources().getDisplayMetrics());
        // Converts sp to pixels and adds a quarter, e.g. size 16 at density 2.0 gives 32 px and
        // mSize 40; a size of 0 keeps mSize 0.
        mSize = (int) ((float) (emojiTextSize * 1.25));
	}

	public synchronized Drawable getDrawable(String source) {
		String screenDensity =  mContext.getResources().getString(R.string.screen_density);
		String imageKey;
		// The prefix keeps getters of different sizes from sharing a drawable whose bounds were
		// set for another size.
		if (mSize != 0) {
			imageKey = mSize+"_" + source;
		}else{
			imageKey = screenDensity+"_" + source;
		}
		WeakReference<Drawable> drawableContainer = EMOJI_IMAGE_MAP.get(imageKey);
		if (drawableContainer != null) {
			final Drawable d = drawableContainer.get();
			if (d != null) {
				return d;
			} else {
				// The reference was cleared, so the stale entry is dropped and the image reloaded
				// below.
				EMOJI_IMAGE_MAP.remove(imageKey);
			}
		}

		Drawable drawable = null;
		if (ElvavoEmoticonUtils.getPreinstalledPackage().containAsset(source)) {
			drawable = Drawable.createFromPath(ElvavoEmoticonUtils.getPreinstalledPackage().getAsset(source).getImagePath());
			if (drawable == null) {
				// load asset failed, skip process
				return null;
			}
		} else if (ElvavoEmoticonUtils.getHiddenPackage().containAsset(source)) {
			drawable = Drawable.createFromPath(ElvavoEmoticonUtils.getHiddenPackage().getAsset(source)
					.getImagePath());
			if (drawable == null) {
				// load asset failed, skip process
				return null;
			}
		} else {
			int id = mContext.getResources().getIdentifier(source, "drawable",
					mContext.getPackageName());
			// getIdentifier returns 0 when no drawable has this name.
			if (id == 0) {
				// resource not found, skip process
				return null;
			}
			try {
				drawable = mContext.getResources().getDrawable(id);
			} catch (Resources.NotFoundException e) {
				return null;
			}
		}
		if (mSize != 0)
			drawable.setBounds(0, 0, mSize, mSize);
		else {
			// Fixed pixel squares per density string; any other value uses three quarters of the
			// intrinsic size, e.g. 48x48 becomes 36x36.
			if("xhigh".equals(screenDensity)){
				drawable.setBounds(0,0,60,60);
			}else if("high".equals(screenDensity)){
				drawable.setBounds(0,0,45,45);
			}else if("medium".equals(screenDensity)){
				drawable.setBounds(0,0,30,30);
			}else if("low".equals(screenDensity)){
				drawable.setBounds(0,0,22,22);
			}else if("none".equals(screenDensity)){
				drawable.setBounds(0, 0, drawable.getIntrinsicWidth() * 3 / 4, drawable.getIntrinsicHeight() * 3 / 4);
			}else{
				drawable.setBounds(0, 0, drawable.getIntrinsicWidth() * 3 / 4, drawable.getIntrinsicHeight() * 3 / 4);
			}
		}

		EMOJI_IMAGE_MAP.put(imageKey, new WeakReference<Drawable>(drawable));
		return drawable;
	}

}
