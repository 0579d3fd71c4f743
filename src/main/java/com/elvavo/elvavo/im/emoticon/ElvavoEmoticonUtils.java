/*
 * Converts between emoticon tags, written as a word in square brackets, and image spans. It also
 * measures and cuts text in segments, where each tag counts as one segment and every other
 * character as one. The two emoticon packages are loaded lazily into volatile static fields; if a
 * lookup fails the default packages are reinstalled once, with an empty package as the last
 * fallback, and reset clears both so the next call loads them again. splitIntoSegments underlies
 * countEmoticons and substringRange, while applyEmoticons finds tags and asks an EmojiImageGetter
 * for their drawables. TextHandler watches an EditText to repair broken spans, count segments and
 * report to a callback.
 */
package com.elvavo.elvavo.im.emoticon;

import android.graphics.drawable.Drawable;
import android.support.annotation.Keep;
import android.text.Editable;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.widget.EditText;

import com.google.common.collect.Lists;
import com.elvavo.Log;
import com.elvavo.asset.dto.ElvavoAssetPackage;
import com.elvavo.database.DBStoreItemAsset;
import com.elvavo.database.DBStoreItemPackage;
import com.elvavo.elvavo.main.ApplicationClass;
import com.elvavo.elvavo.utils.asset.AssetUtils;
import com.elvavo.elvavo.utils.store.ElvavoStoreDefaultPackageLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@Keep
public class ElvavoEmoticonUtils {

	/**
	 * Matches a tag such as [smile]: one or more word characters inside square brackets, with
	 * group 1 holding the name.
	 */
	private static final Pattern TAG_PATTERN = Pattern.compile("\\[(\\w+)\\]");

	private static volatile ElvavoAssetPackage preinstalledPackage = null;
	private static volatile ElvavoAssetPackage hiddenPackage = null;

	private ElvavoEmoticonUtils() {
		// Private constructor.
	}

	/**
	 * Synchronized so that only one thread loads or reinstalls the package at a time; the value
	 * returned is never null.
	 */
	public synchronized static ElvavoAssetPackage getPreinstalledPackage() {
		if (preinstalledPackage == null) {
			preinstalledPackage = (ElvavoAssetPackage) AssetUtils.getPackage("emoticon_preinstalled");

			if (preinstalledPackage == null) {
				// Default package is not available. Let's load them again.
				Log.error("Default package is not available! Load them again.");
				// Reinstalls the default packages, then looks the package up once more.
				ElvavoStoreDefaultPackageLoader.installDefaultPackages(ApplicationClass.getInstance(), true);
				preinstalledPackage = (ElvavoAssetPackage) AssetUtils.getPackage("emoticon_preinstalled");
				if (preinstalledPackage == null) {
					Log.error("Failed to load default items!");
					ArrayList<DBStoreItemAsset> emptyAssets = Lists.newArrayList();
					// The empty package is cached, so callers get a non-null value and no further
					// reinstall is tried until reset.
					preinstalledPackage = new ElvavoAssetPackage(new DBStoreItemPackage(), emptyAssets);
				}
			}
		}

		return preinstalledPackage;
	}

	public synchronized static ElvavoAssetPackage getHiddenPackage() {
		if (hiddenPackage == null) {
			hiddenPackage = (ElvavoAssetPackage) AssetUtils.getPackage("emoticon_hidden");

			if (hiddenPackage == null) {
				// Default package is not available. Let's load them again.
				Log.error("Default package is not available! Load them again.");
				ElvavoStoreDefaultPackageLoader.installDefaultPackages(ApplicationClass.getInstance(), true);
				hiddenPackage = (ElvavoAssetPackage) AssetUtils.getPackage("emoticon_hidden");
				if (hiddenPackage == null) {
					Log.error("Failed to load default items!");
					ArrayList<DBStoreItemAsset> emptyAssets = Lists.newArrayList();
					hiddenPackage = new ElvavoAssetPackage(new DBStoreItemPackage(), emptyAssets);
				}
			}
		}

		return hiddenPackage;
	}

