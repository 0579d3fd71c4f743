package com.elvavo.elvavo.utils.media.image;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerRetriever;
import com.bumptech.glide.manager.RequestManagerTreeNode;

/**
 * Entry point for image loads that hands out {@link GlideRequests}.
 * <p>
 * The build does not run Glide's annotation processor, so Glide has no generated module telling
 * it to build GlideRequests. GlideApp keeps its own retriever whose factory builds them; it
 * follows the same activity and fragment lifecycles as {@code Glide.with}. Loads in the app go
 * through GlideApp only, so Glide's own retriever never claims the same lifecycle fragment.
 */
public final class GlideApp {

    private static final RequestManagerRetriever RETRIEVER = new RequestManagerRetriever(
            new RequestManagerRetriever.RequestManagerFactory() {
                @Override
                public RequestManager build(Glide glide, Lifecycle lifecycle, RequestManagerTreeNode treeNode,
                                            Context context) {
                    return new GlideRequests(glide, lifecycle, treeNode, context);
                }
            });

    private GlideApp() {
    }

    public static GlideRequests with(Context context) {
        return (GlideRequests) RETRIEVER.get(context);
    }
}
