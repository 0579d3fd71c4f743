/*
 * Input filter that turns emoticon tags in typed or pasted text into image spans before the text
 * enters the field. SpannableStringBuilder input passes through unchanged, other Spannable input
 * gets spans set on it in place, and plain text is first copied into a new SpannableString.
 */
package com.elvavo.elvavo.im.emoticon;

import android.text.InputFilter;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;

public class EmojiInputFilter implements InputFilter {
	private EmojiImageGetter imageGetter;
	
	@SuppressWarnings("unused")
	private EmojiInputFilter() {
	}
	
	public EmojiInputFilter(EmojiImageGetter imageGetter) {
		assert(imageGetter != null);
		this.imageGetter = imageGetter;
	}
	
	@Override
	public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
		if (source instanceof SpannableStringBuilder) {
			return source;
		} else if (source instanceof Spannable) {
			return ElvavoEmoticonUtils.applyEmoticons((Spannable) source, imageGetter);
		} else {
			return ElvavoEmoticonUtils.toSpannable(source.toString(), imageGetter);
		}
	}

}