	/**
	 * Clearing both fields makes the next getter call look the packages up again.
	 */
	public static void reset() {
		preinstalledPackage = null;
		hiddenPackage = null;
	}

	/**
	 * Turns image spans whose source is a preinstalled asset back into their bracketed tag text
	 * and returns the whole text as a string; other spans leave their covered text as it is.
	 */
	public static String replaceSpansWithText(Editable editable) {
		for (ImageSpan span : editable.getSpans(0, editable.length(), ImageSpan.class)) {
			String source = span.getSource();
			if (getPreinstalledPackage().containAsset(source)) {
				String emoticon = "[" + source + "]";
				editable.replace(editable.getSpanStart(span), editable.getSpanEnd(span), emoticon);
			}
		}
		return editable.toString();
	}

	public static String truncate(String src, int maxLength) {
		return substringRange(src, 0, maxLength);
	}

	/**
	 * Cuts src between character offsets start and end, widened outward so that no tag is split;
	 * e.g. a[smile]b has segments 0-1, 1-8 and 8-9, so substringRange(src, 0, 3) ends at the end
	 * of the tag segment that begins before 3 and returns a[smile].
	 */
	public static String substringRange(String src, int start, int end) {
		if (src != null) {
			// end is clamped to the length before validation, so an end past the text means up to
			// its end.
			if (end > src.length()) {
				end = src.length();
			}

			List<int[]> characterSlots = splitIntoSegments(src);

			// An empty string comes back for a negative or past-the-end start, a non-positive end,
			// or an end not after start.
			if ((start < 0 || start >= src.length())
					|| (end <= 0 || end > src.length())
					|| end <= start) {
				return "";
			}
			if (start == 0 && end == src.length()) {
				return src;
			}
			int startPos = -1;
			int endPos = -1;
			for (int i = 0; i < characterSlots.size(); i++) {
				int[] data = characterSlots.get(i);
				if (data[1] > start) {
					startPos = data[0];
					break;
				}
			}
			for (int i = characterSlots.size() - 1; i >= 0; i--) {
				int[] data = characterSlots.get(i);
				if (data[0] < end) {
					endPos = data[1];
					break;
				}
			}
			if (startPos == -1 || endPos == -1 || endPos <= startPos) {
				return "";
			}
			return src.substring(startPos, endPos);
		}
		// Null input is returned as null.
		return src;
	}

	/**
	 * Counts segments, not only tags: ab[x] gives 3.
	 */
	public static int countEmoticons(String s) {
		return !TextUtils.isEmpty(s) ? splitIntoSegments(s).size() : 0;
	}

	public static Spannable toSpannable(String s, EmojiImageGetter imageGetter) {
		return s == null ? null : applyEmoticons(new SpannableString(s), imageGetter);
	}

	public static Spannable applyEmoticons(Spannable spannable, EmojiImageGetter imageGetter) {
		if (imageGetter == null) {
			Log.warn("The EmojiImageGetter is null!");
			return spannable;
		}

		// Spans are set on the given Spannable itself, which is also the return value.
		applyMatches(spannable, TAG_PATTERN.matcher(spannable), imageGetter);

		return spannable;
	}

