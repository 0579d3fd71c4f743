/*
 * Parses a URL string and runs a synchronous FileDownload.downloadUri into pathTo. The File for
 * pathTo is returned whether or not the download worked, so it may not exist. A malformed URL is
 * logged and the listener is never called.
 */
package com.elvavo.filetransfer;

import com.elvavo.utils.Logger;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.concurrent.atomic.AtomicBoolean;

public class FileDownloadHelper
{
	private static final String TAG = FileDownloadHelper.class.getSimpleName();

	private Logger logger;

	public FileDownloadHelper(Logger logger)
	{
		this.logger = logger;
	}

    public File download(String urlFrom, String pathTo, ProgressListener listener, AtomicBoolean cancelFlag) {
        try {
            URI uri = new URI(urlFrom);
            FileDownload.downloadUri(uri, pathTo, listener, cancelFlag);
        }
        catch (URISyntaxException e) {
            logger.logException(TAG, e);
        }

        return new File(pathTo);
    }
}
