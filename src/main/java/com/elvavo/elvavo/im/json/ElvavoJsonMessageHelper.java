/*
 * Turns one JSON chat message into styled text for display. The constructor parses the JSON into
 * an ElvavoJsonMessage. buildSpannedText then joins the message text, with its URLs made
 * clickable, to either a plain link or an image placeholder carrying an ImageSpan. Images come
 * from inline base64 data or from a URL. A URL image missing from the shared static cache is
 * fetched on a background executor and shows only when buildSpannedText runs again after the
 * download reaches the cache; isLoading and waitForLoad let callers track that.
 */
package com.elvavo.elvavo.im.json;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.AlignmentSpan;
import android.text.style.ImageSpan;
import android.text.style.URLSpan;

import com.google.common.base.Strings;
import com.elvavo.Log;
import com.elvavo.database.ElvavoDatabase;
import com.elvavo.filetransfer.FileDownload;
import com.elvavo.json.ElvavoJson;
import com.elvavo.management.messages.dto.MUMSInstanceAllocation;
import com.elvavo.notification.ElvavoJsonMessage;
import com.elvavo.utils.ElvavoServiceExecutor;

import java.io.InputStream;
import java.net.URL;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jivesoftware.smack.util.Base64;

public class ElvavoJsonMessageHelper {
    private static final String TAG = ElvavoJsonMessageHelper.class.getSimpleName();
    private static final Pattern urlPattern = Pattern.compile("(inapp|http[s]?)\\://[\\S]+(?<=[^\\.])", Pattern.CASE_INSENSITIVE);
    private static final AlignmentSpan alignCenterSpan = new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER);
    /**
     * Whole-string match that tells direct web URLs apart from file-server paths in
     * loadImageAsync.
     */
    private static final Pattern httpUrlPattern = Pattern.compile("http[s]?://.*", Pattern.CASE_INSENSITIVE);

    /**
     * Static, so one cache serves every helper instance; while it is null, every lookup misses and
     * downloaded images are dropped.
     */
    private static ElvavoJsonImageCacheHelper imageCacheHelper;

    public static void setImageCacheHelper(ElvavoJsonImageCacheHelper cacheHelper) {
        imageCacheHelper = cacheHelper;
    }

    public interface ElvavoJsonImageCacheHelper {
        Drawable getImage(String url);
        void putImage(String url, Drawable drawable);
    }

    private ElvavoJsonMessage message;
    private Future<?> loadingTask;

    public ElvavoJsonMessageHelper(String jsonString) {
        try {
            // On failure message stays null; isParsed reports this, and getText or
            // buildSpannedText must not be called then because they dereference message.
            message = ElvavoJson.objectMapperWithNonNull().readValue(jsonString, ElvavoJsonMessage.class);
        } catch (Exception e) {
            Log.error("Error on parsing String to ElvavoJsonMessage", e);
        }
    }

    public boolean isParsed() {
        return message != null;
    }

    public String getText() {
        return message.getText();
    }

    public Spanned buildSpannedText(Context context, int imageMaxWidth, ElvavoMessageReplacer mmsReplacer) {
        SpannableStringBuilder output = new SpannableStringBuilder();

        // Add text messages to the builder
        String text = message.getText();
        String link = message.getLink();
        String imageRawData = message.getImageData();
        String imageUrl = message.getImageUrl();

        if (!TextUtils.isEmpty(text)) {
            output.append(linkifyText(text, mmsReplacer));
        }

        // The link is shown as text only when neither image source is present; otherwise it
        // becomes the tap target of the image.
        if (!TextUtils.isEmpty(link) && TextUtils.isEmpty(imageRawData) && TextUtils.isEmpty(imageUrl)) {
            // Append the link if an image is not present
            if (output.length() > 0) {
                output.append("\n");
            }

            int start = output.length();
            // The span keeps the original link as its click target, while the replacer may change
            // only the shown text; the span length follows the replaced text.
            ElvavoURLSpan urlSpan = new ElvavoURLSpan(link);
            if (mmsReplacer != null) {
                link = mmsReplacer.replaceText(link);
            }
            output.append(link);
            output.setSpan(urlSpan, start, start + link.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        } else {
            Drawable drawable = null;

            // If both imageData and imageUrl are provided, imageData is used.
            if (!TextUtils.isEmpty(imageRawData)) {
                drawable = decodeBase64Image(imageRawData, context);
            } else if (!TextUtils.isEmpty(imageUrl)) {
                // A cache miss starts a background download and leaves drawable null, so no image
                // is appended this time; a later rebuild can take it from the cache.
                drawable = getCachedImage(imageUrl);
                if (drawable == null) {
                    loadImageAsync(imageUrl);
                }
            }
            appendImageSpan(output, drawable, link, imageMaxWidth);
        }

        return output;
    }

    private Spanned linkifyText(String text, ElvavoMessageReplacer mmsReplacer) {
        SpannableStringBuilder spanned;
        if (mmsReplacer == null) {
            spanned = new SpannableStringBuilder(text);
        } else {
            spanned = new SpannableStringBuilder(mmsReplacer.toSpanned(text));
        }

        if (Strings.isNullOrEmpty(text)) {
            return spanned;
        }

        String spannedString = spanned.toString();
        // Matching runs on the replaced text, so span offsets refer to what the replacer produced,
        // not to the raw message.
        Matcher matcher = urlPattern.matcher(spannedString);

        while (matcher.find()) {
            String url = matcher.group();
            spanned.setSpan(new ElvavoURLSpan(url), matcher.start(), matcher.end(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        }

        return spanned;
    }

    private Drawable decodeBase64Image(String imageRawData, Context context) {
        // Get the actual encoded part from the raw data.
        int index = imageRawData.indexOf("base64,");
        // Keeps only what follows the "base64," marker, e.g. a data URI
        // "data:image/png;base64,<payload>" yields the payload; without the marker the whole
        // string is decoded.
        index = index < 0 ? 0 : index + "base64,".length();
        String base64EncodedData = imageRawData.substring(index);

        byte[] rawData = Base64.decode(base64EncodedData);
        if (rawData == null) {
            Log.e(TAG, "Base64 decode to rawData error");
            return null;
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        // A sample size of 2 decodes at half width and half height, a quarter of the pixels.
        options.inSampleSize = 2;
        options.inJustDecodeBounds = false;
        Bitmap image = BitmapFactory.decodeByteArray(rawData, 0, rawData.length,
                options);
        return new BitmapDrawable(context.getResources(), image);
    }

    private void appendImageSpan(SpannableStringBuilder output, Drawable drawable, String link, int imageMaxWidth) {
        if (drawable == null) {
            Log.d("Passed a null drawable!");
            return;
        }

        int drawableIntrinsicWidth = drawable.getIntrinsicWidth();
        int drawableIntrinsicHeight = drawable.getIntrinsicHeight();

        // Scales to exactly imageMaxWidth while keeping the aspect ratio, even for narrower
        // images; e.g. a 400x300 image with max 200 gets bounds 200x150. With a max of 0 or less,
        // no bounds are set here.
        if (imageMaxWidth > 0) {
            double maxWidth = imageMaxWidth;
            drawable.setBounds(0, 0, (int) maxWidth, (int) (drawableIntrinsicHeight * maxWidth / drawableIntrinsicWidth));
        }

        ImageSpan is = new ImageSpan(drawable);

        if (output.length() > 0) {
            output.append("\n");
        }

        int start = output.length();
        // The ImageSpan draws over this placeholder text; the image, centering and optional link
        // spans all cover exactly these characters.
        output.append("[json_img]");

        // Set the image as the span and align it center
        output.setSpan(is, start, start + "[json_img]".length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        output.setSpan(alignCenterSpan, start, start + "[json_img]".length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

        if (!TextUtils.isEmpty(link)) {
            URLSpan span = new URLSpanNoUnderline(link);
            output.setSpan(span, start, start + "[json_img]".length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        } else {
            Log.error("No Link provided for the image");
        }
    }

    public boolean isLoading() {
        // True only while the most recently started download is still running; a finished task
        // also clears loadingTask.
        return loadingTask != null && !loadingTask.isDone();
    }

    public void waitForLoad() throws InterruptedException, ExecutionException {
        if (loadingTask != null) {
            // Blocks until the latest download finishes; an exception thrown inside the task
            // surfaces as ExecutionException.
            loadingTask.get();
        }
    }

    private void loadImageAsync(final String url) {
        final Future<?>[] self = new Future<?>[1];
        // The lock is held while the Future is stored, so the task's closing block cannot compare
        // against self[0] before it is assigned, even if the task finishes at once.
        synchronized (self) {
        self[0] = loadingTask = ElvavoServiceExecutor.submit(new Runnable() {
            @Override
            public void run() {
                // Rechecks the cache because another load of the same URL may have filled it after
                // buildSpannedText missed.
                Drawable d = getCachedImage(url);
                if (d != null) {
                    // Image is already cached. Ignore
                    return;
                }

                List<MUMSInstanceAllocation> allocations = null;

                // Non-web URLs are treated as paths on file-server allocations; with no
                // allocations the image cannot be fetched.
                if (!httpUrlPattern.matcher(url).matches()) {
                    allocations = ElvavoDatabase.System.getAllocations(MUMSInstanceAllocation.Type.FS);

                    if (allocations.isEmpty()) {
                        Log.e("No MFS information is available to load image.");
                        return;
                    }
                }

                // A web URL (allocations null) gets one attempt. Otherwise each attempt removes
                // and tries the next allocation until an image decodes or the list runs out; e.g.
                // with three allocations where the second succeeds, there are two attempts.
                do {
                    InputStream is = null;
                    try {
                        final String fullUrl = allocations == null ? url :
                                FileDownload.buildUrl(allocations.remove(0), url);
                        is = new URL(fullUrl).openStream();
                        d = Drawable.createFromStream(is, "src");
                    } catch (Exception e) {
                        Log.error("Failed to downlaod image in Elvavo JSON", e);
                    }

                    // Closed after every attempt, success or failure, before the next allocation
                    // is tried.
                    if (is != null) {
                        try {
                            is.close();
                        } catch (Exception e) {
                            Log.error(e.toString(), e);
                        }
                    }
                } while (d == null && allocations != null && !allocations.isEmpty());

                if (d != null) {
                    putImage(url, d);
                }

                synchronized (self) {
                    // Clears loadingTask only if no newer download has replaced it, so isLoading
                    // keeps tracking the latest one.
                    if (loadingTask == self[0]) {
                        loadingTask = null;
                    }
                }
            }
        });
        }
    }

    private Drawable getCachedImage(String url) {
        if (url == null) {
            return null;
        }

        if (imageCacheHelper != null) {
            return imageCacheHelper.getImage(url);
        }

        return null;
    }

    private void putImage(String url, Drawable drawable) {
        if (imageCacheHelper != null && drawable != null) {
            imageCacheHelper.putImage(url, drawable);
        }
    }

    /**
     * Link span for images: keeps the inherited link styling but turns off the underline.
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
}
