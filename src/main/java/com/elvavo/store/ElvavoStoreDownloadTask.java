/*
 * Pairs a server applying, which holds the download attributes, with the local file to write to.
 * The task id is the applying's item value.
 */
package com.elvavo.store;

import com.elvavo.channel.packet.store.dto.ServerApplying;
import com.elvavo.filetransfer.IElvavoDownloaderTask;

import java.io.File;

class ElvavoStoreDownloadTask implements IElvavoDownloaderTask {

    final protected ServerApplying applying;
    final protected File file;

    public ElvavoStoreDownloadTask(ServerApplying applying, File file) {
        this.applying = applying;
        this.file = file;
    }

    @Override
    public String getTaskId() {
        return applying.getItem();
    }
}
