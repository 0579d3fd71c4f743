/*
 * Stand-in for RichLinkPreview (io.github.ponnamkarthik:richlinkpreview), which no registry here
 * serves. Receives the result of RichPreview.getPreview on the main thread.
 */
package io.github.ponnamkarthik.richlinkpreview;

public interface ResponseListener {

    void onData(MetaData metaData);

    void onError(Exception e);
}
