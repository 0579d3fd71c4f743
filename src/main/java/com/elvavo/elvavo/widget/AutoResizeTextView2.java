/*
 * TextView that fits its text during measuring: it scales the font down from the base size so the
 * text fits the width and height limits, no lower than minTextSize, then ellipsizes each line that
 * is still too wide and sets the result as the shown text. originalText keeps the caller's text,
 * and the measuring flag stops the view's own setText inside onMeasure from replacing it. textSize
 * tracks the base size set through setTextSize, so each measure starts again from it. Scaling is
 * enabled only when the view is built with attributes; otherwise sizeToFit stays false and only
 * ellipsizing applies.
 */
package com.elvavo.elvavo.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.AppCompatTextView;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;

import com.elvavo.Log;

/**
 * A TextView that support auto size the text.
 */
public class AutoResizeTextView2 extends AppCompatTextView {
    /**
     * Base size in pixels, as returned by getTextSize, even though setTextSize takes its argument
     * in scaled units.
     */
    private float textSize;

    private CharSequence originalText;
    private float minTextSize;
    private boolean sizeToFit;

    /**
     * True only while onMeasure runs, including its own setText call.
     */
    private boolean measuring = false;

    public AutoResizeTextView2(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize(context, attrs);
    }

    public AutoResizeTextView2(Context context) {
        this(context, null);
        initialize(context, null);
    }

    public AutoResizeTextView2(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        initialize(context, attrs);
    }

    /**
     * With null attributes minTextSize stays 0 and sizeToFit stays false.
     */
    private void initialize(Context context, AttributeSet attrs) {
        textSize = getTextSize();
        if (attrs != null) {
            minTextSize = 12f;
            sizeToFit = true;
        }
    }

    /**
     * Remembers the requested size as the base size for auto sizing
     */
    @Override
    public void setTextSize(float size) {
        super.setTextSize(size);
        textSize = getTextSize();
    }

    /**
     * This is the raw text before it is auto-wrapped and processed
     */
    public CharSequence getOriginalText() {
        // Falls back to the current text when no text has been recorded.
        return originalText == null ? getText() : originalText;
    }

    /**
     * override the set text method to be aware of when we are setting the text
     * vs. th user setting the text. We dont want to consider our own set text
     * as a "base text"
     */
    @Override
    public void setText(CharSequence text, BufferType type) {
        if (!measuring) {
            // Kept as a plain String, so spans on the caller's text are not part of originalText.
            originalText = text == null ? null : text.toString();
        }
        super.setText(text, type);
    }

    @Override
    @SuppressLint("DrawAllocation")
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measuring = true;
        try {
            // TextView doesn't take padding into account for the text width, so
            // it wraps it before
            int widthLimit = MeasureSpec.getSize(widthMeasureSpec) - getCompoundPaddingLeft() - getCompoundPaddingRight();
            // An unspecified height mode gives Integer.MAX_VALUE, so then only the width can make
            // the text shrink.
            int heightLimit = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE
                    : MeasureSpec.getSize(heightMeasureSpec) - getCompoundPaddingTop() - getCompoundPaddingBottom();

            // Empty text or no usable width falls back to the normal TextView measure.
            if (originalText == null || originalText.length() == 0 || widthLimit <= 0) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }

            TextPaint textPaint = getPaint();
            final float originalTextSize = textSize;

            String text = originalText.toString();
            Rect bounds = measureTextLayout(text, textPaint, originalTextSize);

            boolean needSmaller = (bounds.height() > heightLimit || bounds.width() > widthLimit);

            // resize text to fit
            float textSize = originalTextSize;
            // Scales by the tighter ratio: with limits 200x50 and bounds 400x40, xRatio is 0.5 and
            // yRatio 1.25, so a 40px base becomes 20px, unless minTextSize is larger.
            if (sizeToFit && needSmaller) {
                float yRatio = (float) heightLimit / (float) bounds.height();
                float xRatio = (float) widthLimit / (float) bounds.width();
                textSize = Math.max(textSize * Math.min(yRatio, xRatio), minTextSize);

                bounds = measureTextLayout(text, textPaint, textSize);
            }

