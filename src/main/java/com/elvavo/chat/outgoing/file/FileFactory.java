/*
 * Creates a File for a path through an instance method instead of a direct constructor call.
 */
package com.elvavo.chat.outgoing.file;

import java.io.File;

public class FileFactory {
	public File createFile(String filePath) {
		return new File(filePath);
	}
}
