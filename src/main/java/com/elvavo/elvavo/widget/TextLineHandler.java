/*
 * Shortens a TextView's text to its maxLines once it changes, ending the text with an ellipsis
 * character and applying emoticon spans before setting it back. When the line count is still 0
 * because layout has not run, the work waits for one global layout pass through a listener that
 * removes itself. The spanned text is built in a task handed to ElvavoServiceExecutor.submit and
 * applied in one handed to post, and the result is dropped if the view's text has changed in the
 * meantime.
 */
package com.elvavo.elvavo.widget;

import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.elvavo.elvavo.im.emoticon.EmojiImageGetter;
import com.elvavo.elvavo.im.emoticon.ElvavoEmoticonUtils;
import com.elvavo.utils.ElvavoServiceExecutor;

import java.util.List;

public class TextLineHandler implements TextWatcher {
    private TextView textView;
    private ImageSpan ellipsisSpan = null;
    private boolean hasEllipsisSpan = false;
    private SingleGlobalLayoutListener layoutListener;
    private EmojiImageGetter emojiImageGetter;

    public TextLineHandler(TextView textView, EmojiImageGetter emojiImageGetter) {
        this.textView = textView;
        this.emojiImageGetter = emojiImageGetter;
    }

    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    public void afterTextChanged(Editable s) {
        if (!TextUtils.isEmpty(s.toString()) && textView.getLineCount() == 0) {
            // Line count is not known yet, wait for the next layout pass
            if (layoutListener == null) {
                layoutListener = new SingleGlobalLayoutListener(textView, new ViewTreeObserver.OnGlobalLayoutListener() {
                    public void onGlobalLayout() {
                        layoutListener = null;
                        ellipsizeText();
                    }
                });

                textView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
            }
        } else {
            ellipsizeText();
        }
    }

    public void ellipsizeText() {
        String sourceString = textView.getText().toString();
        int lineCount = textView.getLineCount();
        int maxLineCount = textView.getMaxLines();

        // Nothing happens for limits below two lines or for text that already fits.
        if (maxLineCount < 2 || lineCount <= maxLineCount) return;

        // Start ellipsize text
        int maxLineEndIndex = -1;
        // Any exception here, such as getLayout returning null, leaves the index at −1, and no
        // change is made.
        try {
            maxLineEndIndex = textView.getLayout().getLineEnd(maxLineCount - 1);
        } catch (Exception ex) {
        }
        if (maxLineEndIndex != -1) {
            // Truncate text in last line to leave space for ellipses
            String temp = ElvavoEmoticonUtils.truncate(sourceString, maxLineEndIndex);

            if (temp == null) return;

            List<int[]> segments = ElvavoEmoticonUtils.splitIntoSegments(temp);

            // Trailing segments are dropped to leave room at the end of the last line: four when
            // an ellipsis span follows and two otherwise, cutting at index 1 of the kept segment.
            // The list must hold at least that many entries.
            if (hasEllipsisSpan) {
                temp = temp.substring(0, segments.get(segments.size() - 4)[1]);
            } else {
                temp = temp.substring(0, segments.get(segments.size() - 2)[1]);
            }

            setEllipsizedTextAsync(temp + "\u2026");
        }
    }

    private void setEllipsizedTextAsync(final String text){
        // The text is captured now so the posted task can check that the text it worked from is
        // still the text on screen.
        final String sourceText = textView.getText().toString();
        ElvavoServiceExecutor.submit(new Runnable() {
            @Override
            public void run() {
                Spannable spannable;
                if (hasEllipsisSpan) {
                    // Two spaces are appended, and the ellipsis span is set over only the final
                    // one.
                    spannable = new SpannableString(text + "  ");
                    spannable.setSpan(ellipsisSpan, spannable.length() - 1, spannable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else {
                    spannable = new SpannableString(text);
                }

                if(emojiImageGetter != null) {
                    spannable = ElvavoEmoticonUtils.applyEmoticons(spannable, emojiImageGetter);
                }

                final CharSequence sequence1 = spannable;
                ElvavoServiceExecutor.post(new Runnable() {
                    @Override
                    public void run() {
                        // Skip the result if the text was changed while it was being built.
                        if (textView != null && sourceText.equals(textView.getText().toString())) {
                            setTextSafely(sequence1);
                        }
                    }
                });
            }
        });
    }

    private void setTextSafely(CharSequence sequence) {
        if (textView != null) {
            textView.setText(sequence);
        }
    }

    /**
     * Removes itself before calling the wrapped listener, so that listener runs for only one
     * layout pass however many follow.
     */
    private class SingleGlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private View view;
        private ViewTreeObserver.OnGlobalLayoutListener listener;

        public SingleGlobalLayoutListener(View view, ViewTreeObserver.OnGlobalLayoutListener listener) {
            this.view = view;
            this.listener = listener;
        }

        @Override
        public void onGlobalLayout() {
            view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            if(listener != null) {
                listener.onGlobalLayout();
            }
        }
    }
}
