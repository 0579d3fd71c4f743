/*
 * Stand-in for RichLinkPreview (io.github.ponnamkarthik:richlinkpreview), which no registry here
 * serves. getPreview fetches the page on a background thread and reads the title, description,
 * image and site name from its meta tags (Open Graph first, then Twitter card and plain HTML),
 * then hands the result to the listener on the main thread.
 */
package io.github.ponnamkarthik.richlinkpreview;

import android.os.Handler;
import android.os.Looper;
import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RichPreview {
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();
    private static final int MAX_PAGE_BYTES = 512 * 1024;
    private static final Pattern META_TAG = Pattern.compile("<meta\\s[^>]*>", Pattern.CASE_INSENSITIVE);
    private static final Pattern ATTRIBUTE = Pattern.compile(
            "([a-zA-Z_:][-a-zA-Z0-9_:.]*)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s\"'>]+))");
    private static final Pattern TITLE_TAG = Pattern.compile("<title[^>]*>(.*?)</title>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern CHARSET = Pattern.compile("charset=([-\\w]+)", Pattern.CASE_INSENSITIVE);

    private final ResponseListener responseListener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public RichPreview(ResponseListener responseListener) {
        this.responseListener = responseListener;
    }

    public void getPreview(final String url) {
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    URL page = new URL(url.contains("://") ? url : "http://" + url);
                    final MetaData metaData = parse(url, page, fetch(page));
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            responseListener.onData(metaData);
                        }
                    });
                } catch (final Exception e) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            responseListener.onError(e);
                        }
                    });
                }
            }
        });
    }

    private static String fetch(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        try {
            int code = connection.getResponseCode();
            // HttpURLConnection does not follow a redirect between http and https, so in this stub
            // such a page ends here as an error and goes to onError, unlike the library, which
            // fetches with Jsoup and follows such a redirect.
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + " for " + url);
            }
            Charset charset = Charset.forName("UTF-8");
            String contentType = connection.getContentType();
            if (contentType != null) {
                Matcher matcher = CHARSET.matcher(contentType);
                if (matcher.find() && Charset.isSupported(matcher.group(1))) {
                    charset = Charset.forName(matcher.group(1));
                }
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while (out.size() < MAX_PAGE_BYTES && (read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            in.close();
            return new String(out.toByteArray(), charset);
        } finally {
            connection.disconnect();
        }
    }

    private static MetaData parse(String url, URL page, String html) {
        Map<String, String> meta = new HashMap<String, String>();
        Matcher tags = META_TAG.matcher(html);
        while (tags.find()) {
            String key = null;
            String content = null;
            Matcher attributes = ATTRIBUTE.matcher(tags.group());
            while (attributes.find()) {
                String name = attributes.group(1).toLowerCase(Locale.US);
                String value = attributes.group(2) != null ? attributes.group(2)
                        : attributes.group(3) != null ? attributes.group(3) : attributes.group(4);
                if (name.equals("property") || name.equals("name")) {
                    key = value.toLowerCase(Locale.US);
                } else if (name.equals("content")) {
                    content = value;
                }
            }
            if (key != null && content != null && !meta.containsKey(key)) {
                meta.put(key, decode(content));
            }
        }

        MetaData metaData = new MetaData();
        metaData.setUrl(url);
        String title = first(meta, "og:title", "twitter:title");
        if (title.isEmpty()) {
            Matcher titleTag = TITLE_TAG.matcher(html);
            if (titleTag.find()) {
                title = decode(titleTag.group(1));
            }
        }
        metaData.setTitle(title);
        metaData.setDescription(first(meta, "og:description", "twitter:description", "description"));
        String image = first(meta, "og:image", "og:image:url", "twitter:image", "twitter:image:src");
        if (!image.isEmpty()) {
            try {
                image = new URL(page, image).toString();
            } catch (IOException e) {
                // kept as given
            }
        }
        metaData.setImageurl(image);
        String siteName = first(meta, "og:site_name", "twitter:site");
        if (siteName.isEmpty()) {
            siteName = page.getHost();
        }
        metaData.setSitename(siteName);
        return metaData;
    }

    private static String first(Map<String, String> meta, String... keys) {
        for (String key : keys) {
            String value = meta.get(key);
            if (value != null && !value.isEmpty()) {
                return value;
            }
        }
        return "";
    }

    private static String decode(String text) {
        return Html.fromHtml(text).toString().trim();
    }
}