	private static void applyMatches(Spannable spannable, Matcher matcher, EmojiImageGetter imageGetter) {
		if (imageGetter == null) {
			Log.warn("The EmojiImageGetter is null!");
			return;
		}

		// Each tag whose name yields a drawable becomes an ImageSpan over the whole bracketed text
		// with the name as its source, which replaceSpansWithText uses to rebuild the tag; tags
		// without a drawable stay plain text.
		while (matcher.find()) {
			String key = matcher.group(1);
			Drawable drawable = imageGetter.getDrawable(key);
			if (drawable != null) {
				spannable.setSpan(new ImageSpan(drawable, key), matcher.start(0), matcher.end(0), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			} else {
				Log.warn("resource not found for ImageSpan: " + key);
			}
		}
	}

	/**
	 * Returns start and end offset pairs that cover s in order with no gaps.
	 */
	public static List<int[]> splitIntoSegments(String s) {
		int length = s.length();
		List<int[]> matches = new ArrayList<>();
		Matcher matcher = TAG_PATTERN.matcher(s);
		while (matcher.find()) {
			matches.add(new int[]{matcher.start(), matcher.end()});
		}
		Collections.sort(matches, new Comparator<int[]>() {
			@Override
			public int compare(int[] lhs, int[] rhs) {
				return Integer.compare(lhs[0], rhs[0]);
			}
		});

		// Each emoticon tag is one segment, every other character is a segment of its own.
		List<int[]> segments = new ArrayList<>();
		int pos = 0;
		for (int[] match : matches) {
			int matchStart = match[0];
			int matchEnd = match[1];
			// Characters between the previous tag and this one become one-character segments.
			while (pos < matchStart) {
				segments.add(new int[]{pos, pos + 1});
				pos++;
			}
			segments.add(new int[]{matchStart, matchEnd});
			pos = matchEnd;
		}
		while (pos < length) {
			segments.add(new int[]{pos, pos + 1});
			pos++;
		}
		return segments;
	}

	/**
	 * Receives the Editable after each change together with its segment count and the limit.
	 */
	public static interface TextHandlerCallback {
		void onTextChecked(Editable editable, int count, int maxCount);
	}

	/**
	 * Before each edit, records the image spans in the range to change. Afterwards it repairs them,
	 * counts segments, turns suggestions off at the limit and reports to the callback.
	 */
	public static class TextHandler implements TextWatcher {

		/**
		 * Snapshot of a span and the range it covered before the edit, kept so the range can be
		 * compared afterwards.
		 */
		private class ImageSpanItem {
			private ImageSpan span;
			private int start;
			private int end;

			public ImageSpanItem(int start, int end, ImageSpan span) {
				this.start = start;
				this.end = end;
				this.span = span;
			}

			public int getStart() {
				return start;
			}

			public int getEnd() {
				return end;
			}

			public ImageSpan getSpan() {
				return span;
			}
		}

		private EditText editText;
		private TextHandlerCallback callback;
		/**
		 * Segment limit; when it is 1 the input type is never changed.
		 */
		private int maxCount;
		/**
		 * Input type captured on the first afterTextChanged call; -1 means it has not been
		 * captured yet.
		 */
		private int originalInputType = -1;
		private boolean normalInputType = true;

		/**
		 * Spans touched by the pending edit, grouped by their start_end range; spanKeys keeps the
		 * order in which ranges were first seen, which Hashtable does not.
		 */
		private Hashtable<String, List<ImageSpanItem>> spanGroups = new Hashtable<>();
		private List<String> spanKeys = new ArrayList<>();

		public TextHandler(EditText editText, int maxCount, TextHandlerCallback callback) {
			this.editText = editText;
			this.maxCount = maxCount;
			this.callback = callback;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			// Collect information of existing span range and position
			groupImageSpans(editText.getEditableText(), start, start + count);
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Do nothing
		}

		@Override
		public void afterTextChanged(Editable s) {
			// Detaches itself while it changes the text and input type, so its own edits do not
			// call it again; it is attached again at the end.
			editText.removeTextChangedListener(this);

			if (originalInputType == -1) {
				originalInputType = editText.getInputType();
				normalInputType = true;
			}

			// Repair may replace the text in the EditText, so s is reassigned to the current
			// Editable.
			s = removeStaleSpans(s);

			int count = ElvavoEmoticonUtils.countEmoticons(s.toString());

			// With maxCount 10, reaching 10 segments adds the no-suggestions flag and dropping
			// back to 9 restores the original type; normalInputType keeps the type from being set
			// again on every change.
			if (maxCount != 1) {
				if (count >= maxCount) {
					if (normalInputType) {
						editText.setInputType(originalInputType | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
						normalInputType = false;
					}
				} else {
					if (!normalInputType) {
						editText.setInputType(originalInputType);
						normalInputType = true;
					}
				}
			}

			if (callback != null) {
				callback.onTextChecked(s, count, maxCount);
			}

			editText.addTextChangedListener(this);
		}

		private List<ImageSpanItem> collectImageSpans(Editable s, int start, int end) {
			List<ImageSpanItem> listSpans = new ArrayList<>();
			if (s != null) {
				for (ImageSpan imageSpan : s.getSpans(start, end, ImageSpan.class)) {
					int spanStart = s.getSpanStart(imageSpan);
					int spanEnd = s.getSpanEnd(imageSpan);

					listSpans.add(new ImageSpanItem(spanStart, spanEnd, imageSpan));
				}
			}

			return listSpans;
		}

		/**
		 * Runs before each edit with the range about to be replaced, so the groups hold spans as
		 * they were before it; each call discards the previous groups.
		 */
		private void groupImageSpans(Editable editable, int start, int end) {
			// Create a new set of hash table to group the spans by range.
			spanGroups = new Hashtable<>();
			spanKeys = new ArrayList<>();

			for (ImageSpanItem spanItem : collectImageSpans(editable, start, end)) {
				// Spans with the same key cover exactly the same text, e.g. two spans over 0-7
				// both go under 0_7.
				String key = spanItem.getStart() + "_" + spanItem.getEnd();

				List<ImageSpanItem> spanItems;
				if (spanKeys.contains(key)) {
					spanItems = spanGroups.get(key);
				} else {
					spanKeys.add(key);
					spanItems = new ArrayList<>();
					spanGroups.put(key, spanItems);
				}
				spanItems.add(spanItem);
			}
		}

		private Editable removeStaleSpans(Editable s) {
			// Check for corrupted spans and repair them.
			CharSequence sourceText = s.subSequence(0, s.length());
			int newSelection = -1;
			// Only the first span of each range is kept; the others with the same range are removed.
			// If the first span's range changed size, it is removed as well and its text is cut out.
			for (int i = spanKeys.size() - 1; i >= 0; i--) {
				String key = spanKeys.get(i);
				int beforeStart = -1, beforeEnd = -1;
				List<ImageSpanItem> spanItems = spanGroups.get(key);

				for (int j = 0; j < spanItems.size(); j++) {
					ImageSpanItem spanItem = spanItems.get(j);
					ImageSpan imageSpan = spanItem.getSpan();
					boolean removalRequired = true;

					if (j == 0) {
						removalRequired = false;
						// Keep the first one. Only remove other span with same range.
						beforeStart = s.getSpanStart(imageSpan);
						beforeEnd = s.getSpanEnd(imageSpan);
						if (beforeStart != -1 && beforeEnd != -1) {
							// Check size of the before and after.
							// If span correct then nothing to be done.
							if ((spanItem.getEnd() - spanItem.getStart()) != (beforeEnd - beforeStart)) {
								// Update range of before and after.
								s.removeSpan(imageSpan);
								// E.g. a span recorded as 0-7 over [smile] shrinks to 0-6 when its
								// last character is deleted; the lengths differ, so the span is
								// dropped, the six remaining characters are cut from the text and
								// the cursor goes to 0.
								newSelection = beforeStart;
								sourceText = TextUtils.concat(beforeStart > 0 ? sourceText.subSequence(0, beforeStart) : "", beforeEnd < sourceText.length() ? sourceText
									.subSequence(beforeEnd, sourceText.length()) : "");
							} else {
								break;
							}
						} else {
							// Something wrong happened, one of the value is invalid, remove it.
							s.removeSpan(imageSpan);
						}
					}

					if (removalRequired) {
						s.removeSpan(imageSpan);
					}
				}
			}

			// The text is replaced only when at least one span was cut; otherwise s is returned
			// with only the extra spans removed.
			if (newSelection != -1) {
				// Trigger update again.
				editText.setText(sourceText);
				editText.setSelection(newSelection);
				s = editText.getEditableText();
			}

			return s;
		}
	}
}
