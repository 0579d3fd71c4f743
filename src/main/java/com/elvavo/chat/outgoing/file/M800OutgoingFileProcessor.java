/*
 * Contract for turning an outgoing file into another File for a room, after checks for
 * availability and for which room, file and MIME type are accepted.
 */
package com.elvavo.chat.outgoing.file;

import com.elvavo.chat.outgoing.exception.M800ProcessFileException;

import java.io.File;

public interface M800OutgoingFileProcessor {
	boolean isAvailable();

	boolean isValidFor(String roomId, File file, String mimeType);

	File processFile(String roomId, File file) throws M800ProcessFileException;
}
