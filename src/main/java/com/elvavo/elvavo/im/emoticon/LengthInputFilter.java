/*
 * Input filter that limits a field to maxLength segments as counted by ElvavoEmoticonUtils, where
 * a whole emoticon tag counts as one segment.
 */
package com.elvavo.elvavo.im.emoticon;

import android.text.InputFilter;
import android.text.Spanned;

import com.elvavo.Log;

import java.util.List;

public class LengthInputFilter implements InputFilter {

	private static final String TAG = "LengthInputFilter";
	private int maxLength;
	
	@SuppressWarnings("unused")
	private LengthInputFilter() {
	}
	
	public LengthInputFilter(int max) {
		this.maxLength = max;
	}
	
	@Override
	public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
		int destCount = ElvavoEmoticonUtils.countEmoticons(dest.toString());		
		// keep is the number of segments still free once the replaced range is taken out; e.g. max
		// 10, a dest of 8 plain characters and a bare insertion point give keep 2.
		int keep = maxLength - (destCount - ElvavoEmoticonUtils.countEmoticons(dest.subSequence(dstart, dend).toString()));
		if (keep <= 0) {
		    return "";
		} else if (keep >= end - start) {
		    // Segments never outnumber characters, so if keep covers every inserted character the
		    // whole insertion fits.
		    return null; // keep original
		} else {
			List<int[]> characterSlots = ElvavoEmoticonUtils.splitIntoSegments(source.toString());
		    if (characterSlots.size() > 0) {
				try {
					// Keeps the first keep segments of the source, so pasting x[smile]yz with keep
					// 2 inserts x[smile].
					return source.subSequence(characterSlots.get(0)[0], characterSlots.get(Math.min(characterSlots.size(), keep) - 1)[1]);
				} catch (Exception e) {
					Log.error(TAG, e.toString(), e);
					Log.info(TAG, "mMax:" + maxLength);
					Log.info(TAG, "textLength:" + destCount);
					Log.info(TAG, "keep:" + keep);
					Log.info(TAG, "source:" + source);
					Log.info(TAG, "start:" + start);
					Log.info(TAG, "end:" + end);
					Log.info(TAG, "dest:" + dest.toString());
					Log.info(TAG, "dstart:" + dstart);
					Log.info(TAG, "dend:" + dend);
					Log.info(TAG, "characterSlots.size():" + characterSlots.size());
				}
		    }
		}
		// Reached after a logged failure or when the source has no segments; null lets the source
		// be inserted as it is.
		return null;
	}
}
