/*
 * Supplies emoticon drawables by name, looking first in the preinstalled package, then in the
 * hidden package, then among the app's drawable resources, and sizes each one before returning it.
 * Results go into a static map of weak references shared by every instance. The map is keyed by
 * the icon size or, when that is zero, by the density bucket string, so an entry lapses once
 * nothing else holds its drawable.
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

public class EmojiImageGetter implements Html.ImageGetter {
	private Context context;
	private int iconSize;
	private static final Map<String, WeakReference<Drawable>> drawableCache = Maps.newConcurrentMap();

	public EmojiImageGetter(int baseIconFontSize, Context context) {
		this.context = context;
		// Icon size in pixels is the base font size converted from sp, plus a quarter; e.g. 16 sp
		// at a scaled density of 2.0 gives 32 px and an iconSize of 40.
		iconSize = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, baseIconFontSize, context.getResources().getDisplayMetrics()) * 1.25f);
	}

	@Override
	public synchronized Drawable getDrawable(String path) {
		String density = context.getResources().getString(R.string.screen_density);
		// The icon size is part of the key so that resized icons are cached separately.
		String drawableKey = iconSize != 0 ? iconSize + "_" + path : density + "_" + path;

		Drawable drawable = null;
		{
			WeakReference<Drawable> reference = drawableCache.get(drawableKey);
			if (reference != null) {
				drawable = reference.get();
				if (drawable == null) {
					// An entry whose drawable has been collected is removed, and the drawable is
					// loaded again below.
					drawableCache.remove(drawableKey);
				}
			}
		}
		if (drawable != null) {
			return drawable;
		}
		if (ElvavoEmoticonUtils.getPreinstalledPackage().containAsset(path)) {// Check if it's a asset
			drawable = Drawable.createFromPath(ElvavoEmoticonUtils.getPreinstalledPackage().getAsset(path).getImagePath());
			if (drawable == null) {
				return null;
			}
		} else if (ElvavoEmoticonUtils.getHiddenPackage().containAsset(path)) {// Check if it's a asset
			drawable = Drawable.createFromPath(ElvavoEmoticonUtils.getHiddenPackage().getAsset(path).getImagePath());
			if (drawable == null) {
				return null;
			}
		} else {
			// Looking a resource up by name gives 0 when no drawable of that name exists.
			int resourceId = context.getResources().getIdentifier(path, "drawable", context.getPackageName());
			if (resourceId == 0) {
				return null;
			}
			try {
				drawable = context.getResources().getDrawable(resourceId);
			} catch (Resources.NotFoundException e) {
				return null;
			}
		}

		if (iconSize != 0) {
			// Resize the icon.
			drawable.setBounds(0, 0, iconSize, iconSize);
		} else {
			// Size the icon by the screen density bucket.
			switch(density) {
				// With no icon size, bounds come from the density bucket string in resources:
				// fixed pixel squares for the four named buckets and three quarters of the
				// intrinsic size for any other value.
				case "xhigh":
					drawable.setBounds(0, 0, 60, 60);
					break;
				case "high":
					drawable.setBounds(0, 0, 45, 45);
					break;
				case "medium":
					drawable.setBounds(0, 0, 30, 30);
					break;
				case "low":
					drawable.setBounds(0, 0, 22, 22);
					break;
				case "none":
					drawable.setBounds(0, 0, drawable.getIntrinsicWidth() * 3 / 4, drawable.getIntrinsicHeight() * 3 / 4);
					break;
				default:
					drawable.setBounds(0, 0, drawable.getIntrinsicWidth() * 3 / 4, drawable.getIntrinsicHeight() * 3 / 4);
					break;
			}
		}
		drawableCache.put(drawableKey, new WeakReference<Drawable>(drawable));

		return drawable;
	}
}