            // Ellipsize the text
            if (bounds.width() > widthLimit) {
                // Each line split by the system line separator is ellipsized on its own and
                // rejoined, then measured again.
                StringBuilder sb = new StringBuilder();
                String lines[] = text.split(System.getProperty("line.separator"));
                for (int i = 0; i < lines.length; i++) {
                    String line = ellipsizeText(textPaint, lines[i], widthLimit);
                    sb.append(line);
                    if (i != lines.length - 1) {
                        sb.append(System.getProperty("line.separator"));
                    }
                }
                text = sb.toString();
                bounds = measureTextLayout(text, textPaint, textSize);
            }
            // Resets the paint to the chosen size, since measureTextLayout leaves the last
            // measured size on it.
            textPaint.setTextSize(textSize);

            // Any line break switches to 0.8 line spacing without font padding; single lines get
            // normal spacing with padding.
            boolean hasTwoLines = (text.indexOf('\n') > -1);

            // Set the text with fixed origin text
            if (hasTwoLines) {
                setLineSpacing(0, 0.8f);
                setIncludeFontPadding(false);
            } else {
                setLineSpacing(0, 1.0f);
                setIncludeFontPadding(true);
            }
            // A zero-width space is appended to the fitted text; measuring is true here, so
            // originalText keeps the caller's text.
            setText(text + "\u200b");

            int measuredWidth = bounds.width() + getCompoundPaddingLeft() + getCompoundPaddingRight();
            int measuredHeight = bounds.height() + getCompoundPaddingTop() + getCompoundPaddingBottom();
            // Height never goes below the size given by the height spec.
            measuredHeight = Math.max(measuredHeight, MeasureSpec.getSize(heightMeasureSpec));

            setMeasuredDimension(measuredWidth, measuredHeight);

            // May not need to call this, because TextView is also
            // implemented with this method
            super.onMeasure(measuredWidth, measuredHeight);
        } finally {
            measuring = false;
            Log.debug("Count", this.hashCode() + "  count:" + measureCount++);
        }
    }

    private int measureCount = 0;

    /**
     * Sets the paint to textSize as a side effect. The layout width is Integer.MAX_VALUE, so its
     * height counts only explicit line breaks, and the width is the widest single line measured
     * separately.
     */
    private Rect measureTextLayout(String text, TextPaint textPaint, float textSize) {
        textPaint.setTextSize(textSize);
        StaticLayout tempLayout = new StaticLayout(text, textPaint, Integer.MAX_VALUE,
                Layout.Alignment.ALIGN_NORMAL, 1, 0, true);

        String lines[] = text.split(System.getProperty("line.separator"));
        int newWidth = 0;
        for (String line : lines) {
            newWidth = Math.max(newWidth, measureTextWidth(textPaint, line));
        }

        return new Rect(0, 0, newWidth, tempLayout.getHeight());
    }

    /**
     * Ellipsize the text to keep 1 line only
     */
    private String ellipsizeText(TextPaint textPaint, String text, int width) {
        // Null or empty text gives an empty string.
        if (text == null || text.length() == 0) {
            return "";
        }

        String finalText = text;
        int lineWidth = measureTextWidth(textPaint, text);

        // Ellipsize the text.
        StringBuilder sb = new StringBuilder(text);
        int index = -1;
        // Drops one character from the end at a time until the shortened text plus "…" fits or
        // nothing is left; for example "Hello" may become "Hell…".
        while (lineWidth > width && sb.length() > 0) {
            index = sb.length() - 1;
            sb.deleteCharAt(sb.length() - 1);

            lineWidth = measureTextWidth(textPaint, sb.toString() + "…");
        }

        // index is the last removed position, which equals the buffer length after deletion, so
        // the ellipsis is appended at the end; text that already fits keeps index at -1 and
        // returns unchanged.
        if (index > -1) {
            sb.insert(index, '…');
        }

        finalText = sb.toString();

        return finalText;
    }

    /**
     * Rounds the paint's float width to the nearest pixel.
     */
    private int measureTextWidth(TextPaint textPaint, String text) {
        return Math.round(textPaint.measureText(text));
    }

}
