/*
 * Holds the flattened elements of one structured message and renders them as plain text or as an
 * Android Spanned with clickable links and inline images. Text elements become lines with link
 * spans. A link element is paired with the next image element so that the image becomes clickable.
 * Images come from embedded base64 data or from a shared static cache. When a referenced image is
 * not cached, a background download fills the cache, and callers can poll or block on it before
 * rendering again.
 */
package com.elvavo.json;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.AlignmentSpan;
import android.text.style.ImageSpan;
import android.text.style.URLSpan;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.elvavo.Log;
import com.elvavo.database.ElvavoDatabase;
import com.elvavo.filetransfer.FileDownload;
import com.elvavo.management.messages.dto.MUMSInstanceAllocation;
import com.elvavo.utils.ElvavoServiceExecutor;

import java.io.InputStream;
import java.net.URL;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jivesoftware.smack.util.Base64;

public class ElvavoJsonMessage {

    private static final Pattern LINK_PATTERN = Pattern.compile("(inapp|http[s]?)\\://[\\S]+(?<=[^\\.])", Pattern.CASE_INSENSITIVE);
    private static final AlignmentSpan CENTER_ALIGNMENT = new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER);
    private static final Pattern HTTP_PROTOCOL_PATTERN = Pattern.compile("http[s]?://.*", Pattern.CASE_INSENSITIVE);

    /**
     * Shared by every message. While it is null, getCacheImage returns null, so URL images never
     * render from cache, are downloaded on each render, and are never saved.
     */
    private static ElvavoJsonImageCacheHelper _jsonImageCacheHelper = null;

    public static void setElvavoJsonImageCacheHelper(
            ElvavoJsonImageCacheHelper jsonImageCacheHelper) {
        _jsonImageCacheHelper = jsonImageCacheHelper;
    }

    private final List<EmbeddedJsonElement> mContents = Lists.newArrayList();

    /**
     * Future of the most recently started download, written under the instance lock in
     * downloadImageAsync and volatile so the polling and waiting methods see it from other
     * threads.
     */
    protected volatile Future<?> mLoadingThread = null;

    public List<EmbeddedJsonElement> getContents() {
        return mContents;
    }

    protected void addContents(Collection<EmbeddedJsonElement> contents) {
        mContents.addAll(contents);
    }

    public boolean isLoadingImage() {
        return mLoadingThread != null && !mLoadingThread.isDone();
    }

    /**
     * Returns at once when no download was ever started; otherwise blocks until the latest one
     * ends.
     */
    public void waitForImageLoadFinished() throws InterruptedException,
            ExecutionException {
        if (mLoadingThread != null) {
            mLoadingThread.get();
        }
    }

    /**
     * Joins only text elements, one per line, and skips null messages, so a message with only
     * images and links yields an empty string.
     */
    public String toLastMessage() {
        StringBuilder strBuilder = new StringBuilder();

        for (EmbeddedJsonElement element : getContents()) {
            switch (element.getType()) {
                case text:
                    String contentString = element.getMessage();
                    if (contentString != null) {
                        if (strBuilder.length() > 0) {
                            strBuilder.append("\n");
                        }
                        strBuilder.append(contentString);
                    }
            }
        }

        return strBuilder.toString();
    }

    public String toClipboardString() {
        return toLastMessage();
    }

    /**
     * Walks the elements in order while holding at most one pending link and one pending image.
     * For example, with text "hi", link u and image p: if p is cached, "hi" is followed by p
     * linked to u; if not, p is queued for download and u is later appended as a text link.
     */
    public Spanned createSpanned(Context context, int imageMaxWidth,
                                 ElvavoMessageReplacer messageReplacer) {
        SpannableStringBuilder strBuilder = new SpannableStringBuilder();
        String imageData = null;
        String urlString = null;
        for (EmbeddedJsonElement element : getContents()) {
            switch (element.getType()) {
                case text:
                    if (strBuilder.length() > 0) {
                        strBuilder.append("\n");
                    }
                    strBuilder.append(convertUrlInPaintText(element.getMessage(),
                            messageReplacer));
                    break;
                case link:
                    urlString = element.getHref();
                    break;
                case image:
                    String imgBase64 = element.getMessage();
                    String imgLink = element.getHref();
                    if (imgBase64 != null) {
                        imageData = imgBase64;
                    } else if (imgLink != null) {
                        imageData = imgLink;
                    }
                    break;
            }

            // A link followed by an image, or an image followed by a link, forms a pair. The image
            // slot is always reset, but the link is used up only when the image was actually
            // drawn.
            if (urlString != null && imageData != null) {
                if (addImageAndURLToSpannable(strBuilder, imageData, urlString,
                        imageMaxWidth, context)) {
                    urlString = null;
                } else {
                    // The image is not in the cache, so it is fetched for a later render and the
                    // link stays pending.
                    downloadImageAsync(imageData);
                }
                imageData = null;
            }
        }

        // An unpaired image is added with whatever link is pending, possibly none; otherwise a
        // pending link becomes its own line.
        if (imageData != null) {
            if (!addImageAndURLToSpannable(strBuilder, imageData, urlString,
                    imageMaxWidth, context)) {
                downloadImageAsync(imageData);
            }
        } else if (urlString != null) {
            if (strBuilder.length() > 0) {
                strBuilder.append("\n");
            }

            int start = strBuilder.length();
            // The span keeps the raw href for clicks, while the visible text may be the replacer's
            // readable form, so the span length follows the shown text.
            ElvavoURLSpan elvavoURLSpan = new ElvavoURLSpan(urlString);
            if (messageReplacer != null) {
                urlString = messageReplacer.toReadableString(urlString);
            }
            strBuilder.append(urlString);
            strBuilder.setSpan(elvavoURLSpan, start, start + urlString.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        return strBuilder;
    }

    private static Spanned convertUrlInPaintText(String content,
                                                 ElvavoMessageReplacer messageReplacer) {
        SpannableStringBuilder strBuilder;
        if (messageReplacer == null) {
            strBuilder = new SpannableStringBuilder(Strings.nullToEmpty(content));
        } else {
            strBuilder = new SpannableStringBuilder(
                    messageReplacer.toEmoticonSpanned(content));
        }

        if (!Strings.isNullOrEmpty(content)) {
            // Matching runs on the text after emoticon replacement, so match offsets index the
            // builder's own characters.
            Matcher httpMatcher = LINK_PATTERN.matcher(strBuilder.toString());

            while (httpMatcher.find()) {
                ElvavoURLSpan urlSpan = new ElvavoURLSpan(httpMatcher.group());

                strBuilder.setSpan(urlSpan, httpMatcher.start(),
                        httpMatcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            }
        }

        return strBuilder;
    }

    private void downloadImageAsync(final String imgUrl) {
        // The task cannot see its own future until submit returns, so it reads it from this array,
        // which is filled under the same lock it checks.
        final Future<?>[] self = new Future<?>[1];
        final Future<?> future = ElvavoServiceExecutor.submitIO(new Runnable() {
            @Override
            public void run() {
                Drawable drawable = getCacheImage(imgUrl);

                if (drawable == null) {
                    List<MUMSInstanceAllocation> allocationResult = null;

                    // A value that is not an http or https URL is treated as a path and resolved
                    // against each file-server allocation in turn; an empty allocation list ends
                    // the task with nothing loaded.
                    if (!HTTP_PROTOCOL_PATTERN.matcher(imgUrl).matches()) {
                        allocationResult = ElvavoDatabase.System.getAllocations(MUMSInstanceAllocation.Type.FS);

                        if (allocationResult.isEmpty()) {
                            Log.e("No MFS information is available to load image.");
                            return;
                        }
                    }

                    // Tries one URL per pass, removing an allocation each time, and stops at the
                    // first stream that decodes to a drawable. A failed attempt is logged and the
                    // next allocation is tried.
                    do {
                        try {
                            String s = allocationResult == null ? imgUrl : FileDownload.buildUrl(allocationResult.remove(0), imgUrl);
                            InputStream in = new URL(s).openStream();
                            try {
                                drawable = Drawable.createFromStream(in, "src");
                            } finally {
                                in.close();
                            }
                            if (drawable != null) {
                                break;
                            }
                        } catch (Exception e) {
                            Log.e("Failed to downlaod image in Elvavo JSON", e);
                        }
                    } while (allocationResult != null && !allocationResult.isEmpty());

                    if (drawable != null) {
                        // The cache key is the original value, not the resolved URL, so later
                        // renders find it by the element's own href.
                        saveImageToCache(imgUrl, drawable);
                    }
                    // Clears the field only if this task is still the latest download, so a newer
                    // download's future is not dropped.
                    synchronized (ElvavoJsonMessage.this) {
                        if (mLoadingThread == self[0]) {
                            mLoadingThread = null;
                        }
                    }
                }
            }
        });
        synchronized (this) {
            self[0] = future;
            mLoadingThread = future;
        }
    }

    private static Drawable getCacheImage(String iconUrl) {
        if (iconUrl != null && _jsonImageCacheHelper != null) {
            return _jsonImageCacheHelper.getImage(iconUrl);
        }

        return null;
    }

    private static void saveImageToCache(String iconUrl, Drawable drawable) {
        if (_jsonImageCacheHelper != null && drawable != null) {
            _jsonImageCacheHelper.saveImage(iconUrl, drawable);
        }
    }

    /**
     * Returns false only when a URL image is not cached; base64 data, which follows the first
     * "base64," marker, is decoded and drawn at once.
     */
    private static boolean addImageAndURLToSpannable(
            SpannableStringBuilder strBuilder, final String imageData,
            String urlString, int imageMaxWidth, Context context) {
        URLSpanNoUnderline elvavoURLSpan = null;

        if (urlString != null) {
            elvavoURLSpan = new URLSpanNoUnderline(urlString);
        }

        int index = imageData.indexOf("base64,");

        if (index >= 0) {
            byte[] rawData = Base64.decode(imageData.substring(index
                    + "base64,".length()));

            addImageAndURLToSpannable(strBuilder, rawData, elvavoURLSpan,
                    imageMaxWidth, context);
        } else {
            String imgUrl = imageData;
            Drawable drawable = getCacheImage(imgUrl);

            if (drawable == null) {
                return false;
            }

            addImageAndURLToSpannable(strBuilder, drawable, elvavoURLSpan,
                    imageMaxWidth);
        }

        return true;
    }

    private static void addImageAndURLToSpannable(
            SpannableStringBuilder strBuilder, byte[] rawData,
            ElvavoURLSpan elvavoURLSpan, int imageMaxWidth, Context context) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 2; // Reduce to half size to save memory
        options.inJustDecodeBounds = false; // We need to decode the bitmap
        Bitmap bm = BitmapFactory.decodeByteArray(rawData, 0, rawData.length,
                options);
        Drawable drawable = new BitmapDrawable(context.getResources(), bm);

        addImageAndURLToSpannable(strBuilder, drawable, elvavoURLSpan,
                imageMaxWidth);
    }

    private static void addImageAndURLToSpannable(
            SpannableStringBuilder strBuilder, Drawable drawable,
            URLSpan urlSpan, int imageMaxWidth) {
        if (drawable == null) {
            Log.w("Passed a null drawable!");
            // Give up
            return;
        }

        int dwWidth = drawable.getIntrinsicWidth();
        int dwHeight = drawable.getIntrinsicHeight();

        // Scales to the given width while keeping the aspect ratio, enlarging small images too.
        // For example, max 300 with a 600x400 image gives 300x200, and with 100x50 gives 300x150.
        // With zero or less the bounds are left as they are.
        if (imageMaxWidth > 0) {
            double targetWidth = imageMaxWidth;
            dwHeight = (int) (dwHeight * targetWidth / dwWidth);
            dwWidth = (int) targetWidth;

            drawable.setBounds(0, 0, dwWidth, dwHeight);
        }

        ImageSpan imgSpan = new ImageSpan(drawable);

        if (strBuilder.length() > 0) {
            strBuilder.append("\n");
        }

        int imgStart = strBuilder.length();
        // Placeholder text that the ImageSpan draws over; it is also what toString of the result
        // shows.
        strBuilder.append("[json_img]");
        strBuilder.setSpan(imgSpan, imgStart,
                imgStart + "[json_img]".length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        strBuilder.setSpan(CENTER_ALIGNMENT, imgStart,
                imgStart + "[json_img]".length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        if (urlSpan != null) {
            strBuilder.setSpan(urlSpan, imgStart, imgStart
                    + "[json_img]".length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            Log.v("No URL provided for the image");
        }
    }

    /**
     * Image links are drawn without underline and click like ElvavoURLSpan.
     */
    private static class URLSpanNoUnderline extends ElvavoURLSpan {
        public URLSpanNoUnderline(String url) {
            super(url);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            ds.setUnderlineText(false);
        }
    }

    /**
     * Image store keyed by the element's href or src string, used both for synchronous rendering
     * and by downloads.
     */
    public interface ElvavoJsonImageCacheHelper {

        Drawable getImage(String iconUrl);

        void saveImage(String iconUrl, Drawable drawable);
    }
}
