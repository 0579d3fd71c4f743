/*
 * Animation that types text into a TextView. At each frame it shows the first ceil(length ×
 * progress) characters of the full text, passed through an optional format string.
 */
package com.elvavo.elvavo.utils;

import android.text.TextUtils;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.TextView;

public class CharacterByCharacterDisplayTextAnimation extends Animation {
    /**
     * The TextView where the text will be typed at.
     */
    private TextView textView;
    private String fullText;
    private int length;

    /**
     * Format of the full text that will be typed out in the TextView
     */
    private String format;

    public CharacterByCharacterDisplayTextAnimation(TextView textView, String fullText) {
        super();
        this.textView = textView;
        this.fullText = fullText;
        // A null or empty text gives length 0, so every frame shows an empty string, formatted if
        // a format is set.
        this.length = !TextUtils.isEmpty(this.fullText) ? this.fullText.length() : 0;
    }

    /**
     * The format gets the partial text as its only argument, for example "%s", and is used from
     * the next frame on.
     */
    public void setFormat(String f) {
        format = f;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        if (length > 0) {
            // The ceiling shows the first character as soon as progress is above zero. With 10
            // characters at 0.25, ceil(2.5) = 3 characters.
            int subStringLength = (int) Math.ceil(length * interpolatedTime);

            if (subStringLength > 0) {
                setDisplayedText(fullText.substring(0, subStringLength));
            } else {
                setDisplayedText("");
            }
        } else {
            setDisplayedText("");
        }
    }

    private void setDisplayedText(String text) {
        if (textView != null) {
            textView.setText(formatText(text));
        }
    }

    private String formatText(String text) {
        String formattedText = null;
        if (!TextUtils.isEmpty(format)) {
            try {
                // If the format fails, for example "%d" given a string, the plain text is shown
                // instead.
                formattedText = String.format(format, text);
            } catch (Exception e) {
            }
        }

        return formattedText != null ? formattedText : text;
    }
}
